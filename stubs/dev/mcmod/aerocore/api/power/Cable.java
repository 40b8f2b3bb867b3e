// Stand-in for aerocore's Cable: copper conductors, ampacity by heat balance, I^2 R loss, three-phase power.
package dev.mcmod.aerocore.api.power;

public final class Cable {

    private Cable() {}

    /** Copper's resistivity at its 70 C running temperature, ohm m. */
    public static final double RESISTIVITY = 2.1e-8;
    /** Surface film coefficient and the allowed temperature rise. */
    static final double FILM = 10, RISE = 50;

    /**
     * Current a conductor carries with its I^2 R shed from its sheath (twice the conductor's diameter) at the
     * allowed rise.
     */
    public static double ampacityA(double mm2) {
        double a = mm2 * 1e-6;
        double d = 2 * Math.sqrt(4 * a / Math.PI);
        double shed = FILM * Math.PI * d * RISE;
        return Math.sqrt(shed * a / RESISTIVITY);
    }

    /** Three-phase power at the ampacity: sqrt(3) V I pf. */
    public static double powerW(double mm2, double lineVolts, double powerFactor) {
        return Math.sqrt(3) * lineVolts * ampacityA(mm2) * powerFactor;
    }

    /** Resistive loss of a three-phase run carrying a current. */
    public static double lossW(double amps, double lengthM, double mm2) {
        return 3 * amps * amps * RESISTIVITY * lengthM / (mm2 * 1e-6);
    }
}

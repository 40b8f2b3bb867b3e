// Stand-in for aerocore's PistonGeometry: volumes, fits and inertia of a cylinder and its crank train.
package dev.mcmod.aerocore.api.engine;

public final class PistonGeometry {

    private PistonGeometry() {}

    /** Crown to deck at top centre: the deck height less half the stroke, the rod and the compression height. */
    public static double deckClearance(double deckHeightM, double strokeM, double rodLengthM, double compressionHeightM) {
        return deckHeightM - (strokeM / 2 + rodLengthM + compressionHeightM);
    }

    /** Volume above the piston at top centre: chamber, gasket, deck gap and the crown's dish (a dome is negative). */
    public static double clearanceVolume(double chamberVolumeM3, double boreM, double gasketThicknessM,
                                         double deckClearanceM, double crownVolumeM3) {
        return chamberVolumeM3 + Math.PI / 4 * boreM * boreM * (gasketThicknessM + deckClearanceM) + crownVolumeM3;
    }

    public static double compressionRatio(double sweptM3, double clearanceM3) {
        return (sweptM3 + clearanceM3) / clearanceM3;
    }

    /**
     * Whether the valve heads fit the bore: each side's heads in a row with a bridge between them, the two rows
     * a bridge apart, every head a seat margin inside the bore. Inclined valves (included angle) project shorter
     * across the head.
     */
    public static boolean valvesFit(double boreM, int intakeValves, double intakeHeadM, int exhaustValves,
                                    double exhaustHeadM, double valveAngleDeg, double seatMarginM, double bridgeM) {
        double r = boreM / 2;
        double tilt = Math.cos(Math.toRadians(valveAngleDeg / 2));
        double aIn = rowReach(r, intakeValves, intakeHeadM, seatMarginM, bridgeM);
        double aEx = rowReach(r, exhaustValves, exhaustHeadM, seatMarginM, bridgeM);
        if (Double.isNaN(aIn) || Double.isNaN(aEx)) return false;
        if (intakeValves == 0 || exhaustValves == 0) return true;
        double apart = (intakeHeadM + exhaustHeadM) / 2 * tilt + bridgeM;
        return aIn + aEx >= apart;
    }

    /** How far from the bore's centre a row of valves may sit; NaN when the row itself does not fit. */
    private static double rowReach(double r, int n, double head, double margin, double bridge) {
        if (n <= 0) return r;
        double y = (n - 1) / 2.0 * (head + bridge);
        double room = r - head / 2 - margin;
        return room >= y ? Math.sqrt(room * room - y * y) : Double.NaN;
    }

    /** Crank train inertia: the crank, the rods' rotating share at the crank radius, half the reciprocating mass. */
    public static double crankSystemInertia(double crankInertiaKgM2, int cylinders, double rodKg,
                                            double reciprocatingFraction, double reciprocatingKg, double crankRadiusM) {
        double r2 = crankRadiusM * crankRadiusM;
        return crankInertiaKgM2 + cylinders * (rodKg * (1 - reciprocatingFraction) * r2 + 0.5 * reciprocatingKg * r2);
    }

    /** Chamber surface over twice the bore area for a flat (pancake) chamber of the volume. */
    public static double flatChamberAreaFactor(double boreM, double chamberVolumeM3) {
        double a = Math.PI / 4 * boreM * boreM;
        double h = Math.max(0, chamberVolumeM3) / a;
        return (2 * a + Math.PI * boreM * h) / (2 * a);
    }

    /** Chamber surface over twice the bore area for a domed (spherical-cap) chamber of the volume. */
    public static double domeChamberAreaFactor(double boreM, double chamberVolumeM3) {
        double r = boreM / 2, v = Math.max(0, chamberVolumeM3);
        // Cap height h from V = pi h (3 r^2 + h^2) / 6, by bisection.
        double lo = 0, hi = 4 * boreM;
        for (int i = 0; i < 60; i++) {
            double h = 0.5 * (lo + hi);
            if (Math.PI * h * (3 * r * r + h * h) / 6 < v) lo = h; else hi = h;
        }
        double h = 0.5 * (lo + hi);
        double a = Math.PI * r * r;
        return (Math.PI * (r * r + h * h) + a) / (2 * a);
    }

    /** Farthest the flame runs from the plugs: across the bore from one offset plug, shared among several. */
    public static double flameTravel(double boreM, int plugs, double plugOffsetM) {
        if (plugs <= 0) return boreM / 2;
        return (boreM / 2 + Math.abs(plugOffsetM)) / plugs;
    }
}

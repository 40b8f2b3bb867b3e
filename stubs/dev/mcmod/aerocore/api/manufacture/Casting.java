// Stand-in for aerocore's Casting: the heat to melt a charge and bring it to pouring temperature.
package dev.mcmod.aerocore.api.manufacture;

public final class Casting {
    private Casting() {}

    /** m (cs (Tm - T0) + L + cl (Tpour - Tm)), J. */
    public static double meltJ(double kg, double solidCp, double fromK, double meltingK, double latentJPerKg,
                               double liquidCp, double pouringK) {
        return Math.max(0, kg) * (solidCp * Math.max(0, meltingK - fromK) + latentJPerKg
                + liquidCp * Math.max(0, pouringK - meltingK));
    }
}

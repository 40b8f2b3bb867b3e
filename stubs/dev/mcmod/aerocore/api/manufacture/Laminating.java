// Stand-in for aerocore's Laminating: lay-up, cure and vulcanising times.
package dev.mcmod.aerocore.api.manufacture;

public final class Laminating {
    private Laminating() {}

    /** Laying up: area × plies at the lay-up rate (m²/s). */
    public static double layupS(double areaM2, int plies, double m2PerS) {
        return Math.max(0, areaM2) * Math.max(1, plies) / Math.max(1e-12, m2PerS);
    }

    /** Cure: heating through the half-thickness (L² / α) plus the hold at temperature. */
    public static double cureS(double halfThicknessM, double conductivity, double density, double specificHeat,
                               double holdS) {
        double alpha = conductivity / Math.max(1e-9, density * specificHeat);
        return halfThicknessM * halfThicknessM / Math.max(1e-12, alpha) + holdS;
    }

    /** Vulcanising time scaled from a reference by the square of the thickness, as heat diffuses. */
    public static double vulcanizeS(double thicknessM, double referenceS, double referenceThicknessM) {
        double r = thicknessM / Math.max(1e-6, referenceThicknessM);
        return referenceS * r * r;
    }
}

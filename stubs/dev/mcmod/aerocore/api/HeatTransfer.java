// Stand-in for aerocore's HeatTransfer: heat rejected by an air-cooled finned core (flat-plate convection, effectiveness-NTU).
package dev.mcmod.aerocore.api;

public final class HeatTransfer {
    private HeatTransfer() {}

    private static final double AIR_CP = 1005, PRANDTL = 0.71;

    /**
     * Watts from a hot core to the air streaming through it: laminar plate h = 0.664 Re^0.5 Pr^(1/3) k / L over the
     * wetted surface, the air warming along the core, Q = (1 - e^-NTU) m cp (T_hot - T_air).
     */
    public static double finnedCoreRejection(double surfaceM2, double frontalAreaM2, double depthM, double velocityMps,
                                             double hotK, double airK, double airDensity, double airViscosity,
                                             double airConductivity) {
        if (velocityMps <= 0 || depthM <= 0 || surfaceM2 <= 0) return 0;
        double re = airDensity * velocityMps * depthM / airViscosity;
        double h = 0.664 * Math.sqrt(re) * Math.cbrt(PRANDTL) * airConductivity / depthM;
        double c = airDensity * velocityMps * frontalAreaM2 * AIR_CP;
        double ntu = h * surfaceM2 / c;
        return (1 - Math.exp(-ntu)) * c * (hotK - airK);
    }
}

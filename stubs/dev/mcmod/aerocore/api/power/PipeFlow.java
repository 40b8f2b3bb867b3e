// Stand-in for aerocore's PipeFlow: Darcy-Weisbach pressure drop with the Swamee-Jain friction factor.
package dev.mcmod.aerocore.api.power;

public final class PipeFlow {

    private PipeFlow() {}

    /** Pressure drop of a volume flow along a pipe plus fittings of total loss coefficient K. */
    public static double pressureDropPa(double flowM3PerS, double diameterM, double lengthM, double roughnessM,
                                        double densityKgPerM3, double viscosityPaS, double fittingsK) {
        double area = Math.PI / 4 * diameterM * diameterM;
        double v = Math.abs(flowM3PerS) / area;
        if (v == 0) return 0;
        double re = densityKgPerM3 * v * diameterM / viscosityPaS;
        double f = re < 2300 ? 64 / re
                : 0.25 / Math.pow(Math.log10(roughnessM / (3.7 * diameterM) + 5.74 / Math.pow(re, 0.9)), 2);
        return (f * lengthM / diameterM + fittingsK) * 0.5 * densityKgPerM3 * v * v;
    }
}

// Stand-in for aerocore's Cutting: machining times from specific cutting energy, feed and speed.
package dev.mcmod.aerocore.api.manufacture;

public final class Cutting {
    private Cutting() {}

    /** Power-limited roughing: removed volume × specific energy (J/m³) over the usable spindle power, stretched by
     *  the share of time the tool moves without cutting. */
    public static double roughS(double volumeM3, double powerW, double duty, double specificEnergy, double airCutShare) {
        double usable = powerW * duty;
        if (!(volumeM3 > 0)) return 0;
        if (!(usable > 0)) return Double.POSITIVE_INFINITY;
        return volumeM3 * specificEnergy / usable * (1 + Math.max(0, airCutShare));
    }

    /** Feed-limited finishing: each pass sweeps the area at cutting speed × feed per revolution. */
    public static double finishS(double areaM2, double cuttingMps, double feedM, int passes) {
        if (!(areaM2 > 0)) return 0;
        return passes * areaM2 / Math.max(1e-12, cuttingMps * feedM);
    }

    /** The feed per revolution that leaves arithmetic roughness Ra with a tool of nose radius r: Ra = f² / (32 r). */
    public static double feedFor(double roughnessM, double noseRadiusM) {
        return Math.sqrt(32 * Math.max(0, noseRadiusM) * Math.max(0, roughnessM));
    }

    /** Drilling: each hole is its depth plus the point's approach (d/2 / tan(point/2)) at feed × spindle speed,
     *  spindle speed v / (π d). */
    public static double drillS(int holes, double diameterM, double depthM, double cuttingMps, double feedPerRevM,
                                double pointAngleRad) {
        if (holes <= 0 || !(depthM > 0)) return 0;
        double d = Math.max(1e-4, diameterM);
        double rev = cuttingMps / (Math.PI * d);
        double approach = d / 2 / Math.tan(pointAngleRad / 2);
        return holes * (depthM + approach) / Math.max(1e-12, feedPerRevM * rev);
    }
}

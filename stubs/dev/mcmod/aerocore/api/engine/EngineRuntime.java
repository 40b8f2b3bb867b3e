// Stand-in for aerocore's EngineRuntime: a piston engine's running physics between the map and the shaft.
package dev.mcmod.aerocore.api.engine;

import java.util.function.DoubleUnaryOperator;

public final class EngineRuntime {

    private EngineRuntime() {}

    /** Crank torque of a mean effective pressure in a four-stroke: mep Vd / (4 pi). */
    public static double torqueFromMep(double mepPa, double displacementM3) {
        return mepPa * displacementM3 / (4 * Math.PI);
    }

    /** Pressure lost across the air filter: its loss coefficient times the dynamic head of the flow. */
    public static double filterDrop(double lossCoefficient, double massKgPerS, double densityKgPerM3, double areaM2) {
        double v = massKgPerS / (densityKgPerM3 * areaM2);
        return lossCoefficient * 0.5 * densityKgPerM3 * v * v;
    }

    /**
     * Exhaust back-pressure: ambient plus the system's loss coefficient times the dynamic head of the hot gas,
     * which moves at about sixteen times the mean piston speed in the pipe, scaled by the manifold's charge.
     */
    public static double exhaustPressure(double ambientPa, double manifoldPa, double meanPistonSpeed,
                                         double lossCoefficient) {
        double charge = manifoldPa / ambientPa;
        double v = 16 * meanPistonSpeed * charge;
        double rho = 0.35 * charge;
        return ambientPa + lossCoefficient * 0.5 * rho * v * v;
    }

    /**
     * Integrates the manifold's pressure ratio over dt: compressible flow through the throttle from upstream
     * against what the engine draws. {@code capacity} is V / (R T), kg per Pa.
     */
    public static double manifoldRatio(double ratio, double dt, double capacity, double ambientPa, double upstreamPa,
                                       double throttleAreaM2, double temperatureK, double gasConstant, double gamma,
                                       DoubleUnaryOperator engineKgPerS) {
        int steps = 20;
        double h = dt / steps;
        double top = upstreamPa / ambientPa;
        for (int i = 0; i < steps; i++) {
            double inflow = orifice(throttleAreaM2, upstreamPa, ratio * ambientPa, temperatureK, gasConstant, gamma);
            double out = engineKgPerS.applyAsDouble(ratio);
            double next = ratio + h * (inflow - out) / (capacity * ambientPa);
            ratio = Math.clamp(next, 0.02, Math.max(0.02, top));
        }
        return ratio;
    }

    /** Mass flow through an orifice, choked below the critical pressure ratio. */
    static double orifice(double area, double upPa, double downPa, double t, double r, double g) {
        if (downPa >= upPa) return 0;
        double critical = Math.pow(2 / (g + 1), g / (g - 1));
        double pr = Math.max(downPa / upPa, critical);
        double psi = Math.sqrt(2 * g / (g - 1) * (Math.pow(pr, 2 / g) - Math.pow(pr, (g + 1) / g)));
        return area * upPa / Math.sqrt(r * t) * psi;
    }
}

// Stand-in helper for aerocore's jet models: isentropic expansion through a convergent or con-di nozzle.
package dev.mcmod.aerocore.api.engine;

import dev.mcmod.aerocore.api.gasdynamics.PerfectGas;

final class Nozzle {

    private Nozzle() {}

    /** Expands a gas stream; returns {exit velocity, exit static pressure, exit area}. */
    static double[] expand(double massKgPerS, double tt, double pt, double ambientPa, double areaRatio,
                           double gamma, double cp) {
        double r = cp * (gamma - 1) / gamma;
        double npr = pt / ambientPa;
        double critical = PerfectGas.totalToStaticPressure(1, gamma);
        double mach;
        double pe;
        if (npr <= 1) {
            return new double[]{0, ambientPa, 0};
        } else if (npr < critical) {
            mach = PerfectGas.machAtPressureRatio(npr, gamma);
            pe = ambientPa;
        } else if (areaRatio <= 1) {
            mach = 1;
            pe = pt / critical;
        } else {
            mach = PerfectGas.machAtAreaRatio(areaRatio, gamma, true);
            pe = pt / PerfectGas.totalToStaticPressure(mach, gamma);
            // Strongly over-expanded: the flow separates and leaves near ambient pressure.
            if (pe < 0.4 * ambientPa) {
                mach = PerfectGas.machAtPressureRatio(npr, gamma);
                pe = ambientPa;
            }
        }
        double te = tt / PerfectGas.totalToStaticTemperature(mach, gamma);
        double v = mach * Math.sqrt(gamma * r * te);
        double area = v > 0 ? massKgPerS * r * te / (pe * v) : 0;
        return new double[]{v, pe, area};
    }
}

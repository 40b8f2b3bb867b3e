// Stand-in for aerocore's PerfectGas: isentropic relations of a calorically perfect gas.
package dev.mcmod.aerocore.api.gasdynamics;

public final class PerfectGas {

    private PerfectGas() {}

    /** Total over static pressure at a Mach number. */
    public static double totalToStaticPressure(double mach, double gamma) {
        return Math.pow(1 + 0.5 * (gamma - 1) * mach * mach, gamma / (gamma - 1));
    }

    /** Total over static temperature at a Mach number. */
    public static double totalToStaticTemperature(double mach, double gamma) {
        return 1 + 0.5 * (gamma - 1) * mach * mach;
    }

    /** The Mach number at which total over static pressure is the given ratio. */
    public static double machAtPressureRatio(double totalToStatic, double gamma) {
        if (totalToStatic <= 1) return 0;
        return Math.sqrt(2 / (gamma - 1) * (Math.pow(totalToStatic, (gamma - 1) / gamma) - 1));
    }

    /** Area over the sonic throat area at a Mach number. */
    public static double areaRatio(double mach, double gamma) {
        double t = 2 / (gamma + 1) * (1 + 0.5 * (gamma - 1) * mach * mach);
        return Math.pow(t, (gamma + 1) / (2 * (gamma - 1))) / mach;
    }

    /** The Mach number of an area ratio A/A*, on the supersonic or the subsonic branch (bisection). */
    public static double machAtAreaRatio(double areaRatio, double gamma, boolean supersonic) {
        if (areaRatio <= 1) return 1;
        double lo = supersonic ? 1 : 1e-9, hi = supersonic ? 1 : 1;
        if (supersonic) {
            while (areaRatio(hi, gamma) < areaRatio) hi *= 2;
        }
        for (int i = 0; i < 100; i++) {
            double mid = 0.5 * (lo + hi);
            boolean above = areaRatio(mid, gamma) > areaRatio;
            // A/A* falls with Mach below 1 and rises above it.
            if (above == supersonic) hi = mid; else lo = mid;
        }
        return 0.5 * (lo + hi);
    }
}

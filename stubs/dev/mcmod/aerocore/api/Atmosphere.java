// Stand-in for aerocore's Atmosphere: the International Standard Atmosphere (troposphere and lower stratosphere).
package dev.mcmod.aerocore.api;

public final class Atmosphere {
    public static final double SEA_LEVEL_K = 288.15, SEA_LEVEL_PA = 101_325.0;
    /** Specific gas constant of dry air, J/(kg·K), and its ratio of specific heats. */
    public static final double R_AIR = 287.053, GAMMA = 1.4, G0 = 9.80665, LAPSE_K_PER_M = 0.0065;
    private static final double TROPOPAUSE_M = 11_000.0;

    private Atmosphere() {}

    /** The air at a geopotential altitude, moving with the given wind. */
    public record Sample(double altitudeM, double temperatureKelvin, double pressurePa, FluidState fluid) {}

    public static Sample atAltitude(double altitudeM, Vec3d wind) {
        double h = Math.min(altitudeM, 20_000.0);
        double t, p;
        if (h <= TROPOPAUSE_M) {
            t = SEA_LEVEL_K - LAPSE_K_PER_M * h;
            p = SEA_LEVEL_PA * Math.pow(t / SEA_LEVEL_K, G0 / (R_AIR * LAPSE_K_PER_M));
        } else {
            double t11 = SEA_LEVEL_K - LAPSE_K_PER_M * TROPOPAUSE_M;
            double p11 = SEA_LEVEL_PA * Math.pow(t11 / SEA_LEVEL_K, G0 / (R_AIR * LAPSE_K_PER_M));
            t = t11;
            p = p11 * Math.exp(-G0 * (h - TROPOPAUSE_M) / (R_AIR * t11));
        }
        return new Sample(altitudeM, t, p, air(t, p, wind));
    }

    /** Air as an ideal gas at the temperature and pressure; viscosity from Sutherland's law. */
    public static FluidState air(double temperatureK, double pressurePa, Vec3d wind) {
        double rho = pressurePa / (R_AIR * temperatureK);
        double mu = 1.458e-6 * Math.pow(temperatureK, 1.5) / (temperatureK + 110.4);
        return new FluidState(rho, mu, Math.sqrt(GAMMA * R_AIR * temperatureK), wind, temperatureK, pressurePa);
    }
}

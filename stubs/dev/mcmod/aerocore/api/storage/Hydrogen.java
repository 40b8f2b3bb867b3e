// Stand-in for aerocore's Hydrogen: compressed gas (Abel-Noble), compression and liquefaction work, boil-off.
package dev.mcmod.aerocore.api.storage;

public final class Hydrogen {

    private Hydrogen() {}

    public static final double MOLAR_MASS = 2.016e-3, R = 8.314462618;
    /** Abel-Noble co-volume, m^3/mol. */
    public static final double COVOLUME = 1.584e-5;
    /** Normal boiling point, K, and heat of vaporisation, J/kg. */
    public static final double BOILING_K = 20.37, LATENT = 446e3;
    /** Gas heat capacity at constant pressure, J/kg/K (taken as constant). */
    public static final double CP = 14.3e3;

    /** Density of the gas, kg/m^3: p (v - b) = R T. */
    public static double gasDensity(double pressurePa, double temperatureK) {
        return MOLAR_MASS / (R * temperatureK / pressurePa + COVOLUME);
    }

    /** Isothermal compression work per kilogram, the integral of v dp, over the compressor's efficiency. */
    public static double compressionWorkJPerKg(double fromPa, double toPa, double temperatureK, double efficiency) {
        double ideal = (R * temperatureK * Math.log(toPa / fromPa) + COVOLUME * (toPa - fromPa)) / MOLAR_MASS;
        return ideal / efficiency;
    }

    /**
     * Work to liquefy a kilogram from 293.15 K: the exergy of cooling the gas and condensing it,
     * T0 ds - dh, over the plant's fraction of the ideal.
     */
    public static double liquefactionWorkJPerKg(double fractionOfIdeal) {
        double t0 = 293.15;
        double dh = CP * (t0 - BOILING_K) + LATENT;
        double ds = CP * Math.log(t0 / BOILING_K) + LATENT / BOILING_K;
        return (t0 * ds - dh) / fractionOfIdeal;
    }

    /** Liquid boiled away by a heat leak, kg/s. */
    public static double boilOffKgPerS(double heatW) {
        return Math.max(0, heatW) / LATENT;
    }
}

// Stand-in for aerocore's Finishing: lapping by Preston's law and honing by stock rate.
package dev.mcmod.aerocore.api.manufacture;

public final class Finishing {
    private Finishing() {}

    /** Preston: dh/dt = k p v, so removing {@code stockM} takes stock / (k p v). */
    public static double prestonS(double stockM, double prestonM2PerN, double pressurePa, double velocityMps) {
        return Math.max(0, stockM) / Math.max(1e-30, prestonM2PerN * pressurePa * velocityMps);
    }

    /** Honing: the stock at the honing rate. */
    public static double honingS(double stockM, double rateMps) {
        return Math.max(0, stockM) / Math.max(1e-15, rateMps);
    }
}

// Stand-in for aerocore's ToolLife: Taylor's tool life equation.
package dev.mcmod.aerocore.api.manufacture;

public final class ToolLife {
    private ToolLife() {}

    /** Taylor: V T^n = C with T in minutes, so T = (C / V)^(1/n) min; returned in seconds. */
    public static double lifeS(double cuttingMps, double taylorC, double exponent) {
        if (!(cuttingMps > 0)) return Double.POSITIVE_INFINITY;
        return 60 * Math.pow(taylorC / cuttingMps, 1 / exponent);
    }
}

// Stand-in for aerocore's Lift: drilling penetration, rod pump displacement and lift power.
package dev.mcmod.aerocore.api.petroleum;

public final class Lift {

    private Lift() {}

    /** Share of the rig's power that reaches the rock at the bit. */
    static final double BIT_EFFICIENCY = 0.35;

    /** Rate of penetration, m/s: the bit's power over the rock's specific energy (its strength) and the hole's area. */
    public static double penetrationMPerS(double powerW, double bitM, double rockStrengthPa) {
        return BIT_EFFICIENCY * powerW / (rockStrengthPa * Math.PI * bitM * bitM / 4);
    }

    /** A rod pump's displacement, m3/s: plunger area times stroke times strokes a second. */
    public static double rodPumpM3PerS(double plungerM, double strokeM, double strokesPerMin) {
        return Math.PI * plungerM * plungerM / 4 * strokeM * strokesPerMin / 60;
    }

    /** Hydraulic power to lift a rate from a depth against a tubing head pressure, W. */
    public static double liftPowerW(double rateM3PerS, double densityKgM3, double depthM, double tubingHeadPa) {
        return rateM3PerS * (densityKgM3 * 9.81 * depthM + tubingHeadPa);
    }
}

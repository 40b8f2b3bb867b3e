package dev.mcmod.hdfv.manufacture;

/**
 * The shared pace: ten kilograms to the ingot, and a work-hour of a thousand ticks.
 */
public final class Pace {
    private Pace() {}

    public static final double KG_PER_INGOT = 10.0;
    public static final double TICKS_PER_WORK_HOUR = 1_000.0;

    /** Work-seconds per tick at a pace of ticks per work-hour. */
    public static double workSecondsPerTick(double ticksPerHour) {
        return 3_600.0 / ticksPerHour;
    }

    /** A job's duration in ticks at a pace, at least one. */
    public static long ticks(double seconds, double ticksPerHour) {
        // 90 s at 1000 ticks per hour gives 25 ticks. Anything that rounds to zero becomes 1.
        return Math.max(1, Math.round(seconds / 3_600.0 * ticksPerHour));
    }

    /** Whole nuggets (ten to the ingot) for a mass, rounded up. */
    public static int nuggets(double kg, double kgPerIngot) {
        // A nugget is a tenth of an ingot. The 1e-9 keeps float error from rounding an exact count
        // up, so 2.0 kg at 10 kg per ingot gives 2. Negative mass counts as zero.
        return (int) Math.ceil(Math.max(kg, 0) / (kgPerIngot / 10.0) - 1e-9);
    }
}

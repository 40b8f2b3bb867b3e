// Stand-in for aerocore's Sawing: feed rates from the bite per tooth and the power, and cut times.
package dev.mcmod.aerocore.api.manufacture;

public final class Sawing {
    private Sawing() {}

    /** Feed of a circular or band saw: bite per tooth × teeth passing per second (blade speed / tooth pitch). */
    public static double feedMps(double bitePerToothM, double bladeMps, double toothPitchM) {
        return bitePerToothM * bladeMps / Math.max(1e-6, toothPitchM);
    }

    /** Feed of a hacksaw: the bite of each cutting stroke × strokes per second. */
    public static double hacksawFeedMps(double bitePerStrokeM, double strokesPerS) {
        return bitePerStrokeM * strokesPerS;
    }

    /** The feed the drive can sustain: power × efficiency over specific energy × kerf × the width across the cut. */
    public static double powerLimitedFeedMps(double powerW, double efficiency, double specificEnergy, double kerfM,
                                             double acrossM) {
        double area = specificEnergy * kerfM * Math.max(1e-6, acrossM);
        return area > 0 ? powerW * efficiency / area : Double.POSITIVE_INFINITY;
    }

    /** Time to cut through {@code heightM} at {@code feedMps}. */
    public static double cutS(double heightM, double feedMps) {
        return feedMps > 0 ? Math.max(0, heightM) / feedMps : Double.POSITIVE_INFINITY;
    }
}

// Stand-in for aerocore's Threading: rolling, tapping, single-point and thread-milling times.
package dev.mcmod.aerocore.api.manufacture;

public final class Threading {
    private Threading() {}

    /** In-feed rolling: the work's revolutions under the dies at the rolling speed. */
    public static double inFeedRollingS(double workRevolutions, double revPerS) {
        return workRevolutions / Math.max(1e-9, revPerS);
    }

    /** Flat-die rolling: one die stroke. */
    public static double flatDieS(double dieLengthM, double dieMps) {
        return dieLengthM / Math.max(1e-9, dieMps);
    }

    /** Tapping: in at one pitch per revolution, out again {@code reverseFactor} times faster. */
    public static double tappingS(double depthM, double pitchM, double revPerS, double reverseFactor) {
        double in = Math.max(0, depthM) / Math.max(1e-12, pitchM * revPerS);
        return in * (1 + 1 / Math.max(1e-3, reverseFactor));
    }

    /** Single-point threading on a lathe: each pass runs the length at one pitch per revolution. */
    public static double singlePointS(double lengthM, double pitchM, double revPerS, int passes) {
        return passes * Math.max(0, lengthM) / Math.max(1e-12, pitchM * revPerS);
    }

    /** Thread milling by helical interpolation: one orbit per pitch along the length, the cutter centre on a circle
     *  of D - d inside a bore or D + d outside, at the feed. */
    public static double threadMillingS(double threadDiameterM, double cutterDiameterM, double lengthM, double pitchM,
                                        double feedMps, boolean internal) {
        double orbits = Math.max(0, lengthM) / Math.max(1e-6, pitchM) + 1; // plus the lead-in orbit
        double path = Math.PI * Math.max(1e-4, internal ? threadDiameterM - cutterDiameterM
                : threadDiameterM + cutterDiameterM);
        return orbits * path / Math.max(1e-9, feedMps);
    }
}

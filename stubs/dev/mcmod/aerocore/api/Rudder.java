// Stand-in for aerocore's Rudder: polars of all-moving rudders and fins in water or air, by their aspect ratio.
package dev.mcmod.aerocore.api;

public final class Rudder {
    private Rudder() {}

    /** Beyond this a rudder stalls to no purpose; steering gear stops there. */
    public static final double MAX_ANGLE_RADIANS = Math.toRadians(35);

    /** A rudder with both ends free: aspect ratio span / chord. */
    public static AirfoilPolar freeEndsPolar(double chordM, double spanM) {
        double a = spanM / chordM;
        return AirfoilPolar.finite(a, 0, stallFor(a), 0.012);
    }

    /** A rudder under a hull (the hull acting as a mirror at its root): aspect ratio doubled. */
    public static AirfoilPolar lowAspectPolar(double chordM, double spanM) {
        double a = 2 * spanM / chordM;
        return AirfoilPolar.finite(a, 0, stallFor(a), 0.012);
    }

    /** Low-aspect surfaces stall late (about 15 degrees at A = 6, 35 at A = 1). */
    private static double stallFor(double aspect) {
        return Math.toRadians(Math.clamp(15 + 20 / Math.max(aspect, 0.2) - 3, 12, 40));
    }
}

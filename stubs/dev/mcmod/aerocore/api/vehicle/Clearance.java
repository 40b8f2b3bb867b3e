// Stand-in for aerocore's Clearance: ground clearance of a vehicle's underside in side view, over the
// ground line through the bottoms of its wheels.
package dev.mcmod.aerocore.api.vehicle;

import java.util.List;

public final class Clearance {
    private Clearance() {}

    /** A wheel at hub (x, y) with its loaded radius. */
    public record Wheel(double xM, double yM, double radiusM) {}

    /** The least height of the underside over the ground line, where it is, and the ground line's slope. */
    public record Result(double minimumM, double atXM, double groundSlope) {}

    /** The ground runs through the contact points of the front- and rearmost wheels; the underside is given as
     *  (x, y) points. */
    public static Result of(List<double[]> underside, List<Wheel> wheels) {
        Wheel rear = wheels.get(0), front = wheels.get(0);
        for (Wheel w : wheels) {
            if (w.xM() < rear.xM()) rear = w;
            if (w.xM() > front.xM()) front = w;
        }
        double x0 = rear.xM(), y0 = rear.yM() - rear.radiusM();
        double slope = front.xM() > rear.xM() ? (front.yM() - front.radiusM() - y0) / (front.xM() - rear.xM()) : 0;
        double min = Double.POSITIVE_INFINITY, at = Double.NaN;
        for (double[] p : underside) {
            double h = p[1] - (y0 + slope * (p[0] - x0));
            if (h < min) { min = h; at = p[0]; }
        }
        return new Result(min, at, slope);
    }
}

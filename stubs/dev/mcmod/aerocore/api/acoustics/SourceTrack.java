// Stand-in for aerocore's SourceTrack: a moving source's recorded path, heard with retarded time (delay),
// Doppler shift and, for a supersonic source, the multiple arrivals whose onset is the boom.
package dev.mcmod.aerocore.api.acoustics;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class SourceTrack {

    /** What the listener hears now: the emission point and time of the latest arrival, and how many arrive. */
    public record Hearing(boolean heard, Vec3d apparent, double distanceM, double delayS, double doppler,
                          Vec3d sourceVelocity, int arrivals, boolean boom) {}

    /** History kept, s (covers some 10 km of sound travel). */
    static final double KEEP_S = 30.0;

    private record Sample(double t, double x, double y, double z) {}

    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private int lastArrivals;

    /** Record where the source is at {@code time} (s); times must not go back. */
    public synchronized void record(double time, Vec3d at) {
        Sample last = samples.peekLast();
        if (last != null && time <= last.t) samples.pollLast();
        samples.addLast(new Sample(time, at.x(), at.y(), at.z()));
        while (samples.size() > 2 && samples.peekFirst().t < time - KEEP_S) samples.pollFirst();
    }

    /** The latest recorded position, or the origin before any. */
    public synchronized Vec3d latest() {
        Sample s = samples.peekLast();
        return s == null ? Vec3d.ZERO : new Vec3d(s.x, s.y, s.z);
    }

    /** Hear the track from a listener at {@code time} with sound speed {@code c}. Without {@code delay} the source
     *  is heard where it is now; without {@code doppler} the shift is 1. */
    public synchronized Hearing hear(Vec3d listener, Vec3d listenerVelocity, double time, double c,
                                     boolean delay, boolean doppler) {
        Sample[] s = samples.toArray(new Sample[0]);
        if (s.length == 0) return new Hearing(false, Vec3d.ZERO, 0, 0, 1, Vec3d.ZERO, 0, false);
        double lx = listener.x(), ly = listener.y(), lz = listener.z();
        if (!delay || s.length == 1) {
            Sample p = s[s.length - 1];
            double[] v = velocity(s, s.length - 1);
            double d = Math.sqrt(sq(p.x - lx) + sq(p.y - ly) + sq(p.z - lz));
            return new Hearing(true, new Vec3d(p.x, p.y, p.z), d, 0,
                    doppler ? shift(p, v, lx, ly, lz, listenerVelocity, c) : 1, vec(v), 1, false);
        }
        // g(te) = c (t - te) - |L - S(te)|: an arrival is a root. Segments are straight, the first one extended
        // back in time at its own velocity.
        List<double[]> roots = new ArrayList<>(); // {emission time, segment index}
        for (int i = s.length - 1; i >= 1; i--) {
            Sample a = s[i - 1], b = s[i];
            if ((g(a, time, c, lx, ly, lz) >= 0) != (g(b, time, c, lx, ly, lz) >= 0))
                roots.add(new double[]{root(a, b, time, c, lx, ly, lz), i});
        }
        Sample first = at(s[0], s[1], s[0].t - KEEP_S); // the first segment's line, reaching back
        if ((g(first, time, c, lx, ly, lz) >= 0) != (g(s[0], time, c, lx, ly, lz) >= 0))
            roots.add(new double[]{root(first, s[0], time, c, lx, ly, lz), 1});
        int arrivals = roots.size();
        // A supersonic source's Mach cone sweeping over the listener shows as new arrivals appearing.
        boolean boom = arrivals > lastArrivals;
        lastArrivals = arrivals;
        if (arrivals == 0) return new Hearing(false, latest(), 0, 0, 1, vec(velocity(s, s.length - 1)), 0, false);
        double[] r = roots.get(0); // the latest emission
        int i = (int) r[1];
        Sample p = at(s[i - 1], s[i], r[0]);
        double[] v = velocity(s, i);
        double d = Math.sqrt(sq(p.x - lx) + sq(p.y - ly) + sq(p.z - lz));
        boolean supersonic = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) > c;
        return new Hearing(true, new Vec3d(p.x, p.y, p.z), d, time - r[0],
                doppler ? shift(p, v, lx, ly, lz, listenerVelocity, c) : 1, vec(v), arrivals, boom && supersonic);
    }

    private static double g(Sample p, double time, double c, double lx, double ly, double lz) {
        return c * (time - p.t) - Math.sqrt(sq(p.x - lx) + sq(p.y - ly) + sq(p.z - lz));
    }

    /** Bisect for the root of g on the straight segment a-b. */
    private static double root(Sample a, Sample b, double time, double c, double lx, double ly, double lz) {
        double lo = a.t, hi = b.t;
        boolean loPositive = g(a, time, c, lx, ly, lz) >= 0;
        for (int k = 0; k < 40; k++) {
            double mid = 0.5 * (lo + hi);
            if ((g(at(a, b, mid), time, c, lx, ly, lz) >= 0) == loPositive) lo = mid;
            else hi = mid;
        }
        return 0.5 * (lo + hi);
    }

    private static Sample at(Sample a, Sample b, double t) {
        double dt = b.t - a.t, u = dt > 0 ? (t - a.t) / dt : 1; // also extends the line beyond a and b
        return new Sample(t, a.x + u * (b.x - a.x), a.y + u * (b.y - a.y), a.z + u * (b.z - a.z));
    }

    private static double[] velocity(Sample[] s, int i) {
        if (s.length < 2) return new double[3];
        int j = Math.max(1, i);
        Sample a = s[j - 1], b = s[j];
        double dt = Math.max(1e-6, b.t - a.t);
        return new double[]{(b.x - a.x) / dt, (b.y - a.y) / dt, (b.z - a.z) / dt};
    }

    /** Doppler ratio (c - vL·u) / (c - vS·u), u the unit vector from the emission point to the listener. */
    private static double shift(Sample p, double[] v, double lx, double ly, double lz, Vec3d lv, double c) {
        double ux = lx - p.x, uy = ly - p.y, uz = lz - p.z, d = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (d < 1e-6) return 1;
        ux /= d; uy /= d; uz /= d;
        double vs = v[0] * ux + v[1] * uy + v[2] * uz;
        double vl = lv.x() * ux + lv.y() * uy + lv.z() * uz;
        double r = (c - vl) / Math.max(1e-3, Math.abs(c - vs));
        return Math.clamp(r, 0.25, 4.0);
    }

    private static Vec3d vec(double[] v) { return new Vec3d(v[0], v[1], v[2]); }

    private static double sq(double x) { return x * x; }
}

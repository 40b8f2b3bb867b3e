// Stand-in for aerocore's BodyShape: a fuselage, hull or car body lofted through its modules' sections.
package dev.mcmod.aerocore.api.body;

import dev.mcmod.aerocore.api.HullSection;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.SlenderHull;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.List;

/**
 * x runs from the tail (0) to the nose ({@link #lengthM()}); y up; z across. The modules are listed nose first;
 * the nose section stands at the very front and each module blends from the section ahead into its rear section.
 */
public final class BodyShape {
    private static final int PER_MODULE = 8, OUTLINE = 32;

    /** A station: its outline as closed (y, z) points, and what follows from it. */
    public record Station(double xM, List<double[]> outline, double areaM2, double bottomM, double topM, double widthM,
                          int module) {
        /** Height of the section's area centroid. */
        public double centroidYM() {
            double a = 0, cy = 0;
            for (int p = 0; p < outline.size(); p++) {
                double[] u = outline.get(p), v = outline.get((p + 1) % outline.size());
                double c = u[0] * v[1] - v[0] * u[1];
                a += c;
                cy += (u[0] + v[0]) * c;
            }
            return Math.abs(a) > 1e-15 ? cy / (3 * a) : 0.5 * (bottomM + topM);
        }

        public double perimeterM() {
            double g = 0;
            for (int p = 0; p < outline.size(); p++) {
                double[] u = outline.get(p), v = outline.get((p + 1) % outline.size());
                g += Math.hypot(v[0] - u[0], v[1] - u[1]);
            }
            return g;
        }
    }

    public record Particulars(double lengthM, double maxWidthM, double maxHeightM, double volumeM3,
                              double frontalAreaM2, double wettedAreaM2, double xMaxAreaM) {
        /** Length over the diameter of the circle of the largest section's area. */
        public double finenessRatio() {
            return lengthM / Math.sqrt(4 * frontalAreaM2 / Math.PI);
        }
    }

    /** How far a box pokes outside the body, where the worst point is (body frame) and which side it leaves by. */
    public record Overhang(double maxM, Vec3d at, String worst) {
        public static final Overhang NONE = new Overhang(0, Vec3d.ZERO, "none");

        public Overhang max(Overhang o) {
            return o.maxM > maxM ? o : this;
        }
    }

    private final List<BodyModule> modules;
    private final double length;
    private final double[] front;
    private final List<Station> stations = new ArrayList<>();

    public BodyShape(SectionShape nose, List<BodyModule> modules) {
        if (modules.isEmpty()) throw new IllegalArgumentException("A body needs a module");
        this.modules = List.copyOf(modules);
        double l = 0;
        for (BodyModule m : modules) l += m.lengthM();
        length = l;
        front = new double[modules.size()];
        double x = l;
        for (int i = 0; i < modules.size(); i++) {
            front[i] = x;
            x -= modules.get(i).lengthM();
        }
        // stations from the tail forward
        for (int i = modules.size() - 1; i >= 0; i--) {
            BodyModule m = modules.get(i);
            SectionShape ahead = i == 0 ? nose : modules.get(i - 1).rear();
            List<double[]> a = ahead.outline(OUTLINE), b = m.rear().outline(OUTLINE);
            for (int k = 0; k < PER_MODULE; k++) { // k = 0 is the boundary with the module behind
                double t = (double) k / PER_MODULE; // 0 at the rear, 1 at the front
                double toward = Math.pow(1 - t, 1 / Math.max(m.fullness(), 0.05));
                stations.add(station(front[i] - m.lengthM() * (1 - t), a, b, toward, i));
            }
            if (i == 0) stations.add(station(front[0], a, b, 0, 0));
        }
    }

    /** A station blending the outline ahead into the rear one by {@code toward} (1 = the rear section). */
    private static Station station(double x, List<double[]> ahead, List<double[]> rear, double toward, int module) {
        List<double[]> out = new ArrayList<>();
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE, w = 0, area = 0;
        for (int p = 0; p < rear.size(); p++) {
            double[] a = ahead.get(p), b = rear.get(p);
            double[] q = {a[0] + (b[0] - a[0]) * toward, a[1] + (b[1] - a[1]) * toward};
            out.add(q);
            lo = Math.min(lo, q[0]);
            hi = Math.max(hi, q[0]);
            w = Math.max(w, 2 * Math.abs(q[1]));
        }
        for (int p = 0; p < out.size(); p++) {
            double[] a = out.get(p), b = out.get((p + 1) % out.size());
            area += a[0] * b[1] - b[0] * a[1];
        }
        return new Station(x, out, Math.abs(area) / 2, lo, hi, w, module);
    }

    public double lengthM() {
        return length;
    }

    public List<BodyModule> modules() {
        return modules;
    }

    public double moduleFrontX(int i) {
        return front[i];
    }

    public double moduleRearX(int i) {
        return front[i] - modules.get(i).lengthM();
    }

    /** Rear first. */
    public List<Station> stations() {
        return stations;
    }

    private double blend(double x, java.util.function.ToDoubleFunction<Station> f) {
        if (x <= stations.getFirst().xM()) return f.applyAsDouble(stations.getFirst());
        for (int i = 1; i < stations.size(); i++) {
            Station a = stations.get(i - 1), b = stations.get(i);
            if (x <= b.xM()) {
                double t = b.xM() > a.xM() ? (x - a.xM()) / (b.xM() - a.xM()) : 1;
                return f.applyAsDouble(a) + (f.applyAsDouble(b) - f.applyAsDouble(a)) * t;
            }
        }
        return f.applyAsDouble(stations.getLast());
    }

    public double topAt(double x) {
        return blend(x, Station::topM);
    }

    public double bottomAt(double x) {
        return blend(x, Station::bottomM);
    }

    public double widthAt(double x) {
        return blend(x, Station::widthM);
    }

    public double centreAt(double x) {
        return 0.5 * (topAt(x) + bottomAt(x));
    }

    public Particulars particulars() {
        double w = 0, h = 0, v = 0, a = 0, wet = 0, xa = 0;
        for (int i = 0; i < stations.size(); i++) {
            Station s = stations.get(i);
            w = Math.max(w, s.widthM());
            h = Math.max(h, s.topM() - s.bottomM());
            if (s.areaM2() > a) { a = s.areaM2(); xa = s.xM(); }
            if (i > 0) {
                Station p = stations.get(i - 1);
                double dx = s.xM() - p.xM();
                v += 0.5 * (s.areaM2() + p.areaM2()) * dx;
                wet += 0.5 * (girth(s) + girth(p)) * dx;
            }
        }
        return new Particulars(length, w, h, v, a, wet, xa);
    }

    private static double girth(Station s) {
        double g = 0;
        var o = s.outline();
        for (int p = 0; p < o.size(); p++) {
            double[] a = o.get(p), b = o.get((p + 1) % o.size());
            g += Math.hypot(b[0] - a[0], b[1] - a[1]);
        }
        return g;
    }

    /** The body's stations as a hull, for floating it. */
    public SlenderHull waterHull() {
        List<HullSection> out = new ArrayList<>();
        for (Station s : stations) if (s.areaM2() > 1e-9) out.add(new HullSection(s.xM(), s.outline()));
        return new SlenderHull(out);
    }

    /** Half-width of the outline at height y at station x (0 outside it). */
    private double halfWidth(double x, double y) {
        double bottom = bottomAt(x), top = topAt(x);
        if (y < bottom || y > top) return 0;
        // the two neighbouring stations' half-widths at the same relative height
        int i = 1;
        while (i < stations.size() - 1 && stations.get(i).xM() < x) i++;
        Station a = stations.get(i - 1), b = stations.get(i);
        double t = b.xM() > a.xM() ? Math.clamp((x - a.xM()) / (b.xM() - a.xM()), 0, 1) : 1;
        double rel = top > bottom ? (y - bottom) / (top - bottom) : 0;
        return halfAt(a, rel) * (1 - t) + halfAt(b, rel) * t;
    }

    private static double halfAt(Station s, double rel) {
        double y = s.bottomM() + rel * (s.topM() - s.bottomM()), best = 0;
        var o = s.outline();
        for (int p = 0; p < o.size(); p++) {
            double[] a = o.get(p), b = o.get((p + 1) % o.size());
            if ((a[0] - y) * (b[0] - y) > 0) continue;
            double f = a[0] == b[0] ? 0 : (y - a[0]) / (b[0] - a[0]);
            best = Math.max(best, Math.abs(a[1] + f * (b[1] - a[1])));
        }
        return best;
    }

    /**
     * The box {@code min..max} (part frame) placed by {@code rotation} then {@code position}, sampled every
     * {@code stepM}: the farthest any sample lies outside the body.
     */
    public Overhang overhang(Vec3d min, Vec3d max, Orientation rotation, Vec3d position, double stepM) {
        Overhang worst = Overhang.NONE;
        Vec3d size = max.subtract(min);
        int nx = Math.max(1, (int) Math.ceil(Math.abs(size.x()) / stepM)), ny = Math.max(1, (int) Math.ceil(Math.abs(size.y()) / stepM)),
                nz = Math.max(1, (int) Math.ceil(Math.abs(size.z()) / stepM));
        for (int i = 0; i <= nx; i++)
            for (int j = 0; j <= ny; j++)
                for (int k = 0; k <= nz; k++) {
                    if (i != 0 && i != nx && j != 0 && j != ny && k != 0 && k != nz) continue; // the surface will do
                    Vec3d local = new Vec3d(min.x() + size.x() * i / nx, min.y() + size.y() * j / ny, min.z() + size.z() * k / nz);
                    Vec3d p = rotation.rotate(local).add(position);
                    double x = Math.clamp(p.x(), 0, length);
                    double[] by = {-p.x(), p.x() - length, bottomAt(x) - p.y(), p.y() - topAt(x),
                            p.y() >= bottomAt(x) && p.y() <= topAt(x) ? Math.abs(p.z()) - halfWidth(x, p.y()) : 0};
                    String[] sides = {"rear", "front", "bottom", "top", "side"};
                    for (int s = 0; s < by.length; s++)
                        if (by[s] > worst.maxM()) worst = new Overhang(by[s], p, sides[s]);
                }
        return worst;
    }
}

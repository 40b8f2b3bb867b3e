// Stand-in for aerocore's HullSection: one transverse station of a hull, a closed outline of (y, z) points.
package dev.mcmod.aerocore.api;

import java.util.List;

/** The outline in the station's frame: y up from the keel datum, z across; at least three points enclosing area. */
public record HullSection(double xM, List<double[]> vertices) {
    public HullSection {
        if (vertices.size() < 3) throw new IllegalArgumentException("A section needs at least three points");
        vertices = List.copyOf(vertices);
        if (!(area(vertices, Double.POSITIVE_INFINITY) > 1e-9))
            throw new IllegalArgumentException("A section must enclose some area");
    }

    /** The section's area below height {@code level} (shoelace on the outline clipped there). */
    public double areaBelow(double level) {
        return area(vertices, level);
    }

    private static double area(List<double[]> vertices, double level) {
        double area = 0;
        int n = vertices.size();
        java.util.ArrayList<double[]> out = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            double[] a = vertices.get(i), b = vertices.get((i + 1) % n);
            boolean ain = a[0] <= level, bin = b[0] <= level;
            if (ain) out.add(a);
            if (ain != bin) {
                double t = (level - a[0]) / (b[0] - a[0]);
                out.add(new double[]{level, a[1] + t * (b[1] - a[1])});
            }
        }
        for (int i = 0; i < out.size(); i++) {
            double[] a = out.get(i), b = out.get((i + 1) % out.size());
            area += a[0] * b[1] - b[0] * a[1];
        }
        return Math.abs(area) / 2;
    }

    /** Full width at height y. */
    public double beamAt(double y) {
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        int n = vertices.size();
        for (int i = 0; i < n; i++) {
            double[] a = vertices.get(i), b = vertices.get((i + 1) % n);
            if ((a[0] - y) * (b[0] - y) > 0 || a[0] == b[0] && a[0] != y) continue;
            double t = a[0] == b[0] ? 0 : (y - a[0]) / (b[0] - a[0]);
            double z = a[1] + t * (b[1] - a[1]);
            lo = Math.min(lo, z);
            hi = Math.max(hi, z);
        }
        return hi > lo ? hi - lo : 0;
    }

    public double keelY() {
        double m = Double.MAX_VALUE;
        for (double[] v : vertices) m = Math.min(m, v[0]);
        return m;
    }

    public double topY() {
        double m = -Double.MAX_VALUE;
        for (double[] v : vertices) m = Math.max(m, v[0]);
        return m;
    }
}

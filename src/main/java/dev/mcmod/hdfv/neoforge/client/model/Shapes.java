package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.part.engine.EngineMaterial;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared shape primitives for the part models: colour helpers and small
 * parametric builders (gear outlines, belt paths, blade rows, bolt circles).
 */
final class Shapes {

    private Shapes() {}

    static final int HIGHLIGHT = 0xFFFFA53A;

    /** Base colour for an engine material. */
    static int material(EngineMaterial m) {
        String n = m.name();
        if (n.startsWith("aluminium"))        return 0xFFB9BDC2;
        if (n.startsWith("magnesium"))        return 0xFFA9AD9F;
        if (n.equals("grey_iron"))          return 0xFF5C5F63;
        if (n.equals("ductile_iron"))       return 0xFF676A6F;
        if (n.startsWith("titanium"))         return 0xFFA39D92;
        if (n.startsWith("stainless"))        return 0xFFAEB2B7;
        if (n.startsWith("inconel"))          return 0xFF80776C;
        if (n.equals("cmsx_4"))             return 0xFF8C7B68;
        if (n.equals("valve_steel"))        return 0xFFA9AFB7;
        if (n.startsWith("steel"))            return 0xFF858B93;
        return 0xFF9A9A9A;
    }

    /** Machined-metal tint: the stock mixed toward a bright machined finish. */
    static int machined(int argb) {
        return mix(argb, 0xFFE2E6EA, 0.45);
    }

    /** Shade toward black. */
    static int darker(int argb, double f) {
        return mix(argb, 0xFF000000, f);
    }

    /** Linear blend {@code a -> b} as ARGB. */
    static int mix(int a, int b, double t) {
        // Alpha is taken with >>> because >> would sign-extend the top byte of an opaque colour.
        // Casts truncate: mixing 0xFF000000 and 0xFFFFFFFF at 0.5 gives 127.5 per channel, stored
        // as 0xFF7F7F7F.
        int aa = (int) ((a >>> 24) * (1 - t) + (b >>> 24) * t);
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (aa << 24) | (r << 16) | (g << 8) | bl;
    }

    /** Substitute alpha into a colour constant. */
    static int withAlpha(int argb, int alpha) {
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    /** Heat-tint colour for {@code t} in [0, 1], blended between fixed stops. */
    static int heat(double t) {
        int[] s = {0xFF4F4566, 0xFF7A4F3A, 0xFFA0703E, 0xFFB59D6C, 0xFF9EA2A7};
        // Five stops make four equal spans. For example, t = 0.6 gives x = 2.4, which blends stops
        // 2 and 3 at 0.4.
        double x = Math.clamp(t, 0, 1) * (s.length - 1);
        // Capping i keeps t = 1 (x = 4) on the last span with weight 1, so it returns the final
        // stop instead of reading past the array.
        int i = Math.min((int) x, s.length - 2);
        return mix(s[i], s[i + 1], x - i);
    }

    /** A finite positive {@code v}, otherwise {@code fallback}. */
    static double positive(double v, double fallback) {
        // NaN, infinities, zero and negatives all take the fallback.
        return Double.isFinite(v) && v > 0 ? v : fallback;
    }

    /** Rotation of the model frame about +x (radians). */
    static Orientation aboutX(double radians) {
        return Orientation.rotationVector(Vec3d.X.scale(radians));
    }

    /** Rotation mapping +y onto the model-frame direction d. */
    static Orientation yTo(Vec3d d) {
        d = d.normalized();
        Vec3d y = Vec3d.Y;
        double dot = y.dot(d);
        // Within 1e-12 of parallel or antiparallel the cross product is too short to normalise, so
        // these cases are handled apart.
        if (dot > 1 - 1e-12) return Orientation.IDENTITY;
        if (dot < -1 + 1e-12) return Orientation.rotationVector(Vec3d.X.scale(Math.PI)); // 180 about x
        Vec3d axis = y.cross(d).normalized();
        // The rotation vector is the unit axis y × d scaled by the angle between y and d, which
        // turns y toward d.
        return Orientation.rotationVector(axis.scale(Math.acos(dot)));
    }

    /**
     * 2-D gear outline: four points per tooth (root, tip, tip, root) around the
     * circle, at least six teeth.
     */
    static double[][] gear(double root, double tip, int teeth) {
        // With ten teeth the pitch is 36°. Tooth i's points sit at 0, 7.92, 18 and 25.92 degrees
        // past 36·i, and the last 28% of the pitch is the straight root edge to the next tooth.
        teeth = Math.max(6, teeth);
        double[][] p = new double[teeth * 4][];
        for (int i = 0; i < teeth; i++) {
            double a0 = 2 * Math.PI * i / teeth;
            double w = 2 * Math.PI / teeth;
            double[] r = {root, tip, tip, root};
            double[] f = {0.0, 0.22, 0.50, 0.72}; // fraction into the pitch: rise, tip, fall
            for (int k = 0; k < 4; k++) {
                double a = a0 + f[k] * w;
                p[i * 4 + k] = new double[] {r[k] * Math.cos(a), r[k] * Math.sin(a)};
            }
        }
        return p;
    }

    /**
     * A rectangle of half-extents {@code hw} by {@code hh} with rounded corners,
     * as a 2-D outline with {@code perCorner + 1} points per corner arc.
     */
    static double[][] roundedRect(double hw, double hh, double radius, int perCorner) {
        // The radius is capped at the smaller half-extent so opposite corner centres never cross.
        // At the cap, the straight sides shrink to nothing.
        double r = Math.min(radius, Math.min(hw, hh));
        List<double[]> pts = new ArrayList<>();
        double[][] centres = {
            {hw - r, hh - r}, {-hw + r, hh - r}, {-hw + r, -hh + r}, {hw - r, -hh + r}};
        for (int c = 0; c < 4; c++) {
            for (int k = 0; k <= perCorner; k++) {
                // Corner c sweeps from c·90° to (c+1)·90°, counter-clockwise from the +x,+y
                // corner. The straight sides come from the jump between one arc's end and the next
                // arc's start.
                double a = Math.PI / 2 * c + Math.PI / 2 * k / perCorner;
                pts.add(new double[] {centres[c][0] + r * Math.cos(a), centres[c][1] + r * Math.sin(a)});
            }
        }
        return pts.toArray(new double[0][]);
    }

    /**
     * The convex belt path around the pulleys at {@code x}: the convex hull of the
     * pulley outlines ({@code perCircle} points each), resampled at about 1 cm steps.
     * {@code pulleys} rows: {@code {cy, cz, radius}}.
     */
    static List<Vec3d> belt(double x, double[][] pulleys, int perCircle) {
        List<double[]> pts = new ArrayList<>();
        for (double[] p : pulleys)
            for (int k = 0; k < perCircle; k++) {
                double a = 2 * Math.PI * k / perCircle;
                pts.add(new double[] {p[0] + p[2] * Math.cos(a), p[1] + p[2] * Math.sin(a)});
            }
        // The monotone-chain hull below needs the points in order by y, then z.
        pts.sort((u, v) -> u[0] != v[0] ? Double.compare(u[0], v[0]) : Double.compare(u[1], v[1]));
        List<double[]> hull = new ArrayList<>();
        // Pass 0 walks the sorted points forward for one half of the hull and pass 1 walks
        // backward for the other. start keeps pass 1 from popping points that pass 0 kept.
        for (int pass = 0; pass < 2; pass++) {
            int start = hull.size();
            for (int i = 0; i < pts.size(); i++) {
                double[] p = pts.get(pass == 0 ? i : pts.size() - 1 - i);
                while (hull.size() >= start + 2) {
                    double[] a = hull.get(hull.size() - 2), b = hull.get(hull.size() - 1);
                    // A cross product of zero or less pops the last point, so collinear points are
                    // dropped and only strict turns remain.
                    if ((b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]) <= 0) hull.remove(hull.size() - 1);
                    else break;
                }
                hull.add(p);
            }
            // Each pass's last point is the other pass's first, so it is removed to avoid a
            // duplicate vertex. With no pulleys or perCircle 0 the hull is empty and this throws.
            hull.remove(hull.size() - 1);
        }
        List<Vec3d> out = new ArrayList<>();
        for (int i = 0; i < hull.size(); i++) {
            double[] a = hull.get(i), b = hull.get((i + 1) % hull.size());
            double len = Math.hypot(b[0] - a[0], b[1] - a[1]);
            // Each edge is cut into at least one step of at most 1 cm: a 3.5 cm edge gives n = 4
            // steps of 8.75 mm. k stops short of n, so each vertex is emitted once, as the start
            // of its edge.
            int n = Math.max(1, (int) Math.ceil(len / 0.010));
            for (int k = 0; k < n; k++) {
                double t = (double) k / n;
                out.add(new Vec3d(x, a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])));
            }
        }
        return out;
    }

    /**
     * Sweep a flat rectangular belt along the closed {@code path}: one box per
     * segment, centred on its midpoint and turned about x to follow it.
     */
    static void flatBelt(PartMesh out, List<Vec3d> path, double width,
                         double thickness, int color) {
        for (int i = 0; i < path.size(); i++) {
            Vec3d p0 = path.get(i), p1 = path.get((i + 1) % path.size());
            Vec3d d = p1.subtract(p0);
            double len = d.length();
            // Repeated path points give no direction, so they are skipped.
            if (len < 1.0e-6) continue;
            double angle = Math.atan2(d.z(), d.y());
            // The angle from +y toward +z turns the box's y half-extent along the segment. The
            // extra half millimetre at each end overlaps the neighbouring boxes, so bends show no
            // gaps.
            out.box(p0.add(p1).scale(0.5),
                new Vec3d(width / 2, len / 2 + 0.0005, thickness / 2), aboutX(angle), color);
        }
    }

    /** A row of blades about the x axis with the default span and tip caps. */
    static void bladeRow(PartMesh out, double x, double hub, double tip, int count,
                         double chordHub, double chordTip, double staggerHub, double staggerTip,
                         double camber, int color) {
        bladeRow(out, x, hub, tip, count, chordHub, chordTip, staggerHub,
                staggerTip, camber, color, 4, true);
    }

    /** Blade count for a target solidity, clamped to 8..96. */
    static int blades(double hub, double tip, double chord, double solidity) {
        // Solidity is chord × count over the circumference at mean radius, π(hub + tip). For
        // example, hub 0.1, tip 0.3, chord 0.05 and solidity 1.2 give 30.2, rounded to 30. The
        // chord floor avoids division by zero.
        return Math.clamp(Math.round(Math.PI * (hub + tip) * solidity
                / Math.max(chord, 1e-6)), 8, 96);
    }

    /**
     * A row of blades about the x axis as lofted shapes: hub-to-tip sections are
     * cambered aerofoil rings with the NACA thickness distribution, skinned
     * section to section and capped at the tip. Thickness runs from 9% of the
     * chord at the hub to 5% at the tip. Rows of more than 24 blades use a
     * single strip, otherwise at most two.
     */
    static void bladeRow(PartMesh out, double x, double hub, double tip, int count,
                         double chordHub, double chordTip, double staggerHub, double staggerTip,
                         double camber, int color, int span, boolean twoSided) {
        if (tip <= hub || count <= 0) return;
        // strips + 1 sections are built, so rows of more than 24 blades get only a hub and a tip
        // section.
        int strips = count > 24 ? 1 : Math.min(span, 2);
        for (int k = 0; k < count; k++) {
            double phi = 2 * Math.PI * k / count;
            Vec3d radial = new Vec3d(0, Math.cos(phi), Math.sin(phi));
            Vec3d tangential = new Vec3d(0, -Math.sin(phi), Math.cos(phi));
            // hub-to-tip aerofoil sections: a quadratic camber line,
            // sides offset along the chord-normal
            List<Vec3d[]> sections = new ArrayList<>();
            for (int st = 0; st <= strips; st++) {
                double f = (double) st / strips;
                double r = hub + f * (tip - hub);
                double chord = chordHub + f * (chordTip - chordHub);
                double gamma = staggerHub + f * (staggerTip - staggerHub);
                Vec3d centre = new Vec3d(x, 0, 0).add(radial.scale(r));
                Vec3d dir = new Vec3d(-Math.cos(gamma), 0, 0)
                        .add(tangential.scale(Math.sin(gamma)));
                Vec3d bend = tangential.scale(Math.cos(gamma))
                        .add(new Vec3d(Math.sin(gamma), 0, 0))
                        .scale(camber * chord);
                Vec3d lead = centre.subtract(dir.scale(chord / 2));
                Vec3d trail = centre.add(dir.scale(chord / 2));
                // This control point makes the quadratic camber line pass through centre + bend at
                // its midpoint, since 0.25·lead + 0.5·control + 0.25·trail = centre + bend. The
                // mid-chord camber is therefore camber × chord.
                Vec3d control = centre.add(bend).scale(2).subtract(lead.add(trail).scale(0.5));
                Vec3d side = PartMesh.unit(radial.cross(dir));
                double tc = 0.09 + (0.05 - 0.09) * f; // thickness ratio, 9% at the hub to 5% at the tip
                sections.add(airfoil(lead, control, trail, side, tc * chord));
            }
            // skin neighbouring sections, faces turned outward
            for (int st = 0; st + 1 < sections.size(); st++) {
                Vec3d[] a = sections.get(st), b = sections.get(st + 1);
                for (int j = 0; j < a.length; j++) {
                    int n = (j + 1) % a.length;
                    outward(out, a[j], a[n], b[n], b[j], centroid(a).add(centroid(b)).scale(0.5), color);
                }
            }
            Vec3d[] end = sections.get(sections.size() - 1); // the tip cap
            Vec3d c = centroid(end);
            Vec3d up = radial;
            for (int j = 0; j < end.length; j++) {
                int n = (j + 1) % end.length;
                Vec3d face = end[n].subtract(c).cross(end[j].subtract(c));
                // The tip cap is a fan of triangles, each a quad with a repeated corner, wound so
                // its face normal points along the radial direction.
                if (face.dot(up) >= 0) out.quad(c, end[n], end[j], end[j], color, up);
                else out.quad(c, end[j], end[n], end[n], color, up);
            }
        }
    }

    /** {LE, upper@25%, upper@60%, TE, lower@60%, lower@25%} of a 4-digit aerofoil ring. */
    private static Vec3d[] airfoil(Vec3d lead, Vec3d control, Vec3d trail, Vec3d side, double thickness) {
        // The samples sit at 0.25 and 0.60 of the camber-curve parameter. Upper points fill p[1]
        // and p[2], lower points fill p[5] and p[4], keeping the ring order in the heading.
        double[] at = {0.25, 0.60};
        Vec3d[] p = new Vec3d[6];
        p[0] = lead;
        p[3] = trail;
        for (int i = 0; i < 2; i++) {
            double t = at[i], u = 1 - t;
            Vec3d camber = lead.scale(u * u).add(control.scale(2 * u * t)).add(trail.scale(t * t));
            // NACA thickness distribution, half-thickness = 5*t*poly(sqrt(x))
            double half = 5 * thickness * (0.2969 * Math.sqrt(t) - 0.1260 * t
                    - 0.3516 * t * t + 0.2843 * t * t * t - 0.1036 * t * t * t * t);
            // At t = 0.25 the polynomial is about 0.0990, so the half-thickness there is about
            // 0.495 × thickness, close to the section's maximum.
            p[1 + i] = camber.add(side.scale(half));
            p[5 - i] = camber.subtract(side.scale(half));
        }
        return p;
    }

    private static Vec3d centroid(Vec3d[] ring) {
        Vec3d c = Vec3d.ZERO;
        for (Vec3d v : ring) c = c.add(v);
        return c.scale(1.0 / ring.length);
    }

    private static void outward(PartMesh out, Vec3d a, Vec3d b, Vec3d c, Vec3d d, Vec3d inside, int color) {
        // The cross product of the diagonals gives a normal even for a non-planar quad. The
        // winding is reversed when that normal points toward inside.
        Vec3d n = c.subtract(a).cross(d.subtract(b));
        Vec3d mid = a.add(b).add(c).add(d).scale(0.25);
        if (n.dot(mid.subtract(inside)) >= 0) out.quad(a, b, c, d, color, n);
        else out.quad(a, d, c, b, color, n.scale(-1));
    }

    /**
     * A ring of {@code count} six-sided bolt heads about the x axis, each
     * extending {@code length} along +x from {@code x}.
     */
    static void boltCircle(PartMesh out, double x, double radius, int count,
                           double boltRadius, double length, int color) {
        for (int k = 0; k < count; k++) {
            double a = 2 * Math.PI * k / count;
            Vec3d c = new Vec3d(x, radius * Math.cos(a), radius * Math.sin(a));
            out.cylinder(c, c.add(new Vec3d(length, 0, 0)), boltRadius, boltRadius, 6, color);
        }
    }
}

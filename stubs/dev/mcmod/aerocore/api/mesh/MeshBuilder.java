// Stand-in for aerocore's MeshBuilder: a list of coloured quads plus lamps, with the solid primitives callers draw with.
package dev.mcmod.aerocore.api.mesh;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.List;

/**
 * Quads are written with the current pens: a {@link Finish} and tag bits. Tag layout: bits 0-1 the nearest
 * level a quad shows at (0 nearest .. 3 farthest), bits 6-7 three minus the farthest, bit 3 cabin, bit 4 hot,
 * bit 8 lamp lens with the lamp id in bits 12-19, bit 9 interior, bit 10 decal (texture-mapped), the piece in bits 20-27; the rest are the caller's.
 */
public abstract class MeshBuilder<M extends MeshBuilder<M>> {
    public static final int CABIN = 0x8, HOT = 0x10, LENS = 0x100, INTERIOR = 0x200, DECAL = 0x400, PIECE_SHIFT = 20;

    /** One quad, corners a-b-c-d counter-clockwise seen from its normal; per-corner arrays may be null. */
    public record Quad(Vec3d a, Vec3d b, Vec3d c, Vec3d d, int color, Vec3d normal, Vec3d[] normals, int[] colors,
                       float[] uv, Finish finish, int tags) {
        public Quad(Vec3d a, Vec3d b, Vec3d c, Vec3d d, int color, Vec3d normal) {
            this(a, b, c, d, color, normal, null, null, null, null, 0);
        }

        public Vec3d corner(int i) {
            return switch (i & 3) { case 0 -> a; case 1 -> b; case 2 -> c; default -> d; };
        }

        public boolean has(int bits) {
            return (tags & bits) == bits;
        }

        /** The nearest level the quad shows at. */
        public int near() {
            return tags & 3;
        }

        /** How fine a detail it is: how many of the far levels leave it out. */
        public int detail() {
            return tags >> 6 & 3;
        }

        public int piece() {
            return tags >> PIECE_SHIFT & 0xFF;
        }

        /** The lamp this quad is the lens of, or -1. */
        public int lamp() {
            return (tags & LENS) != 0 ? tags >> 12 & 0xFF : -1;
        }

        public Quad withTags(int t) {
            return new Quad(a, b, c, d, color, normal, normals, colors, uv, finish, t);
        }

        public Quad withFinish(Finish f) {
            return new Quad(a, b, c, d, color, normal, normals, colors, uv, f, tags);
        }

        public Quad withColor(int argb) {
            return new Quad(a, b, c, d, argb, normal, normals, null, uv, finish, tags);
        }

        /** This quad turned by {@code r} then moved by {@code by}. */
        public Quad moved(Orientation r, Vec3d by) {
            Vec3d[] ns = null;
            if (normals != null) {
                ns = new Vec3d[4];
                for (int i = 0; i < 4; i++) ns[i] = r.rotate(normals[i]);
            }
            return new Quad(r.rotate(a).add(by), r.rotate(b).add(by), r.rotate(c).add(by), r.rotate(d).add(by), color,
                    r.rotate(normal), ns, colors, uv, finish, tags);
        }
    }

    private final List<Quad> quads = new ArrayList<>();
    private final List<Lamp> lamps = new ArrayList<>();
    private Finish finish;
    private int tags;

    @SuppressWarnings("unchecked")
    protected M self() {
        return (M) this;
    }

    public List<Quad> quads() {
        return quads;
    }

    public List<Lamp> lamps() {
        return lamps;
    }

    public M addLamp(Lamp lamp) {
        lamps.add(lamp);
        return self();
    }

    public Finish finish() {
        return finish;
    }

    public M finish(Finish f) {
        finish = f;
        return self();
    }

    public int tags() {
        return tags;
    }

    public M pens(Finish f, int t) {
        finish = f;
        tags = t;
        return self();
    }

    /** Quads drawn from now show at detail levels {@code lo..hi} (0 coarsest .. 3 finest). */
    public M levels(int lo, int hi) {
        tags = tags & ~0xC3 | Math.clamp(lo, 0, 3) | (3 - Math.clamp(hi, 0, 3)) << 6;
        return self();
    }

    /** Sets or clears tag bits for the quads drawn from now. */
    public M tag(int bits, boolean on) {
        tags = on ? tags | bits : tags & ~bits;
        return self();
    }

    /** Quads drawn from now belong to the cabin (inside) or not. */
    public M cabin(boolean inside) {
        return tag(CABIN, inside);
    }

    /** Quads drawn from now glow with heat or not. */
    public M hot(boolean on) {
        return tag(HOT, on);
    }

    /** Quads drawn from now are inner parts (shown in a cutaway) or not. */
    public M interior(boolean on) {
        return tag(INTERIOR, on);
    }

    /** Quads drawn from now carry a decal texture (their uv) or not. */
    public M decal(boolean on) {
        return tag(DECAL, on);
    }

    /** Quads drawn from now are the lens of lamp {@code id}; -1 ends the lens. */
    public M lamp(int id) {
        tags = id < 0 ? tags & ~(LENS | 0xFF000) : tags & ~0xFF000 | LENS | (id & 0xFF) << 12;
        return self();
    }

    /** Quads drawn from now belong to moving piece {@code id} (0 the fixed body). */
    public M piece(int id) {
        tags = tags & ~(0xFF << PIECE_SHIFT) | (id & 0xFF) << PIECE_SHIFT;
        return self();
    }

    /** Axis-aligned bounds {min, max} of every corner, or null when empty. */
    public Vec3d[] bounds() {
        return bounds(quads);
    }

    /** Bounds {min, max} of the given quads' corners, or null when there are none. */
    public static Vec3d[] bounds(List<Quad> quads) {
        if (quads.isEmpty()) return null;
        double x0 = Double.MAX_VALUE, y0 = x0, z0 = x0, x1 = -x0, y1 = x1, z1 = x1;
        for (Quad q : quads)
            for (int i = 0; i < 4; i++) {
                Vec3d p = q.corner(i);
                x0 = Math.min(x0, p.x()); y0 = Math.min(y0, p.y()); z0 = Math.min(z0, p.z());
                x1 = Math.max(x1, p.x()); y1 = Math.max(y1, p.y()); z1 = Math.max(z1, p.z());
            }
        return new Vec3d[]{new Vec3d(x0, y0, z0), new Vec3d(x1, y1, z1)};
    }

    /** Copies another mesh's quads and lamps in, turned and moved, with their own finishes and tags. */
    public M add(MeshBuilder<?> other, Orientation rotation, Vec3d offset) {
        for (Quad q : other.quads()) quads.add(q.moved(rotation, offset));
        for (Lamp l : other.lamps())
            lamps.add(new Lamp(l.id(), l.group(), rotation.rotate(l.at()).add(offset), rotation.rotate(l.axis()),
                    l.radiusM(), l.argb(), l.spreadDeg(), l.rangeM(), l.role()));
        return self();
    }

    public static Vec3d unit(Vec3d v) {
        double l = v.length();
        return l > 1e-12 ? v.scale(1 / l) : Vec3d.X;
    }

    public M quad(Vec3d a, Vec3d b, Vec3d c, Vec3d d, int color, Vec3d normal) {
        quads.add(new Quad(a, b, c, d, color, normal, null, null, null, finish, tags));
        return self();
    }

    /** A quad with per-corner normals, colours and texture coordinates (u, v per corner; any may be null). */
    public M quad(Vec3d a, Vec3d b, Vec3d c, Vec3d d, int color, Vec3d normal, Vec3d[] normals, int[] colors, float[] uv) {
        quads.add(new Quad(a, b, c, d, color, normal, normals, colors, uv, finish, tags));
        return self();
    }

    /** A smooth-shaded quad: per-corner normals and colours, the face normal their mean, its colour the first. */
    public M quad(Vec3d a, Vec3d b, Vec3d c, Vec3d d, Vec3d[] normals, int[] colors) {
        Vec3d n = unit(normals[0].add(normals[1]).add(normals[2]).add(normals[3]));
        quads.add(new Quad(a, b, c, d, colors[0], n, normals.clone(), colors.clone(), null, finish, tags));
        return self();
    }

    /** A quad whose normal is taken from its diagonals. */
    public M quad(Vec3d a, Vec3d b, Vec3d c, Vec3d d, int color) {
        return quad(a, b, c, d, color, unit(c.subtract(a).cross(d.subtract(b))));
    }

    /** A quad with the given normal whichever way its corners wind. */
    private void facing(Vec3d a, Vec3d b, Vec3d c, Vec3d d, int color, Vec3d n) {
        if (c.subtract(a).cross(d.subtract(b)).dot(n) >= 0) quad(a, b, c, d, color, n);
        else quad(a, d, c, b, color, n);
    }

    public M box(Vec3d min, Vec3d max, int color) {
        double x0 = Math.min(min.x(), max.x()), x1 = Math.max(min.x(), max.x());
        double y0 = Math.min(min.y(), max.y()), y1 = Math.max(min.y(), max.y());
        double z0 = Math.min(min.z(), max.z()), z1 = Math.max(min.z(), max.z());
        return hexahedron(new Vec3d[]{new Vec3d(x0, y0, z0), new Vec3d(x1, y0, z0), new Vec3d(x1, y0, z1),
                new Vec3d(x0, y0, z1), new Vec3d(x0, y1, z0), new Vec3d(x1, y1, z0), new Vec3d(x1, y1, z1),
                new Vec3d(x0, y1, z1)}, color);
    }

    /** A box of half-extents {@code half} about {@code centre}, turned by {@code rotation}. */
    public M box(Vec3d centre, Vec3d half, Orientation rotation, int color) {
        Vec3d[] p = new Vec3d[8];
        for (int i = 0; i < 8; i++) {
            double sx = (i == 1 || i == 2 || i == 5 || i == 6) ? 1 : -1, sz = (i == 2 || i == 3 || i == 6 || i == 7) ? 1 : -1;
            double sy = i < 4 ? -1 : 1;
            p[i] = centre.add(rotation.rotate(new Vec3d(sx * half.x(), sy * half.y(), sz * half.z())));
        }
        return hexahedron(p, color);
    }

    /** A box with its edges chamfered by {@code radius} in {@code steps} facets per edge. */
    public M roundedBox(Vec3d min, Vec3d max, double radius, int steps, int color) {
        double r = Math.min(radius, 0.5 * Math.min(Math.abs(max.x() - min.x()),
                Math.min(Math.abs(max.y() - min.y()), Math.abs(max.z() - min.z()))));
        Vec3d lo = new Vec3d(Math.min(min.x(), max.x()), Math.min(min.y(), max.y()), Math.min(min.z(), max.z()));
        Vec3d hi = new Vec3d(Math.max(min.x(), max.x()), Math.max(min.y(), max.y()), Math.max(min.z(), max.z()));
        Vec3d in = new Vec3d(r, r, r);
        box(lo.add(new Vec3d(r, r, 0)), hi.subtract(new Vec3d(r, r, 0)), color);
        box(lo.add(new Vec3d(r, 0, r)), hi.subtract(new Vec3d(r, 0, r)), color);
        box(lo.add(new Vec3d(0, r, r)), hi.subtract(new Vec3d(0, r, r)), color);
        // round edges as short cylinders along each inner edge
        Vec3d a = lo.add(in), b = hi.subtract(in);
        int sides = Math.max(4, 4 * steps);
        for (double y : new double[]{a.y(), b.y()})
            for (double z : new double[]{a.z(), b.z()}) cylinder(new Vec3d(a.x(), y, z), new Vec3d(b.x(), y, z), r, r, sides, color);
        for (double x : new double[]{a.x(), b.x()})
            for (double z : new double[]{a.z(), b.z()}) cylinder(new Vec3d(x, a.y(), z), new Vec3d(x, b.y(), z), r, r, sides, color);
        for (double x : new double[]{a.x(), b.x()})
            for (double y : new double[]{a.y(), b.y()}) cylinder(new Vec3d(x, y, a.z()), new Vec3d(x, y, b.z()), r, r, sides, color);
        return self();
    }

    /** Eight corners: bottom face 0-3, top face 4-7 above them; each face gets an outward normal. */
    public M hexahedron(Vec3d[] p, int color) {
        Vec3d centre = Vec3d.ZERO;
        for (Vec3d v : p) centre = centre.add(v.scale(1.0 / 8));
        int[][] faces = {{0, 1, 2, 3}, {4, 7, 6, 5}, {0, 4, 5, 1}, {1, 5, 6, 2}, {2, 6, 7, 3}, {3, 7, 4, 0}};
        for (int[] f : faces) {
            Vec3d a = p[f[0]], b = p[f[1]], c = p[f[2]], d = p[f[3]];
            Vec3d n = c.subtract(a).cross(d.subtract(b));
            Vec3d mid = a.add(b).add(c).add(d).scale(0.25);
            if (n.dot(mid.subtract(centre)) < 0) n = n.scale(-1);
            facing(a, b, c, d, color, unit(n));
        }
        return self();
    }

    /** Two unit vectors square to the axis {@code d}. */
    private static Vec3d[] frame(Vec3d d) {
        Vec3d n = unit(d);
        Vec3d u = unit(Math.abs(n.y()) < 0.9 ? n.cross(Vec3d.Y) : n.cross(Vec3d.X));
        return new Vec3d[]{u, n.cross(u)};
    }

    /** A frustum from {@code a} (radius r0) to {@code b} (radius r1), capped at both ends. */
    public M cylinder(Vec3d a, Vec3d b, double r0, double r1, int sides, int color) {
        return lathe(a, b, new double[]{0, 0, 1, 1}, new double[]{0, r0, r1, 0}, null, sides, color, false);
    }

    /**
     * A solid of revolution about a-b: profile radius {@code radius[i]} at fraction {@code along[i]}; ring colours
     * may be null; {@code smooth} gives per-corner normals.
     */
    public M lathe(Vec3d a, Vec3d b, double[] along, double[] radius, int[] colours, int sides, int color, boolean smooth) {
        Vec3d axis = b.subtract(a);
        Vec3d[] f = frame(axis);
        int n = Math.max(3, sides);
        for (int i = 0; i + 1 < along.length; i++) {
            Vec3d c0 = a.add(axis.scale(along[i])), c1 = a.add(axis.scale(along[i + 1]));
            double ra = radius[i], rb = radius[i + 1];
            if (ra <= 0 && rb <= 0) continue;
            int col = colours != null ? colours[Math.min(i + 1, colours.length - 1)] : color;
            // outward slope of the profile: normal tilts towards the axis where the radius shrinks
            double len = axis.length() * (along[i + 1] - along[i]);
            double tilt = Math.atan2(ra - rb, Math.max(Math.abs(len), 1e-9));
            for (int k = 0; k < n; k++) {
                double t0 = 2 * Math.PI * k / n, t1 = 2 * Math.PI * (k + 1) / n;
                Vec3d e0 = f[0].scale(Math.cos(t0)).add(f[1].scale(Math.sin(t0)));
                Vec3d e1 = f[0].scale(Math.cos(t1)).add(f[1].scale(Math.sin(t1)));
                Vec3d p0 = c0.add(e0.scale(ra)), p1 = c0.add(e1.scale(ra)), p2 = c1.add(e1.scale(rb)), p3 = c1.add(e0.scale(rb));
                Vec3d along0 = unit(axis).scale(Math.sin(tilt) * Math.signum(len == 0 ? 1 : len));
                Vec3d n0 = unit(e0.scale(Math.cos(tilt)).add(along0)), n1 = unit(e1.scale(Math.cos(tilt)).add(along0));
                Vec3d nm = unit(n0.add(n1));
                if (len == 0) nm = unit(axis).scale(ra > rb ? 1 : -1);
                Vec3d[] ns = smooth && len != 0 ? new Vec3d[]{n0, n1, n1, n0} : null;
                if (p0.subtract(p2).lengthSquared() < 1e-24 && p1.subtract(p3).lengthSquared() < 1e-24) continue;
                if (c0.subtract(p0).length() < 1e-15 && c1.subtract(p3).length() < 1e-15) continue;
                Vec3d w = p2.subtract(p0).cross(p3.subtract(p1));
                if (w.dot(nm) >= 0) quads.add(new Quad(p0, p1, p2, p3, col, nm, ns, null, null, finish, tags));
                else quads.add(new Quad(p0, p3, p2, p1, col, nm, ns == null ? null : new Vec3d[]{ns[0], ns[3], ns[2], ns[1]},
                        null, null, finish, tags));
            }
        }
        return self();
    }

    /** A round tube along a path: radius per point from {@code radii} if given, colour per point from {@code colours}. */
    public M tube(List<Vec3d> path, double radius, double[] radii, int color, int[] colours, int sides, boolean closed) {
        int m = path.size(), n = Math.max(3, sides);
        if (m < 2) return self();
        Vec3d[][] ring = new Vec3d[m][];
        Vec3d[][] out = new Vec3d[m][];
        Vec3d u = null;
        for (int i = 0; i < m; i++) {
            Vec3d prev = path.get(closed ? Math.floorMod(i - 1, m) : Math.max(0, i - 1));
            Vec3d next = path.get(closed ? (i + 1) % m : Math.min(m - 1, i + 1));
            Vec3d t = unit(next.subtract(prev));
            // carry the ring's reference across so it does not twist
            u = u == null ? frame(t)[0] : unit(u.subtract(t.scale(u.dot(t))));
            if (u.lengthSquared() < 0.5) u = frame(t)[0];
            Vec3d v = t.cross(u);
            double r = radii != null ? radii[Math.min(i, radii.length - 1)] : radius;
            ring[i] = new Vec3d[n];
            out[i] = new Vec3d[n];
            for (int k = 0; k < n; k++) {
                double a = 2 * Math.PI * k / n;
                out[i][k] = u.scale(Math.cos(a)).add(v.scale(Math.sin(a)));
                ring[i][k] = path.get(i).add(out[i][k].scale(r));
            }
        }
        int segs = closed ? m : m - 1;
        for (int i = 0; i < segs; i++) {
            int j = (i + 1) % m;
            int col = colours != null ? colours[Math.min(i, colours.length - 1)] : color;
            for (int k = 0; k < n; k++) {
                int k1 = (k + 1) % n;
                Vec3d nm = unit(out[i][k].add(out[i][k1]).add(out[j][k]).add(out[j][k1]));
                facing(ring[i][k], ring[j][k], ring[j][k1], ring[i][k1], col, nm);
            }
        }
        return self();
    }

    public M tube(List<Vec3d> path, double radius, int sides, int color) {
        return tube(path, radius, null, color, null, sides, false);
    }

    /**
     * A prism: the polygon {@code outline} of (u, v) points, laid in the plane {@code origin + u*uAxis + v*vAxis},
     * swept along {@code depth}; {@code smooth} shades the walls round.
     */
    public M extrude(double[][] outline, Vec3d origin, Vec3d uAxis, Vec3d vAxis, Vec3d depth, int color, boolean smooth) {
        int n = outline.length;
        if (n < 3) return self();
        Vec3d[] lo = new Vec3d[n], hi = new Vec3d[n];
        Vec3d centre = Vec3d.ZERO;
        for (int i = 0; i < n; i++) {
            lo[i] = origin.add(uAxis.scale(outline[i][0])).add(vAxis.scale(outline[i][1]));
            hi[i] = lo[i].add(depth);
            centre = centre.add(lo[i].scale(1.0 / n));
        }
        Vec3d capN = unit(depth);
        Vec3d top = centre.add(depth);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            Vec3d wall = unit(hi[i].subtract(lo[i]).cross(lo[j].subtract(lo[i])));
            if (wall.dot(lo[i].add(lo[j]).scale(0.5).subtract(centre)) < 0) wall = wall.scale(-1);
            if (smooth) {
                Vec3d ni = unit(lo[i].subtract(centre)), nj = unit(lo[j].subtract(centre));
                Vec3d[] ns = {ni, nj, nj, ni};
                Vec3d w = hi[j].subtract(lo[i]).cross(hi[i].subtract(lo[j]));
                if (w.dot(wall) >= 0) quads.add(new Quad(lo[i], lo[j], hi[j], hi[i], color, wall, ns, null, null, finish, tags));
                else quads.add(new Quad(lo[i], hi[i], hi[j], lo[j], color, wall, new Vec3d[]{ni, ni, nj, nj}, null, null, finish, tags));
            } else facing(lo[i], lo[j], hi[j], hi[i], color, wall);
            // caps as fans from the centroid
            facing(centre, lo[i], lo[j], lo[j], color, capN.scale(-1));
            facing(top, hi[i], hi[j], hi[j], color, capN);
        }
        return self();
    }

    /** A strip of quads between two rows of points; {@code twoSided} adds the back faces. */
    public M sheet(List<Vec3d> rowA, List<Vec3d> rowB, int color, boolean twoSided) {
        int n = Math.min(rowA.size(), rowB.size());
        for (int i = 0; i + 1 < n; i++) {
            Vec3d a = rowA.get(i), b = rowA.get(i + 1), c = rowB.get(i + 1), d = rowB.get(i);
            Vec3d nm = unit(c.subtract(a).cross(d.subtract(b)));
            quad(a, b, c, d, color, nm);
            if (twoSided) quad(a, d, c, b, color, nm.scale(-1));
        }
        return self();
    }

    /** A UV sphere of radius {@code r} about the origin. */
    public M sphere(double r, int color) {
        int rings = 8, sides = 16;
        for (int i = 0; i < rings; i++) {
            double p0 = Math.PI * i / rings - Math.PI / 2, p1 = Math.PI * (i + 1) / rings - Math.PI / 2;
            for (int k = 0; k < sides; k++) {
                double t0 = 2 * Math.PI * k / sides, t1 = 2 * Math.PI * (k + 1) / sides;
                Vec3d a = polar(p0, t0), b = polar(p0, t1), c = polar(p1, t1), d = polar(p1, t0);
                quads.add(new Quad(a.scale(r), b.scale(r), c.scale(r), d.scale(r), color, unit(a.add(b).add(c).add(d)),
                        new Vec3d[]{a, b, c, d}, null, null, finish, tags));
            }
        }
        return self();
    }

    private static Vec3d polar(double lat, double lon) {
        return new Vec3d(Math.cos(lat) * Math.cos(lon), Math.sin(lat), -Math.cos(lat) * Math.sin(lon));
    }

    /** A closed ring of {@code n} points about {@code centre}, square to {@code axis}. */
    public static List<Vec3d> circle(Vec3d centre, Vec3d axis, double radius, int n) {
        Vec3d[] f = frame(axis);
        List<Vec3d> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            out.add(centre.add(f[0].scale(radius * Math.cos(a))).add(f[1].scale(radius * Math.sin(a))));
        }
        return out;
    }

    /** A cubic Bezier curve sampled at {@code steps + 1} points. */
    public static List<Vec3d> bezier(Vec3d p0, Vec3d p1, Vec3d p2, Vec3d p3, int steps) {
        List<Vec3d> out = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps, s = 1 - t;
            out.add(p0.scale(s * s * s).add(p1.scale(3 * s * s * t)).add(p2.scale(3 * s * t * t)).add(p3.scale(t * t * t)));
        }
        return out;
    }

    /** A helix of {@code turns} turns of radius {@code radius} climbing {@code length} along {@code axis}. */
    public static List<Vec3d> helix(Vec3d start, Vec3d axis, double radius, double length, double turns, int perTurn) {
        Vec3d[] f = frame(axis);
        Vec3d n = unit(axis);
        int total = Math.max(2, (int) Math.ceil(turns * perTurn));
        List<Vec3d> out = new ArrayList<>();
        for (int i = 0; i <= total; i++) {
            double t = (double) i / total, a = 2 * Math.PI * turns * t;
            out.add(start.add(n.scale(length * t)).add(f[0].scale(radius * Math.cos(a))).add(f[1].scale(radius * Math.sin(a))));
        }
        return out;
    }
}

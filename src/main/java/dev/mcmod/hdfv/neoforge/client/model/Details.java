package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.Finish;
import dev.mcmod.aerocore.api.mesh.Mesh;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.mesh.MeshOps;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.look.Finishes;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared detail pieces: {@link DetailKit} parts placed, stretched, set in rows and circles,
 * and the lines that run between them (braided hoses, their clamps, wiring harnesses).
 *
 * A part is modelled about its origin with its main axis along local +y (the way it stands off
 * the surface it is fixed to, or the way it runs) and its reference side along local +x; it is
 * scaled so its nominal {@link DetailKit.Part#size size} becomes the size asked for. {@code detail}
 * is how fine a piece is, as in {@link MeshBuilder.Quad#detail()}: how many of the far levels
 * leave it out (0 shows everywhere, 3 only at the nearest level). Placed quads keep their own
 * finish and colour and take the mesh's current tags, their levels narrowed to the detail; the
 * mesh's pens are left as they were.
 */
public final class Details {
    private Details() {
    }

    /** The braid of a hose, and the loom of a wiring harness. */
    static final int BRAID = 0xFFBFC3C7, LOOM = 0xFF1F2124;

    // ── placing parts ───────────────────────────────────────────────────────────────────────────

    /**
     * One part at {@code at}, its axis along {@code axis} and its side towards {@code side}: the
     * fine tier at the nearest level the mesh shows, the coarse tier further out.
     */
    public static void place(PartMesh out, DetailKit.Part part, Vec3d at, Vec3d axis, Vec3d side,
                             double size, int detail) {
        double k = size / part.size;
        Vec3d scale = new Vec3d(k, k, k);
        Orientation turn = basis(axis, side);
        int[] lv = levels(out.tags(), detail);
        if (lv == null) return;
        put(out, part, true, scale, turn, at, lv[0], lv[0]);
        if (lv[1] > lv[0]) put(out, part, false, scale, turn, at, lv[0] + 1, lv[1]);
    }

    /** {@link #place(PartMesh, DetailKit.Part, Vec3d, Vec3d, Vec3d, double, int)}, one tier throughout. */
    public static void place(PartMesh out, DetailKit.Part part, Vec3d at, Vec3d axis, Vec3d side,
                             double size, int detail, boolean fine) {
        double k = size / part.size;
        int[] lv = levels(out.tags(), detail);
        if (lv == null) return;
        put(out, part, fine, new Vec3d(k, k, k), basis(axis, side), at, lv[0], lv[1]);
    }

    /**
     * A part stretched from {@code from} to {@code to}: its nominal size is its modelled length
     * (along +y from its origin) and breadth, so it takes the distance along and {@code width}
     * across, its side towards {@code up}.
     */
    public static void between(PartMesh out, DetailKit.Part part, Vec3d from, Vec3d to, Vec3d up,
                               double width, int detail) {
        Vec3d d = to.subtract(from);
        double length = d.length();
        if (length < 1.0e-9) return;
        double k = width / part.size;
        Vec3d scale = new Vec3d(k, length / part.size, k);
        Orientation turn = basis(d, up);
        int[] lv = levels(out.tags(), detail);
        if (lv == null) return;
        put(out, part, true, scale, turn, from, lv[0], lv[0]);
        if (lv[1] > lv[0]) put(out, part, false, scale, turn, from, lv[0] + 1, lv[1]);
    }

    /** {@code count} parts evenly from {@code from} to {@code to}, standing along {@code up}. */
    public static void boltRow(PartMesh out, Vec3d from, Vec3d to, int count, Vec3d up, double size,
                               DetailKit.Part part) {
        Vec3d along = to.subtract(from);
        if (count == 1) {
            place(out, part, from.add(along.scale(0.5)), up, along, size, 2);
            return;
        }
        for (int i = 0; i < count; i++) {
            place(out, part, from.add(along.scale((double) i / (count - 1))), up, along, size, 2);
        }
    }

    /**
     * {@code count} parts on a circle of {@code radius} about {@code centre}, square to and
     * standing along {@code axis}, the first {@code phase} radians round.
     */
    public static void boltCircle(PartMesh out, Vec3d centre, Vec3d axis, double radius, int count,
                                  double size, DetailKit.Part part, double phase) {
        Vec3d[] f = square(axis);
        for (int i = 0; i < count; i++) {
            double a = phase + 2 * Math.PI * i / count;
            Vec3d radial = f[0].scale(Math.cos(a)).add(f[1].scale(Math.sin(a)));
            place(out, part, centre.add(radial.scale(radius)), axis, radial, size, 2);
        }
    }

    // ── lines ───────────────────────────────────────────────────────────────────────────────────

    /** A braided hose along {@code path}, with a hose end at each end. */
    public static void braidedLine(PartMesh out, List<Vec3d> path, double radius) {
        if (path.size() < 2) return;
        Finish pen = out.finish();
        out.finish(Finishes.STAINLESS).tube(path, radius, 8, BRAID).finish(pen);
        int n = path.size();
        place(out, DetailKit.Part.HOSE_END, path.get(0), path.get(0).subtract(path.get(1)), Vec3d.Y,
                2.6 * radius, 2);
        place(out, DetailKit.Part.HOSE_END, path.get(n - 1), path.get(n - 1).subtract(path.get(n - 2)),
                Vec3d.Y, 2.6 * radius, 2);
    }

    /**
     * P-clamps along {@code path}, one every {@code spacing} starting half a spacing in, each
     * round the line (bore {@code 2 * radius}) with its tab towards {@code up}.
     */
    public static void clamps(PartMesh out, List<Vec3d> path, double radius, double spacing, Vec3d up) {
        if (path.size() < 2 || !(spacing > 0)) return;
        double next = spacing / 2, run = 0;
        for (int i = 0; i + 1 < path.size(); i++) {
            Vec3d a = path.get(i), d = path.get(i + 1).subtract(a);
            double l = d.length();
            while (l > 0 && next <= run + l) {
                place(out, DetailKit.Part.P_CLAMP, a.add(d.scale((next - run) / l)), d, up, 2 * radius, 2);
                next += spacing;
            }
            run += l;
        }
    }

    /**
     * A wiring harness: the loom along {@code trunk}, and from its nearest point a branch to each
     * of {@code ends}, arriving along the line {@code ups} gives for it and ending in a connector
     * of size {@code connector}.
     */
    public static void harness(PartMesh out, List<Vec3d> trunk, double radius, List<Vec3d> ends,
                               List<Vec3d> ups, double connector) {
        if (trunk.size() < 2) return;
        Finish pen = out.finish();
        out.finish(Finishes.PLASTIC).tube(trunk, radius, 8, LOOM);
        for (int i = 0; i < ends.size(); i++) {
            Vec3d end = ends.get(i);
            Vec3d from = trunk.get(0);
            for (Vec3d p : trunk) {
                if (p.subtract(end).lengthSquared() < from.subtract(end).lengthSquared()) from = p;
            }
            double l = from.subtract(end).length();
            if (l < 1.0e-6) continue;
            // The arrival line, turned to face the trunk.
            Vec3d u = MeshBuilder.unit(i < ups.size() ? ups.get(i) : from.subtract(end));
            if (u.dot(from.subtract(end)) < 0) u = u.scale(-1);
            out.tube(PartMesh.bezier(from, from.add(end.subtract(from).scale(0.35)), end.add(u.scale(0.4 * l)),
                    end, 8), 0.6 * radius, 6, LOOM);
            place(out, DetailKit.Part.CONNECTOR, end, u, Vec3d.X, connector, 2);
        }
        out.finish(pen);
    }

    /** {@code n + 1} points evenly from {@code a} to {@code b}. */
    public static List<Vec3d> line(Vec3d a, Vec3d b, int n) {
        List<Vec3d> out = new ArrayList<>();
        for (int i = 0; i <= n; i++) out.add(a.add(b.subtract(a).scale((double) i / n)));
        return out;
    }

    /**
     * {@code n + 1} points from {@code from} to {@code to} the short way round the x axis (an
     * engine's axis), bowing out to at least {@code clear} from it on the way.
     */
    public static List<Vec3d> aroundAxis(Vec3d from, Vec3d to, double clear, int n) {
        double r0 = Math.hypot(from.y(), from.z()), r1 = Math.hypot(to.y(), to.z());
        double a0 = Math.atan2(from.z(), from.y()), a1 = Math.atan2(to.z(), to.y());
        double da = Math.IEEEremainder(a1 - a0, 2 * Math.PI);
        List<Vec3d> out = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n;
            double r = r0 + (r1 - r0) * t;
            r += Math.max(0, clear - r) * Math.sin(Math.PI * t);
            double a = a0 + da * t;
            out.add(new Vec3d(from.x() + (to.x() - from.x()) * t, r * Math.cos(a), r * Math.sin(a)));
        }
        return out;
    }

    // ── frames ──────────────────────────────────────────────────────────────────────────────────

    /**
     * The turn taking local +y to {@code axis} and local +x to {@code side} made square to it (any
     * square direction when the side runs along the axis); local +z follows, right-handed.
     */
    public static Orientation basis(Vec3d axis, Vec3d side) {
        Vec3d y = MeshBuilder.unit(axis);
        Vec3d x = side.subtract(y.scale(side.dot(y)));
        if (x.lengthSquared() < 1.0e-12) x = square(y)[0];
        x = MeshBuilder.unit(x);
        Vec3d z = x.cross(y);
        // The quaternion of the matrix whose columns are x, y, z.
        double m00 = x.x(), m01 = y.x(), m02 = z.x();
        double m10 = x.y(), m11 = y.y(), m12 = z.y();
        double m20 = x.z(), m21 = y.z(), m22 = z.z();
        double trace = m00 + m11 + m22;
        Orientation q;
        if (trace > 0) {
            double s = Math.sqrt(trace + 1) * 2;
            q = new Orientation(0.25 * s, (m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s);
        } else if (m00 > m11 && m00 > m22) {
            double s = Math.sqrt(1 + m00 - m11 - m22) * 2;
            q = new Orientation((m21 - m12) / s, 0.25 * s, (m01 + m10) / s, (m02 + m20) / s);
        } else if (m11 > m22) {
            double s = Math.sqrt(1 + m11 - m00 - m22) * 2;
            q = new Orientation((m02 - m20) / s, (m01 + m10) / s, 0.25 * s, (m12 + m21) / s);
        } else {
            double s = Math.sqrt(1 + m22 - m00 - m11) * 2;
            q = new Orientation((m10 - m01) / s, (m02 + m20) / s, (m12 + m21) / s, 0.25 * s);
        }
        return q.normalized();
    }

    /** Two unit vectors square to {@code axis} and to each other. */
    private static Vec3d[] square(Vec3d axis) {
        Vec3d n = MeshBuilder.unit(axis);
        Vec3d u = MeshBuilder.unit(Math.abs(n.y()) < 0.9 ? n.cross(Vec3d.Y) : n.cross(Vec3d.X));
        return new Vec3d[]{u, n.cross(u)};
    }

    // ── tags ────────────────────────────────────────────────────────────────────────────────────

    /** The levels {nearest, farthest} a piece of this detail shows at under these tags, or null for none. */
    private static int[] levels(int tags, int detail) {
        int lo = tags & 3;
        int hi = Math.min(3 - (tags >> 6 & 3), 3 - Math.clamp(detail, 0, 3));
        return lo > hi ? null : new int[]{lo, hi};
    }

    /** One tier of a part, placed, its quads under the mesh's tags at levels {@code lo..hi}. */
    private static void put(PartMesh out, DetailKit.Part part, boolean fine, Vec3d scale, Orientation turn,
                            Vec3d at, int lo, int hi) {
        Mesh m = MeshOps.placed(DetailKit.mesh(part, fine), scale, turn, at);
        int tags = out.tags() & ~0xC3 | lo | (3 - hi) << 6;
        for (MeshBuilder.Quad q : m.quads()) out.quads().add(q.withTags(tags));
    }
}

// Stand-in for aerocore's MeshOps: whole-mesh operations (place, mirror, subdivide) and quad area.
package dev.mcmod.aerocore.api.mesh;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.MeshBuilder.Quad;

public final class MeshOps {
    private MeshOps() {}

    /** Area of a (planar or gently warped) quad: half the cross product of its diagonals. */
    public static double area(Quad q) {
        return 0.5 * q.c().subtract(q.a()).cross(q.d().subtract(q.b())).length();
    }

    /** A copy scaled per axis, turned by {@code basis}, then moved to {@code at}; normals follow the scaling. */
    public static Mesh placed(MeshBuilder<?> mesh, Vec3d scale, Orientation basis, Vec3d at) {
        Mesh out = new Mesh();
        boolean flip = scale.x() * scale.y() * scale.z() < 0;
        for (Quad q : mesh.quads()) {
            Vec3d[] p = new Vec3d[4];
            for (int i = 0; i < 4; i++) p[i] = basis.rotate(mul(q.corner(i), scale)).add(at);
            Vec3d n = basis.rotate(MeshBuilder.unit(div(q.normal(), scale)));
            Vec3d[] ns = null;
            if (q.normals() != null) {
                ns = new Vec3d[4];
                for (int i = 0; i < 4; i++) ns[i] = basis.rotate(MeshBuilder.unit(div(q.normals()[i], scale)));
            }
            out.quads().add(flip ? reversed(p, q, n, ns) : new Quad(p[0], p[1], p[2], p[3], q.color(), n, ns, q.colors(), q.uv(), q.finish(), q.tags()));
        }
        for (Lamp l : mesh.lamps())
            out.addLamp(new Lamp(l.id(), l.group(), basis.rotate(mul(l.at(), scale)).add(at), basis.rotate(l.axis()),
                    l.radiusM(), l.argb(), l.spreadDeg(), l.rangeM(), l.role()));
        return out;
    }

    /** The mirror image across the plane where coordinate {@code axis} (0 x, 1 y, 2 z) is zero, wound to face out. */
    public static Mesh mirror(MeshBuilder<?> mesh, int axis) {
        Vec3d s = new Vec3d(axis == 0 ? -1 : 1, axis == 1 ? -1 : 1, axis == 2 ? -1 : 1);
        return placed(mesh, s, Orientation.IDENTITY, Vec3d.ZERO);
    }

    /** Splits every quad into a grid of cells no larger than {@code metres} a side (bilinear). */
    public static Mesh subdivide(MeshBuilder<?> mesh, double metres) {
        Mesh out = new Mesh();
        for (Quad q : mesh.quads()) {
            double lu = Math.max(q.b().subtract(q.a()).length(), q.c().subtract(q.d()).length());
            double lv = Math.max(q.d().subtract(q.a()).length(), q.c().subtract(q.b()).length());
            int nu = Math.max(1, (int) Math.ceil(lu / metres)), nv = Math.max(1, (int) Math.ceil(lv / metres));
            if (nu == 1 && nv == 1) { out.quads().add(q); continue; }
            for (int i = 0; i < nu; i++)
                for (int j = 0; j < nv; j++) {
                    double u0 = (double) i / nu, u1 = (double) (i + 1) / nu, v0 = (double) j / nv, v1 = (double) (j + 1) / nv;
                    out.quads().add(new Quad(at(q, u0, v0), at(q, u1, v0), at(q, u1, v1), at(q, u0, v1), q.color(), q.normal(),
                            null, null, null, q.finish(), q.tags()));
                }
        }
        return out;
    }

    private static Vec3d at(Quad q, double u, double v) {
        Vec3d bottom = q.a().scale(1 - u).add(q.b().scale(u)), top = q.d().scale(1 - u).add(q.c().scale(u));
        return bottom.scale(1 - v).add(top.scale(v));
    }

    private static Quad reversed(Vec3d[] p, Quad q, Vec3d n, Vec3d[] ns) {
        int[] c = q.colors();
        return new Quad(p[0], p[3], p[2], p[1], q.color(), n, ns == null ? null : new Vec3d[]{ns[0], ns[3], ns[2], ns[1]},
                c == null ? null : new int[]{c[0], c[3], c[2], c[1]}, null, q.finish(), q.tags());
    }

    private static Vec3d mul(Vec3d v, Vec3d s) {
        return new Vec3d(v.x() * s.x(), v.y() * s.y(), v.z() * s.z());
    }

    private static Vec3d div(Vec3d v, Vec3d s) {
        return new Vec3d(v.x() / s.x(), v.y() / s.y(), v.z() / s.z());
    }
}

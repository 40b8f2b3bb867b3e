// Stand-in for aerocore's PartMesh: the mesh builder parts are drawn with -- MeshBuilder's primitives plus clear
// (glass) quads, oriented boxes, hull lofts, plane cuts, and emission of the quads as vertices to a consumer.
package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mcmod.aerocore.api.HullSection;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.SlenderHull;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

public class PartMesh extends MeshBuilder<PartMesh> {
    /** The plain white texture part quads are drawn with; their colours tint it. */
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("aerocore", "textures/part/white.png");
    /** Tag bit of clear (see-through) quads, drawn in the translucent pass. */
    static final int CLEAR = 0x20;
    /** Colours of a loft: the bottom below the given height (antifouling red) and the topsides (light grey). */
    static final int BOTTOM = 0xFF9B3B30, TOPSIDE = 0xFFD9D6CC;
    private static final int NO_OVERLAY = 10 << 16;

    /** Quads drawn from now are clear or not. */
    public PartMesh clear(boolean on) {
        return tag(CLEAR, on);
    }

    /** A smooth quad: a normal and a colour per corner; its face normal leans the way the corner normals do. */
    public PartMesh quad(Vec3d a, Vec3d b, Vec3d c, Vec3d d, Vec3d[] normals, int[] colours) {
        Vec3d face = unit(c.subtract(a).cross(d.subtract(b)));
        Vec3d sum = normals[0].add(normals[1]).add(normals[2]).add(normals[3]);
        if (face.dot(sum) < 0) face = face.scale(-1);
        quads().add(new Quad(a, b, c, d, colours[0], face, normals.clone(), colours.clone(), null, finish(), tags()));
        return this;
    }

    /** A box about {@code centre} with half-extents {@code half} along the axes turned by {@code rotation}. */
    public PartMesh box(Vec3d centre, Vec3d half, Orientation rotation, int color) {
        Vec3d[] p = new Vec3d[8];
        double[][] s = {{-1, -1, -1}, {1, -1, -1}, {1, -1, 1}, {-1, -1, 1}, {-1, 1, -1}, {1, 1, -1}, {1, 1, 1}, {-1, 1, 1}};
        for (int i = 0; i < 8; i++) {
            p[i] = centre.add(rotation.rotate(new Vec3d(s[i][0] * half.x(), s[i][1] * half.y(), s[i][2] * half.z())));
        }
        return hexahedron(p, color);
    }

    /**
     * The skin of a hull lofted through its stations: each station's outline joined to the next, quads below
     * {@code bottomBelow} in {@link #BOTTOM}, the rest in {@link #TOPSIDE}; the end stations are capped.
     */
    public PartMesh loft(SlenderHull hull, double bottomBelow) {
        List<HullSection> st = hull.sections();
        for (int i = 0; i + 1 < st.size(); i++) {
            HullSection a = st.get(i), b = st.get(i + 1);
            int n = Math.min(a.vertices().size(), b.vertices().size());
            for (int k = 0; k < n; k++) {
                int j = (k + 1) % n;
                Vec3d p0 = point(a, k), p1 = point(a, j), p2 = point(b, j), p3 = point(b, k);
                double mid = (p0.y() + p1.y() + p2.y() + p3.y()) / 4;
                quad(p0, p1, p2, p3, mid < bottomBelow ? BOTTOM : TOPSIDE);
            }
        }
        for (HullSection end : new HullSection[]{st.get(0), st.get(st.size() - 1)}) {
            Vec3d c = Vec3d.ZERO;
            int n = end.vertices().size();
            for (int k = 0; k < n; k++) c = c.add(point(end, k).scale(1.0 / n));
            for (int k = 0; k < n; k++) {
                Vec3d p0 = point(end, k), p1 = point(end, (k + 1) % n);
                quad(c, p0, p1, p1, c.y() < bottomBelow ? BOTTOM : TOPSIDE);
            }
        }
        return this;
    }

    private static Vec3d point(HullSection s, int k) {
        double[] v = s.vertices().get(k);
        return new Vec3d(s.xM(), v[0], v[1]);
    }

    /**
     * A copy keeping what lies behind the plane through {@code point} facing {@code normal} (the side the normal
     * points away from); quads the plane crosses are cut along it.
     */
    public PartMesh clipped(Vec3d point, Vec3d normal) {
        PartMesh out = new PartMesh();
        out.lamps().addAll(lamps());
        for (Quad q : quads()) {
            List<Vec3d> kept = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                Vec3d a = q.corner(i), b = q.corner(i + 1);
                double da = a.subtract(point).dot(normal), db = b.subtract(point).dot(normal);
                if (da <= 0) kept.add(a);
                if ((da < 0 && db > 0) || (da > 0 && db < 0)) kept.add(a.add(b.subtract(a).scale(da / (da - db))));
            }
            if (kept.size() < 3) continue;
            if (kept.size() == 4 && sameCorners(q, kept)) {
                out.quads().add(q);
                continue;
            }
            // The cut polygon as a fan of quads (a triangle repeats its last corner).
            for (int i = 1; i + 1 < kept.size(); i += 2) {
                Vec3d c = kept.get(i + 1), d = i + 2 < kept.size() ? kept.get(i + 2) : c;
                out.quads().add(new Quad(kept.get(0), kept.get(i), c, d, q.color(), q.normal(), null, null, null,
                        q.finish(), q.tags()));
            }
        }
        return out;
    }

    private static boolean sameCorners(Quad q, List<Vec3d> kept) {
        for (int i = 0; i < 4; i++) if (!q.corner(i).equals(kept.get(i))) return false;
        return true;
    }

    /** Axis-aligned bounds {min, max} of the quads' corners, or null when there are none. */
    public static Vec3d[] bounds(List<Quad> quads) {
        PartMesh m = new PartMesh();
        m.quads().addAll(quads);
        return m.bounds();
    }

    /** Every quad as four vertices. */
    public void emit(VertexConsumer out, PoseStack pose, int light) {
        for (Quad q : quads()) emit(out, pose.last(), q, light, -1);
    }

    /** The see-through quads (clear, or not fully opaque) when {@code translucent}, else the rest. */
    public void emit(VertexConsumer out, PoseStack pose, int light, boolean translucent) {
        for (Quad q : quads()) if (translucent(q) == translucent) emit(out, pose.last(), q, light, -1);
    }

    static boolean translucent(Quad q) {
        return q.has(CLEAR) || (q.color() >>> 24) < 255;
    }

    /** One quad's vertices: position and normal through the pose, colour tinted (ARGB multiply), corner uvs. */
    static void emit(VertexConsumer out, PoseStack.Pose pose, Quad q, int light, int tint) {
        for (int i = 0; i < 4; i++) {
            Vec3d p = q.corner(i), n = q.normals() != null ? q.normals()[i] : q.normal();
            int c = q.colors() != null ? q.colors()[i] : q.color();
            float u = q.uv() != null ? q.uv()[2 * i] : (i == 1 || i == 2 ? 1 : 0);
            float v = q.uv() != null ? q.uv()[2 * i + 1] : (i >= 2 ? 1 : 0);
            vertex(out, pose, (float) p.x(), (float) p.y(), (float) p.z(), tint(c, tint), u, v, light,
                    (float) n.x(), (float) n.y(), (float) n.z());
        }
    }

    static void vertex(VertexConsumer out, PoseStack.Pose pose, float x, float y, float z, int argb, float u, float v,
            int light, float nx, float ny, float nz) {
        out.addVertex(pose, x, y, z).setColor(argb).setUv(u, v).setOverlay(NO_OVERLAY).setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /** Channel-wise product of two ARGB colours; -1 (white) leaves a colour as it is. */
    static int tint(int a, int b) {
        if (b == -1) return a;
        int out = 0;
        for (int s = 0; s < 32; s += 8) out |= ((a >>> s & 0xFF) * (b >>> s & 0xFF) / 255) << s;
        return out;
    }
}

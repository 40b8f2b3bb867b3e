package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.mesh.MeshOps;
import dev.mcmod.aerocore.neoforge.client.PartMesh;

import java.util.Arrays;
import java.util.List;

/**
 * Simplified stand-ins derived from a real mesh. The model's quads are sampled
 * in slabs along x - outer radius, y/z extents and area-weighted colour per slab
 * - and laid as a lathe body when the part is round or as stepped boxes when it
 * is not.
 */
public final class StandIn {

    private static final int SLICES = 8;
    private static final int SIDES = 12;

    private StandIn() {}

    /** @param round {@code true}: x = axis, lathe body by radius; {@code false}: stepped boxes */
    public static PartMesh of(MeshBuilder<?> model, boolean round) {
        PartMesh out = new PartMesh();
        Vec3d[] b = model.bounds();
        if (b == null) return out;
        double x0 = b[0].x(), x1 = b[1].x();
        // The floor keeps a model that is flat in x from dividing by zero. For example, x from 0
        // to 0.4 gives slabs of 0.05, and x = 0.4 itself lands in slab 8, clamped to 7.
        double dx = Math.max(1.0e-6, (x1 - x0) / SLICES);
        double[] r = new double[SLICES];
        double[] ylo = new double[SLICES];
        double[] yhi = new double[SLICES];
        double[] zlo = new double[SLICES];
        double[] zhi = new double[SLICES];
        double[][] colour = new double[SLICES][4]; // weighted r,g,b, weight
        // Inverted sentinels let the first point set both ends. A slab that no corner reaches
        // stays inverted and is zeroed below.
        Arrays.fill(ylo, Double.MAX_VALUE);
        Arrays.fill(zlo, Double.MAX_VALUE);
        Arrays.fill(yhi, -Double.MAX_VALUE);
        Arrays.fill(zhi, -Double.MAX_VALUE);
        for (MeshBuilder.Quad q : model.quads()) {
            if (q.has(4) || q.detail() >= 2) continue; // skip tagged and fine-detail quads
            for (int c = 0; c < 4; c++) {
                Vec3d p = q.corner(c);
                int i = Math.clamp((int) ((p.x() - x0) / dx), 0, SLICES - 1);
                // The radius is measured from the y = z = 0 line, not from the bounds centre.
                r[i] = Math.max(r[i], Math.hypot(p.y(), p.z()));
                ylo[i] = Math.min(ylo[i], p.y());
                yhi[i] = Math.max(yhi[i], p.y());
                zlo[i] = Math.min(zlo[i], p.z());
                zhi[i] = Math.max(zhi[i], p.z());
            }
            Vec3d center = q.a().add(q.b()).add(q.c()).add(q.d()).scale(0.25);
            // Extents go by every corner but colour by the quad centre's slab, so a quad spanning
            // several slabs widens all of them and tints one.
            int i = Math.clamp((int) ((center.x() - x0) / dx), 0, SLICES - 1);
            double area = MeshOps.area(q);
            int col = q.color();
            colour[i][0] += area * ((col >> 16) & 0xFF);
            colour[i][1] += area * ((col >> 8) & 0xFF);
            colour[i][2] += area * (col & 0xFF);
            colour[i][3] += area;
        }
        int[] argb = new int[SLICES];
        for (int i = 0; i < SLICES; i++) {
            // Each channel is an area-weighted mean and the result is forced opaque. A slab with
            // no area gets mid grey.
            double w = Math.max(colour[i][3], 1.0e-12);
            argb[i] = colour[i][3] > 0
                    ? 0xFF000000 | ((int) (colour[i][0] / w) << 16)
                    | ((int) (colour[i][1] / w) << 8) | (int) (colour[i][2] / w)
                    : 0xFF808080;
            if (ylo[i] > yhi[i]) { // empty slab: zero extents
                ylo[i] = yhi[i] = zlo[i] = zhi[i] = 0;
            }
        }
        if (round) {
            // lathe rim rings: cap, slices at bin centres, cap
            double[] along = new double[SLICES + 2];
            double[] rad = new double[SLICES + 2];
            int[] cols = new int[SLICES + 2];
            along[0] = 0;
            rad[0] = 0;
            cols[0] = argb[0];
            for (int i = 0; i < SLICES; i++) {
                along[i + 1] = (i + 0.5) / SLICES;
                rad[i + 1] = r[i];
                cols[i + 1] = argb[i];
            }
            along[SLICES + 1] = 1;
            rad[SLICES + 1] = 0;
            cols[SLICES + 1] = argb[SLICES - 1];
            // These overwrite the first and last bin centres, so the profile runs along = 0, 0,
            // 0.1875, ..., 0.8125, 1, 1. That gives flat end caps at the bounds with the end
            // slabs' radii.
            along[1] = 0;
            along[SLICES] = 1;
            out.lathe(new Vec3d(x0, 0, 0), new Vec3d(x1, 0, 0),
                along, rad, cols, SIDES, argb[0], true);
        } else {
            for (int i = 0; i < SLICES; i++) {
                // Empty and zero-thickness slabs are skipped rather than laid as flat boxes.
                if (yhi[i] <= ylo[i] || zhi[i] <= zlo[i]) continue;
                out.box(new Vec3d(x0 + i * dx, ylo[i], zlo[i]),
                    new Vec3d(x0 + (i + 1) * dx, yhi[i], zhi[i]), argb[i]);
            }
        }
        List<MeshBuilder.Quad> quads = out.quads();
        for (int i = 0; i < quads.size(); i++) {
            quads.set(i, quads.get(i).withTags(quads.get(i).tags() | 0x20));
        }
        return out;
    }
}

// Stand-in for aerocore's PartLayers: a frame's part draws gathered by layer (opaque, clear, lamp lenses, glow) and
// flushed as vertices into the host's buffers.
package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mcmod.aerocore.api.mesh.Lamp;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.mesh.PackedMesh;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public final class PartLayers {
    /** Layer bits of a draw: opaque quads, clear quads, lamp lenses. */
    static final int OPAQUE = 1, CLEAR = 2, LENS = 4, ALL = 7;
    private static final int FULL_BRIGHT = 0xF000F0;

    /** One queued draw: a packed mesh at a pose, its light, a tint, and which quads go to which pass. */
    private record Batch(PackedMesh mesh, PoseStack pose, int light, int tint, boolean interior, int layers,
            boolean glow, float[] lensLevels, int[] lensIds) {}

    private final List<Batch> batches = new ArrayList<>();
    private final Recorder legacy = new Recorder();

    /** Whether draws may go through the GPU lane; the host's immediate buffers are the only lane here. */
    public PartLayers gpu(boolean on) {
        return this;
    }

    /** Whether the translucent passes are drawn late, after the world's own translucency. */
    public PartLayers late(boolean on) {
        return this;
    }

    public void draw(PackedMesh mesh, PoseStack pose, int light) {
        draw(mesh, pose, light, -1, false, ALL);
    }

    /** A mesh tinted (ARGB multiply, -1 none); interior quads only when asked; only the layers in the mask. */
    public void draw(PackedMesh mesh, PoseStack pose, int light, int tint, boolean interior, int layers) {
        if (mesh != null && mesh.quadCount() > 0) {
            batches.add(new Batch(mesh, snapshot(pose), light, tint, interior, layers, false, null, null));
        }
    }

    /** An unbaked mesh, packed for this draw only. */
    public void draw(MeshBuilder<?> mesh, PoseStack pose, int light) {
        draw(MeshBakery.bake(mesh, new MeshBakery.Spec(null, false, 0, false)).level(0), pose, light);
    }

    /** The mesh again as a glow of the colour, full bright, in the translucent pass. */
    public void glow(PackedMesh mesh, PoseStack pose, int argb, boolean additive) {
        if (mesh != null && mesh.quadCount() > 0 && (argb >>> 24) > 0) {
            batches.add(new Batch(mesh, snapshot(pose), FULL_BRIGHT, argb, false, ALL, true, null, null));
        }
    }

    /** The lit lenses of the drawn mesh: lamp i of the bake glows at level {@code lampLevels[first + i]}. */
    public void lamps(PartRenderer.Drawn drawn, int first, PoseStack pose) {
        List<Lamp> lamps = drawn.baked().lamps();
        int[] ids = new int[lamps.size()];
        float[] levels = new float[lamps.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = lamps.get(i).id();
            int at = first + i;
            levels[i] = at < drawn.lampLevels().length ? drawn.lampLevels()[at] : 0;
        }
        PackedMesh mesh = drawn.baked().level(drawn.level());
        if (mesh.quadCount() > 0) batches.add(new Batch(mesh, snapshot(pose), FULL_BRIGHT, -1, false, LENS, true, levels, ids));
    }

    /** A consumer for pieces drawn vertex by vertex; what it takes is flushed with the opaque pass. */
    public VertexConsumer legacy() {
        return legacy;
    }

    public void flush(MultiBufferSource buffers) {
        VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(PartMesh.TEXTURE));
        VertexConsumer clear = buffers.getBuffer(RenderType.entityTranslucent(PartMesh.TEXTURE));
        for (Batch b : batches) if (!b.glow()) emit(b, solid, false);
        legacy.replay(solid);
        for (Batch b : batches) if (!b.glow()) emit(b, clear, true);
        for (Batch b : batches) if (b.glow()) emit(b, clear, true);
        batches.clear();
        legacy.clear();
    }

    private static PoseStack snapshot(PoseStack pose) {
        PoseStack p = new PoseStack();
        p.last().pose().set(pose.last().pose());
        p.last().normal().set(pose.last().normal());
        return p;
    }

    private static void emit(Batch b, VertexConsumer out, boolean translucentPass) {
        PackedMesh m = b.mesh();
        PoseStack.Pose pose = b.pose().last();
        for (int q = 0; q < m.quadCount(); q++) {
            int tags = m.tags()[q];
            if (!b.interior() && (tags & MeshBuilder.INTERIOR) != 0) continue;
            boolean lens = (tags & MeshBuilder.LENS) != 0;
            boolean clear = (tags & PartMesh.CLEAR) != 0 || (m.colours()[q * 4] >>> 24) < 255;
            int layer = lens ? LENS : clear ? CLEAR : OPAQUE;
            if ((b.layers() & layer) == 0) continue;
            int tint = b.tint();
            if (b.lensLevels() != null) {
                // A lit lens: its own colour, as opaque as the lamp is bright.
                float level = lensLevel(b, tags >> 12 & 0xFF);
                if (!lens || level <= 0) continue;
                tint = Math.round(255 * Math.min(1, level)) << 24 | 0xFFFFFF;
            } else if (!b.glow() && clear != translucentPass) {
                continue;
            }
            for (int k = 0; k < 4; k++) {
                int o = (q * 4 + k) * 3;
                int colour = b.glow() && b.lensLevels() == null ? b.tint() : PartMesh.tint(m.colours()[q * 4 + k], tint);
                PartMesh.vertex(out, pose, m.positions()[o], m.positions()[o + 1], m.positions()[o + 2], colour,
                        k == 1 || k == 2 ? 1 : 0, k >= 2 ? 1 : 0, b.light(), m.normals()[o], m.normals()[o + 1],
                        m.normals()[o + 2]);
            }
        }
    }

    private static float lensLevel(Batch b, int lampId) {
        for (int i = 0; i < b.lensIds().length; i++) if (b.lensIds()[i] == lampId) return b.lensLevels()[i];
        return 0;
    }

    /** Records vertices as they are made and plays them into a real consumer later. */
    private static final class Recorder implements VertexConsumer {
        private final List<float[]> vertices = new ArrayList<>();
        private float[] at;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            at = new float[]{x, y, z, Float.intBitsToFloat(-1), 0, 0, 0, 0, 0, 1, 0};
            vertices.add(at);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            if (at != null) at[3] = Float.intBitsToFloat(alpha << 24 | red << 16 | green << 8 | blue);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            if (at != null) { at[4] = u; at[5] = v; }
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) { return this; }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            if (at != null) at[6] = Float.intBitsToFloat(v << 16 | u & 0xFFFF);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            if (at != null) { at[8] = x; at[9] = y; at[10] = z; }
            return this;
        }

        void replay(VertexConsumer out) {
            for (float[] v : vertices) {
                int light = Float.floatToRawIntBits(v[6]);
                out.addVertex(v[0], v[1], v[2]).setColor(Float.floatToRawIntBits(v[3])).setUv(v[4], v[5])
                        .setOverlay(10 << 16).setUv2(light & 0xFFFF, light >>> 16).setNormal(v[8], v[9], v[10]);
            }
        }

        void clear() {
            vertices.clear();
            at = null;
        }
    }
}

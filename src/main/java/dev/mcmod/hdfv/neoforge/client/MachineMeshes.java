/*
 * Draws animated machine blocks. A finished fixed mesh is cached per key in a shared LRU map. Each
 * draw then raises the packed light to at least that of the block above, picks a detail level from
 * camera distance and draws the fixed mesh at that level. A moving part is finished anew on every
 * call, while a resting part is finished once and cached under its own key; both are drawn only
 * inside the far band. Every entry point ends in drawAt.
 */
package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.neoforge.client.MeshBakery;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.neoforge.client.model.Looks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Shared drawing for animated machine blocks: the fixed frame is finished and baked
 *  once per key, while only the moving part is re-finished each frame within the
 *  near and mid bands. */
final class MachineMeshes {
    private MachineMeshes() {}

    /** Finished fixed frames by key. Bounded LRU: builders are deterministic, so
     *  eviction never changes output, it only caps the retained meshes. */
    private static final Map<Object, PartMesh> FIXED = new LinkedHashMap<>(16, 0.75f, true) {
        // The map is built in access order, so each computeIfAbsent hit moves its key to the
        // newest end, and the eldest entry is the least recently used one.
        @Override protected boolean removeEldestEntry(Map.Entry<Object, PartMesh> e) {
            // Adding a 129th entry evicts the eldest, keeping at most 128 finished frames.
            return size() > 128;
        }
    };

    static void drawResting(Object restKey, Supplier<PartMesh> rest, Object restingKey,
            Supplier<PartMesh> resting, BlockPos anchor, PoseStack pose, MultiBufferSource buffers,
            int packedLight) {
        PartMesh cachedResting;
        // LinkedHashMap is not thread-safe, and in access order even a hit reorders it, so every
        // lookup takes the lock.
        synchronized (FIXED) {
            // The resting mesh shares the map with fixed frames, so a restingKey equal to some
            // restKey would hand back that frame instead.
            cachedResting = FIXED.computeIfAbsent(restingKey,
                    key -> Looks.finish(resting.get()));
        }
        // Resting blocks pass no moving part and use the default bands of 24 and 64 blocks.
        draw(restKey, rest, null, cachedResting, anchor, pose, buffers, packedLight, 24.0, 64.0);
    }

    static void draw(Object key, Supplier<PartMesh> fixed, PartMesh moving, BlockPos anchor,
                     PoseStack pose, MultiBufferSource buffers, int packedLight) {
        draw(key, fixed, moving, null, anchor, pose, buffers, packedLight, 24.0, 64.0);
    }

    /** Draw with explicit near/far bands, measured from {@code detail}. */
    static void draw(Object key, Supplier<PartMesh> fixed, PartMesh moving, BlockPos anchor,
            PoseStack pose, MultiBufferSource buffers, int packedLight, double near, double far,
            Vec3 detail) {
        drawAt(key, fixed, moving, null, anchor, pose, buffers, packedLight, near, far, detail);
    }

    private static void draw(Object key, Supplier<PartMesh> fixed, PartMesh moving, PartMesh still,
            BlockPos anchor, PoseStack pose, MultiBufferSource buffers, int packedLight, double near,
            double far) {
        // Without an explicit point, distance is measured from the anchor block's centre.
        drawAt(key, fixed, moving, still, anchor, pose, buffers, packedLight, near, far, anchor.getCenter());
    }

    private static void drawAt(Object key, Supplier<PartMesh> fixed, PartMesh moving, PartMesh still,
            BlockPos anchor, PoseStack pose, MultiBufferSource buffers, int packedLight, double near,
            double far, Vec3 detail) {
        PartMesh cached;
        synchronized (FIXED) {
            // The supplier and Looks.finish run only on a cache miss, once per key until eviction.
            cached = FIXED.computeIfAbsent(key, k -> Looks.finish(fixed.get()));
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // The anchor's own position may be dark, so the block above is sampled too.
            int above = LevelRenderer.getLightColor(level, anchor.above());
            // Block light (low 16 bits) and sky light (high 16 bits) are each raised to the larger
            // value: own 0x00F00000 with above 0x000000A0 gives 0x00F000A0.
            packedLight = (Math.max(packedLight & 0xFFFF, above & 0xFFFF)) |
                    (Math.max(packedLight >>> 16, above >>> 16) << 16);
        }
        PartLayers layers = new PartLayers().gpu(true).late(true);

        // Three detail levels by camera distance: 0 within near, 1 within far, 2 beyond.
        MeshBakery.Baked trio = MeshBakery.get(cached, () -> cached, MeshBakery.Spec.WORLD);
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double d = Math.sqrt(cam.distanceToSqr(detail));
        // With near 24 and far 64, a camera 30 blocks away gives level 1, and 70 blocks gives
        // level 2.
        int lod = d < near ? 0 : d < far ? 1 : 2;
        if (trio != null) {
            layers.draw(trio.level(lod), pose, packedLight);
        } else {
            // If baking yields nothing, the finished mesh is drawn directly, with no detail
            // levels.
            layers.draw(cached, pose, packedLight);
        }
        // Moving and resting parts only draw within the far band.
        if (moving != null && !moving.quads().isEmpty() && lod < 2) {
            // The moving part is finished on every call and never cached.
            layers.draw(Looks.finish(moving), pose, packedLight);
        }
        if (still != null && !still.quads().isEmpty() && lod < 2) {
            MeshBakery.Baked rest = MeshBakery.get(still, () -> still, MeshBakery.Spec.WORLD);
            if (rest != null) {
                // The resting part always uses level 0, whatever the fixed frame's level is.
                layers.draw(rest.level(0), pose, packedLight);
            } else {
                layers.draw(still, pose, packedLight);
            }
        }
        layers.flush(buffers);
    }
}

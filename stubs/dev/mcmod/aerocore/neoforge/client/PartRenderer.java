// Stand-in for aerocore's PartRenderer: how a kind of part is drawn -- its mesh, how it is baked, its moving pieces,
// lamp levels and heat glow -- registered by part or design class.
package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mcmod.aerocore.api.mesh.Lamp;
import dev.mcmod.aerocore.api.mesh.PackedMesh;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface PartRenderer {
    /** What the base renderer drew of a part: its baked mesh, the detail level, and the lamps' levels (0..1). */
    record Drawn(MeshBakery.Baked baked, int level, float[] lampLevels) {
        public Drawn(MeshBakery.Baked baked, int level) {
            this(baked, level, new float[baked.lamps().size()]);
        }

        public int pieces() { return baked.pieceCount(); }

        public PackedMesh piece(int piece) { return baked.piece(piece, level); }
    }

    Map<Class<?>, PartRenderer> REGISTRY = new ConcurrentHashMap<>();

    static void register(Class<?> partOrDesign, PartRenderer renderer) {
        REGISTRY.put(partOrDesign, renderer);
    }

    /** The renderer registered for the part's class or its design's class (or a supertype of either), or null. */
    static PartRenderer of(Part part) {
        PartRenderer r = lookup(part.getClass());
        return r != null || part.design() == null ? r : lookup(part.design().getClass());
    }

    private static PartRenderer lookup(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            PartRenderer r = REGISTRY.get(c);
            if (r != null) return r;
            for (Class<?> i : c.getInterfaces()) {
                r = lookup(i);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Builds the part's mesh in its own frame. */
    default void mesh(Part part, PartMesh out) {}

    default MeshBakery.Spec bake(Part part) {
        return MeshBakery.Spec.WORLD;
    }

    /** Draws moving pieces straight to a vertex consumer. */
    default void animate(Part part, PartVehicle entity, String partId, int firstRotor, float partialTick,
            PoseStack stack, VertexConsumer out, int light) {}

    default void animate(Part part, PartVehicle entity, String partId, int firstRotor, float partialTick,
            PoseStack stack, PartLayers layers, int light) {
        animate(part, entity, partId, firstRotor, partialTick, stack, layers.legacy(), light);
    }

    /** Draws moving pieces knowing what was baked and drawn (null when nothing was). */
    default void animate(Part part, PartVehicle entity, String partId, int firstRotor, float partialTick,
            PoseStack stack, PartLayers layers, int light, Drawn drawn) {
        animate(part, entity, partId, firstRotor, partialTick, stack, layers, light);
    }

    /** Sets each lamp's level, 0..1. */
    default void lamps(Part part, PartVehicle entity, String partId, float partialTick, List<Lamp> lamps, float[] level) {}

    /** The ARGB heat glow laid over the part; alpha 0 for none. */
    default int glow(Part part, PartVehicle entity, String partId, float partialTick) {
        return 0;
    }
}

/*
 * Draws the engine mounted on an engine stand block, turning at the stand's shown speed, and is
 * registered as that block entity's renderer on the client. Each engine item stack is built once
 * into a model and a static mesh, cached in a weak map, and reused on later frames. Each frame,
 * the shaft angle is advanced from the shown rpm using real elapsed time, and the model is placed
 * above the block and turned to match the stand's facing. A level of detail is picked from the
 * camera's distance, and the baked mesh, the exhaust glow and the moving pieces are drawn. The
 * exhaust outlets, converted to world space, are then passed to Exhausts.
 */
package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.PackedMesh;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.neoforge.client.MeshBakery;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.neoforge.client.model.EngineModel;
import dev.mcmod.hdfv.neoforge.client.model.Looks;
import dev.mcmod.hdfv.neoforge.client.model.PistonEngineModel;
import dev.mcmod.hdfv.neoforge.client.model.StandIn;
import dev.mcmod.hdfv.neoforge.machine.Workpieces;
import dev.mcmod.hdfv.neoforge.power.EngineStandBlockEntity;
import dev.mcmod.hdfv.neoforge.power.HdfvPower;
import dev.mcmod.hdfv.neoforge.power.PowerBlock;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Renders the engine held by an {@linkplain EngineStandBlockEntity engine stand},
 * spinning at its shown speed above the block, along with its exhaust.
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD,
        value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class EngineStandRenderer implements BlockEntityRenderer<EngineStandBlockEntity> {

    /**
     * The context is not used, since every render reads its state from the stand itself.
     */
    public EngineStandRenderer(BlockEntityRendererProvider.Context context) {}

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(HdfvPower.STAND_ENTITY.get(), EngineStandRenderer::new);
    }

    /** A built engine on the pad, ready to draw spinning. */
    private record Built(PistonEngineDesign design, EngineModel model, PartMesh drawn,
                         Object key, double lift) {}

    /**
     * Keys are held weakly, so an entry is dropped once its item stack is no longer referenced
     * elsewhere.
     */
    private static final Map<ItemStack, Built> BUILT =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns null when the stack does not hold a piston engine design, and nothing is cached
     * then, so the same check runs again on the next frame.
     */
    private static Built built(ItemStack engine) {
        return BUILT.computeIfAbsent(engine, stack -> {
            PartDesign d = Workpieces.partDesign(stack);
            if (!(d instanceof PistonEngineDesign p)) return null;
            EngineModel m = PistonEngineModel.build(p, null, false);
            Vec3d[] b = m.bounds();
            PartMesh drawn = new PartMesh()
                    .add(m.fixed, Orientation.IDENTITY, Vec3d.ZERO)
                    .add(StandIn.of(m.at(0), false), Orientation.IDENTITY, Vec3d.ZERO);
            // The new Object identifies this build to MeshBakery, so each cached engine is baked
            // only once. The lift is minus b[0].y: for a b[0].y of -0.4, the model is raised 0.4
            // above the block top.
            return new Built(p, m, drawn, new Object(), b == null ? 0 : -b[0].y());
        });
    }

    /**
     * EAST and any vertical facing fall to 0 degrees.
     */
    private static float yaw(Direction facing) {
        return switch (facing) {
            case NORTH -> 90.0F;
            case WEST -> 180.0F;
            case SOUTH -> 270.0F;
            default -> 0.0F;
        };
    }

    @Override
    public void render(EngineStandBlockEntity stand, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int blockLight, int overlay) {
        // Light is sampled in the block above, where the engine sits, and falls back to the given
        // light when there is no level.
        int light = stand.getLevel() == null
                ? blockLight
                : LevelRenderer.getLightColor(
                        stand.getLevel(), stand.getBlockPos().above());
        ItemStack engine = stand.engine();
        if (engine.isEmpty()) return;
        Built b = built(engine);
        if (b == null) return;
        // shaft angle, integrated from the shown rpm over real frame time
        long now = System.nanoTime();
        // The first frame adds no angle, and gaps are capped at 0.1 s, so a pause does not make
        // the shaft jump.
        double dt = stand.drawnNanos == 0 ? 0 : Math.min(0.1, (now - stand.drawnNanos) * 1e-9);
        stand.drawnNanos = now;
        // The rpm times pi over 30 gives radians per second. For example, 600 rpm over a 0.05 s
        // frame adds pi. The angle wraps every four turns.
        stand.drawnAngle = (stand.drawnAngle + stand.shownRpm() * Math.PI / 30.0 * dt) % (8 * Math.PI);
        double angle = stand.drawnAngle;

        Direction facing = stand.getBlockState().getValue(PowerBlock.FACING);
        float yaw = yaw(facing);
        pose.pushPose();
        pose.translate(0.5, 1.0 + b.lift(), 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        PartLayers layers = new PartLayers().gpu(true);
        // the static engine mesh, baked once per built engine
        MeshBakery.Baked baked = MeshBakery.get(b.key(),
                () -> Looks.finish(b.drawn()), MeshBakery.Spec.WORLD);
        Vec3 camera = Minecraft.getInstance()
                .gameRenderer.getMainCamera().getPosition();
        double distance = Math.sqrt(camera.distanceToSqr(stand.getBlockPos().getCenter()));
        // A camera 20 blocks away gives level 1, and 40 or more gives level 2.
        int level = distance < 16 ? 0 : distance < 40 ? 1 : 2;
        if (baked != null) {
            // level of detail chosen by camera distance
            PackedMesh drawn = baked.level(level);
            layers.draw(drawn, pose, light);
            // exhaust glow, skipped at the farthest detail level
            int glow = Exhausts.glowAt("stand" + stand.getBlockPos().asLong(),
                    Exhausts.pistonTarget(b.design(), stand.shownRunning(), stand.shownLoad()));
            // Glow is only drawn when its alpha byte is nonzero.
            if (glow >>> 24 > 0 && level < 2) layers.glow(drawn, pose, glow, true);
        }
        // The moving pieces are all drawn at the single shaft angle and are skipped at the
        // farthest level.
        if (level < 2) EnginePieces.draw(b.model(), 1, r -> angle, pose, layers, light);
        pose.popPose();
        // Queued draws are written out only after the pose has been restored.
        layers.flush(buffers);
        // exhaust outlets in world space, turned with the stand's facing
        Orientation turn = Orientation.rotationVector(Vec3d.Y.scale(Math.toRadians(yaw)));
        Vec3d origin = new Vec3d(stand.getBlockPos().getX() + 0.5, stand.getBlockPos().getY() + 1 + b.lift(),
                stand.getBlockPos().getZ() + 0.5);
        List<Vec3d[]> outlets = new ArrayList<>();
        for (Vec3d[] o : b.model().exhausts) {
            // Each outlet's position is turned and then moved to world space, while its direction
            // is only turned.
            outlets.add(new Vec3d[] { origin.add(turn.rotate(o[0])), turn.rotate(o[1]) });
        }
        Exhausts.standSeen(stand.getBlockPos(), outlets, b.design(),
                stand.shownRunning(), stand.shownLoad());
    }

    @Override
    public AABB getRenderBoundingBox(EngineStandBlockEntity stand) {
        // The box is widened by 1.5 blocks so that the engine above the block is not culled.
        return new AABB(stand.getBlockPos()).inflate(1.5);
    }
}

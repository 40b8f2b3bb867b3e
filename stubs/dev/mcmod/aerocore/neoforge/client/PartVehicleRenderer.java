// Stand-in for aerocore's PartVehicleRenderer: draws a PartVehicle part by part -- each part's baked mesh on its
// mount at a detail level by distance, its lit lamps and heat glow, then its renderer's moving pieces.
package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import org.joml.Quaternionf;

public class PartVehicleRenderer extends EntityRenderer<PartVehicle> {
    /** Camera distances (m) past which each coarser detail level is drawn. */
    private static final double[] LEVEL_M = {32, 64, 128};

    public PartVehicleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(PartVehicle entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light) {
        Vehicle vehicle = entity.vehicle();
        if (vehicle == null || entity.vehicleState() == null) return;
        int level = level(entity);
        pose.pushPose();
        // Turned about the centre of mass, where the entity stands.
        pose.mulPose(quaternion(entity.visualOrientation(partialTick)));
        double[] kg = new double[entity.tankCount()];
        for (int k = 0; k < kg.length; k++) kg[k] = entity.tankKg(k);
        Vec3d com = vehicle.properties(kg).centre();
        pose.translate(-com.x(), -com.y(), -com.z());
        PartLayers layers = new PartLayers().gpu(true).late(true);
        int rotor = 0;
        for (Vehicle.Installed part : vehicle.installed()) {
            int firstRotor = rotor;
            rotor += part.part().rotors().size();
            PartRenderer renderer = PartRenderer.of(part.part());
            if (renderer == null || entity.vehicleState().jettisoned(part.index())) continue;
            pose.pushPose();
            Vec3d at = part.mount().position();
            pose.translate(at.x(), at.y(), at.z());
            pose.mulPose(quaternion(part.rotation()));
            MeshBakery.Baked baked = MeshBakery.get(part.part(), () -> {
                PartMesh mesh = new PartMesh();
                renderer.mesh(part.part(), mesh);
                return mesh;
            }, renderer.bake(part.part()));
            PartRenderer.Drawn drawn = null;
            if (baked != null) {
                float[] lamps = new float[baked.lamps().size()];
                renderer.lamps(part.part(), entity, part.id(), partialTick, baked.lamps(), lamps);
                drawn = new PartRenderer.Drawn(baked, level, lamps);
                layers.draw(baked.level(level), pose, light);
                if (lamps.length > 0) layers.lamps(drawn, 0, pose);
                int glow = renderer.glow(part.part(), entity, part.id(), partialTick);
                if ((glow >>> 24) > 0) layers.glow(baked.level(level), pose, glow, true);
            }
            renderer.animate(part.part(), entity, part.id(), firstRotor, partialTick, pose, layers, light, drawn);
            pose.popPose();
        }
        pose.popPose();
        layers.flush(buffers);
    }

    private static int level(PartVehicle entity) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.gameRenderer == null) return 0;
        double d = Math.sqrt(entity.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()));
        int level = 0;
        while (level < LEVEL_M.length && d > LEVEL_M[level]) level++;
        return level;
    }

    static Quaternionf quaternion(Orientation q) {
        return new Quaternionf((float) q.x(), (float) q.y(), (float) q.z(), (float) q.w());
    }
}

package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.aerocore.neoforge.client.PartRenderer;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.look.Finishes;
import dev.mcmod.hdfv.neoforge.client.model.Looks;
import dev.mcmod.hdfv.part.truck.FifthWheelDesign;
import dev.mcmod.hdfv.part.truck.LandingLegsDesign;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Truck-side surface looks.
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TruckLooks {
    private static final int PLATE = 0xFF1C1D20, GREASE = 0xFF3A3A2C, BRACKET = 0xFF2A2C30,
            HANDLE = 0xFFB3261E, TUBE = 0xFF2E3A46, INNER = 0xFFAAB2B8, FOOT = 0xFF26282B, CRANK = 0xFF8F969C;

    private TruckLooks() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        Looks.register(FifthWheelDesign.class, new PartRenderer() {
            @Override public void mesh(Part part, PartMesh out) {
                fifthWheel((FifthWheelDesign) part.design(), out);
            }
        });
        Looks.register(LandingLegsDesign.class, new PartRenderer() {
            @Override public void mesh(Part part, PartMesh out) {
                leg((LandingLegsDesign) part.design(), out);
            }

            @Override
            public void animate(Part part, PartVehicle entity, String partId, int firstRotor,
                                float partialTick, PoseStack stack, PartLayers layers, int light,
                                Drawn drawn) {
                // Without drawn pieces there is nothing to shift, so return before the pose stack
                // is touched.
                if (drawn == null) {
                    return;
                }
                LandingLegsDesign d = (LandingLegsDesign) part.design();
                // The value at index 5 is clamped to 0..1 and scaled by the stroke, so the lift
                // never exceeds strokeM(). For example, 0.5 with a 0.4 m stroke lifts the inner
                // leg 0.2 m.
                double up = Math.clamp(entity.shown(partId, 5, partialTick), 0.0, 1.0) * d.strokeM();
                // Push and pop keep the lift on piece 1 only, leaving the outer tube where it was
                // drawn.
                stack.pushPose();
                stack.translate(0.0, up, 0.0);
                layers.draw(drawn.piece(1), stack, light); // the inner leg slides up
                stack.popPose();
            }
        });
    }

    /** A fifth-wheel plate on its brackets, with a pin under its centre and a lock handle. */
    static void fifthWheel(FifthWheelDesign d, PartMesh out) {
        double r = d.plateDiameterM() / 2.0;
        double h = d.heightM();
        double plate = 0.04;
        out.finish(Finishes.PAINT_MATTE);

        // Base and the two brackets holding the plate up.
        out.box(new Vec3d(-0.45 * r, 0.0, -0.85 * r), new Vec3d(0.45 * r, 0.02, 0.85 * r), BRACKET);
        // Brackets sit at ±0.7 r, are 0.08 thick, and end at the plate's underside (h - plate) so
        // they meet the plate without poking through it.
        for (double z : new double[] {-0.7 * r, 0.7 * r}) {
            out.box(new Vec3d(-0.25 * r, 0.02, z - 0.04), new Vec3d(0.25 * r, h - plate, z + 0.04),
                    BRACKET);
        }

        // The round plate as a fan of segments: top face, side skirt and underside.
        int sides = 32;
        double slot = 0.07; // half-width of the slot cut into the plate on the -x side
        for (int i = 0; i < sides; i++) {
            double a0 = 2.0 * Math.PI * i / sides;
            double a1 = 2.0 * Math.PI * (i + 1) / sides;
            double x0 = r * Math.cos(a0), z0 = r * Math.sin(a0);
            double x1 = r * Math.cos(a1), z1 = r * Math.sin(a1);
            // Skip the segments that would cross the slot opening.
            if (Math.max(x0, x1) < 0 && Math.abs(0.5 * (z0 + z1)) < slot + 0.12 * Math.abs(0.5 * (x0 + x1))) {
                continue;
            }
            Vec3d outward = new Vec3d(0.5 * (x0 + x1), 0.0, 0.5 * (z0 + z1)).normalized();
            // The first and last corners are both the centre, so each quad collapses to a fan
            // triangle. Its winding matches the +Y normal.
            out.quad(new Vec3d(0.0, h, 0.0), new Vec3d(x1, h, z1), new Vec3d(x0, h, z0),
                    new Vec3d(0.0, h, 0.0), GREASE, Vec3d.Y);
            out.quad(new Vec3d(x0, h - plate, z0), new Vec3d(x1, h - plate, z1),
                    new Vec3d(x1, h, z1), new Vec3d(x0, h, z0), PLATE, outward);
            // The underside winds the opposite way from the top face so it faces -Y.
            out.quad(new Vec3d(0.0, h - plate, 0.0), new Vec3d(x0, h - plate, z0),
                    new Vec3d(x1, h - plate, z1), new Vec3d(0.0, h - plate, 0.0),
                    PLATE, Vec3d.Y.scale(-1.0));
        }
        // Pin under the plate centre.
        out.finish(Finishes.FORGED_STEEL).cylinder(
                new Vec3d(0.0, h - plate - 0.060, 0.0), new Vec3d(0.0, h - plate, 0.0),
                0.07, 0.07, 16, BRACKET);
        // The lock handle standing off the rim.
        out.finish(Finishes.PAINT_GLOSS).box(new Vec3d(-0.05, h - 0.5 * plate - 0.015, r - 0.02),
                new Vec3d(0.05, h - 0.5 * plate + 0.015, r + 0.18), HANDLE);
        // Clearing the finish keeps later geometry added to this mesh from inheriting forged steel
        // or gloss paint.
        out.finish(null);
    }

    /**
     * A landing leg: the outer support tube with its bracket and crank, and the inner
     * tube with its foot as piece 1, which slides up with the stroke.
     */
    static void leg(LandingLegsDesign d, PartMesh out) {
        double l = d.lengthM(), s = d.strokeM();
        double outer = 0.070, inner = 0.055; // half-widths of the outer and inner tubes
        double foot = d.footDiameterM() / 2.0;
        // The outer tube takes what the stroke and foot leave of the length, with a floor of 0.20
        // so short legs still get a tube. For example, l 1.0, s 0.4 and foot 0.15 give 0.45.
        double outerLength = Math.max(l - s - foot, 0.20);
        out.finish(Finishes.PAINT_MATTE);
        // Mount plate at the top.
        out.box(new Vec3d(-0.09, -0.05, -0.09), new Vec3d(0.09, 0.02, 0.09), BRACKET);
        // The support tube and the bracket on its side.
        out.box(new Vec3d(-outer, -outerLength, -outer), new Vec3d(outer, -0.05, outer), TUBE);
        out.box(new Vec3d(-0.06, -0.30, outer), new Vec3d(0.06, -0.15, outer + 0.08), TUBE);
        // The crank standing off the bracket.
        out.finish(Finishes.BRUSHED_STEEL).cylinder(new Vec3d(0.0, -0.22, outer + 0.08),
                new Vec3d(0.0, -0.22, outer + 0.20), 0.012, 0.012, 8, CRANK);
        // The inner tube, sliding inside the outer — piece 1, drawn shifted.
        out.piece(1).finish(Finishes.STAINLESS);
        // The inner tube's top is 0.15 above the outer tube's bottom, so at rest it starts
        // overlapped inside the outer. Its bottom reaches 0.6 foot-radii above the foot's centre
        // line, so it runs into the foot.
        out.box(new Vec3d(-inner, -(l - foot * 0.6), -inner),
                new Vec3d(inner, -outerLength + 0.15, inner), INNER);
        // The round foot and the flat pad under it.
        out.finish(Finishes.CAST_IRON).cylinder(new Vec3d(0.0, -l, -0.12),
                new Vec3d(0.0, -l, 0.12), foot, foot, 20, FOOT);
        out.box(new Vec3d(-foot, -l - foot, -0.13), new Vec3d(foot, -l - foot + 0.03, 0.13), FOOT);
        out.pens(null, 0);
    }
}

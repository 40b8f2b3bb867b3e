package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.neoforge.client.MeshBakery;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.aerocore.neoforge.client.PartRenderer;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.neoforge.client.model.EngineModel;
import dev.mcmod.hdfv.neoforge.client.model.GasTurbineModel;
import dev.mcmod.hdfv.neoforge.client.model.JetEngineModel;
import dev.mcmod.hdfv.neoforge.client.model.JetFamilyModel;
import dev.mcmod.hdfv.neoforge.client.model.Looks;
import dev.mcmod.hdfv.neoforge.client.model.StandIn;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;
import dev.mcmod.hdfv.part.engine.PulsejetDesign;
import dev.mcmod.hdfv.part.engine.RamjetDesign;
import dev.mcmod.hdfv.part.engine.ScramjetDesign;
import dev.mcmod.hdfv.part.engine.SolidRocketDesign;
import dev.mcmod.hdfv.part.engine.TurboRamjetDesign;
import dev.mcmod.hdfv.part.engine.TurbofanDesign;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client renderers for the jet family: one registration per part design
 * class wiring the model, the HDFV stand-in, the exhaust plume and glow, plus
 * the body-frame exit/radius query for a jet's exhaust.
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class JetFamilyRenderers {
    private JetFamilyRenderers() {}

    /**
     * The annotation subscribes this to the mod bus on the client only, so these registrations
     * never happen on a dedicated server.
     */
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // The boolean after each model function is withExhaust's round flag, which goes on to
        // StandIn.of; ramjet and solid rocket pass true, scramjet false.
        Looks.register(RamjetDesign.class, withExhaust(p -> JetFamilyModel.ramjet((RamjetDesign) p.design(),
                null, false).at(0), true));
        Looks.register(ScramjetDesign.class, withExhaust(p -> JetFamilyModel.scramjet((ScramjetDesign) p.design(),
                null, false).at(0), false));
        Looks.register(SolidRocketDesign.class, withExhaust(p -> JetFamilyModel.solidRocket((SolidRocketDesign)
                p.design(), null, false).at(0), true));
        // The turbo-ramjet: its fixed engine pieces and stand-in as the mesh,
        // the moving pieces and the exhaust plume drawn per frame.
        Function<Part, EngineModel> turboRamjetModel = p -> JetFamilyModel.turboRamjet(
                (TurboRamjetDesign) p.design(), null, false);
        // turboRamjetModel is shared by mesh and animate, so the baked fixed pieces and the
        // per-frame moving pieces come from the same model function.
        Looks.register(TurboRamjetDesign.class, new PartRenderer() {
            @Override
            public void mesh(Part part, PartMesh out) {
                out.add(EnginePieces.fixed(part, turboRamjetModel), Orientation.IDENTITY, Vec3d.ZERO);
                out.add(StandIn.of(EnginePieces.model(part, turboRamjetModel).at(0), true),
                        Orientation.IDENTITY, Vec3d.ZERO);
            }

            @Override
            public void animate(Part part, PartVehicle entity, String id, int rotorBase, float pt,
                                com.mojang.blaze3d.vertex.PoseStack stack, dev.mcmod.aerocore.neoforge.client.PartLayers layers, int light) {
                // The moving engine pieces are drawn before the plume, both under the caller's
                // pose.
                EnginePieces.draw(part, turboRamjetModel, entity, rotorBase, pt, stack, layers, light);
                Exhausts.plume(part, entity, id, pt, stack, layers);
            }

            @Override
            public int glow(Part part, PartVehicle entity, String id, float partialTick) {
                return Exhausts.glow(part, entity, id, partialTick);
            }
        });
        // The pulsejet: while lit, its body shakes at the shown pulse
        // frequency.
        Looks.register(PulsejetDesign.class, new PartRenderer() {
            @Override
            public void animate(Part part, PartVehicle entity, String id, int rotorBase, float pt,
                                com.mojang.blaze3d.vertex.PoseStack stack,
                                dev.mcmod.aerocore.neoforge.client.PartLayers layers, int light) {
                // Each part gets its own token object as its MeshBakery key; because PULSEJETS has
                // weak keys, the token goes away once the part does.
                Object key;
                synchronized (PULSEJETS) {
                    key = PULSEJETS.computeIfAbsent(part, p -> new Object());
                }
                var baked = MeshBakery.get(key,
                        () -> Looks.finish(JetFamilyModel.pulsejet(
                                (PulsejetDesign) part.design(), null, false).at(0)),
                        MeshBakery.Spec.WORLD);
                // Shown channel 2 is the on-flag, channel 0 the pulse
                // frequency in Hz.
                boolean firing = entity.shown(id, 2, pt) > 0.5;
                // The pulse frequency is read every frame, so the shake follows changes in the
                // shown frequency.
                double hz = entity.shown(id, 0, pt);
                // The shake is timed by wall-clock milliseconds, not by the partial tick.
                double t = Util.getMillis() / 1000.0;
                // Example: at 50 Hz and t = 0.005 s the angle is pi/2, so beat is 1 and the x
                // offset reaches its full 0.008.
                double beat = Math.sin(2 * Math.PI * hz * t);
                // The shake is pushed onto its own pose so that the plume, drawn after popPose,
                // stays still.
                stack.pushPose();
                if (firing) {
                    // The y wobble runs at 0.97 of the frequency with a phase of 1.0 rad and a
                    // smaller 0.003 amplitude, so it drifts out of step with the x shake.
                    stack.translate(0.008 * beat, 0.003 * Math.sin(2 * Math.PI * hz * t * 0.97 + 1.0), 0);
                }
                if (baked != null) {
                    layers.draw(baked.level(0), stack, light);
                    int glow = Exhausts.glow(part, entity, id, pt);
                    // The unsigned shift takes the top byte of the ARGB colour, so the glow layer
                    // is drawn only when its alpha is nonzero.
                    if ((glow >>> 24) > 0) layers.glow(baked.level(0), stack, glow, true);
                }
                stack.popPose();
                Exhausts.plume(part, entity, id, pt, stack, layers);
            }
        });
    }

    /**
     * Holds one MeshBakery key token per pulsejet part.
     */
    private static final Map<Part, Object> PULSEJETS = new WeakHashMap<>();
    /**
     * Caches exit results per part; weak keys let entries go with their parts.
     */
    private static final Map<Part, double[]> EXITS = new WeakHashMap<>();

    /**
     * A renderer for a jet drawn from the given model, with its stand-in,
     * exhaust plume and glow.
     */
    private static PartRenderer withExhaust(Function<Part, PartMesh> model, boolean round) {
        return new PartRenderer() {
            @Override public void mesh(Part part, PartMesh out) {
                var engine = model.apply(part);
                out.add(engine, Orientation.IDENTITY, Vec3d.ZERO);
                out.add(StandIn.of(engine, round), Orientation.IDENTITY, Vec3d.ZERO);
            }

            @Override
            public void animate(Part part, PartVehicle entity, String id,
                                int rotorBase, float partialTick, PoseStack poseStack,
                                PartLayers layers, int light) {
                // Only the plume is drawn per frame; the body comes from the baked mesh.
                Exhausts.plume(part, entity, id, partialTick, poseStack, layers);
            }

            @Override
            public int glow(Part part, PartVehicle entity, String id, float partialTick) {
                return Exhausts.glow(part, entity, id, partialTick);
            }
        };
    }

    /**
     * The exhaust exit of a jet design as {exit x in the part frame, plume
     * radius}, or {-0.5, 0.1} for designs without a known model.
     */
    static double[] exit(Part part) {
        // Locking on EXITS serializes access, because WeakHashMap itself is not thread-safe.
        synchronized (EXITS) {
            return EXITS.computeIfAbsent(part, p -> {
                // Solid rockets skip the bounds path and take their exit straight from rocketExit.
                if (p.design() instanceof SolidRocketDesign s) return JetFamilyModel.rocketExit(s);
                var bounds = switch (p.design()) {
                    case RamjetDesign r -> JetFamilyModel.ramjet(r, null, false).bounds();
                    case ScramjetDesign s -> JetFamilyModel.scramjet(s, null, false).bounds();
                    case PulsejetDesign pj -> JetFamilyModel.pulsejet(pj, null, false).bounds();
                    case TurboRamjetDesign tr -> JetFamilyModel.turboRamjet(tr, null, false).bounds();
                    case JetEngineDesign j -> JetEngineModel.build(j, null, false).bounds();
                    case TurbofanDesign f -> GasTurbineModel.build(f, null, false).bounds();
                    // The cast gives the null default the switch's Vec3d[] type.
                    default -> (Vec3d[]) null;
                };
                if (bounds == null) return new double[]{-0.5, 0.1};
                // The radius is half the smaller cross-section extent; for example, a y span of
                // 0.4 and a z span of 0.6 give 0.2.
                double radius = 0.5 * Math.min(bounds[1].y() - bounds[0].y(), bounds[1].z() - bounds[0].z());
                // A pulsejet's plume comes from its tail pipe, not the full
                // outer radius.
                if (p.design() instanceof PulsejetDesign pj) radius = pj.tube().tailDiameterM() / 2;
                // The exit x is the minimum x of the bounds, and the plume radius is 60% of the
                // radius with a floor of 0.02: a radius of 0.2 gives 0.12, while 0.02 gives 0.012,
                // which is raised to 0.02.
                return new double[]{bounds[0].x(), Math.max(radius * 0.6, 0.02)};
            });
        }
    }
}

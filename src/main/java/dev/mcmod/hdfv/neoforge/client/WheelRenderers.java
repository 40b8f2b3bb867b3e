/*
 * At client setup, this registers `PartRenderer`s with `Looks` for axle, landing-gear, gearbox and
 * transfer-case designs. Axle and gear renderers add a `WheelRig` mesh and animate it in one of
 * two ways. With `Drawn` pieces, `pieces` poses each rig piece from a `WheelRig.State` read from
 * the part's shown values. Without them, they hand over to the other `animate` overload, which
 * draws corner or leg geometry and whole wheel meshes straight to a vertex consumer. Gearboxes and
 * transfer cases only add a static mesh. Every mesh and rig is cached in a weak-keyed,
 * synchronized map keyed by the design object.
 */
package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.aerocore.neoforge.client.PartRenderer;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.neoforge.client.model.GearboxModel;
import dev.mcmod.hdfv.neoforge.client.model.Looks;
import dev.mcmod.hdfv.neoforge.client.model.WheelModel;
import dev.mcmod.hdfv.neoforge.client.model.WheelRig;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.drive.TransferCaseDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.LandingGearDesign;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Quaternionf;

/// Client renderers for axles, landing gear, gearboxes and transfer cases, registered at client
/// setup. Axles and gear are meshed from `WheelRig` pieces and animated per wheel; gearboxes and
/// transfer cases are static meshes.
@EventBusSubscriber(value = Dist.CLIENT, modid = "hdfv", bus = EventBusSubscriber.Bus.MOD)
public final class WheelRenderers {
    private WheelRenderers() {}

    /**
     * The left-side meshes are Z-mirrored copies of the right-side ones.
     */
    private record Wheels(PartMesh turningRight, PartMesh stillRight, PartMesh turningLeft,
            PartMesh stillLeft) {}

    /**
     * Weak keys let cached meshes go once nothing else holds their design; the synchronized
     * wrapper serialises each map call.
     */
    private static final Map<Object, Wheels> WHEELS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Shared by gearbox and transfer-case designs, each keyed by its own design object.
     */
    private static final Map<Object, PartMesh> STATIC =
            Collections.synchronizedMap(new WeakHashMap<>());

    /// Wheel rigs, built once per design.
    private static final Map<Object, WheelRig.Built> RIGS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /// Draws each rig piece at its pose: move to the target, turn, stretch, then undo the rest pose.
    private static void pieces(WheelRig.Built rig, WheelRig.State state, PartRenderer.Drawn drawn,
            PoseStack stack, PartLayers layers, int light) {
        // Piece 0 is not drawn here. Piece p goes with motion p−1, and the loop stops when either
        // list runs out; 5 pieces and 3 motions draw pieces 1 to 3.
        for (int p = 1; p < drawn.pieces() && p - 1 < rig.motions().size(); p++) {
            WheelRig.Pose pose = rig.pose(p, state);
            stack.pushPose();
            // Applied to vertices, these steps run in reverse. The piece is moved so `at` is at
            // the origin, then rotated by `from`, stretched along Y, rotated by `turn`, and
            // finally placed at `to`.
            stack.translate(pose.to().x(), pose.to().y(), pose.to().z());
            stack.mulPose(quaternion(pose.turn()));
            if (pose.stretch() != 1.0) stack.scale(1f, (float) pose.stretch(), 1f);
            stack.mulPose(quaternion(pose.from()));
            stack.translate(-pose.at().x(), -pose.at().y(), -pose.at().z());
            layers.draw(drawn.piece(p), stack, light);
            stack.popPose();
        }
    }

    private static Quaternionf quaternion(Orientation o) {
        // `Orientation` components map to JOML's constructor order of x, y, z, w.
        return new Quaternionf((float) o.x(), (float) o.y(), (float) o.z(), (float) o.w());
    }

    private static WheelRig.Built rig(Object design) {
        // Anything that is not an `AxleDesign` is cast to `LandingGearDesign`; only the axle and
        // gear renderers call this.
        return RIGS.computeIfAbsent(design, k -> k instanceof AxleDesign a
                ? WheelRig.axle(a)
                : WheelRig.leg((LandingGearDesign) k));
    }

    /// Turning and still wheel meshes with their mirrored copies, cached per design.
    private static Wheels wheels(AxleDesign d) {
        return WHEELS.computeIfAbsent(d, k -> {
            // Both `wheels` overloads share `WHEELS` and differ only in the last flag passed to
            // `WheelModel`.
            PartMesh t = WheelModel.nearest(WheelModel.turning(d.tyre(), d.wheel(), d.brake(), null, false));
            PartMesh s = WheelModel.still(d.tyre(), d.wheel(), d.brake(), null, false);
            return new Wheels(t, s, WheelModel.mirroredZ(t), WheelModel.mirroredZ(s));
        });
    }

    private static Wheels wheels(LandingGearDesign d) {
        return WHEELS.computeIfAbsent(d, k -> {
            PartMesh t = WheelModel.nearest(WheelModel.turning(d.tyre(), d.wheel(), d.brake(), null, true));
            PartMesh s = WheelModel.still(d.tyre(), d.wheel(), d.brake(), null, true);
            return new Wheels(t, s, WheelModel.mirroredZ(t), WheelModel.mirroredZ(s));
        });
    }

    private static void wheel(
            PoseStack stack, VertexConsumer out,
            int light, Vec3d hub, double steer, double spin, PartMesh still, PartMesh turning) {
        // The still mesh takes the steer but not the spin. Spin about Z is negated and applied
        // only to the turning mesh, and push/pop restores the caller's pose.
        stack.pushPose();
        stack.translate(hub.x(), hub.y(), hub.z());
        stack.mulPose(Axis.YP.rotation((float) steer));
        still.emit(out, stack, light); // non-spinning part
        stack.mulPose(Axis.ZP.rotation((float) -spin)); // forward spin about the axle
        turning.emit(out, stack, light);
        stack.popPose();
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        Looks.register(AxleDesign.class, new PartRenderer() {
            @Override
            public void mesh(Part part, PartMesh out) {
                out.add(rig(part.design()).mesh(), Orientation.IDENTITY, Vec3d.ZERO);
            }

            /// Rig path: pieces take their poses from both wheels' compression, steer and spin.
            @Override
            public void animate(
                    Part part, PartVehicle entity, String partId, int firstRotor, float partialTick,
                    PoseStack stack, PartLayers layers, int light,
                    Drawn drawn) {
                // With no rig pieces, the overload that takes no `Drawn` draws instead.
                if (drawn == null) {
                    animate(part, entity, partId, firstRotor, partialTick, stack, layers, light);
                    return;
                }
                // Each pair is [left, right]: compression at indices 2 and 5, steer at 1 and 4,
                // spin at 0 and 3. An axle has no fold, so its fold is 0.
                double[] c = {
                    entity.shown(partId, 2, partialTick), entity.shown(partId, 5, partialTick)
                };
                double[] steer = {
                    entity.shown(partId, 1, partialTick), entity.shown(partId, 4, partialTick)
                };
                double[] spin = {
                    entity.shown(partId, 0, partialTick), entity.shown(partId, 3, partialTick)
                };
                pieces(rig(part.design()), new WheelRig.State(c, steer, spin, 0.0), drawn,
                        stack, layers, light);
            }

            @Override
            public void animate(
                    Part part, PartVehicle entity, String partId, int firstRotor, float partialTick,
                    PoseStack stack, VertexConsumer out,
                    int light) {
                AxleDesign d = (AxleDesign) part.design();
                Wheels w = wheels(d);
                double[] c = {
                    entity.shown(partId, 2, partialTick), entity.shown(partId, 5, partialTick)
                };
                // Side −1 (left) reads indices 0 to 2 and uses the mirrored meshes, while side +1
                // reads 3 to 5. The corner also gets the opposite side's compression.
                for (int i = 0; i < 2; i++) {
                    int side = i == 0 ? -1 : 1;
                    double spin = entity.shown(partId, 3 * i, partialTick);
                    double steer =
                            entity.shown(partId, 3 * i + 1, partialTick);
                    // Corner geometry for this side.
                    WheelModel.corner(d, side, c[i], c[1 - i], steer, null).emit(out, stack, light);
                    // The wheel itself at this side's hub.
                    wheel(stack, out, light, WheelModel.hub(d, side, c[i]), steer,
                            spin, i == 0 ? w.stillLeft() : w.stillRight(), i == 0 ? w.turningLeft() : w.turningRight());
                }
            }
        });

        Looks.register(LandingGearDesign.class, new PartRenderer() {
            @Override
            public void mesh(Part part, PartMesh out) {
                out.add(rig(part.design()).mesh(), Orientation.IDENTITY, Vec3d.ZERO);
            }

            /// Rig path for a single-wheel leg, including the fold fraction.
            @Override
            public void animate(
                    Part part, PartVehicle entity, String partId, int firstRotor, float partialTick,
                    PoseStack stack, PartLayers layers, int light,
                    Drawn drawn) {
                if (drawn == null) {
                    animate(part, entity, partId, firstRotor, partialTick, stack, layers, light);
                    return;
                }
                int folded = 5; // shown index of the fold fraction
                double c = entity.shown(partId, 2, partialTick);
                // A single leg fills both rig slots with its compression and zeros the second
                // steer and spin. The fold fraction is clamped to 0..1.
                WheelRig.State st = new WheelRig.State(
                        new double[] {c, c},
                        new double[] {entity.shown(partId, 1, partialTick), 0.0},
                        new double[] {entity.shown(partId, 0, partialTick), 0.0},
                        Math.clamp(entity.shown(partId, folded, partialTick), 0.0, 1.0));
                pieces(rig(part.design()), st, drawn, stack, layers, light);
            }

            @Override
            public void animate(
                    Part part, PartVehicle entity, String partId, int firstRotor, float partialTick,
                    PoseStack stack, VertexConsumer out,
                    int light) {
                LandingGearDesign d = (LandingGearDesign) part.design();
                Wheels w = wheels(d);
                double spin = entity.shown(partId, 0, partialTick);
                double steer = entity.shown(partId, 1, partialTick);
                double c = entity.shown(partId, 2, partialTick);
                stack.pushPose();
                stack.mulPose(Axis.YP.rotation((float) steer)); // steer the whole leg
                WheelModel.leg(d, c, null).emit(out, stack, light);
                // A leg whose side sign is negative uses the mirrored meshes.
                boolean left = d.leg().side().sign < 0;
                // The hub sits one leg length below the pivot, raised by compression: a 1.2 m leg
                // at 0.15 gives y −1.05. Steer is 0 here because the stack already carries it.
                wheel(stack, out, light, new Vec3d(0.0, -d.leg().lengthM() + c, 0.0), 0.0, spin,
                        left ? w.stillLeft() : w.stillRight(), left ? w.turningLeft() : w.turningRight());
                stack.popPose();
            }
        });

        Looks.register(GearboxDesign.class, new PartRenderer() {
            @Override
            public void mesh(Part part, PartMesh out) {
                // Built once per design and shared through `STATIC`.
                out.add(STATIC.computeIfAbsent(part.design(), k -> GearboxModel.mesh((GearboxDesign) k)),
                        Orientation.IDENTITY, Vec3d.ZERO);
            }
        });

        Looks.register(TransferCaseDesign.class, new PartRenderer() {
            @Override
            public void mesh(Part part, PartMesh out) {
                // The same cache and model class serve transfer cases through the
                // `TransferCaseDesign` overload.
                out.add(STATIC.computeIfAbsent(part.design(), k -> GearboxModel.mesh((TransferCaseDesign) k)),
                        Orientation.IDENTITY, Vec3d.ZERO);
            }
        });
    }
}

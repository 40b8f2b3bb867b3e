package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.Lamp;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.neoforge.client.MeshBakery;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.aerocore.neoforge.client.PartRenderer;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.neoforge.client.model.AirframeModel;
import dev.mcmod.hdfv.neoforge.client.model.Looks;
import dev.mcmod.hdfv.neoforge.client.model.VehicleLamps;
import dev.mcmod.hdfv.part.air.AirPropellerDesign;
import dev.mcmod.hdfv.part.air.RotorDesign;
import dev.mcmod.hdfv.part.air.WingDesign;
import dev.mcmod.hdfv.part.air.WingSurfaceDesign;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Quaternionf;

/**
 * Connects the airframe part types (wing, propeller, rotor) to the shared model ({@link AirframeModel})
 * and their animation through a {@link PartRenderer} registered with {@link Looks}. The looked build
 * bakes the moving parts as separate PIECES (for a wing: piece 0 the skin, piece i+1 the i-th surface
 * about its hinge) and this turns those pieces each frame. The immediate methods are the no-look FALLBACK.
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AirframeRenderers {

    private AirframeRenderers() {}

    /** One deflecting surface of a built wing: its mesh, spanwise side, hinge point and hinge axis. */
    private record Surface(WingSurfaceDesign design, int side, PartMesh mesh,
                           dev.mcmod.aerocore.api.Vec3d hinge, dev.mcmod.aerocore.api.Vec3d axis) {}
    private record BuiltWing(PartMesh skin, List<Surface> surfaces) {}
    /**
     * Weak keys let a built wing go once its design is unreachable. The synchronized wrapper
     * guards the shared computeIfAbsent.
     */
    private static final Map<WingDesign, BuiltWing> WINGS = Collections.synchronizedMap(new WeakHashMap<>());
    /** Per-design key into the baked-mesh cache for the whole-assembly spin paths (propeller/rotor),
     *  weak-keyed by design. */
    private static final Map<Object, Object> SPINNING = Collections.synchronizedMap(new WeakHashMap<>());

    /** Spin a whole blade assembly: the BAKED mesh when available, otherwise the definition mesh
     *  emitted directly. Skipped once the rotor blur takes over. */
    private static void spin(Object design, java.util.function.Supplier<PartMesh> blades, double turnsPerSecond,
            com.mojang.blaze3d.vertex.PoseStack stack, PartLayers layers, int light,
            double angle, com.mojang.math.Axis axis) {
        // At a blur amount of 0.5 or more, nothing is drawn here. The caller's RotorBlur.draw then
        // stands in for the blades.
        if (dev.mcmod.aerocore.neoforge.client.RotorBlur.amount(turnsPerSecond) >= 0.5) return;
        // A fresh Object per design gives MeshBakery a stable identity key that lives exactly as
        // long as the weakly held design.
        Object key = SPINNING.computeIfAbsent(design, d -> new Object());
        var baked = MeshBakery.get(key, () -> dev.mcmod.hdfv.neoforge.client.model.Looks.finish(blades.get()),
                MeshBakery.Spec.WORLD);
        stack.pushPose();
        stack.mulPose(axis.rotation((float) angle));
        // Without a baked mesh, the definition mesh is rebuilt by the supplier and emitted on
        // every frame.
        if (baked != null) layers.draw(baked.level(0), stack, light);
        else blades.get().emit(layers.legacy(), stack, light);
        stack.popPose();
    }

    private static final int BLADE = 0xFFA9AEB4;   // rotor/prop disc tint

    /** The wing's static skin + deflecting surfaces, built through {@link AirframeModel#wing} so the
     *  looked piece path and the fallback use the same geometry.
     *  Each surface records its spanwise side (for the aileron up/down differential). */
    private static BuiltWing wing(WingDesign d) {
        return WINGS.computeIfAbsent(d, w -> {
            PartMesh skin = new PartMesh();
            java.util.List<Surface> surfaces = new java.util.ArrayList<>();
            // The hinge is the first point. The axis is the unit vector from it toward the second
            // point, and "about" relies on that unit length to give the exact angle.
            AirframeModel.wing(w, null, skin, (s, side, mesh, a, b) -> surfaces.add(new Surface(s, side, mesh, a, b.subtract(a).normalized())));
            // An unmodifiable copy, since the cached wing is shared across frames and threads.
            return new BuiltWing(skin, java.util.List.copyOf(surfaces));
        });
    }

    /** Append a single-level mesh to a piece of the looked build (quads keep their other tags, gain the
     *  piece in the piece bits; lamps are carried over). */
    private static void asPiece(PartMesh out, PartMesh mesh, int piece) {
        // The shift is 20, so the piece takes bits 20 to 27 and the mask keeps all other tag bits.
        // Piece 3 becomes 0x00300000. Pieces above 255 would spill into bits 28 and up.
        int shift = Integer.numberOfTrailingZeros(0x0FF00000);
        for (var q : mesh.quads()) out.quads().add(q.withTags((q.tags() & 0xF00FFFFF) | (piece << shift)));
        out.lamps().addAll(mesh.lamps());
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        Looks.register(WingDesign.class, new PartRenderer() {
            /** Pieces: 0 skin, then per surface i its sheet at piece i+1. */
            @Override public void mesh(Part part, PartMesh out) {
                var w = wing((WingDesign) part.design());
                out.add(w.skin(), Orientation.IDENTITY, Vec3d.ZERO);
                for (int i = 0; i < w.surfaces().size(); i++) {
                    var s = w.surfaces().get(i);
                    // The sheet is placed at its hinge, the same point that turned() later pivots
                    // about.
                    asPiece(out, new PartMesh().add(s.mesh(), Orientation.IDENTITY, s.hinge()), i + 1);
                }
                // aileron-carrying wings get strobes at the outboard corners of the actual skin, one per side
                if (w.surfaces().stream().anyMatch(s -> s.design().role() == dev.mcmod.hdfv.part.air.WingSurfaceDesign.Role.AILERON)) {
                    // For each side, find the farthest spanwise extent (z times side) of the skin.
                    // Among vertices within 0.01 of it, take the one with the largest x, then
                    // inset the lamp 0.08 toward -x. Because "extreme" starts at 0, a side with no
                    // vertex beyond z = 0 still picks a vertex near z = 0. An empty skin gives no
                    // lamp.
                    for (int side : new int[] { -1, 1 }) {
                        dev.mcmod.aerocore.api.Vec3d tip = null;
                        double extreme = 0;
                        for (var q : w.skin().quads()) for (var v : new dev.mcmod.aerocore.api.Vec3d[] { q.a(), q.b(), q.c(), q.d() })
                            extreme = Math.max(extreme, v.z() * side);
                        for (var q : w.skin().quads()) for (var v : new dev.mcmod.aerocore.api.Vec3d[] { q.a(), q.b(), q.c(), q.d() }) {
                            if (v.z() * side > extreme - 0.01 && (tip == null || v.x() > tip.x())) tip = v;
                        }
                        if (tip != null) dev.mcmod.hdfv.neoforge.client.model.VehicleLamps.wingtip(out, tip.add(new dev.mcmod.aerocore.api.Vec3d(-0.08, 0.0, 0.0)), side);
                    }
                }
            }

            @Override public void lamps(Part part, PartVehicle entity, String partId, float partialTick,
                    List<Lamp> lamps, float[] level) {
                VehicleLamps.levels(lamps, level, VehicleLamps.inputs(entity, partialTick));
            }

            /** Swings each surface piece about its hinge by the live deflection; without a drawn look
             *  falls back to the immediate path. */
            @Override public void animate(Part part, PartVehicle entity, String partId, int firstRotor,
                    float partialTick, com.mojang.blaze3d.vertex.PoseStack stack, PartLayers layers, int light,
                    PartRenderer.Drawn drawn) {
                if (drawn == null || drawn.level() <= 1) DecalCache.wantFor(part.design());
                if (drawn == null) { animate(part, entity, partId, firstRotor, partialTick, stack, layers, light); return; }
                var surfaces = wing((WingDesign) part.design()).surfaces();
                // A drawn look with fewer pieces than surfaces draws only the surfaces it holds.
                for (int i = 0; i < surfaces.size() && i + 1 < drawn.pieces(); i++) {
                    var s = surfaces.get(i);
                    turned(layers, drawn.piece(i + 1), s.hinge(),
                            about(s.axis(), deflection(s, entity, partId)), stack, light);
                }
            }

            // no look: the immediate path, each surface mesh turned about its hinge
            @Override public void animate(Part part, PartVehicle entity, String partId, int firstRotor,
                    float partialTick, com.mojang.blaze3d.vertex.PoseStack stack, VertexConsumer out, int light) {
                for (var s : wing((WingDesign) part.design()).surfaces()) {
                    // The right-hand aileron (side > 0) takes the negated input, so the two
                    // ailerons deflect opposite ways. deflection() below repeats this rule for the
                    // looked path.
                    double input = entity.input(partId, s.design().input());
                    // the aileron differential: the right wing takes the stick mirrored
                    double delta = AirframeModel.deflection(s.design(),
                            s.design().role() == dev.mcmod.hdfv.part.air.WingSurfaceDesign.Role.AILERON && s.side() > 0 ? -input : input);
                    stack.pushPose();
                    stack.translate(s.hinge().x(), s.hinge().y(), s.hinge().z());
                    stack.mulPose(new org.joml.Quaternionf().rotateAxis(
                            (float) delta, (float) s.axis().x(), (float) s.axis().y(), (float) s.axis().z()));
                    s.mesh().emit(out, stack, light);
                    stack.popPose();
                }
            }

        });
        Looks.register(AirPropellerDesign.class, new PartRenderer() {
            /** Pieces: 1 hub, 2 a single blade built at pitch 0 (drawn once per blade). */
            @Override public void mesh(Part part, PartMesh out) {
                var d = (AirPropellerDesign) part.design();
                asPiece(out, AirframeModel.propellerHub(d, null), 1);
                asPiece(out, AirframeModel.propellerBlade(d, null, 0.0), 2);
                out.piece(0);
            }

            @Override public void animate(Part part, PartVehicle entity, String partId, int firstRotor,
                    float partialTick, com.mojang.blaze3d.vertex.PoseStack stack, PartLayers layers, int light,
                    PartRenderer.Drawn drawn) {
                // Pieces 1 (hub) and 2 (blade) must both exist. Otherwise the immediate path is
                // used.
                if (drawn == null || drawn.pieces() < 3) { animate(part, entity, partId, firstRotor, partialTick, stack, layers, light); return; }
                var d = (AirPropellerDesign) part.design();
                var b = d.blades();
                // This divides radians per second by 2π to get turns per second. For example,
                // 62.83 becomes 10.
                double turns = entity.rotorSpeed(firstRotor) / (Math.PI * 2);
                double r = b.radiusM();
                double angle = entity.rotorAngle(firstRotor, partialTick);
                // With 2 blades and chord ratios 0.10 and 0.06, this gives 2 × 0.16 / π ≈ 0.102.
                double solidity = b.blades() * (b.rootChordRatio() + b.tipChordRatio()) / Math.PI;
                // the blade pitch setting: every blade twists by the same angle about its hub-to-tip line
                double setting = entity.shown(partId, 0, partialTick);
                // The same 0.5 threshold as spin(). Above it, only the blur below is drawn.
                if (dev.mcmod.aerocore.neoforge.client.RotorBlur.amount(turns) < 0.5) {
                    // the hub spins about the propeller's own axis (X)
                    turned(layers, drawn.piece(1), dev.mcmod.aerocore.api.Vec3d.ZERO,
                            about(dev.mcmod.aerocore.api.Vec3d.X, angle), stack, light);
                    for (int k = 0; k < b.blades(); k++) {
                        // Blade k is offset 2πk/N in azimuth, so 3 blades sit at 0, 120 and 240
                        // degrees. The pitch turn about Y is composed after the azimuth.
                        var loc = about(dev.mcmod.aerocore.api.Vec3d.X, angle + Math.PI * 2 * k / b.blades())
                                .multiply(about(dev.mcmod.aerocore.api.Vec3d.Y, setting));
                        turned(layers, drawn.piece(2), dev.mcmod.aerocore.api.Vec3d.ZERO, loc, stack, light);
                    }
                }
                dev.mcmod.aerocore.neoforge.client.RotorBlur.draw(layers, stack,
                        b.hubRatio() * r, r, solidity, BLADE, turns,
                        dev.mcmod.hdfv.look.Finishes.FX_PROP_BLUR, light);
            }

            @Override public void animate(Part part, PartVehicle entity, String partId, int firstRotor,
                    float partialTick, com.mojang.blaze3d.vertex.PoseStack stack, PartLayers layers, int light) {
                var d = (AirPropellerDesign) part.design();
                var b = d.blades();
                double turns = entity.rotorSpeed(firstRotor) / (Math.PI * 2);
                double r = b.radiusM();
                double solidity = b.blades() * (b.rootChordRatio() + b.tipChordRatio()) / Math.PI;
                spin(d, () -> AirframeModel.propeller(d, null, 0.0), turns, stack, layers, light,
                        entity.rotorAngle(firstRotor, partialTick), com.mojang.math.Axis.XP);
                dev.mcmod.aerocore.neoforge.client.RotorBlur.draw(layers, stack,
                        b.hubRatio() * r, r, solidity, BLADE, turns, dev.mcmod.hdfv.look.Finishes.FX_PROP_BLUR, light);
            }
        });
        Looks.register(RotorDesign.class, new PartRenderer() {
            /** Pieces: 0 STATIC (mast), 1 the rotating hub, 2 a single blade (drawn once per blade),
             *  3 the SWASHPLATE. */
            @Override public void mesh(Part part, PartMesh out) {
                var d = (RotorDesign) part.design();
                out.add(AirframeModel.mast(d, null), Orientation.IDENTITY, Vec3d.ZERO);
                asPiece(out, AirframeModel.rotorHub(d, null), 1);
                asPiece(out, AirframeModel.rotorBlade(d, null), 2);
                asPiece(out, AirframeModel.swashplate(d), 3);
                out.piece(0);
            }

            @Override public void animate(Part part, PartVehicle entity, String partId, int firstRotor,
                    float partialTick, com.mojang.blaze3d.vertex.PoseStack stack, PartLayers layers, int light,
                    PartRenderer.Drawn drawn) {
                // Needs pieces up to 3 (the swashplate). Otherwise the immediate path is used.
                if (drawn == null || drawn.pieces() < 4) { animate(part, entity, partId, firstRotor, partialTick, stack, layers, light); return; }
                var d = (RotorDesign) part.design();
                var b = d.blades();
                double turns = entity.rotorSpeed(firstRotor) / (Math.PI * 2);
                double r = b.radiusM();
                double angle = entity.rotorAngle(firstRotor, partialTick);
                // This is blade count times mean chord over πr. For example, 3 blades with chords
                // 0.3 and 0.2 and r = 5 give 0.75 / 15.7 ≈ 0.048.
                double solidity = b.blades() * 0.5 * (b.rootChordM() + b.tipChordM()) / (Math.PI * r);
                double sense = d.hub().clockwise() ? -1.0 : 1.0;
                double pitchSense = d.hub().clockwise() ? -1.0 : 1.0;
                // shown slots: 0-2 flap (coning, cos, sin), 3-5 pitch (collective, cos, sin)
                double[] v = new double[6];
                // Slots 0 to 5 are read in the order the formulas below index them.
                for (int i = 0; i < v.length; i++) v[i] = entity.shown(partId, i, partialTick);
                // The plate rests 0.06 r below the hub, which is 0.3 for r = 5.
                var plate = new dev.mcmod.aerocore.api.Vec3d(0, -0.06 * r, 0);
                // 3. the swashplate as its own piece, raised by the collective and tilted by the cyclic
                stack.pushPose();
                // The collective lifts the plate by 0.6 × v[3] × 0.06 r. With r = 5 and v[3] =
                // 0.2, that is 0.036.
                stack.translate(0, 0.6 * v[3] * 0.06 * r, 0);
                turned(layers, drawn.piece(3), plate,
                        about(dev.mcmod.aerocore.api.Vec3d.Z, -v[4])
                        .multiply(about(dev.mcmod.aerocore.api.Vec3d.X, sense * v[5])), stack, light);
                stack.popPose();
                // 1. the hub spins about the mast axis (+Y)
                if (dev.mcmod.aerocore.neoforge.client.RotorBlur.amount(turns) < 0.5) {
                // A clockwise hub (sense -1) turns the same way as Axis.YN in the immediate path.
                turned(layers, drawn.piece(1), dev.mcmod.aerocore.api.Vec3d.ZERO,
                        about(dev.mcmod.aerocore.api.Vec3d.Y, sense * angle), stack, light);
                // 2. each blade: its azimuth, then flap, then feathering
                for (int k = 0; k < b.blades(); k++) {
                    double a = angle + Math.PI * 2 * k / b.blades();
                    // The flap and pitch harmonics are evaluated half a turn from the blade's own
                    // azimuth.
                    double psi = a + Math.PI;
                    // With v = (0.05, 0.02, 0) and psi = 0, the flap is 0.07.
                    double beta = v[0] + v[1] * Math.cos(psi) + v[2] * Math.sin(psi);
                    double theta = v[3] + v[4] * Math.cos(psi) + v[5] * Math.sin(psi);
                    var turn = about(dev.mcmod.aerocore.api.Vec3d.Y, sense * a)
                            .multiply(about(dev.mcmod.aerocore.api.Vec3d.Z, beta))
                            .multiply(about(dev.mcmod.aerocore.api.Vec3d.X, pitchSense * theta));
                    turned(layers, drawn.piece(2), dev.mcmod.aerocore.api.Vec3d.ZERO, turn, stack, light);
                }
                }
                // the DISC: the blur about the TILTED tip path, at the coned hub — so conicity shows in
                // the blur too, not only the blades. The tilt is fit to the two flapping tips
                // (normal = tip₀ × tip₉₀); past the blur threshold the blades are skipped and this blur
                // is the whole rotor.
                var p0 = about(dev.mcmod.aerocore.api.Vec3d.Y, sense * -Math.PI).rotate(dev.mcmod.aerocore.api.Vec3d.X)
                        .scale(r).add(new dev.mcmod.aerocore.api.Vec3d(0, r * v[1], 0));
                // Two tips, a quarter turn apart, are each raised by r times their flap term. With
                // no cyclic flap, p0 = (-r, 0, 0) and p90 = (0, 0, r) for sense +1. That gives n =
                // (0, r², 0) and no tilt.
                var p90 = about(dev.mcmod.aerocore.api.Vec3d.Y, sense * -Math.PI / 2).rotate(dev.mcmod.aerocore.api.Vec3d.X)
                        .scale(r).add(new dev.mcmod.aerocore.api.Vec3d(0, r * v[2], 0));
                // n is flipped to point up, so the tilt below never exceeds 90 degrees.
                var n = p0.cross(p90); if (n.y() < 0) n = n.scale(-1);
                stack.pushPose();
                // Nearly parallel tips give no usable normal, and the disc is then left untilted.
                if (n.lengthSquared() > 1e-12) {
                    var axis = dev.mcmod.aerocore.api.Vec3d.Y.cross(n.normalized());
                    // |Y × n̂| is the sine of the tilt angle. The min() keeps rounding above 1 out
                    // of asin.
                    double tilt = Math.asin(Math.min(1, axis.length()));
                    if (tilt > 1e-6) stack.mulPose(quaternion(about(axis.normalized(), tilt)));
                }
                // The disc is lifted by half the coning rise at the tip. With r = 5 and v[0] =
                // 0.05, that is 0.125.
                stack.translate(0, r * v[0] * 0.5, 0);
                stack.mulPose(com.mojang.math.Axis.ZP.rotation((float) (Math.PI / 2))); // fan Y → X
                dev.mcmod.aerocore.neoforge.client.RotorBlur.draw(layers, stack, b.rootCutout() * r, r,
                        solidity, BLADE, turns, dev.mcmod.hdfv.look.Finishes.FX_PROP_BLUR, light);
                stack.popPose();
            }

            @Override public void animate(Part part, PartVehicle entity, String partId, int firstRotor,
                    float partialTick, com.mojang.blaze3d.vertex.PoseStack stack, PartLayers layers, int light) {
                var d = (RotorDesign) part.design();
                var b = d.blades();
                double turns = entity.rotorSpeed(firstRotor) / (Math.PI * 2);
                double r = b.radiusM();
                double solidity = b.blades() * 0.5 * (b.rootChordM() + b.tipChordM()) / (Math.PI * r);
                spin(d, () -> AirframeModel.rotor(d, null, Math.toRadians(2.5)), turns, stack, layers, light,
                        entity.rotorAngle(firstRotor, partialTick), d.hub().clockwise() ? com.mojang.math.Axis.YN : com.mojang.math.Axis.YP); // the hub spins with the mast
                stack.pushPose();
                stack.mulPose(com.mojang.math.Axis.ZP.rotation((float) (Math.PI / 2)));   // fan (Y) into the rotor plane
                dev.mcmod.aerocore.neoforge.client.RotorBlur.draw(layers, stack,
                        b.rootCutout() * r, r, solidity, BLADE, turns, dev.mcmod.hdfv.look.Finishes.FX_PROP_BLUR, light);
                stack.popPose();
            }

        });
    }

    /** Deflection (rad) from the surface's input + the wing's side (mirrored for the right aileron). */
    private static double deflection(Surface s, PartVehicle entity, String partId) {
        double input = entity.input(partId, s.design().input());
        return AirframeModel.deflection(s.design(),
                s.design().role() == dev.mcmod.hdfv.part.air.WingSurfaceDesign.Role.AILERON && s.side() > 0 ? -input : input);
    }

    /** Draw a piece turned about a pivot — the surface, hub and per-blade paths all ride this. */
    private static void turned(PartLayers layers, dev.mcmod.aerocore.api.mesh.PackedMesh mesh,
            dev.mcmod.aerocore.api.Vec3d about, Orientation turn, com.mojang.blaze3d.vertex.PoseStack stack, int light) {
        // Translate in, rotate, then translate back to turn about the pivot. Swapping the order
        // would rotate about the part origin instead.
        stack.pushPose();
        stack.translate(about.x(), about.y(), about.z());
        stack.mulPose(quaternion(turn));
        stack.translate(-about.x(), -about.y(), -about.z());
        layers.draw(mesh, stack, light);
        stack.popPose();
    }

    /** The {@link Orientation#rotationVector} of a rotation by an angle about a known axis. */
    private static Orientation about(dev.mcmod.aerocore.api.Vec3d axis, double angle) {
        // The rotation vector is the axis scaled by the angle, so the axis must be a unit vector.
        // For example, Y with π/2 gives (0, π/2, 0).
        return Orientation.rotationVector(axis.scale(angle));
    }

    private static Quaternionf quaternion(Orientation r) {
        // JOML's Quaternionf takes the components in x, y, z, w order.
        return new Quaternionf((float) r.x(), (float) r.y(), (float) r.z(), (float) r.w());
    }
}

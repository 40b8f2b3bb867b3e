package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.neoforge.client.MeshBakery;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.aerocore.neoforge.client.PartRenderer;
import dev.mcmod.aerocore.neoforge.client.PartVehicleRenderer;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.assembly.BuildSequence;
import dev.mcmod.hdfv.assembly.CraneRunway;
import dev.mcmod.hdfv.manufacture.Plans;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;
import dev.mcmod.hdfv.neoforge.assembly.RoomControllerBlockEntity;
import dev.mcmod.hdfv.neoforge.client.model.Looks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import org.joml.Quaternionf;

/**
 * The HDFV {@linkplain PartVehicleRenderer vehicle renderer}'s one departure
 * from the base: while a craft is still being built, its parts appear in the
 * {@linkplain dev.mcmod.hdfv.assembly.BuildSequence build sequence's} order —
 * a room-built part shows its frames first and its skin laid on in sections,
 * drawn whole once fully skinned; a
 * {@linkplain dev.mcmod.hdfv.assembly.BuildSequence.Kind#HOIST hoisted}
 * part hangs from the crane hook on its way to its mount; placed parts sit on
 * their mounts, and a scaffold stands around the hull. Once the craft is
 * assembled it renders as the base renderer draws it.
 */
public final class HdfvVehicleRenderer extends PartVehicleRenderer {
    /**
     * Packed colours for primer ribs and keel, scaffold poles, and scaffold planks.
     */
    private static final int PRIMER = 0xFF8A5A3C;
    private static final int POLE = 0xFF9AA0A6;
    private static final int PLANK = 0xFF9C7A4A;
    /** The rib pitch along the part's axis. */
    private static final double FRAME_SPACING = 0.6;
    /**
     * Half the rib thickness: each rib keeps the slab from x - 0.04 to x + 0.04 of the part's
     * mesh, 0.08 m thick.
     */
    private static final double FRAME_HALF = 0.04;
    /** Clearance passed to the crane hook's path. */
    private static final double HEADROOM = 2.5;
    /** Number of sections the skin is laid in. */
    private static final int SKIN_STEPS = 8;

    /**
     * Caches keyed weakly by part or vehicle identity, so an entry lasts only as long as its key
     * is referenced elsewhere. WHOLE, BOUNDS and STAGES are touched only from the
     * class-synchronized methods.
     */
    private static final Map<Part, PartMesh> WHOLE = new WeakHashMap<>();
    private static final Map<Vehicle, Vec3d[]> BOUNDS = new WeakHashMap<>();
    /**
     * Per part, one mesh per distinct stage key. That is at most one per rib count plus one per
     * skin section.
     */
    private static final Map<Part, Map<String, PartMesh>> STAGES = new WeakHashMap<>();

    /** A part's partially-built room memoised on its build stage: the mesh
     *  and its bake-cache key are rebuilt only when the stage key changes,
     *  never per frame. */
    private static synchronized PartMesh stage(Part part, String what, Supplier<PartMesh> build) {
        // The build runs under the class lock; it must not touch STAGES itself.
        return STAGES.computeIfAbsent(part, p -> new HashMap<>()).computeIfAbsent(what, w -> build.get());
    }

    /**
     * The part's unbaked mesh, used for clipping rooms and measuring bounds. A part with no
     * renderer gets an empty mesh, whose bounds are then skipped.
     */
    private static synchronized PartMesh whole(Part part) {
        return WHOLE.computeIfAbsent(part, p -> {
            var renderer = PartRenderer.of(p);
            var mesh = new PartMesh();
            if (renderer != null) renderer.mesh(p, mesh);
            return mesh;
        });
    }

    public HdfvVehicleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(PartVehicle entity, float yaw, float partialTickTime, PoseStack poseStack,
                       MultiBufferSource buffers, int light) {
        // Non-HDFV entities, finished craft and entities lacking a vehicle or blueprint all draw
        // as the base renderer does.
        if (!(entity instanceof HdfvVehicle hdfv) || hdfv.assembled()
                || entity.vehicle() == null || entity.blueprint() == null) {
            super.render(entity, yaw, partialTickTime, poseStack, buffers, light);
            return;
        }
        var vehicle = entity.vehicle();
        double built = hdfv.built();
        var seq = RoomControllerBlockEntity.sequence(entity.blueprint());
        // The part currently on the hook, if the step at the clock is a hoist.
        var active = seq.at(built);
        String handled = active != null && active.kind() == BuildSequence.Kind.HOIST
                ? active.part() : null;

        poseStack.pushPose();
        // The entity's visual orientation, about its centre of mass.
        var toBody = entity.visualOrientation(partialTickTime);
        poseStack.mulPose(new Quaternionf((float) toBody.x(), (float) toBody.y(),
                (float) toBody.z(), (float) toBody.w()));
        var com = vehicle.properties().centerOfMassLocal();
        // Translating after the rotation makes the orientation turn about the centre of mass, not
        // the part-frame origin.
        poseStack.translate(-com.x(), -com.y(), -com.z());

        var layers = new PartLayers().gpu(true).late(true);
        // Bounds are computed once per Vehicle instance from every installed part, built or not.
        // The scaffold therefore encloses the finished hull from the start.
        var bounds = bounds(vehicle);

        int rotor = 0;
        for (var part : vehicle.installed()) {
            var renderer = PartRenderer.of(part.part());
            // The rotor count advances before any skip, so each part's rotorBase matches the
            // vehicle-wide rotor numbering even when earlier parts are not drawn.
            int rotorBase = rotor;
            rotor += part.part().rotors().size();
            if (renderer == null) continue;
            var plan = Plans.of(part.part().design());
            if (plan.roomBuilt()) {
                // Frames and skin progress from the build sequence; the part
                // is drawn whole once its skin is complete.
                double skeleton = seq.progress(part.id(), BuildSequence.Kind.SKELETON, built);
                double stations = seq.progress(part.id(), BuildSequence.Kind.SKIN, built);
                // No frames yet means nothing of the part is shown.
                if (skeleton <= 0) continue;
                poseStack.pushPose();
                mount(poseStack, part);
                // Fully skinned parts draw and animate like finished ones.
                if (stations >= 1) {
                    drawPart(entity, part, renderer, rotorBase, partialTickTime, poseStack, layers, light);
                } else {
                    roomBuilt(part.part(), skeleton, stations, poseStack, layers, light);
                }
                poseStack.popPose();
            } else if (part.id().equals(handled)) {
                var hang = part.mount().position();
                // Pick-up point: the mount's x, the hull's lowest y, and 1.5 beyond the hull's
                // largest z.
                var hangZ = bounds[1].z() + 1.5;   // pick-up point just off the hull's side
                var hook = CraneRunway.hook(new Vec3d(hang.x(), bounds[0].y(), hangZ), hang,
                        HEADROOM, active.within(built));
                poseStack.pushPose();
                // The mount below adds the mount position again, so this offset lands the part at
                // the hook. For example, hang (2,1,0) and hook (2,3,4) translate by (0,2,4), then
                // by (2,1,0).
                poseStack.translate(hook.x() - hang.x(), hook.y() - hang.y(), hook.z() - hang.z());
                mount(poseStack, part);
                drawPart(entity, part, renderer, rotorBase, partialTickTime, poseStack, layers, light);
                poseStack.popPose();
            } else if (seq.placed(part.id(), built)) {
                poseStack.pushPose();
                mount(poseStack, part);
                drawPart(entity, part, renderer, rotorBase, partialTickTime, poseStack, layers, light);
                poseStack.popPose();
            }
        }

        PartMesh scaffold;
        // SCAFFOLD has its own lock, separate from the class lock guarding the other caches.
        synchronized (SCAFFOLD) {
            scaffold = SCAFFOLD.computeIfAbsent(vehicle, v -> scaffold(bounds));
        }
        // The mesh object is its own bake key, so the bake is reused while the cached scaffold
        // lives.
        var baked = MeshBakery.get(scaffold, () -> scaffold, MeshBakery.Spec.WORLD);
        if (baked != null) layers.draw(baked.level(0), poseStack, light);

        poseStack.popPose();
        // One flush hands all layers from the parts and the scaffold to the buffers.
        layers.flush(buffers);
    }

    private static void drawPart(PartVehicle entity, Vehicle.Installed part,
                                 dev.mcmod.aerocore.neoforge.client.PartRenderer renderer,
                                 int rotorBase, float partialTickTime, PoseStack poseStack,
                                 PartLayers layers, int light) {
        var baked = MeshBakery.get(part.part(), () -> {
            var mesh = new PartMesh();
            renderer.mesh(part.part(), mesh);
            return mesh;
        }, renderer.bake(part.part()));
        PartRenderer.Drawn drawn = null;
        if (baked != null) {
            drawn = new PartRenderer.Drawn(baked, 0);
            // A zero radius means nothing to draw. Animate still runs, with drawn left null if
            // nothing baked.
            if (baked.radius() > 0) layers.draw(baked.level(0), poseStack, light);
        }
        renderer.animate(part.part(), entity, part.id(), rotorBase, partialTickTime,
                poseStack, layers, light, drawn);
    }

    /**
     * A part mid-room: ribs every {@code 0.6} m along its axis, each a thin
     * slice of the part's own mesh in primer, erected from the tail forward
     * with a keel strip beneath them, and the skin laid on from the tail in
     * {@code SKIN_STEPS} sections.
     */
    private static void roomBuilt(Part part, double frameStructure, double skin,
                                  PoseStack poseStack, PartLayers layers, int light) {
        var whole = whole(part);
        var bounds = whole.bounds();
        // A part without geometry shows no room.
        if (bounds == null) return;
        double nose = bounds[0].x(), tail = bounds[1].x();
        // The floor keeps the rib pitch finite for a flat part.
        double length = Math.max(tail - nose, 0.001);
        // At least two ribs, spaced length/ribs apart, which is at most 0.6. For example, length
        // 3.1 gives ceil(5.17) = 6 ribs at 0.517.
        int ribs = Math.max(2, (int) Math.ceil(length / FRAME_SPACING));
        // Ribs erected so far, counted from the tail.
        int built = Math.min(ribs, (int) Math.ceil(frameStructure * ribs));
        // Cached by rib count, so the keel inside keeps the frameStructure value from when that
        // count was first reached. It advances in rib steps, not smoothly.
        var structure = stage(part, "frames " + built, () -> {
            var out = new PartMesh();
            for (int i = 0; i < built; i++) {
                // Rib 0 sits half a pitch ahead of the tail. For example, length 3 and 5 ribs give
                // ribs at tail-0.3, tail-0.9, and so on.
                double x = tail - (i + 0.5) * length / ribs;
                // The two opposing cuts leave only the slab around x.
                var rib = whole
                        .clipped(new Vec3d(x - FRAME_HALF, 0, 0), new Vec3d(-1, 0, 0))
                        .clipped(new Vec3d(x + FRAME_HALF, 0, 0), Vec3d.X);
                // Same geometry and normals, recoloured in primer.
                for (var q : rib.quads()) out.quad(q.a(), q.b(), q.c(), q.d(), PRIMER, q.normal());
            }
            // The keel strip from the tail forward to the frame frontier.
            double grown = tail - frameStructure * length;
            double midZ = 0.5 * (bounds[0].z() + bounds[1].z());
            // The keel is at least 0.1 long even at tiny progress. It lies on the part's
            // underside, 0.08 high and 0.1 wide about the mid z.
            out.box(new Vec3d(Math.min(grown, tail - 0.1), bounds[0].y(), midZ - 0.05),
                    new Vec3d(tail, bounds[0].y() + 0.08, midZ + 0.05), PRIMER);
            return Looks.finish(out);
        });
        var baked = MeshBakery.get(structure, () -> structure, MeshBakery.Spec.WORLD);
        if (baked != null) layers.draw(baked.level(0), poseStack, light);

        // The skin shows in whole sections only. For example, 0.3 gives floor(2.4) = 2 of 8.
        int courses = (int) Math.floor(skin * SKIN_STEPS);
        if (courses > 0) {
            var room = stage(part, "skin " + courses, () -> {
                var out = new PartMesh();
                // Keeps the mesh aft of the cut, in its own colours. For example, 2 sections of a
                // 4-long part keep x from tail-1.0 to tail.
                out.add(whole.clipped(new Vec3d(tail - courses * length / SKIN_STEPS, 0, 0),
                        new Vec3d(-1, 0, 0)), Orientation.IDENTITY, Vec3d.ZERO);
                return out;
            });
            var skinned = MeshBakery.get(room, () -> room, MeshBakery.Spec.WORLD);
            if (skinned != null) layers.draw(skinned.level(0), poseStack, light);
        }
    }

    private static void mount(PoseStack poseStack, Vehicle.Installed part) {
        var offset = part.mount().position();
        var mountOrientation = part.rotation();
        // Translating before rotating turns the part about its mount point.
        poseStack.translate(offset.x(), offset.y(), offset.z());
        poseStack.mulPose(new Quaternionf((float) mountOrientation.x(), (float) mountOrientation.y(),
                (float) mountOrientation.z(), (float) mountOrientation.w()));
    }

    private static final Map<Vehicle, PartMesh> SCAFFOLD = new WeakHashMap<>();

    static synchronized Vec3d[] bounds(Vehicle v) {
        return BOUNDS.computeIfAbsent(v, k -> {
            Vec3d lo = null, hi = null;
            for (var part : k.installed()) {
                var mesh = whole(part.part());
                // Each part's quads are moved into the vehicle frame before taking their extent.
                List<MeshBuilder.Quad> quads = mesh.quads().stream().map(q -> q.moved(part.rotation(),
                        part.mount().position())).toList();
                var b = PartMesh.bounds(quads);
                if (b == null) continue;
                lo = lo == null ? b[0] : new Vec3d(Math.min(lo.x(), b[0].x()),
                        Math.min(lo.y(), b[0].y()), Math.min(lo.z(), b[0].z()));
                hi = hi == null ? b[1] : new Vec3d(Math.max(hi.x(), b[1].x()),
                        Math.max(hi.y(), b[1].y()), Math.max(hi.z(), b[1].z()));
            }
            // A vehicle with no geometry gets a zero-size box at the origin.
            return lo == null ? new Vec3d[]{Vec3d.ZERO, Vec3d.ZERO} : new Vec3d[]{lo, hi};
        });
    }

    private static PartMesh scaffold(Vec3d[] b) {
        var m = new PartMesh();
        // Poles run from the hull's lowest point to 0.5 above its top.
        double y0 = b[0].y(), y1 = b[1].y() + 0.5;
        double mid = 0.5 * (y0 + y1);
        // One scaffold row 0.7 beyond each side of the hull in z.
        for (double side : new double[]{b[0].z() - 0.7, b[1].z() + 0.7}) {
            // Poles every 2 m from 0.5 before the hull. The 0.01 slack lets the last pole land on
            // the far end despite rounding. For example, hull x 0..3 gives poles at -0.5, 1.5 and
            // 3.5.
            for (double x = b[0].x() - 0.5; x <= b[1].x() + 0.51; x += 2) {
                m.box(new Vec3d(x - 0.03, y0, side - 0.03), new Vec3d(x + 0.03, y1, side + 0.03), POLE);
            }
            // Two rails, one at mid height and one 0.1 under the top.
            for (double y : new double[]{mid, y1 - 0.1}) {
                m.box(new Vec3d(b[0].x() - 0.5, y - 0.03, side - 0.03),
                        new Vec3d(b[1].x() + 0.5, y + 0.03, side + 0.03), POLE);
            }
            // The plank extends 0.45 inward toward the hull on either side.
            double inner = side < b[0].z() ? side + 0.45 : side - 0.45;
            // A plank 0.03 thick directly under the mid rail, which spans mid ± 0.03.
            m.box(new Vec3d(b[0].x() - 0.5, mid - 0.06, Math.min(side, inner)),
                    new Vec3d(b[1].x() + 0.5, mid - 0.03, Math.max(side, inner)), PLANK);
        }
        return Looks.finish(m);
    }
}

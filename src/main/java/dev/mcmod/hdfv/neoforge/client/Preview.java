package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.mesh.PackedMesh;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.neoforge.client.MeshBakery;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.aerocore.neoforge.client.PartRenderer;
import dev.mcmod.hdfv.neoforge.client.model.AirframeModel;
import dev.mcmod.hdfv.neoforge.client.model.BodyModel;
import dev.mcmod.hdfv.neoforge.client.model.ChassisModel;
import dev.mcmod.hdfv.neoforge.client.model.EngineModel;
import dev.mcmod.hdfv.neoforge.client.model.GasTurbineModel;
import dev.mcmod.hdfv.neoforge.client.model.GearboxModel;
import dev.mcmod.hdfv.neoforge.client.model.JetEngineModel;
import dev.mcmod.hdfv.neoforge.client.model.JetFamilyModel;
import dev.mcmod.hdfv.neoforge.client.model.Looks;
import dev.mcmod.hdfv.neoforge.client.model.PistonEngineModel;
import dev.mcmod.hdfv.neoforge.client.model.WheelModel;
import dev.mcmod.hdfv.part.BallastDesign;
import dev.mcmod.hdfv.part.BoxDesign;
import dev.mcmod.hdfv.part.ControlSurfaceDesign;
import dev.mcmod.hdfv.part.FloatDesign;
import dev.mcmod.hdfv.part.FuelTankDesign;
import dev.mcmod.hdfv.part.HullDesign;
import dev.mcmod.hdfv.part.MotorDesign;
import dev.mcmod.hdfv.part.PlaningHullDesign;
import dev.mcmod.hdfv.part.PropellerDesign;
import dev.mcmod.hdfv.part.SeatDesign;
import dev.mcmod.hdfv.part.air.AirPropellerDesign;
import dev.mcmod.hdfv.part.air.RotorDesign;
import dev.mcmod.hdfv.part.air.WingDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.chassis.ChassisDesign;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.drive.TransferCaseDesign;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.PulsejetDesign;
import dev.mcmod.hdfv.part.engine.RamjetDesign;
import dev.mcmod.hdfv.part.engine.ScramjetDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.engine.SolidRocketDesign;
import dev.mcmod.hdfv.part.engine.TurboRamjetDesign;
import dev.mcmod.hdfv.part.engine.TurbofanDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.LandingGearDesign;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shared state and glue for drawing part preview models: drag/zoom camera, the
 * auto-rotation idle, idle-clock animation, the cached model and its
 * translucent reference floor.
 */
final class Preview {

    /** Idle auto-rotation speed, degrees per realtime second. */
    private static final double SPIN = 10;
    /** Seconds of interaction-free time before auto-rotation resumes. */
    private static final double IDLE = 3;
    /** Crank speed: revolutions per realtime second. */
    private static final double CRANK = 0.35;

    /** Whether models are built cut away; on by default. */
    boolean cutaway = true;

    /** Whether the cabin doors are drawn open. */
    boolean doorsOpen;

    private float yaw = -35, pitch = 20;
    private double zoom = 1;
    /** Half of MIN_VALUE so that {@code now - lastTouch} cannot overflow. */
    private long lastTouch = Long.MIN_VALUE / 2, lastFrame;

    /** Rebuild key: the part, page and cutaway state the model was built for. */
    private PartDesign modelFor;
    private String modelPage;
    private boolean modelCutaway;
    private EngineModel model;
    private PartMesh floor;
    private Vec3d centre = Vec3d.ZERO;
    private double size = 1;
    /**
     * Set on null bounds or an exception; render draws nothing more until the key changes.
     */
    private boolean failed;
    /** Host-supplied camera ({@link #hold}): auto-rotation stays off. */
    private boolean held;
    /** Host-supplied orbit point; null keeps the part's own centre. */
    private Vec3d focus;

    /** Whether there is a preview drawing for this part. */
    static boolean draws(PartDesign d) {
        // Must cover every design the switch in model handles by name, or that design gets no
        // preview.
        return d instanceof PistonEngineDesign
            || d instanceof JetEngineDesign || d instanceof TurbofanDesign
            || d instanceof ShaftTurbineDesign
            || d instanceof WingDesign
            || d instanceof AirPropellerDesign
            || d instanceof RotorDesign
            || d instanceof BodyDesign
            || d instanceof AxleDesign
            || d instanceof LandingGearDesign
            || d instanceof GearboxDesign
            || d instanceof TransferCaseDesign
            || d instanceof RamjetDesign
            || d instanceof ScramjetDesign
            || d instanceof PulsejetDesign
            || d instanceof SolidRocketDesign
            || d instanceof TurboRamjetDesign
            || d instanceof ChassisDesign
            || drawnAsInWorld(d);
    }

    /** Parts previewed through their own in-world renderer. */
    static boolean drawnAsInWorld(PartDesign d) {
        return d instanceof FloatDesign
            || d instanceof HullDesign
            || d instanceof PlaningHullDesign
            || d instanceof PropellerDesign
            || d instanceof ControlSurfaceDesign
            || d instanceof MotorDesign
            || d instanceof BoxDesign
            || d instanceof BallastDesign
            || d instanceof FuelTankDesign
            || d instanceof SeatDesign;
    }

    /** Build the in-world preview mesh for {@code d} through its own renderer,
     *  or null when it has none. */
    private static EngineModel asInWorld(PartDesign d) {
        Part part = d.compile();
        var r = PartRenderer.of(part);
        if (r == null) return null;
        var m = new PartMesh();
        r.mesh(part, m);
        if (m.quads().isEmpty()) return null;
        return EngineModel.of(Looks.finish(m));
    }

    /** Build the preview model for {@code d} on {@code page}; null when nothing
     *  here models it. */
    static EngineModel model(PartDesign d, String page, boolean cutaway) {
        return model(d, page, cutaway, true);
    }

    /** {@link #model}, with the body's marks optional. */
    static EngineModel model(PartDesign d, String page, boolean cutaway, boolean marks) {
        // The guard means default is only reached for drawnAsInWorld types, and asInWorld still
        // returns null when they have no renderer or no quads.
        if (!draws(d)) return null;
        return switch (d) {
            case PistonEngineDesign p -> PistonEngineModel.build(p, page, cutaway);
            case TurbofanDesign f -> GasTurbineModel.build(f, page, cutaway);
            case ShaftTurbineDesign t -> GasTurbineModel.build(t, page, cutaway);
            case WingDesign w -> AirframeModel.build(w, page);
            case AirPropellerDesign a -> AirframeModel.build(a, page);
            case RotorDesign r -> AirframeModel.build(r, page);
            case BodyDesign b -> BodyModel.build(b, page, cutaway, marks);
            case AxleDesign a -> WheelModel.build(a, page);
            case LandingGearDesign l -> WheelModel.build(l, page);
            case GearboxDesign g -> GearboxModel.build(g, page, cutaway);
            case TransferCaseDesign t -> GearboxModel.build(t, page);
            case RamjetDesign r -> JetFamilyModel.ramjet(r, page, cutaway);
            case ScramjetDesign x -> JetFamilyModel.scramjet(x, page, cutaway);
            case PulsejetDesign p -> JetFamilyModel.pulsejet(p, page, cutaway);
            case SolidRocketDesign s -> JetFamilyModel.solidRocket(s, page, cutaway);
            case TurboRamjetDesign t -> JetFamilyModel.turboRamjet(t, page, cutaway);
            // A pattern switch rejects a case dominated by an earlier one, so any of the
            // jet-family designs above that subtype JetEngineDesign must stay above this case.
            case JetEngineDesign j -> JetEngineModel.build(j, page, cutaway);
            case ChassisDesign c -> ChassisModel.build(c, page);
            default -> asInWorld(d);
        };
    }

    /** Aim the camera. While held the idle auto-rotation stays off;
     *  zoom/orbit-focus persist across calls. */
    void hold(float yawDeg, float pitchDeg) {
        this.yaw = yawDeg;
        // Same pitch range as drag, kept short of ±90°.
        this.pitch = Math.clamp(pitchDeg, -89, 89);
        this.held = true;
    }

    void zoomTo(double factor) { this.zoom = Math.clamp(factor, 0.4, 40); }

    /** Orbit about this world point instead of the part centre (null = centre). */
    void focus(Vec3d point) { this.focus = point; }

    /** Drag the camera. */
    void drag(double dx, double dy) {
        // Dragging releases a held camera; auto-rotation returns after IDLE seconds.
        held = false;
        yaw += (float) dx * 1.2f;
        pitch = Math.clamp(pitch + (float) dy * 1.2f, -89, 89);
        lastTouch = Util.getMillis();
    }

    /** Scroll zoom (up = closer). */
    void zoom(double steps) {
        // Each step scales by 1.15, so two steps is about 1.32; this clamps at 6 even if zoomTo
        // set more, up to 40.
        zoom = Math.clamp(zoom * Math.pow(1.15, steps), 0.4, 6);
        lastTouch = Util.getMillis();
    }

    /**
     * 0 when no model is built.
     */
    int size() { return model == null ? 0 : model.size(); }

    /** World bounds of the drawn model; null when none. */
    Vec3d[] bounds() { return model == null ? null : model.bounds(); }

    /** (Re)build the model and the reference floor for the part/sub-page. */
    private void rebuild(PartDesign d, String page) {
        // The key is stored before building, so a part that fails is not retried every frame; it
        // is retried only when the part, page or cutaway changes.
        modelFor = d;
        modelPage = page;
        modelCutaway = cutaway;
        failed = false;
        try {
            // A null model makes finish throw, and the catch below then leaves failed set, so a
            // part nothing here models stays blank.
            model = model(d, page, cutaway);
            finish(model);
            Vec3d[] b = model.bounds();
            if (b == null) { failed = true; return; }
            centre = b[0].add(b[1]).scale(0.5);
            Vec3d extent = b[1].subtract(b[0]);
            // Floor of 0.001 keeps the render scale finite for flat or point-sized bounds.
            size = Math.max(Math.max(extent.x(), Math.max(extent.y(), extent.z())), 0.001);
            floor = floor(b, size);
        } catch (RuntimeException e) {
            // A renderer that trips on its part must not break the page; the
            // card just stays blank
            failed = true;
        }
    }

    /** The reference floor: a faint measuring grid whose step adapts to the
     *  part's size, and soft shadow rings under the model. Built once per part. */
    private static PartMesh floor(Vec3d[] b, double size) {
        var m = new PartMesh();
        // The floor sits 0.4% of size below the lowest point and spans 0.7·size each way from the
        // centre.
        double y = b[0].y() - size * 0.004, extent = size * 0.7;
        double cx = 0.5 * (b[0].x() + b[1].x()), cz = 0.5 * (b[0].z() + b[1].z());
        // Measuring steps (world units): the finest of these that still gives
        // at most about ten lines across the part.
        final double[] steps = { .01, .02, .05, .1, .2, .5, 1, 2, 5 };
        double step = steps[steps.length - 1];
        // Example: size 0.8 gives size/10 = 0.08, so step 0.1, about eight lines across the part;
        // parts over 50 units fall back to 5.
        for (double s : steps) if (s >= size / 10) { step = s; break; }
        // Grid lines as thin slabs; thickness scales with the part, not the
        // step. White at ~13% alpha.
        double thick = size * .0015;
        int faint = 0x22ffffff;
        // Start snapped to a multiple of step, so lines sit on fixed world values whatever the
        // centre.
        for (double x = Math.floor((cx - extent) / step) * step; x <= cx + extent; x += step)
            m.box(new Vec3d(x - thick, y, cz - extent), new Vec3d(x + thick, y + 1e-4, cz + extent), faint);
        for (double z = Math.floor((cz - extent) / step) * step; z <= cz + extent; z += step)
            m.box(new Vec3d(cx - extent, y, z - thick), new Vec3d(cx + extent, y + 1e-4, z + thick), faint);
        // Shadow: stacked translucent rings, darkening toward the model.
        double rx = 0.5 * (b[1].x() - b[0].x()) * 1.1, rz = 0.5 * (b[1].z() - b[0].z()) * 1.1;
        // About 11% black per ring.
        int shade = 0x1c000000;
        for (int k = 0; k < 4; k++) {
            // Ring scales are 1, 0.82, 0.64 and 0.46; the overlap darkens toward the centre.
            double f = 1.0 - 0.18 * k;                  // each ring a little smaller
            // Unit disc of 40 segments; squash flattens it onto the floor as an ellipse of radii
            // rx·f, rz·f, each ring 2e-4 higher than the last so they do not z-fight.
            var disc = new PartMesh().cylinder(new Vec3d(0, 0, 0), new Vec3d(0, 1e-4, 0), 1, 1, 40, shade);
            for (MeshBuilder.Quad q : disc.quads())
                m.quads().add(new MeshBuilder.Quad(squash(q.a(), rx * f, rz * f, cx, y + 2e-4 * (k + 1), cz),
                    squash(q.b(), rx * f, rz * f, cx, y + 2e-4 * (k + 1), cz),
                    squash(q.c(), rx * f, rz * f, cx, y + 2e-4 * (k + 1), cz),
                    squash(q.d(), rx * f, rz * f, cx, y + 2e-4 * (k + 1), cz), q.color(), Vec3d.Y));
        }
        return m;
    }

    private static Vec3d squash(Vec3d v, double rx, double rz, double cx, double y, double cz) {
        // The input y is dropped, so the cylinder's sides collapse into the disc plane.
        return new Vec3d(cx + v.x() * rx, y, cz + v.z() * rz);
    }

    /** Run the fixed per-vertex shading over all of a model's meshes once at
     *  build time: the fixed part, the pieces and both halves of each section. */
    static void finish(EngineModel m) {
        Looks.finish(m.fixed);
        for (EngineModel.Piece p : m.pieces) Looks.finish(p.mesh());
        for (EngineModel.Section s : m.sections) { Looks.finish(s.behind()); Looks.finish(s.front()); }
    }

    /** Bake specs for the preview surfaces: whole meshes (the fixed part and
     *  the cutaway halves) and the posed pieces. */
    private static final MeshBakery.Spec WHOLE = new MeshBakery.Spec(null, true, 0, true);
    private static final MeshBakery.Spec PIECE = new MeshBakery.Spec(null, false, 0, false);

    /** The baked form of a model surface mesh, or null while it is not ready. */
    private static MeshBakery.Baked baked(PartMesh mesh, MeshBakery.Spec spec) {
        return MeshBakery.get(mesh, () -> mesh, spec);
    }

    /** Draw a model through baked buffers. False when any surface is not baked
     *  yet; nothing is drawn then. */
    static boolean drawBaked(EngineModel m, PoseStack pose, double angle, Vec3d viewer,
                             MultiBufferSource buffers, boolean doorsOpen) {
        // Every surface is requested before giving up, so all of them start baking in the same
        // frame and drawing stays all-or-nothing.
        boolean ready = true;
        MeshBakery.Baked fixed = baked(m.fixed, WHOLE);
        ready &= fixed != null;
        var halves = new ArrayList<MeshBakery.Baked>();
        for (EngineModel.Section s : m.sections) {
            MeshBakery.Baked behind = baked(s.behind(), WHOLE);
            MeshBakery.Baked front = baked(s.front(), WHOLE);
            ready &= behind != null && front != null;
            // Both halves must be baked, but only one is drawn: the behind half when the section
            // normal faces the viewer, else the front half.
            halves.add(s.normal().dot(viewer) > 0 ? behind : front);
        }
        var pieces = new ArrayList<MeshBakery.Baked>();
        for (EngineModel.Piece p : m.pieces) {
            MeshBakery.Baked b = baked(p.mesh(), PIECE);
            ready &= b != null;
            pieces.add(b);
        }
        if (!ready) return false;
        // Full-bright packed light, the same value the floor uses.
        final int light = 0xF000F0;
        var layers = new PartLayers();
        // The fixed part and the chosen cutaway halves, posed by the door
        // value; then the animated pieces at the crank angle.
        Map<String, Double> values = Map.of("doors", doorsOpen ? 1.0 : 0.0);
        // Fixed and half surfaces look up their pose by surface index in the same posed list; a
        // null entry draws that surface unposed.
        for (int p = 0; p < fixed.pieceCount(); p++) drawPiece(layers, fixed.piece(p, 0), m.posed.get(p), values, pose, light);
        for (MeshBakery.Baked h : halves)
            for (int p = 0; p < h.pieceCount(); p++)
                drawPiece(layers, h.piece(p, 0), m.posed.get(p), values, pose, light);
        for (int i = 0; i < m.pieces.size(); i++) {
            var at = m.pieces.get(i).at().apply(angle);
            pose.pushPose();
            pose.translate(at.offset().x(), at.offset().y(), at.offset().z());
            Orientation r = at.rotation();
            pose.mulPose(new Quaternionf((float) r.x(), (float) r.y(), (float) r.z(), (float) r.w()));
            // Stretch scales only the local y axis.
            if (at.stretch() != 1) pose.scale(1, (float) at.stretch(), 1);
            // pieces was filled in m.pieces order, so index i matches the piece whose placement
            // was applied above.
            layers.draw(pieces.get(i).level(0), pose, light, -1, true, ALL_LAYERS);
            pose.popPose();
        }
        layers.flush(buffers);
        return true;
    }

    /** Layer mask passed to every preview draw. */
    private static final int ALL_LAYERS = 7;

    /** One baked surface at its pose; unposed surfaces draw as they are. */
    private static void drawPiece(PartLayers layers, PackedMesh mesh,
                                   Function<Map<String, Double>, EngineModel.Placement> posed,
                                   Map<String, Double> values, PoseStack pose, int light) {
        if (posed == null) { layers.draw(mesh, pose, light, -1, true, ALL_LAYERS); return; }
        var place = posed.apply(values);
        pose.pushPose();
        pose.translate(place.offset().x(), place.offset().y(), place.offset().z());
        Orientation r = place.rotation();
        pose.mulPose(new Quaternionf((float) r.x(), (float) r.y(), (float) r.z(), (float) r.w()));
        layers.draw(mesh, pose, light, -1, true, ALL_LAYERS);
        pose.popPose();
    }

    /** Draw the preview panel for {@code d} on {@code page}: the background,
     *  then the model over its floor, auto-rotating while left untouched. */
    void render(GuiGraphics g, int x, int y, int w, int h, PartDesign d, String page) {
        g.fillGradient(x, y, x + w, y + h, 0xe0353d47, 0xe0101317);
        g.renderOutline(x, y, w, h, 0x40ffffff);
        if (!draws(d)) return;
        // The part is compared by reference and the page by equals, so page must be non-null;
        // doorsOpen is not in the key because doors are posed at draw time.
        if (d != modelFor || !page.equals(modelPage) || cutaway != modelCutaway) rebuild(d, page);
        if (failed) return;
        // Ask the decal cache for this part's decals.
        DecalCache.wantFor(d);

        long now = Util.getMillis();
        // lastFrame == 0 skips the first frame; the initial lastTouch lets spinning start at once.
        // At 10°/s a 16 ms frame adds 0.16°.
        if (lastFrame != 0 && now - lastTouch > IDLE * 1000 && !held)
            yaw += (float) (SPIN * (now - lastFrame) / 1000);
        lastFrame = now;
        // Wraps every 1000 s to keep the double small; at 0.35 rev/s that is exactly 350 turns, so
        // the crank angle does not jump at the wrap.
        double angle = 2 * Math.PI * CRANK * (now % 1000000) / 1000.0;

        // Scissored to the card: zoomed and orbited, the model must never draw
        // past its frame.
        g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
        PoseStack pose = g.pose();
        pose.pushPose();
        // Example: w=200, h=120 gives min(200, 156)·0.8 = 124.8 pixels per world unit for a size-1
        // part at zoom 1.
        float scale = (float) (Math.min(w, 1.3 * h) * 0.8 / size * zoom);
        pose.translate(x + w / 2.0, y + h / 2.0 + 0.04 * h, 250);  // nudged down a little
        // Negative y because GUI y grows downward.
        pose.scale(scale, -scale, scale);
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        Vec3d about = focus != null ? focus : centre;
        // Pose operations apply to vertices in reverse, so the orbit point is moved to the origin
        // before the yaw and pitch turn it.
        pose.translate(-about.x(), -about.y(), -about.z());

        // Unit vector pointing at the viewer: the inverse view rotation applied
        // to a screen-forward axis (picks which cutaway half is drawn).
        Quaternionf view = new Quaternionf().rotateX((float) Math.toRadians(pitch))
            .rotateY((float) Math.toRadians(yaw));
        // Conjugate of a unit quaternion is its inverse.
        Vector3f toViewer = view.conjugate(new Quaternionf()).transform(new Vector3f(0, 0, 1));
        Vec3d viewer = new Vec3d(toViewer.x(), toViewer.y(), toViewer.z());

        // Restored to the 3D-item setup after drawing.
        Lighting.setupForEntityInInventory();
        var buffers = g.bufferSource();
        if (drawBaked(model, pose, angle, viewer, buffers, doorsOpen)) {
            // The translucent floor after the baked model.
            floor.emit(buffers.getBuffer(RenderType.entityTranslucent(PartMesh.TEXTURE)),
                pose, 0xF000F0, true);
            g.flush();
        } else {
            // Not baked yet: emit directly, the cutout parts first, then the
            // floor and the translucent parts.
            VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(PartMesh.TEXTURE));
            // Flushed before the translucent batch, so the cutout parts are in the depth buffer
            // when the floor and translucent parts blend over them.
            model.emit(vc, pose, 0xF000F0, angle, viewer, false);
            g.flush();
            VertexConsumer vt = buffers.getBuffer(RenderType.entityTranslucent(PartMesh.TEXTURE));
            floor.emit(vt, pose, 0xF000F0, true);
            model.emit(vt, pose, 0xF000F0, angle, viewer, true);
            g.flush();
        }
        pose.popPose();
        Lighting.setupFor3DItems();
        g.disableScissor();
    }
}

package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.aerocore.neoforge.client.PartRenderer;
import dev.mcmod.hdfv.assembly.AssemblyPlan;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.neoforge.client.model.EngineModel;
import dev.mcmod.hdfv.neoforge.client.model.Looks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Previews a vehicle blueprint: every installed part drawn at its mount, from its model,
 * its own look, or else its collision spheres as boxes. Dragging orbits, zoom scales, and
 * the view drifts slowly when left alone; the selected part is marked.
 */
final class VehiclePreview {
    /** One placed part queued for drawing — one of {@link #model} / {@link #mesh} set. */
    private record Placed(String id, EngineModel model, PartMesh mesh, Vec3d at, Orientation rotation,
                          List<CollisionSphere> spheres, PartDesign design) {}

    private float yaw = -35f, pitch = 25f;
    private double zoom = 1.0;
    /**
     * Starting far in the past makes the view drift from the first frame. Half of MIN_VALUE keeps
     * now - lastTouch from overflowing.
     */
    private long lastTouch = Long.MIN_VALUE / 2, lastFrame;

    private static final double SPIN = 8.0;  // degrees per second, idle
    private static final double IDLE = 3.0;  // seconds before it starts drifting on its own

    private static final int GHOST = 0xFF7C8389, MARK = 0x66FFD040;
    private String builtFor;
    private List<Placed> placed = List.of();
    private Vec3d centre = Vec3d.ZERO;
    private double size = 1;
    private String failure;

    /**
     * Orbits the view. The idle drift resumes from wherever it was left once IDLE seconds
     * pass untouched.
     */
    void drag(double dx, double dy) {
        // Yaw is left unbounded. Pitch stops at ±89 so the view never flips over the pole.
        yaw += (float) dx * 1.2f;
        pitch = Math.clamp(pitch + (float) dy * 1.2f, -89f, 89f);
        lastTouch = Util.getMillis();
    }

    /** Sets the view angles directly. */
    void devView(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = Math.clamp(pitch, -89f, 89f);
        lastTouch = Util.getMillis();
    }

    void zoom(double steps) {
        // Each step scales the zoom by 15%, so two steps give 1.3225. The result stays between 0.3
        // and 8.0.
        zoom = Math.clamp(zoom * Math.pow(1.15, steps), 0.3, 8.0);
        lastTouch = Util.getMillis();
    }

    // Looking up a design's model is costly, so the answer (including none) is cached per design.
    private static final Map<PartDesign, Optional<EngineModel>>
            MODELS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A map miss (null) means not looked up yet, while an empty Optional remembers that the design
     * has no model. Weak keys let designs that are no longer referenced drop out.
     */
    private static EngineModel model(PartDesign d) {
        Optional<EngineModel> m = MODELS.get(d);
        if (m == null) {
            m = Optional.ofNullable(Preview.model(d, "", false, false));
            MODELS.put(d, m);
        }
        return m.orElse(null);
    }

    private void rebuild(String json) {
        // builtFor is recorded before parsing, so JSON that fails is not re-parsed every frame.
        // The failure stays on screen until the text changes.
        builtFor = json;
        placed = List.of();
        failure = null;
        // Empty JSON leaves nothing to draw and no failure to show.
        if (json.isEmpty()) {
            return;
        }
        try {
            VehicleBlueprint wired = AutoWiring.wire(VehicleBlueprint.fromJsonText(json));
            Vehicle v = wired.compile();
            List<Placed> out = new ArrayList<>();
            for (Vehicle.Installed in : v.installed()) {
                // Prefer the design's own model; failing that its look; failing that its collision.
                EngineModel model = null;
                PartMesh mesh = null;
                // A lookup that throws is treated the same as having no model.
                try {
                    model = model(in.part().design());
                } catch (RuntimeException ignored) {
                }
                if (model == null) {
                    // No model of its own: draw the part's own look if it has one.
                    PartRenderer r = PartRenderer.of(in.part());
                    if (r != null) {
                        mesh = new PartMesh();
                        r.mesh(in.part(), mesh);
                        // A renderer that produced no quads falls through to the collision boxes.
                        if (mesh.quads().isEmpty()) {
                            mesh = null;
                        } else {
                            Looks.finish(mesh);
                        }
                    }
                }
                if (model == null && mesh == null) {
                    mesh = new PartMesh();
                    for (CollisionSphere c : in.part().collision()) {
                        // Each sphere becomes a cube with side 2 × radius around its centre.
                        Vec3d h = new Vec3d(c.radiusM(), c.radiusM(), c.radiusM());
                        mesh.box(c.centerLocal().subtract(h), c.centerLocal().add(h), GHOST);
                    }
                }
                out.add(new Placed(in.id(), model, mesh, in.mount().position(),
                        in.rotation(), in.part().collision(), in.part().design()));
            }
            placed = out;
            AssemblyPlan p = AssemblyPlan.of(wired);
            centre = p.min().add(p.max()).scale(0.5);
            // The 0.5 floor keeps a tiny assembly from being blown up, because size divides the
            // view scale.
            size = Math.max(Math.max(p.lengthM(), Math.max(p.widthM(), p.heightM())), 0.5);
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into text, so failure is still non-null and the
            // error branch is taken.
            failure = String.valueOf(e.getMessage());
        }
    }

    void render(GuiGraphics g, Font font, int x, int y, int w, int h,
                String json, String selected) {
        g.fillGradient(x, y, x + w, y + h, 0xE0353D47, 0xE0101317);
        g.renderOutline(x, y, w, h, 0x40FFFFFF);
        if (!json.equals(builtFor)) {
            rebuild(json);
        }
        if (failure != null) {
            List<FormattedCharSequence> lines = font.split(Component.literal(failure), w - 8);
            for (int i = 0; i < lines.size() && i < 6; i++) {
                g.drawString(font, lines.get(i), x + 4, y + 4 + 10 * i, 0xFFFF7F6F, false);
            }
            return;
        }
        if (placed.isEmpty()) {
            return;
        }
        // Request each design's decals before drawing.
        for (Placed p : placed) {
            DecalCache.wantFor(p.design());
        }
        long now = Util.getMillis();
        // The first frame has no previous time, so it does not drift. Drift then follows elapsed
        // time: a 500 ms gap at 8 deg/s adds 4 degrees.
        if (lastFrame != 0 && now - lastTouch > IDLE * 1000) {
            yaw += (float) (SPIN * (now - lastFrame) / 1000.0);
        }
        lastFrame = now;
        g.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
        PoseStack pose = g.pose();
        pose.pushPose();
        // Fit the assembly to the viewport, letting a wide view use more than its height.
        float scale = (float) (Math.min(w, h * 1.3) * 0.80 / size * zoom);
        pose.translate(x + w / 2.0, y + h / 2.0, 250);
        // The negative y scale flips the view upright, because screen y grows downward.
        pose.scale(scale, -scale, scale);
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // Moving the centre to the origin last makes pitch and yaw orbit around the assembly's
        // centre.
        pose.translate(-centre.x(), -centre.y(), -centre.z());
        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buffers = g.bufferSource();
        PartLayers layers = new PartLayers();
        // Meshes go through one layered buffer; models that cannot be drawn baked are emitted after.
        List<Placed> unbaked = new ArrayList<>();
        for (Placed p : placed) {
            pose.pushPose();
            place(pose, p);
            // When drawBaked returns false, the model is drawn in a later pass, so it must not be
            // skipped.
            if (p.model() != null && !Preview.drawBaked(p.model(), pose, 0, Vec3d.Z, buffers, false)) {
                unbaked.add(p); // not drawable baked here — emitted live below
            }
            if (p.mesh() != null) {
                layers.draw(p.mesh(), pose, 0xF000F0);
            }
            pose.popPose();
        }
        // The layers are flushed into the buffers before the cutout buffer is fetched for the
        // unbaked models.
        layers.flush(buffers);
        VertexConsumer solid = buffers.getBuffer(RenderType.entityCutoutNoCull(PartMesh.TEXTURE));
        for (Placed p : unbaked) {
            pose.pushPose();
            place(pose, p);
            p.model().emit(solid, pose, 0xF000F0, 0, Vec3d.Z, false);
            pose.popPose();
        }
        // Flushing here ends the opaque batch, so the depth is complete before the translucent
        // pass.
        g.flush();
        // Glass and the selection marker draw last, so they blend over the opaque parts
        // instead of failing the depth test against them.
        {
            VertexConsumer glass = buffers.getBuffer(RenderType.entityTranslucent(PartMesh.TEXTURE));
            for (Placed p : placed) {
                pose.pushPose();
                place(pose, p);
                // Only models that were not baked get their glass emitted here.
                if (p.model() != null && unbaked.contains(p)) {
                    p.model().emit(glass, pose, 0xF000F0, 0, Vec3d.Z, true);
                }
                if (p.id().equals(selected)) {
                    PartMesh mark = new PartMesh();
                    // A part without spheres still gets a 0.3 m marker cube at its mount so the
                    // selection stays visible.
                    if (p.spheres().isEmpty()) {
                        mark.box(new Vec3d(-0.15, -0.15, -0.15), new Vec3d(0.15, 0.15, 0.15), MARK);
                    }
                    for (CollisionSphere c : p.spheres()) {
                        // The marker is 5% larger than each sphere box so it sits outside any
                        // ghost box of the same size.
                        Vec3d hs = new Vec3d(c.radiusM(), c.radiusM(), c.radiusM()).scale(1.05);
                        mark.box(c.centerLocal().subtract(hs), c.centerLocal().add(hs), MARK);
                    }
                    mark.emit(glass, pose, 0xF000F0, true);
                }
                pose.popPose();
            }
            g.flush();
        }
        pose.popPose();
        Lighting.setupFor3DItems();
        g.disableScissor();
    }

    /** What a screen position hit — where on the returned part, in that part's own frame. */
    record Hit(String id, PartDesign design, Vec3d local) {}

    /**
     * The part a screen position lands on, and where on it — in that part's own units,
     * derived from the same view {@link #render} draws through.
     */
    Hit pick(double mx, double my, int x, int y, int w, int h) {
        if (placed.isEmpty()) {
            return null;
        }
        // This must build exactly the transform render() applies, or picks will land off the drawn
        // parts.
        float scale = (float) (Math.min(w, h * 1.3) * 0.80 / size * zoom);
        Matrix4f view = new Matrix4f()
                .translate((float) (x + w / 2.0), (float) (y + h / 2.0), 250)
                .scale(scale, -scale, scale)
                .rotateX((float) Math.toRadians(pitch))
                .rotateY((float) Math.toRadians(yaw))
                .translate((float) -centre.x(), (float) -centre.y(), (float) -centre.z());
        Matrix4f inv = view.invert(new Matrix4f());
        // Unprojecting at depths ±10000 gives a segment through the whole view. The nearest hit is
        // taken over the whole list, whatever order the parts are in.
        Vector3f near = inv.transformPosition((float) mx, (float) my, 10000f, new Vector3f());
        Vector3f far = inv.transformPosition((float) mx, (float) my, -10000f, new Vector3f());
        Vec3d from = new Vec3d(near.x, near.y, near.z);
        Vec3d to = new Vec3d(far.x, far.y, far.z);
        Hit best = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (Placed p : placed) {
            // This undoes place() in reverse: the mount position is subtracted, then the inverse
            // rotation is applied. Being rigid, it keeps t as a fraction of the same segment, so
            // hits on different parts compare directly.
            Orientation back = p.rotation().inverse();
            Vec3d o = back.rotate(from.subtract(p.at()));
            Vec3d d = back.rotate(to.subtract(p.at())).subtract(o);
            List<MeshBuilder.Quad> quads = p.model() != null ? p.model().fixed.quads()
                    : p.mesh() != null ? p.mesh().quads() : List.<MeshBuilder.Quad>of();
            for (MeshBuilder.Quad q : quads) {
                // Each quad is tested as the two triangles a-b-c and a-c-d.
                double t = Math.min(ray(o, d, q.a(), q.b(), q.c()), ray(o, d, q.a(), q.c(), q.d()));
                if (t < nearest) {
                    nearest = t;
                    best = new Hit(p.id(), p.design(), o.add(d.scale(t)));
                }
            }
        }
        return best;
    }

    /** Segment-triangle (Möller–Trumbore): the fraction t along the segment, or infinity. */
    private static double ray(Vec3d o, Vec3d d, Vec3d a, Vec3d b, Vec3d c) {
        Vec3d e1 = b.subtract(a);
        Vec3d e2 = c.subtract(a);
        Vec3d p = d.cross(e2);
        double det = e1.dot(p);
        // A segment parallel to the triangle's plane cannot hit it.
        if (Math.abs(det) < 1e-12) {
            return Double.POSITIVE_INFINITY;
        }
        double inv = 1 / det;
        Vec3d s = o.subtract(a);
        double u = s.dot(p) * inv;
        if (u < 0 || u > 1) {
            return Double.POSITIVE_INFINITY;
        }
        Vec3d q = s.cross(e1);
        double v = d.dot(q) * inv;
        if (v < 0 || u + v > 1) {
            return Double.POSITIVE_INFINITY;
        }
        double t = e2.dot(q) * inv;
        // Only hits between the segment's two ends count.
        return t >= 0 && t <= 1 ? t : Double.POSITIVE_INFINITY;
    }

    private static void place(PoseStack pose, Placed p) {
        pose.translate(p.at().x(), p.at().y(), p.at().z());
        Orientation r = p.rotation();
        // Quaternionf takes its components in x, y, z, w order.
        pose.mulPose(new Quaternionf((float) r.x(), (float) r.y(), (float) r.z(), (float) r.w()));
    }

}

package dev.mcmod.hdfv.neoforge.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.neoforge.client.PartMesh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleFunction;
import java.util.function.Function;

import org.joml.Quaternionf;

/**
 * An engine model: a fixed mesh, pieces that move with the crank angle, and cross-sections cut
 * through the casing.
 */
public final class EngineModel {
    /** What does not move. */
    public final PartMesh fixed;

    /** Where a moving piece sits at this instant, and how far it is stretched along its y axis. */
    public record Placement(Vec3d offset, Orientation rotation, double stretch) {
        /**
         * A stretch of 1.0 means unstretched, and at() and emit() test for exactly that.
         */
        public Placement(Vec3d offset, Orientation rotation) {
            this(offset, rotation, 1.0);
        }
    }

    /**
     * A piece that moves. {@code at} gives where it sits for a given crank angle in radians, and
     * how it is oriented.
     */
    public record Piece(PartMesh mesh, DoubleFunction<Placement> at, int rotor, double rate) {
    }

    /** A plane through the casing, with the casing clipped to each side of it. */
    public record Section(Vec3d point, Vec3d normal, PartMesh behind, PartMesh front, PartMesh whole) {
    }

    public final List<Piece> pieces = new ArrayList<>();
    /** Cross-sections cut from the casing, drawn in its place. */
    public final List<Section> sections = new ArrayList<>();
    /** One point array per exhaust. */
    public final List<Vec3d[]> exhausts = new ArrayList<>();
    /** Part poses, keyed by index. */
    public final Map<Integer, Function<Map<String, Double>, Placement>> posed = new HashMap<>();

    /**
     * Package-private: outside callers go through of().
     */
    EngineModel(PartMesh fixed) {
        this.fixed = fixed;
    }

    public static EngineModel of(PartMesh fixed) {
        return new EngineModel(fixed);
    }

    void piece(PartMesh mesh, DoubleFunction<Placement> at) {
        // The defaults are rotor 0 and rate 1.0.
        piece(mesh, 0, 1.0, at);
    }

    void piece(PartMesh mesh, int rotor, double rate, DoubleFunction<Placement> at) {
        // Empty meshes and zero-rate pieces are dropped here, so they are never drawn or counted.
        if (!mesh.quads().isEmpty() && rate != 0.0) {
            pieces.add(new Piece(mesh, at, rotor, rate));
        }
    }

    /** Sets tag bit 4 on every quad of {@code mesh}. */
    static PartMesh inside(PartMesh mesh) {
        var quads = mesh.quads();
        for (int i = 0; i < quads.size(); i++) {
            // OR keeps the quad's other tag bits. The mesh is changed in place and the same mesh
            // is returned.
            quads.set(i, quads.get(i).withTags(quads.get(i).tags() | 4));
        }
        return mesh;
    }

    void section(PartMesh casings, Vec3d point, Vec3d normal) {
        // Empty casings add no section.
        if (casings.quads().isEmpty()) {
            return;
        }
        // One half is clipped with the normal and one with it reversed. The uncut casing is kept
        // for bounds().
        sections.add(new Section(point, normal,
                casings.clipped(point, normal), casings.clipped(point, normal.scale(-1)), casings));
    }

    /**
     * The whole engine at one crank angle, as one model. Stretched pieces are left out.
     */
    public PartMesh at(double angle) {
        // Copying fixed into a new mesh keeps the caller's additions off "fixed".
        var out = new PartMesh().add(fixed, Orientation.IDENTITY, Vec3d.ZERO);
        for (var p : pieces) {
            var place = p.at().apply(angle);
            // add() takes only a rotation and an offset, so a stretched piece cannot be baked in.
            if (place.stretch() != 1) continue;
            out.add(p.mesh(), place.rotation(), place.offset());
        }
        return out;
    }

    /** The bounds of the model at angle zero, including the whole casing of every section. */
    public Vec3d[] bounds() {
        var all = at(0);
        // The sections are not in at(), so the uncut casings are added here to cover the whole
        // engine.
        for (var s : sections) all.add(s.whole(), Orientation.IDENTITY, Vec3d.ZERO);
        return all.bounds();
    }

    /**
     * Emit the engine at one crank angle. {@code angle} is in radians.
     * {@code toViewer} is the direction towards the camera, for the section faces.
     * {@code translucent} picks the pass.
     */
    public void emit(VertexConsumer out, PoseStack pose, int light, double angle,
                     Vec3d toViewer, boolean translucent) {
        fixed.emit(out, pose, light, translucent);
        // Each section draws one half, chosen by which side faces the camera. A camera exactly on
        // the plane gets the front half.
        for (var s : sections) {
            (s.normal().dot(toViewer) > 0 ? s.behind() : s.front()).emit(out, pose, light, translucent);
        }
        for (var p : pieces) {
            var place = p.at().apply(angle);
            pose.pushPose();
            // The piece is rotated about its own origin, then placed at its offset.
            pose.translate(place.offset().x(), place.offset().y(), place.offset().z());
            var r = place.rotation();
            pose.mulPose(new Quaternionf((float) r.x(), (float) r.y(), (float) r.z(), (float) r.w()));
            if (place.stretch() != 1) {
                // Applied after the rotation, the stretch runs along the piece's own y axis.
                pose.scale(1, (float) place.stretch(), 1);
            }
            p.mesh().emit(out, pose, light, translucent);
            pose.popPose();
        }
    }

    /** Total quads drawn for one view. */
    public int size() {
        int n = fixed.quads().size();
        // Only one half per section is drawn per view, and the behind half's count stands for it.
        for (var s : sections) n += s.behind().quads().size();
        for (var p : pieces) n += p.mesh().quads().size();
        return n;
    }
}

package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.Finish;
import dev.mcmod.aerocore.api.mesh.Lamp;
import dev.mcmod.aerocore.api.mesh.Mesh;
import dev.mcmod.aerocore.api.mesh.MeshBuilder;
import dev.mcmod.aerocore.api.mesh.MeshOps;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.look.Finishes;
import dev.mcmod.hdfv.look.LampRules;

import java.util.List;
import java.util.Map;

/**
 * Turns detailed light placements into the PartMesh for a part: the visible
 * lens and the lamp declaration that makes the client glow it, as plain data.
 */
public final class VehicleLamps {

    // Signal colours, ARGB.
    public static final int HEAD = 0xFFFFF1DC;
    public static final int RED = 0xFFFF2A1A;
    public static final int WHITE = 0xFFF4F6FF;
    public static final int NAV_RED = 0xFFFF2015;
    public static final int NAV_GREEN = 0xFF2BFF5A;
    public static final int AMBER = 0xFFFFA020;

    private VehicleLamps() {}

    /** Tags a lens quad as belonging to lamp {@code id}. */
    static int lensTags(int tags, int id) {
        // Clears bit 8 and bits 12 to 19, sets bit 8 as the lamp flag and puts the id in bits 12
        // to 19, so the id must be 0 to 255 or it spills into higher tag bits. For example, tags
        // 0x3 and id 5 give 0x5103.
        return (tags & ~0xFF100) | 0x100 | (id << 12);
    }

    /** The next free lamp id on this part: ids are its lamp indices, one buffer. */
    public static int next(PartMesh out) {
        // The id only becomes taken once a lamp is added, so two calls with no addLamp between
        // them return the same id.
        return out.lamps().size();
    }

    /**
     * Place a light: every lens quad takes the lamp colour, recoloured to
     * {@code recolour} if given, and is tagged as a lamp; the returned point is
     * the placement's lens centroid, so callers anchor their emitter at the
     * light they set.
     */
    public static Vec3d place(PartMesh out, DetailKit.Part part, Vec3d at, Vec3d up, Vec3d along,
                              double size, Finish lens, int id, int colour, Finish recolour) {
        // Scales uniformly from part.size to size. For example, size 0.12 on a part of size 0.4
        // gives k = 0.3.
        double k = size / part.size;
        var m = MeshOps.placed(DetailKit.mesh(part, true), new Vec3d(k, k, k),
                Details.basis(up, along), at);
        Vec3d sum = Vec3d.ZERO;
        int n = 0;
        int tags = out.tags();
        for (var q : m.quads()) {
            // Finishes are compared by identity, so only quads carrying this exact lens instance
            // are lit.
            if (q.finish() == lens) {
                var lit = q.withColor(colour).withFinish(recolour == null ? q.finish() : recolour);
                out.quads().add(lit.withTags(lensTags(tags, id)));
                // The centroid is the unweighted mean of each lens quad's corner average, so small
                // and large quads count alike.
                sum = sum.add(q.a().add(q.b()).add(q.c()).add(q.d()).scale(0.25));
                n++;
            } else {
                // Non-lens quads take the part's current tags in place of their own.
                out.quads().add(q.withTags(tags));
            }
        }
        // With no lens quad in the part, the emitter anchors at the placement point itself.
        return n == 0 ? at : sum.scale(1.0 / n);
    }

    /**
     * Retags the not yet lit lens quads from index {@code from} on as lamp
     * {@code id}; returns their centroid, or null if there were none.
     */
    public static Vec3d retag(PartMesh out, int from, Finish lens, int id, int colour) {
        Vec3d sum = Vec3d.ZERO;
        int n = 0;
        for (int i = from; i < out.quads().size(); i++) {
            var q = out.quads().get(i);
            // Quads that already belong to a lamp keep it, so a later retag never takes another
            // lamp's lens.
            if (q.finish() == lens && q.lamp() < 0) {
                // Unlike place, this keeps the quad's finish and other tag bits; only the colour
                // and lamp bits change.
                out.quads().set(i, q.withColor(colour).withTags(lensTags(q.tags(), id)));
                sum = sum.add(q.a().add(q.b()).add(q.c()).add(q.d()).scale(0.25));
                n++;
            }
        }
        // Returns null rather than a fallback point, so callers must check for it.
        return n == 0 ? null : sum.scale(1.0 / n);
    }

    /** A point emitter over a sector around {@code axis}. */
    public static void point(PartMesh out, int id, Vec3d at, Vec3d axis, double radiusM, int argb,
                             double sectorDeg, LampRules.Role role) {
        // The role is stored as its ordinal and levels() reads it back through values(), so the
        // declaration order of Role is part of the mesh data.
        out.addLamp(Lamp.point(id, 0, at, axis, radiusM, argb, sectorDeg, role.ordinal()));
    }

    /** A spot emitter with a beam angle and range. */
    public static void beam(PartMesh out, int id, Vec3d at, Vec3d axis, double radiusM, int argb,
                            double beamDeg, double rangeM, LampRules.Role role) {
        out.addLamp(Lamp.beam(id, 0, at, axis, radiusM, argb, beamDeg, rangeM, role.ordinal()));
    }

    /** The lighting state from a vehicle, per frame. */
    public static LampRules.Inputs inputs(PartVehicle e, float partialTick) {
        Map<String, Double> c = e.controls();
        boolean running = false;
        if (e.vehicle() != null) {
            // Any rotor above 20 in absolute speed counts as running. A null vehicle is never
            // running.
            for (int i = 0; i < e.vehicle().rotors().size() && !running; i++) {
                running = Math.abs(e.rotorSpeed(i)) > 20.0;
            }
        }
        // Missing control channels read as 0. The time is in ticks plus the partial tick, so
        // blinking stays smooth between ticks. The UUID hash keeps each vehicle's blink phase
        // apart.
        return new LampRules.Inputs(
                c.getOrDefault("lights", 0.0),
                c.getOrDefault("brake", 0.0),
                c.getOrDefault("selector", 0.0),
                running,
                (double) e.level().getGameTime() + partialTick,
                e.getUUID().hashCode(),
                c.getOrDefault("indicators", 0.0));
    }

    /** Fill the per-lamp levels buffer for one model, by lamp index. */
    public static void levels(List<Lamp> lamps, float[] level, LampRules.Inputs in) {
        LampRules.Role[] roles = LampRules.Role.values();
        // Stops at the shorter of the two, and buffer entries past the lamp count are left as they
        // were.
        for (int i = 0; i < lamps.size() && i < level.length; i++) {
            int r = lamps.get(i).role();
            // A role ordinal outside Role's range gives level 0, which is dark.
            level[i] = r >= 0 && r < roles.length ? LampRules.level(roles[r], in) : 0f;
        }
    }

    /** A horizontal direction {@code degrees} off the nose, towards {@code side}. */
    public static Vec3d bearing(double degrees, int side) {
        double a = Math.toRadians(degrees);
        // 0° points along +X. A negative side swings the direction to -Z. For example, bearing(55,
        // -1) is about (0.574, 0, -0.819).
        return new Vec3d(Math.cos(a), 0, side * Math.sin(a));
    }

    /** A wingtip: nav housing with its red/green emitter, and a strobe. */
    public static void wingtip(PartMesh out, Vec3d tip, int side) {
        // The nav id is taken before place so the lens tags and the point emitter share it. The
        // strobe id is taken only after point() has added the nav lamp.
        int nav = next(out);
        // Any side that is not negative, including 0, gets the green light.
        Vec3d at = place(out, DetailKit.Part.NAV_LIGHT, tip, new Vec3d(0, 0, side), Vec3d.X,
                0.12, Finishes.LAMP_CLEAR, nav,
                side < 0 ? NAV_RED : NAV_GREEN,
                side < 0 ? Finishes.LAMP_RED : Finishes.LAMP_CLEAR);
        point(out, nav, at, bearing(55, side), 0.05, side < 0 ? NAV_RED : NAV_GREEN,
                110, side < 0 ? LampRules.Role.NAV_RED : LampRules.Role.NAV_GREEN);
        int strobe = next(out);
        // The strobe sits 0.05 aft of the lens centroid, radiates all round, and has no lens of
        // its own.
        point(out, strobe, at.add(new Vec3d(-0.05, 0, 0)), new Vec3d(0, 0, side), 0.07, WHITE,
                360, LampRules.Role.STROBE);
    }
}

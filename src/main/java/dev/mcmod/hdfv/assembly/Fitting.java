package dev.mcmod.hdfv.assembly;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.body.BodyShape;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.look.BodyLayout;
import dev.mcmod.hdfv.look.Envelope;
import dev.mcmod.hdfv.look.Envelopes;
import dev.mcmod.hdfv.part.SeatDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.chassis.ChassisDesign;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Whether parts mounted in an engine bay fit inside the body they ride, and whether added seats
 *  clash with the body's own seats or its dash. */
public final class Fitting {
    private Fitting() {
    }

    /** How far a part may poke out of its body before it counts as a misfit. */
    public static final double TOLERANCE_M = 0.005;
    public static final double STEP_M = 0.05;
    public static final double CLEARANCE_M = 0.01;

    /** Mount points that are engine bays. */
    public static final java.util.regex.Pattern BAY = java.util.regex.Pattern.compile("engine_bay|m\\d+_engine");

    /** Minimum distance between a fitted seat and any of the body's own seats. */
    public static final double SEAT_CLEARANCE_M = 0.4;

    /** A part poking out of its host body: the part, the envelope box that pokes out furthest and
     *  by how much. */
    public record Misfit(String part, String box, BodyShape.Overhang out) {
        /** The side the part pokes out of worst. */
        public String side() {
            return out.worst();
        }

        /** Worst depth in whole centimetres, rounded up; the small offset keeps float error
         *  (0.1+0.05 = 0.15000000000000002) from rounding 15 up to 16. */
        public int cm() {
            return (int) Math.ceil(out.maxM() * 100 - 1e-9);
        }
    }

    /** A part's host body and its placement in that body's space. */
    public record InBody(String body, BodyDesign design, BodyShape shape, Mount placement) {
    }

    /** Resolve the host body and placement of an entry mounted in an engine bay. A bay on a
     *  chassis resolves into the first non-cab body on that chassis. {@code null} for parts not
     *  in an engine bay, or with no host, bay mount point or body. */
    public static InBody inBody(VehicleBlueprint b, VehicleBlueprint.Entry e) {
        var at = e.mount();
        // The whole point name must match, e.g. "engine_bay" or "m3_engine".
        if (!at.attached() || !BAY.matcher(at.attachPoint()).matches()) return null;
        var host = b.part(at.attachPart());
        if (host == null) return null;
        if (host.design() instanceof ChassisDesign ch) {
            var bayMount = ch.mountPoints().get(at.attachPoint());
            if (bayMount == null) return null;
            for (var x : b.parts()) {
                if (!(x.design() instanceof BodyDesign fit)
                        || !host.id().equals(x.mount().attachPart()) || Placing.cab(fit)) continue;
                var seat = ch.mountPoints().get(x.mount().attachPoint());
                if (seat == null) continue;
                // The body's placement in chassis space is its seat point followed by its own
                // offset. Inverting it takes chassis space into body space, where the bay mount
                // and the part's offset are then applied.
                var inBody = inverse(seat.then(x.mount().detached()));
                return new InBody(x.id(), fit, fit.shape(), inBody.then(bayMount.then(at.detached())));
            }
            return null;
        }
        if (host.design() instanceof BodyDesign fit) {
            var shape = fit.shape();
            var bayMount = fit.mountPoints(shape).get(at.attachPoint());
            return bayMount == null ? null
                    : new InBody(host.id(), fit, shape, bayMount.then(at.detached()));
        }
        return null;
    }

    /** The inverse of a rigid mount (rotation + point): M⁻¹(p) = q⁻¹·(p − t). */
    static Mount inverse(Mount m) {
        var q = m.rotation().inverse();
        // The position becomes −(q⁻¹·t), so applying M and then this inverse returns the original
        // point.
        return Mount.of(q.rotate(m.position()).scale(-1), q);
    }

    /** How far a placed part pokes out of the body shape, worst over its envelope boxes, each box
     *  grown by {@code grow} on every side. */
    public static BodyShape.Overhang overhang(
            BodyShape shape, Envelope env, Mount placement, double grow
    ) {
        var worst = BodyShape.Overhang.NONE;
        // Each box grows by grow on every side, i.e. by 2·grow per axis.
        var g = new Vec3d(grow, grow, grow);
        for (var bb : env.boxes()) {
            worst = worst.max(shape.overhang(
                    bb.min().subtract(g), bb.max().add(g), placement.rotation(), placement.position(), 0.05));
        }
        return worst;
    }

    /** Every part poking out of its host body beyond the tolerance, with its worst box. */
    public static List<Misfit> misfits(VehicleBlueprint b) {
        var out = new ArrayList<Misfit>();
        for (var e : b.parts()) {
            var inBody = inBody(b, e);
            var env = inBody == null ? null : Envelopes.of(e.design());
            if (env == null) continue;
            Misfit worst = null;
            for (var bb : env.boxes()) {
                var o = inBody.shape().overhang(
                        bb.min(), bb.max(), inBody.placement().rotation(), inBody.placement().position(), 0.05);
                // Only boxes beyond the 5 mm tolerance count. On a tie the earlier box is kept.
                if (o.maxM() > TOLERANCE_M && (worst == null || o.maxM() > worst.out().maxM())) {
                    worst = new Misfit(e.id(), bb.name(), o);
                }
            }
            if (worst != null) out.add(worst);
        }
        return out;
    }

    /** Seats mounted in a body that sit within [SEAT_CLEARANCE_M] of one of the body's own seats,
     *  or whose box overlaps the body's dash. */
    public static List<String> seatClashes(VehicleBlueprint b) {
        var out = new ArrayList<String>();
        for (var e : b.parts()) {
            if (!(e.design() instanceof SeatDesign) || !e.mount().attached()) continue;
            BodyDesign fit = null;
            VehicleBlueprint.Entry host = null;
            for (var x : b.parts())
                if (x.id().equals(e.mount().attachPart())) {
                    host = x;
                }
            if (host == null || !(host.design() instanceof BodyDesign hf)) continue;
            fit = hf;
            var shape = fit.shape();
            var bayMount = fit.mountPoints(shape).get(e.mount().attachPoint());
            if (bayMount == null) continue;
            var at = bayMount.then(e.mount().detached());
            boolean clash = false;
            for (var s : fit.seats(shape))
                clash |= s.at().subtract(at.position()).length() < SEAT_CLEARANCE_M;
            var dash = BodyLayout.of(fit).dash();
            // The seat's box corners in body space, checked against the dash in x and y.
            if (dash != null && !clash) {
                double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
                double bot = Double.POSITIVE_INFINITY, top = Double.NEGATIVE_INFINITY;
                for (int c = 0; c < 8; c++) {
                    // Bits 0, 1 and 2 of c pick the low or high end in x, y and z, covering all
                    // eight corners of a fixed seat box.
                    var corner = at.apply(new Vec3d(
                        (c & 1) == 0 ? -0.30 : 0.35, (c & 2) == 0 ? -0.27 : 0.60, (c & 4) == 0 ? -0.25 : 0.25));
                    lo = Math.min(lo, corner.x());
                    hi = Math.max(hi, corner.x());
                    bot = Math.min(bot, corner.y());
                    top = Math.max(top, corner.y());
                }
                // Overlap is tested in x and y only, with strict bounds, so a seat merely touching
                // the dash does not clash.
                clash = hi > dash.rearX() && lo < dash.frontX()
                    && top > dash.bottomY() && bot < dash.topY();
            }
            if (clash) out.add(e.id());
        }
        return out;
    }

    /** Misfits keyed by part; a later misfit for the same part replaces an earlier one. */
    public static Map<String, Misfit> byPart(List<Misfit> misfits) {
        var out = new LinkedHashMap<String, Misfit>();
        // LinkedHashMap keeps a part at the position of its first misfit even when a later one
        // replaces it.
        for (var m : misfits) out.put(m.part(), m);
        return out;
    }
}

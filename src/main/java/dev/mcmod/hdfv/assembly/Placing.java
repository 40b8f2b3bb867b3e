package dev.mcmod.hdfv.assembly;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Connection;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.look.Envelope;
import dev.mcmod.hdfv.look.Envelopes;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.BodyModuleDesign;
import dev.mcmod.hdfv.part.body.BodySettingsDesign;
import dev.mcmod.hdfv.part.chassis.ChassisDesign;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.truck.FifthWheelDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Editing a blueprint's layout: adding, removing, attaching and nudging parts, and placing a part
 *  where it fits — an engine slid into its bay, a gearbox behind its engine. */
public final class Placing {
    private Placing() {
    }

    /** How many heights {@link #slideToFit} tries at each slide. */
    public static final int LIFTS = 6;

    /** The gap left between an engine's bell housing and its gearbox when the envelopes say
     *  nothing about either. */
    public static final double BEHIND_M = 0.5;

    /** Whether a body is a cab: a car body with a cab-over module, or one of nothing but seated
     *  cells. A cab carries the crew, not the engine. */
    public static boolean cab(BodyDesign body) {
        if (body.settings().purpose() != BodySettingsDesign.Purpose.CAR || body.modules().isEmpty()) return false;
        boolean cells = true;
        for (var m : body.modules()) {
            if (m.kind() == BodyModuleDesign.Kind.CAB_OVER) return true;
            cells &= m.kind() == BodyModuleDesign.Kind.PASSENGER_CELL;
        }
        return cells;
    }

    /** Every part's mount points, by part id then point name; a part that does not compile has
     *  none. */
    public static Map<String, Map<String, Mount>> points(VehicleBlueprint b) {
        var out = new LinkedHashMap<String, Map<String, Mount>>();
        for (var e : b.parts()) out.put(e.id(), points(e.design()));
        return out;
    }

    static Map<String, Mount> points(PartDesign d) {
        try {
            return switch (d) {
                case BodyDesign body -> body.mountPoints(body.shape());
                case ChassisDesign c -> c.mountPoints();
                default -> d.compile().mountPoints();
            };
        } catch (RuntimeException broken) {
            return Map.of();
        }
    }

    /** The layout with the design added under a fresh id, on the first free mount point that suits
     *  it — for a gearbox, the first bay holding an engine — else loose at the origin. */
    public static VehicleBlueprint add(VehicleBlueprint b, PartDesign d) {
        String base = d.type().substring(d.type().indexOf(':') + 1);
        String id = base;
        for (int n = 2; b.part(id) != null; n++) id = base + "_" + n;
        var all = points(b);
        var free = new ArrayList<String[]>();
        for (var host : b.parts()) {
            for (String point : all.get(host.id()).keySet()) {
                if (suits(d, point) && !taken(b, d, host.id(), all.get(host.id()), point)) free.add(new String[] {host.id(), point});
            }
        }
        String[] chosen = free.stream()
                .filter(c -> !(d instanceof GearboxDesign) || engineOn(b, c[0], c[1]) != null)
                .findFirst().orElse(free.isEmpty() ? null : free.get(0));
        var parts = new ArrayList<>(b.parts());
        parts.add(new VehicleBlueprint.Entry(id, d,
                chosen == null ? Mount.ORIGIN : place(b, d, chosen[0], chosen[1])));
        return new VehicleBlueprint(b.name(), parts, b.connections());
    }

    /** The engine mounted on the point, or null. */
    static VehicleBlueprint.Entry engineOn(VehicleBlueprint b, String host, String point) {
        for (var e : b.parts()) {
            if (AutoWiring.engine(e.design()) && host.equals(e.mount().attachPart())
                    && point.equals(e.mount().attachPoint())) return e;
        }
        return null;
    }

    /** Whether a mount point is named for the kind of part. */
    static boolean suits(PartDesign d, String point) {
        return switch (d) {
            case AxleDesign a -> point.equals("front_axle") || point.equals("rear_axle") || point.matches("m\\d+_axle|axle_\\d+");
            case BodyDesign body -> point.startsWith("body") || point.equals("cab") && cab(body);
            case FifthWheelDesign f -> point.equals("fifth_wheel");
            case GearboxDesign g -> Fitting.BAY.matcher(point).matches();
            default -> AutoWiring.engine(d) && Fitting.BAY.matcher(point).matches();
        };
    }

    /** Whether some part already sits at the point's place, on it or on another of the host's {@code points}
     *  within {@link Fitting#STEP_M} of it; a gearbox may share a bay with its engine. */
    static boolean taken(VehicleBlueprint b, PartDesign d, String host, Map<String, Mount> points, String point) {
        for (var e : b.parts()) {
            if (!host.equals(e.mount().attachPart())) continue;
            Mount on = points.get(e.mount().attachPoint());
            if (on == null || on.position().subtract(points.get(point).position()).length() > Fitting.STEP_M) continue;
            if (!(d instanceof GearboxDesign && AutoWiring.engine(e.design()))) return true;
        }
        return false;
    }

    /** The mount of a design on a host's point: a gearbox behind the engine in the same bay, a part
     *  slid to fit in a body's engine bay, else exactly on the point. */
    static Mount place(VehicleBlueprint b, PartDesign d, String host, String point) {
        var h = b.part(host);
        if (h == null || !Fitting.BAY.matcher(point).matches()) return Mount.on(host, point);
        var engine = d instanceof GearboxDesign ? engineOn(b, host, point) : null;
        if (engine != null) return Mount.on(host, point, behind(engine.design(), engine.mount().detached(), d));
        if (h.design() instanceof BodyDesign body) return Mount.on(host, point, slideToFit(body, point, d));
        return Mount.on(host, point);
    }

    /** The layout without the part and its shafts and slipstreams.
     *
     * @throws IllegalArgumentException naming the part still hanging on it
     */
    public static VehicleBlueprint remove(VehicleBlueprint b, String id) {
        for (var e : b.parts()) {
            if (id.equals(e.mount().attachPart())) throw new IllegalArgumentException(e.id());
        }
        var parts = b.parts().stream().filter(e -> !e.id().equals(id)).toList();
        var links = b.connections().stream().filter(c -> switch (c) {
            case Connection.Shaft s -> !s.from().equals(id) && !s.to().equals(id);
            case Connection.Slipstream s -> !s.source().equals(id) && !s.surface().equals(id);
        }).toList();
        return new VehicleBlueprint(b.name(), parts, links);
    }

    /** The layout with the part put on another part's mount point, or, with a {@code null} part,
     *  loose where it stands now in the vehicle. */
    public static VehicleBlueprint attach(VehicleBlueprint b, String id, String part, String point) {
        var e = b.part(id);
        if (e == null) return b;
        Mount at;
        if (part == null) {
            at = e.mount().detached();
            try {
                var i = b.compile().installed(id);
                if (i != null) at = Mount.of(i.mount().position(), i.mount().rotation());
            } catch (RuntimeException broken) {
                // A layout that does not compile keeps the offset as it was.
            }
        } else {
            at = place(b, e.design(), part, point);
        }
        return replaced(b, new VehicleBlueprint.Entry(id, e.design(), at, e.bindings()));
    }

    /** The layout with the part moved by {@code by} and turned by the angles, in the frame it is
     *  mounted in. */
    public static VehicleBlueprint nudge(VehicleBlueprint b, String id, Vec3d by,
            double yawDeg, double pitchDeg, double rollDeg) {
        var e = b.part(id);
        if (e == null) return b;
        var m = e.mount();
        var at = new Mount(m.position().add(by), angle(m.yawDeg() + yawDeg), angle(m.pitchDeg() + pitchDeg),
                angle(m.rollDeg() + rollDeg), m.attachPart(), m.attachPoint());
        return replaced(b, new VehicleBlueprint.Entry(id, e.design(), at, e.bindings()));
    }

    /** An angle brought into (-180, 180]. */
    private static double angle(double deg) {
        double a = deg % 360;
        if (a > 180) a -= 360;
        if (a <= -180) a += 360;
        return a;
    }

    private static VehicleBlueprint replaced(VehicleBlueprint b, VehicleBlueprint.Entry entry) {
        var parts = b.parts().stream().map(e -> e.id().equals(entry.id()) ? entry : e).toList();
        return new VehicleBlueprint(b.name(), parts, b.connections());
    }

    /** The offset from a body's bay point that puts the part inside the body, with
     *  {@link Fitting#CLEARANCE_M} kept all round: the bay point itself when the part fits there,
     *  else the nearest place sliding it toward the body's middle in {@link Fitting#STEP_M} steps,
     *  at each step raised off the bottom or lowered from the top as far as it pokes out. Where it
     *  never fits, the place it pokes out least. */
    public static Mount slideToFit(BodyDesign body, String bay, PartDesign part) {
        var shape = body.shape();
        var bayMount = body.mountPoints(shape).get(bay);
        Envelope env = Envelopes.of(part);
        if (bayMount == null || env == null) return Mount.ORIGIN;
        double toward = bayMount.position().x() > shape.lengthM() / 2 ? -1 : 1;
        int slides = (int) Math.ceil(shape.lengthM() / 2 / Fitting.STEP_M);
        Mount best = Mount.ORIGIN;
        double least = Double.POSITIVE_INFINITY;
        for (int i = 0; i <= slides; i++) {
            double x = toward * i * Fitting.STEP_M, y = 0;
            // The way the first lift went, and whether it overshot into the other side.
            int first = 0;
            boolean back = false;
            for (int n = 0; n < LIFTS; n++) {
                var offset = Mount.at(new Vec3d(x, y, 0));
                var out = Fitting.overhang(shape, env, bayMount.then(offset), Fitting.CLEARANCE_M);
                if (out.maxM() <= Fitting.TOLERANCE_M) return offset;
                if (out.maxM() < least) {
                    least = out.maxM();
                    best = offset;
                }
                // Out of an end or a side only sliding helps.
                if (!out.worst().equals("bottom") && !out.worst().equals("top")) break;
                int sign = out.worst().equals("bottom") ? 1 : -1;
                if (first == 0) first = sign;
                // Squeezed between top and bottom here.
                if (back && sign == first) break;
                back |= sign != first;
                y += sign * (back ? Fitting.STEP_M
                        : Fitting.STEP_M * Math.max(1, Math.ceil(out.maxM() / Fitting.STEP_M - 1e-9)));
            }
        }
        return best;
    }

    /** The gearbox's offset in the engine's frame of mounting, turned as the engine is, with its
     *  input plane on the engine's output plane. Without those planes the gearbox's front meets
     *  the engine's rear; without envelopes it sits {@link #BEHIND_M} behind. */
    public static Mount behind(PartDesign engine, Mount fitted, PartDesign gearbox) {
        Envelope e = Envelopes.of(engine), g = Envelopes.of(gearbox);
        double back;
        if (e == null || g == null) {
            back = -BEHIND_M;
        } else {
            double out = Double.isNaN(e.outputX()) ? e.bounds().min().x() : e.outputX();
            double in = Double.isNaN(g.inputX()) ? g.bounds().max().x() : g.inputX();
            back = out - in;
        }
        var at = fitted.apply(new Vec3d(back, 0, 0));
        return new Mount(at, fitted.yawDeg(), fitted.pitchDeg(), fitted.rollDeg());
    }
}

package dev.mcmod.hdfv.assembly;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Clearance;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.look.Envelopes;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.chassis.ChassisDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Mechanical rules a vehicle blueprint can break: overloaded chassis, bodies without a frame,
 *  axles without wheel arches, truck coupling and engine placement, and ground clearance. */
public final class ChassisRules {
    private ChassisRules() {
    }

    /** A truck problem: its message key and the ids of the parts involved, comma separated. */
    public record TruckIssue(String key, String parts) {
    }

    /** A chassis carrying more than its design gross mass. */
    public record Overload(String part, double vehicleKg, double designKg) {
    }

    /** How far above the cab floor the top of an engine may reach before it counts as in the cab. */
    public static final double ENGINE_IN_CAB_M = 0.45;

    /** How close along x a body's axle mount point must be to an axle to count as its arch. */
    public static final double ARCH_M = 0.15;

    /** Margin above the tyre top below which a body's underside counts as over the wheel. */
    public static final double ARCH_CLEAR_M = 0.05;

    /** Axles on a frame whose body reaches down over the tyre without an arch at that axle. */
    public static List<String> missingArches(VehicleBlueprint b, Vehicle v) {
        var out = new ArrayList<String>();
        var hosted = bodiesOn(b);
        for (var e : b.parts()) {
            if (!(e.design() instanceof AxleDesign) || !e.mount().attached()) continue;
            var bodies = hosted.get(e.mount().attachPart());
            if (bodies == null) continue; // no body on this frame: nothing to scrape.

            double x = v.installed(e.id()).mount().position().x();
            var axle = (AxleDesign) e.design();
            // The hub sits hubDropM below the axle's mount point, and the tyre top is the hub
            // height plus the unloaded tyre radius.
            double hubY = v.installed(e.id()).mount()
                    .apply(new dev.mcmod.aerocore.api.Vec3d(0, -axle.layout().hubDropM(), 0)).y();
            double top = hubY + axle.tyre().tyre().radiusM();

            boolean arched = false, under = false;
            for (var bv : bodies) {
                var fit = (BodyDesign) bv.design();
                var bm = v.installed(bv.id());
                // Only a body spanning the axle's x can sit over the tyre.
                var shape = fit.shape();
                double rel = x - bm.mount().position().x();
                // rel is the axle's x offset from the body's mount. A body is only sampled over
                // 0..lengthM from there.
                if (rel >= 0 && rel <= shape.lengthM()) {
                    double belly = bm.mount().apply(
                            new dev.mcmod.aerocore.api.Vec3d(rel, shape.bottomAt(rel), 0)).y();
                    // A belly less than 5 cm above the tyre top counts as over the wheel. For
                    // example, a tyre top at 0.90 m and a belly at 0.93 m gives under.
                    if (belly < top + ARCH_CLEAR_M) under = true;
                }
                // The body's axle mount points are its wheel arches.
                for (var pt : fit.mountPoints(shape).entrySet()) {
                    String n = pt.getKey();
                    // Only mount points named front_axle, rear_axle or m<digits>_axle count as
                    // arches.
                    if (!(n.equals("front_axle") || n.equals("rear_axle") || n.matches("m\\d+_axle"))) continue;
                    arched |= Math.abs(bm.mount().apply(pt.getValue().position()).x() - x) <= ARCH_M;
                }
            }
            // An axle is flagged only when some body dips over its tyre and no body on that frame
            // has an arch within 15 cm of it.
            if (under && !arched) out.add(e.id());
        }
        return out;
    }

    /** The bodies riding each chassis, keyed by chassis id: bodies attached to a chassis at a
     *  "body..." or the "cab" mount point. */
    static Map<String, List<VehicleBlueprint.Entry>> bodiesOn(VehicleBlueprint b) {
        var out = new LinkedHashMap<String, List<VehicleBlueprint.Entry>>();
        for (var e : b.parts()) {
            if (!(e.design() instanceof BodyDesign) || !e.mount().attached()) continue;
            var host = b.part(e.mount().attachPart());
            // Only bodies hosted directly by a chassis count. A body attached to another body is
            // not listed.
            if (host != null && host.design() instanceof ChassisDesign
                    && (e.mount().attachPoint().startsWith("body")
                        || e.mount().attachPoint().equals("cab")))
                out.computeIfAbsent(host.id(), k -> new ArrayList<>()).add(e);
        }
        return out;
    }

    /** Every chassis whose design gross mass is exceeded by the vehicle's mass with full tanks. */
    public static List<Overload> overloads(VehicleBlueprint b, Vehicle v) {
        var out = new ArrayList<Overload>();
        // Every chassis is compared against the whole vehicle's mass, including all tanks at their
        // initial fill.
        double mass = v.properties().massKg();
        for (var t : v.tanks()) mass += t.tank().initialKg();
        for (var e : b.parts()) {
            if (!(e.design() instanceof ChassisDesign c)) continue;
            double spec = c.frame().designGrossKg();
            // A 0.1% margin absorbs rounding, so a 10000 kg design is flagged only above 10010 kg.
            if (mass > spec * 1.001) out.add(new Overload(e.id(), mass, spec));
        }
        return out;
    }

    /** Bodies that must ride a frame but are not mounted on any chassis. */
    public static List<String> bodiesNeedingFrame(VehicleBlueprint b) {
        var out = new ArrayList<String>();
        var hosted = bodiesOn(b);
        for (var e : b.parts()) {
            if (!(e.design() instanceof BodyDesign body)) continue;
            if (!body.settings().onFrame()) continue;
            // A body attached to a chassis at any other mount point is not in bodiesOn, so it is
            // reported here too.
            if (hosted.values().stream().noneMatch(l -> l.contains(e))) out.add(e.id());
        }
        return out;
    }

    /** Truck problems: fifth wheels not on a chassis's fifth wheel point, kingpin chassis without
     *  landing legs, and engines reaching into the cab. */
    public static List<TruckIssue> truck(VehicleBlueprint b, Vehicle v) {
        var out = new ArrayList<TruckIssue>();
        var loose = new ArrayList<String>();
        var floating = new ArrayList<String>();
        var cabbed = new ArrayList<String>();
        for (var e : b.parts()) {
            if (e.design() instanceof dev.mcmod.hdfv.part.truck.FifthWheelDesign) {
                var c = e.mount().attached() ? b.part(e.mount().attachPart()) : null;
                // A fifth wheel is loose if unattached, if its host is missing or is not a
                // chassis, or if it sits on any point other than fifth_wheel.
                if (c == null || !(c.design() instanceof dev.mcmod.hdfv.part.chassis.ChassisDesign)
                        || !"fifth_wheel".equals(e.mount().attachPoint())) loose.add(e.id());
            }
            if (e.design() instanceof ChassisDesign c
                    && c.stations().stream().anyMatch(s ->
                        s.kind() == dev.mcmod.hdfv.part.chassis.ChassisStationDesign.Kind.KINGPIN)) {
                // Landing legs count at any attach point, but only when attached directly to this
                // chassis.
                boolean legged = b.parts().stream().anyMatch(p ->
                        p.design() instanceof dev.mcmod.hdfv.part.truck.LandingLegsDesign
                        && e.id().equals(p.mount().attachPart()));
                if (!legged) floating.add(e.id());
            }
        }
        var hosted = bodiesOn(b);
        for (var i : v.installed()) {
            if (!AutoWiring.engine(i.part().design())) continue;
            var pe = b.part(i.id());
            var env = Envelopes.of(i.part().design());
            // Only engines mounted directly on a chassis that carries a body are checked.
            if (env == null || pe == null || !pe.mount().attached()
                    || !hosted.containsKey(pe.mount().attachPart())) continue;
            var box = env.bounds();
            // Top of the engine at its mid-length, in vehicle space.
            var u = new Vec3d((box.min().x() + box.max().x()) / 2, box.max().y(), 0);
            var world = i.mount().apply(u);
            // Half the engine's length, used as its reach along x beside a seat.
            double ex = (box.max().x() - box.min().x()) / 2.0;
            for (var pe2 : hosted.get(pe.mount().attachPart())) {
                if (!(pe2.design() instanceof BodyDesign body) || !Placing.cab(body)) continue;
                var bm = v.installed(pe2.id());
                var shape = body.shape();
                double rel = world.x() - bm.mount().position().x();
                if (rel < 0 || rel > shape.lengthM()) continue;
                double bellyY = bm.mount().apply(new Vec3d(rel, shape.bottomAt(rel), 0)).y();
                // An engine reaching well above the cab floor, or up beside a seat, is in the cab.
                boolean occupies = world.y() > bellyY + ENGINE_IN_CAB_M;
                for (var s : body.seats(shape)) {
                    var wp = bm.mount().apply(s.at());
                    // A seat counts when the engine lies within its half-length plus 0.2 m along x
                    // and its top is higher than 0.1 m below the seat point.
                    occupies |= Math.abs(wp.x() - world.x()) < ex + 0.2
                            && world.y() > wp.y() - 0.1;
                }
                // One cab is enough; each engine is listed at most once.
                if (occupies) { cabbed.add(i.id()); break; }
            }
        }
        // Issues are always reported in this order, and each lists all of its parts in one entry.
        if (!loose.isEmpty()) out.add(new TruckIssue("fifth_wheel_off_frame", String.join(", ", loose)));
        if (!floating.isEmpty()) out.add(new TruckIssue("kingpin_without_legs", String.join(", ", floating)));
        if (!cabbed.isEmpty()) out.add(new TruckIssue("engine_in_cab", String.join(", ", cabbed)));
        return out;
    }

    /** Ground clearance: the undersides of bodies, frames and other parts against the loaded
     *  wheels. Null with fewer than two wheels or nothing underneath. */
    public static Clearance.Result clearance(VehicleBlueprint b, Vehicle v) {
        var wheels = new ArrayList<Clearance.Wheel>();
        var body = new ArrayList<double[]>();
        for (var i : v.installed()) {
            var d = i.part().design();
            var m = i.mount();
            if (d instanceof AxleDesign a) {
                var hub = m.apply(new Vec3d(0, -a.layout().hubDropM(), 0));
                var tyre = a.tyre().tyre();
                wheels.add(new Clearance.Wheel(hub.x(), hub.y(),
                        tyre.radiusM() - tyre.deflectionM(a.cornerLoadN())));
            } else if (d instanceof BodyDesign fit) {
                var shape = fit.shape();
                // 41 samples along the body's underside, both ends included, at z = 0.
                for (int k = 0; k <= 40; k++) {
                    double x = shape.lengthM() * k / 40.0;
                    var bottom = m.apply(new Vec3d(x, shape.bottomAt(x), 0));
                    body.add(new double[]{bottom.x(), bottom.y()});
                }
            } else if (d instanceof ChassisDesign c) {
                // The frame's underside: half a tube below the nodes on a space frame, half a rail
                // otherwise.
                var lay = c.analysis().layout();
                double half = c.frame().kind() == dev.mcmod.hdfv.part.chassis.ChassisSettingsDesign.Kind.SPACE_FRAME
                    ? c.frame().tubeDiameterM() / 2.0 : lay.railHeightM / 2.0;
                for (var nd : lay.frame.nodes()) {
                    var y = m.apply(new Vec3d(nd.x(), nd.y() - half, nd.z()));
                    body.add(new double[]{y.x(), y.y()});
                }
            } else {
                var e = Envelopes.of(d);
                if (e == null) continue;
                var b2 = e.bounds();
                // Only the two bottom corners of the envelope's bounding box are sampled, at z =
                // 0.
                for (double x : new double[]{b2.min().x(), b2.max().x()}) {
                    var bottom = m.apply(new Vec3d(x, b2.min().y(), 0));
                    body.add(new double[]{bottom.x(), bottom.y()});
                }
            }
        }
        if (wheels.size() < 2 || body.isEmpty()) return null;
        return Clearance.of(body, wheels);
    }
}

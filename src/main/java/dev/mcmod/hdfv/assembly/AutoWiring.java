package dev.mcmod.hdfv.assembly;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Binding;
import dev.mcmod.aerocore.api.vehicle.Connection;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.part.ControlSurfaceDesign;
import dev.mcmod.hdfv.part.MotorDesign;
import dev.mcmod.hdfv.part.PropellerDesign;
import dev.mcmod.hdfv.part.air.AirPropellerDesign;
import dev.mcmod.hdfv.part.air.RotorDesign;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.drive.TransferCaseDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.truck.LandingLegsDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The yard's wiring pass. Given a layout of parts, derive the shaft network, bind controls to
 * components by role, and add slipstream links. The nearest free device picks up a prime mover,
 * and engines are geared to their load in {@link #STAGE_RATIO stages} of
 * {@link #STAGE_EFFICIENCY efficiency}.
 *
 * <p>Ground drivetrains: engines drive the nearest gearbox, a gearbox drives the nearest transfer
 * case, which feeds every free axle front or rear; with no case the gearbox drives the axles
 * directly. Axles take {@code lock} onto the {@code diff_lock} channel, transfer cases onto
 * {@code centre_lock}.
 *
 * <p>Connections already in the draft are kept, and parts that already have bindings keep them.
 */
public final class AutoWiring {
    /** Largest ratio one reduction stage covers. */
    public static final double STAGE_RATIO = 6.0;

    /** Efficiency per laid reduction stage. */
    public static final double STAGE_EFFICIENCY = 0.99;

    /** Tip speed, m/s, a water screw is geared for. */
    public static final double SCREW_TIP_SPEED = 35.0;

    /** Efficiency of a propshaft run. */
    public static final double PROPSHAFT_EFFICIENCY = 0.99;

    /** Tail-rotor collective bound to the rudder channel: trim and gain. */
    public static final double TAIL_TRIM = 0.55, TAIL_GAIN = -0.35;

    private AutoWiring() {}

    /** The draft with its shaft network, bindings, and slipstreams derived; existing bindings are kept. */
    public static VehicleBlueprint wire(VehicleBlueprint draft) {
        // Compile without bindings or connections to see the installed parts.
        Vehicle v = new VehicleBlueprint(draft.name(), unbound(draft.parts()), List.of()).compile();
        List<Vehicle.Installed> parts = v.installed();
        boolean aircraft = Room.of(draft) == Room.HANGAR;

        List<Connection> links = new ArrayList<>(draft.connections());
        Set<String> driven = new HashSet<>();
        Set<String> driving = new HashSet<>();
        Set<String> streamed = new HashSet<>();
        for (Connection c : links) {
            if (c instanceof Connection.Shaft s) {
                driving.add(s.from());
                driven.add(s.to());
            } else if (c instanceof Connection.Slipstream s) {
                streamed.add(s.surface());
            }
        }

        // The ground bus first, so engines feeding a gearbox are taken before other loads are picked.
        List<Vehicle.Installed> boxes = of(parts, p -> p.part().design() instanceof GearboxDesign);
        List<Vehicle.Installed> cases = of(parts, p -> p.part().design() instanceof TransferCaseDesign);
        List<Vehicle.Installed> axles = new ArrayList<>(
                of(parts, p -> p.part().design() instanceof AxleDesign && p.part().port("input") >= 0));
        // Only axles with an "input" port, ordered by descending x, frontmost first.
        axles.sort(Comparator.<Vehicle.Installed>comparingDouble(a -> a.mount().position().x())
                .reversed());
        for (Vehicle.Installed engine : of(parts, p -> engine(p.part().design()))) {
            // Engines that already drive something in the draft are left as they are.
            if (driving.contains(engine.id())) continue;
            Vehicle.Installed box = nearest(engine, boxes, driven);
            if (box == null) continue;
            // Engine to gearbox is a straight 1:1 link with no stage loss.
            links.add(Connection.Shaft.ports(engine.id(), null, box.id(), "input", 1, 1));
            driving.add(engine.id());
            driven.add(box.id());
        }
        for (Vehicle.Installed box : boxes) {
            if (driving.contains(box.id())) continue;
            Vehicle.Installed tc = nearest(box, cases, driven);
            if (tc != null) {
                links.add(Connection.Shaft.ports(box.id(), "output", tc.id(), "input", 1, STAGE_EFFICIENCY));
                driven.add(tc.id());
                // Free axles are taken once per case, so a later case only gets axles no earlier
                // case claimed.
                List<Vehicle.Installed> free = of(axles, a -> !driven.contains(a.id()));
                double at = tc.mount().position().x();
                // Axles are sorted frontmost first. An axle ahead of the case (larger x) takes the
                // front port. If none is ahead and there are several, the first still goes front
                // so both ports are used, and a lone axle always goes front.
                for (int k = 0; k < free.size(); k++) {
                    Vehicle.Installed a = free.get(k);
                    boolean front = a.mount().position().x() > at
                            || k == 0 && free.size() > 1 && free.stream()
                                    .noneMatch(f -> f.mount().position().x() > at);
                    if (free.size() == 1) front = true;
                    links.add(Connection.Shaft.ports(tc.id(), front ? "front" : "rear", a.id(),
                            "input", 1, STAGE_EFFICIENCY));
                    driven.add(a.id());
                }
            } else {
                // No transfer case: the box drives every free axle directly.
                for (Vehicle.Installed a : axles) if (driven.add(a.id()))
                    links.add(Connection.Shaft.ports(box.id(), "output", a.id(), "input", 1, STAGE_EFFICIENCY));
            }
            // A box is marked driving even when it found no case and no free axle, so later passes
            // skip it.
            driving.add(box.id());
        }

        List<Vehicle.Installed> loads = of(parts, p -> load(p.part().design()) > 0);
        for (Vehicle.Installed engine : of(parts, p -> engine(p.part().design()))) {
            if (driving.contains(engine.id())) continue;
            Vehicle.Installed load = nearest(engine, loads, driven);
            if (load == null) continue;
            // Only rotor loads get a freewheel.
            links.add(shaft(v, engine, load, rated(engine.part().design()),
                    load.part().design() instanceof RotorDesign));
            driving.add(engine.id());
            driven.add(load.id());
        }
        // An engine still free drives the nearest free axle directly.
        for (Vehicle.Installed engine : of(parts, p -> engine(p.part().design()))) {
            if (driving.contains(engine.id())) continue;
            Vehicle.Installed axle = nearest(engine, axles, driven);
            if (axle == null) continue;
            links.add(Connection.Shaft.ports(engine.id(), null, axle.id(), "input", 1, STAGE_EFFICIENCY));
            driving.add(engine.id());
            driven.add(axle.id());
        }
        // An undriven rotor takes its power from the nearest rotor that is driven.
        for (Vehicle.Installed rotor : of(parts, p -> p.part().design() instanceof RotorDesign)) {
            if (driven.contains(rotor.id())) continue;
            // taken is empty, so one driven rotor can feed several others. driven grows inside the
            // loop, so a rotor wired here can feed a later one.
            Vehicle.Installed from = nearest(rotor, of(parts, p -> p.part().design() instanceof RotorDesign
                    && driven.contains(p.id())), Set.of());
            if (from == null) continue;
            links.add(shaft(v, from, rotor, load(from.part().design()), false));
            driven.add(rotor.id());
        }

        // Slipstreams: control surfaces behind a fore-aft propeller, up to three diameters aft and
        // within half a diameter of its axis.
        for (Vehicle.Installed prop : of(parts, p -> p.part().design() instanceof AirPropellerDesign
                || p.part().design() instanceof PropellerDesign)) {
            Vehicle.Rotor r = firstRotor(v, prop);
            // Only propellers whose axis lies within about 45° of fore-aft drive slipstreams.
            if (r == null || Math.abs(r.axis().x()) < 0.7) continue;
            double d = diameter(prop.part().design());
            for (Vehicle.Installed s : of(parts, p -> p.part().design() instanceof ControlSurfaceDesign)) {
                // Each surface takes one slipstream, from the first qualifying propeller in part
                // order.
                if (streamed.contains(s.id())) continue;
                Vec3d rel = s.mount().position().subtract(r.position());
                // Aft is toward negative x; a surface level with or ahead of the disc gets no
                // slipstream.
                double aft = -rel.x(), radial = Math.hypot(rel.y(), rel.z());
                if (aft > 0 && aft <= 3 * d && radial <= 0.5 * d) {
                    links.add(new Connection.Slipstream(prop.id(), s.id()));
                    streamed.add(s.id());
                }
            }
        }

        List<VehicleBlueprint.Entry> entries = new ArrayList<>();
        // parts.get(i) relies on the compiled installed list following draft entry order, which
        // holds because v was compiled from the same entries in order. Only entries with no
        // bindings get derived ones.
        for (int i = 0; i < draft.parts().size(); i++) {
            VehicleBlueprint.Entry e = draft.parts().get(i);
            entries.add(e.bindings().isEmpty()
                    ? new VehicleBlueprint.Entry(e.id(), e.design(), e.mount(), bindings(v, parts.get(i), aircraft))
                    : e);
        }
        return new VehicleBlueprint(draft.name(), entries, links);
    }

    /** The role bindings one part needs, by what it is and where it sits. */
    static List<Binding> bindings(Vehicle v, Vehicle.Installed p, boolean aircraft) {
        PartDesign d = p.part().design();
        List<Binding> out = new ArrayList<>();
        for (String role : p.part().inputs()) {
            Binding b = switch (d) {
                // When the surface's rotated local Y lies within about 45° of vertical it binds to
                // rudder; otherwise it binds to pitch with -1.
                case ControlSurfaceDesign c -> Math.abs(p.rotation().rotate(Vec3d.Y).y()) > 0.7
                        ? Binding.of(role, "rudder")
                        : new Binding(role, "pitch", -1, 0);
                case RotorDesign r -> {
                    Vehicle.Rotor rotor = firstRotor(v, p);
                    // A rotor whose own disc is not found counts as a main rotor. A tail rotor
                    // binds only collective, to rudder; its other roles stay unbound.
                    boolean main = rotor == null || Math.abs(rotor.axis().y()) > 0.7;
                    yield !main ? (role.equals("collective")
                                ? new Binding(role, "rudder", TAIL_GAIN, TAIL_TRIM) : null)
                            : switch (role) {
                                case "collective" -> Binding.of(role, "collective");
                                case "cyclicRoll" -> Binding.of(role, "roll");
                                case "cyclicPitch" -> new Binding(role, "pitch", -1, 0);
                                default -> null;
                            };
                }
                case AirPropellerDesign a -> null;
                case LandingLegsDesign l -> role.equals("brake")
                        ? new Binding(role, "brake", 0, 1)
                        : role.equals("retract") ? Binding.of(role, "landing_gear")
                                : Binding.of(role, role);
                default -> switch (role) {
                    // Hangar-built vehicles throttle on the "power" channel, everything else on
                    // "throttle".
                    case "throttle" -> Binding.of(role, aircraft ? "power" : "throttle");
                    case "ignition", "starter" -> null;
                    case "retract" -> Binding.of(role, "landing_gear");
                    case "lock" -> d instanceof TransferCaseDesign
                            ? Binding.of(role, "centre_lock")
                            : d instanceof AxleDesign
                                    ? new Binding(role, "diff_lock", 1, frontLocker(v, p) ? -1 : 0)
                                    : Binding.of(role, role);
                    case "ride_height" -> new Binding(role, "ride_height", 1, 0.5);
                    case "flap" -> Binding.of(role, "flap");
                    case "aileron" -> Binding.of(role, "roll");
                    case "elevator" -> new Binding(role, "pitch", -1, 0);
                    case "rudder" -> Binding.of(role, "rudder");
                    default -> Binding.of(role, role);
                };
            };
            // A null result leaves that role unbound.
            if (b != null) out.add(b);
        }
        return out;
    }

    /** Whether {@code p} is the frontmost of two or more axles with a {@code lock} input. */
    static boolean frontLocker(Vehicle v, Vehicle.Installed p) {
        List<Vehicle.Installed> lockers = of(v.installed(),
                a -> a.part().design() instanceof AxleDesign && a.part().inputs().contains("lock"));
        // A single locking axle is never the front locker.
        if (lockers.size() < 2) return false;
        Vehicle.Installed front = lockers.stream()
                .max(Comparator.<Vehicle.Installed>comparingDouble(a -> a.mount().position().x()))
                .orElseThrow();
        return front.id().equals(p.id());
    }

    /** A laid shaft from {@code from}'s speed down to {@code to}'s rpm, by the stage rule. */
    static Connection.Shaft shaft(Vehicle v, Vehicle.Installed from, Vehicle.Installed to,
            double rpm, boolean freewheel) {
        // ratio is source rpm over load rpm; above 1 is a reduction.
        double ratio = rpm / load(to.part().design());
        Vehicle.Rotor a = firstRotor(v, from), b = firstRotor(v, to);
        // Axes more than about 25° apart (|dot| < 0.9) need a turning stage.
        boolean turned = a != null && b != null && Math.abs(a.axis().dot(b.axis())) < 0.9;
        if (Math.abs(ratio - 1) < 0.03) ratio = 1; // gearing inside 3% of unity is a straight coupling
        // Stages are ceil(|ln ratio| / ln 6), at least 1, so reductions and step-ups count alike.
        // The -1e-9 keeps an exact power such as 36 at 2 stages rather than 3. Ratio 20 gives
        // ln20/ln6 ≈ 1.67, so 2 stages and 0.99² = 0.9801; a turned drive adds one more, giving
        // 0.9703.
        int stages = (ratio == 1 ? 0
                : Math.max(1, (int) Math.ceil(Math.abs(Math.log(Math.abs(ratio))) / Math.log(STAGE_RATIO) - 1e-9)))
                + (turned ? 1 : 0);
        return new Connection.Shaft(from.id(), to.id(), ratio,
                Math.pow(STAGE_EFFICIENCY, stages), freewheel);
    }

    static boolean engine(PartDesign d) {
        return d instanceof PistonEngineDesign || d instanceof ShaftTurbineDesign || d instanceof MotorDesign;
    }

    /** The rpm a prime mover is geared from; piston engines at 85% of the rev limit. */
    static double rated(PartDesign d) {
        return switch (d) {
            // A 6000 rpm rev limit is geared from 5100 rpm.
            case PistonEngineDesign e -> 0.85 * e.ignition().revLimitRpm();
            case ShaftTurbineDesign t -> t.outputRpm();
            case MotorDesign m -> m.maxSpeedRpm();
            default -> 0;
        };
    }

    /** The rpm a shaft load is gearable to. */
    static double load(PartDesign d) {
        return switch (d) {
            case RotorDesign r -> r.controls().designRpm();
            case AirPropellerDesign a -> a.hub().maxRpm();
            // Water screw rpm comes from tip speed: rpm = 35 / (πD) * 60, so a 0.7 m screw is
            // geared to about 955 rpm.
            case PropellerDesign p -> SCREW_TIP_SPEED / (Math.PI * p.diameterM()) * 60;
            default -> 0;
        };
    }

    static double diameter(PartDesign d) {
        return switch (d) {
            case AirPropellerDesign a -> a.blades().diameterM();
            case PropellerDesign p -> p.diameterM();
            default -> 0;
        };
    }

    /** The rotor a part owns, if it owns one. */
    static Vehicle.Rotor firstRotor(Vehicle v, Vehicle.Installed p) {
        // The index must be in range and its rotor must belong to this part; otherwise null.
        return p.firstRotor() >= 0 && p.firstRotor() < v.rotors().size()
                && v.rotors().get(p.firstRotor()).part() == p.index()
                ? v.rotors().get(p.firstRotor()) : null;
    }

    /** Nearest of {@code among} to {@code from} that is not already taken, or null. */
    static Vehicle.Installed nearest(Vehicle.Installed from, List<Vehicle.Installed> among,
            Set<String> taken) {
        Vehicle.Installed best = null;
        double d = Double.POSITIVE_INFINITY;
        for (Vehicle.Installed p : among) {
            // Skips the part itself and anything taken. With strict <, ties go to the earlier part
            // in the list.
            if (p == from || taken.contains(p.id())) continue;
            double x = p.mount().position().subtract(from.mount().position()).length();
            if (x < d) {
                d = x;
                best = p;
            }
        }
        return best;
    }

    static List<Vehicle.Installed> of(List<Vehicle.Installed> parts, Predicate<Vehicle.Installed> keep) {
        return parts.stream().filter(keep).toList();
    }

    static List<VehicleBlueprint.Entry> unbound(List<VehicleBlueprint.Entry> entries) {
        // Rebuilds each entry from id, design and mount only, dropping bindings.
        return entries.stream().map(e -> new VehicleBlueprint.Entry(e.id(), e.design(), e.mount())).toList();
    }

    /** A draft with no bindings and no connections: just the parts list. */
    public static VehicleBlueprint stripped(VehicleBlueprint b) {
        return new VehicleBlueprint(b.name(), unbound(b.parts()), List.of());
    }

    /** Each part's bindings, by part id. */
    public static Map<String, List<Binding>> bindings(VehicleBlueprint b) {
        Map<String, List<Binding>> out = new LinkedHashMap<>();
        // If ids repeat, the later entry's bindings replace the earlier ones.
        for (VehicleBlueprint.Entry e : b.parts()) out.put(e.id(), e.bindings());
        return out;
    }
}

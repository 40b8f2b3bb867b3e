package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.Pulsejet;
import dev.mcmod.aerocore.api.engine.Turbojet;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.Json;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A pulsejet: a valve, a chamber and a tail.
 *
 * <p>Assembled from component records, read the same way as {@link TurbofanDesign}'s.
 * Its reeds wear with every cycle, and the thrust fades once they are worn.
 */
public record PulsejetDesign(
        String name,
        PulseTubeDesign tube,
        PulseValveDesign valve,
        PulseControlDesign control) implements PartDesign {

    public static final String TYPE = "hdfv:pulsejet";

    /** The top flight speed the performance map is built for. */
    public static final double TOP_SPEED = 250.0;

    /**
     * The wall temperature of a running tube, checked against the service
     * temperature of the tube's material.
     */
    public static final double GLOWING_WALL_K = 1300.0;

    /** The time constant, in seconds, with which the metered fuel follows the throttle. */
    static final double FUEL_LAG = 0.1;

    /** The share of reed life used at which the thrust starts to fade. */
    static final double WORN = 0.8;

    /** The share of reed life used at which the thrust is gone. */
    static final double BROKEN = 1.2;

    public PulsejetDesign {
        Objects.requireNonNull(name, "name");
        for (Object o : new Object[] {tube, valve, control}) {
            Objects.requireNonNull(o, "component");
        }
    }

    public Set<String> acceptedFluids() {
        return control.acceptedFluids();
    }

    @Override
    public String type() {
        return TYPE;
    }

    public Map<String, EngineComponent> components() {
        Map<String, EngineComponent> m = new LinkedHashMap<>();
        m.put("tube", tube);
        m.put("valve", valve);
        m.put("control", control);
        return m;
    }

    public Pulsejet.Design cycle() {
        PulseValveDesign v = valve;
        return new Pulsejet.Design(
                v.valveless() ? Pulsejet.Kind.VALVELESS : Pulsejet.Kind.VALVED,
                v.intakeDiameterM(), v.intakeLengthM(), v.valveAreaM2(), v.openingPa(), v.reedFrequencyHz(),
                tube.chamberDiameterM(), tube.chamberLengthM(), tube.taperLengthM(),
                tube.tailDiameterM(), tube.tailLengthM(), v.intakeFacesRear(),
                control.mixingTimeS(), control.combustionEfficiency(), control.fuelModel());
    }

    /** The engine's overall length, as the cycle's geometry gives it. */
    public double length() {
        return cycle().length();
    }

    public double diameter() {
        return tube.chamberDiameterM();
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        for (var e : components().entrySet()) {
            for (DesignIssue i : e.getValue().check()) {
                issues.add(i.under(e.getKey()));
            }
        }
        // Any invalid issue stops here, because cycle() and the ratios below would be built on bad
        // values.
        if (issues.stream().anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID)) {
            return issues;
        }
        try {
            cycle();
        } catch (IllegalArgumentException e) {
            issues.add(DesignIssue.invalid("cycle", e.getMessage()));
            return issues;
        }
        // The fixed 1300 K is checked, so a material whose service temperature is below it gets a
        // range issue rather than an invalid one.
        DesignIssue.range(issues, "tubeWallK", GLOWING_WALL_K,
                0.0, tube.material().serviceTemperatureK(),
                "the tube's material (a running tube glows red; above it, it scales away over hours)");
        // Full-throttle flow over the tube's nominal flow. For example, 0.30 against a nominal
        // 0.25 kg/s gives 1.2, inside 0.3 to 2.
        double nominal = cycle().nominalFuelKgPerS();
        DesignIssue.range(issues, "maxFuelOverNominal", control.maxFuelKgPerS() / nominal, 0.3, 2.0,
                "fuel valves sized for the tube's breathing");
        return issues;
    }

    public double totalMassKg() {
        // The valve estimate needs the chamber diameter, hence massFor; the tube's massKg()
        // already makes its own estimate.
        return tube.massKg() + valve.massFor(tube.chamberDiameterM()) + control.massFor();
    }

    public Map<String, Object> parameters() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (var e : components().entrySet()) {
            m.put(e.getKey(), e.getValue().toJson());
        }
        return m;
    }

    public static PartDesign read(Fields f) {
        return new PulsejetDesign(
                f.string("name", "pulsejet"),
                TurbofanDesign.component(f, "tube", PulseTubeDesign::read),
                TurbofanDesign.component(f, "valve", PulseValveDesign::read),
                TurbofanDesign.component(f, "control", PulseControlDesign::read));
    }

    @Override
    public Part compile() {
        // Invalid issues throw; only extrapolation issues are kept with the compiled part.
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        return new Compiled(this, issues.stream()
                .filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION)
                .toList());
    }

    /**
     * The built performance maps, keyed by the design's JSON and shared across
     * instances; beyond sixteen the least recently used is dropped.
     */
    private static final Map<String, Pulsejet.Map> MODELS =
            Collections.synchronizedMap(new LinkedHashMap<String, Pulsejet.Map>(8, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Pulsejet.Map> e) {
                    // Access order (the true above) makes each lookup refresh its entry, so this
                    // drops the least recently used entry once a seventeenth is added.
                    return size() > 16;
                }
            });

    // --- the solver's interface -------------------------------------------

    /**
     * The internal states: lit, fuel, cycles. Reed wear is counted in cycles run
     * while lit rather than in elapsed time, because the reeds wear only while
     * running.
     */
    public static final int STATE_LIT = 0;
    public static final int STATE_FUEL = 1;
    public static final int STATE_CYCLES = 2;

    /**
     * The shown values: the frequency, the pressure swing behind it, and whether
     * the engine is lit; the exhaust follows from index 3.
     */
    public static final int SHOWN_FREQUENCY = 0;
    public static final int SHOWN_AMPLITUDE = 1;
    public static final int SHOWN_LIT = 2;

    /** The performance map for this design, built once and shared. */
    public Pulsejet.Map model() {
        // Designs equal in every JSON field share one map. computeIfAbsent on a synchronized map
        // builds under its lock, so other lookups wait.
        return MODELS.computeIfAbsent(Json.write(toJson()),
                k -> Pulsejet.Map.build(cycle(), TOP_SPEED, control.maxFuelKgPerS()));
    }

    /**
     * The share of thrust a tube still makes as its reeds wear out: all of it until
     * {@link #WORN} of the reed life is used, then falling linearly to nothing at
     * {@link #BROKEN}.
     */
    public static double reedShare(double lifeUsed) {
        // For example, a reed at 100 percent of its life gives 1 - 0.2 / 0.4 = 0.5. From 1.2 on
        // the share is 0, and the engine can no longer light.
        return lifeUsed < WORN ? 1.0 : lifeUsed < BROKEN ? 1.0 - (lifeUsed - WORN) / (BROKEN - WORN) : 0.0;
    }

    private static final class Compiled implements Part {
        private final PulsejetDesign design;
        private final List<DesignIssue> issues;
        private final MassProperties mass;
        private final double halfLength;
        private final double life;
        private volatile Pulsejet.Map model;

        Compiled(PulsejetDesign design, List<DesignIssue> issues) {
            this.design = design;
            this.issues = issues;
            double m = design.totalMassKg();
            double length = design.length();
            double d = design.diameter();
            this.mass = MassProperties.of(m, Vec3d.ZERO, InertiaTensor.box(m, new Vec3d(length, d, d)));
            this.halfLength = length / 2.0;
            // Infinite for a valveless inlet, so the wear share stays at 0 and the thrust never
            // fades.
            this.life = design.valve().reedLifeCycles();
        }

        @Override
        public PartDesign design() {
            return design;
        }

        @Override
        public MassProperties mass() {
            return mass;
        }

        @Override
        public List<CollisionSphere> collision() {
            return List.of();
        }

        @Override
        public List<DesignIssue> issues() {
            return issues;
        }

        @Override
        public List<String> inputs() {
            return List.of("throttle", "ignition", "start");
        }

        @Override
        public int internalStates() {
            return 3;
        }

        @Override
        public int shownValues() {
            // Must cover the three SHOWN_ values and the exhaust's values, which start at index 3.
            return 6;
        }

        @Override
        public void warmUp() {
            model();
        }

        Pulsejet.Map model() {
            Pulsejet.Map m = model;
            // Double-checked: the volatile field makes a map set by one thread visible to the
            // others without locking on every step.
            if (m == null) {
                synchronized (this) {
                    if (model == null) {
                        model = design.model();
                    }
                    m = model;
                }
            }
            return m;
        }

        @Override
        public void loads(PartStep step) {
            Pulsejet.Map map = model();
            PulseControlDesign c = design.control();
            double dt = step.dt();
            // Air is sampled at the front end, +halfLength; the thrust is applied at the other
            // end.
            JetRuntime.Air air = JetRuntime.air(step, new Vec3d(halfLength, 0.0, 0.0));
            Turbojet.Flight flight = air.flight();
            double throttle = Math.clamp(step.input("throttle", 0.0), 0.0, 1.0);
            double ignition = step.input("ignition", 1.0);
            // the start air: an external blast plays the part of the forward speed
            // the engine cannot reach standing still
            double start = step.input("start", 0.0);
            double fuel = Math.max(0.0, step.internal(STATE_FUEL));
            double cycles = Math.max(0.0, step.internal(STATE_CYCLES));
            // First-order lag toward throttle times full flow; a dt of FUEL_LAG or more jumps
            // straight there. A dt of 0.05 takes 0 to 0.15 of 0.30 kg/s.
            fuel += (throttle * c.maxFuelKgPerS() - fuel) * Math.min(1.0, dt / FUEL_LAG);
            double share = reedShare(cycles / life);
            boolean can = ignition >= 0.5 && JetRuntime.fed(step) && !air.drowned()
                    && fuel > 0.0 && share > 0.0;
            // what lights it: the start air, or enough airspeed
            boolean blown = start >= 0.5 || flight.speedMps() >= PulseControlDesign.AIRSTART_MPS;
            // Fuel goes into the map only when the engine can run; otherwise this is the zero-fuel
            // cycle.
            Pulsejet.Cycle cycle = map.at(flight, can ? fuel : 0.0);
            // it lights only when blown; once burning it stays lit while it can run
            boolean lit = can && cycle.running()
                    && (step.internal(STATE_LIT) > 0.5 || blown);
            // A tube that could run but is not lit is read again with no fuel, so the thrust and
            // wall figures below are those at zero fuel.
            if (!lit && can) {
                cycle = map.at(flight, 0.0);
            }
            // Unlit, only the negative part of the map's thrust is kept, acting as drag; when
            // drowned there is no thrust at all.
            double thrust = air.drowned() ? 0.0
                    : lit ? cycle.thrustN() * share
                            : Math.min(0.0, cycle.thrustN());
            JetRuntime.burn(step, c.acceptedFluids(), ignition, lit ? fuel : 0.0);
            // the thrust acts at the tail end, along the part's axis
            step.force(new AppliedForce(AppliedForce.Kind.THRUST,
                    step.offset(new Vec3d(-halfLength, 0.0, 0.0)),
                    step.axis(Vec3d.X).scale(thrust)));
            if (lit) {
                // Wear grows by one cycle per period of the running tube, so 200 Hz for 1 s adds
                // 200.
                cycles += cycle.frequencyHz() * dt;
            }
            step.setInternal(STATE_LIT, lit ? 1.0 : 0.0);
            step.setInternal(STATE_FUEL, fuel);
            step.setInternal(STATE_CYCLES, cycles);
            step.show(SHOWN_FREQUENCY, lit ? cycle.frequencyHz() : 0.0);
            step.show(SHOWN_AMPLITUDE, lit ? cycle.pressureAmplitudePa() : 0.0);
            step.show(SHOWN_LIT, lit ? 1.0 : 0.0);
            // the exhaust glow, from shown index 3 on
            Exhaust.show(step, 3, lit, 1900.0, 0.5, 1.0);
            step.diagnostic("thrustN", thrust);
            step.diagnostic("fuelKgPerS", lit ? fuel : 0.0);
            step.diagnostic("frequencyHz", lit ? cycle.frequencyHz() : 0.0);
            step.diagnostic("pressureSwingPa", lit ? cycle.pressureAmplitudePa() : 0.0);
            step.diagnostic("wallK", cycle.wallTemperatureK());
            step.diagnostic("reedLifeUsed", Double.isFinite(life) ? cycles / life : 0.0);
            step.diagnostic("lit", lit ? 1.0 : 0.0);
        }
    }
}

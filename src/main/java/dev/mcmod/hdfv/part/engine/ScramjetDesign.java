package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.Scramjet;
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
 * A scramjet built from an inlet, a combustor and a fuel control, run on
 * {@link dev.mcmod.aerocore.api.engine.Scramjet}.
 * <p>
 * The inlet starts and unstarts, and stays started at speeds where it would not start again.
 * Whether the fuel lights depends on its ignition delay against the time the air stays in the
 * combustor. So the part keeps a small amount of state between ticks: started, lit, the metered
 * equivalence ratio and a learned limit on it.
 */
public record ScramjetDesign(String name, ScramInletDesign inlet, ScramCombustorDesign combustor,
                             ScramControlDesign control) implements PartDesign {

    public static final String TYPE = "hdfv:scramjet";

    /** The fuel control's time constant: the delay between a throttle command and the metering landing. */
    static final double FUEL_LAG = 0.1;

    /** An unstarted inlet only starts while the equivalence ratio is below this. */
    static final double RESTART_PHI = 0.02;

    public ScramjetDesign {
        Objects.requireNonNull(name, "name");
        // The message does not say which component is null.
        for (Object c : new Object[]{inlet, combustor, control}) Objects.requireNonNull(c, "component");
    }

    /** The fuels this engine will take - whatever the control accepts, nothing more. */
    public Set<String> acceptedFluids() { return control.acceptedFluids(); }

    @Override public String type() { return TYPE; }

    /**
     * Insertion order fixes the order of issues and of the JSON, and that JSON is the model cache
     * key.
     */
    public Map<String, EngineComponent> components() {
        Map<String, EngineComponent> m = new LinkedHashMap<>();
        m.put("inlet", inlet);
        m.put("combustor", combustor);
        m.put("control", control);
        return m;
    }

    public double totalMassKg() {
        // The fuel control is sized by a nominal airflow through the capture area.
        return inlet.massKg() + combustor.massFor(inlet.throatAreaM2()) + control.massFor(37.996 * inlet.captureAreaM2());
    }

    /**
     * Defaults: 2 m inlet + about 0.71 m isolator + twice the combustor length.
     */
    public double length() { return inlet.lengthM() + inlet.isolatorLengthOverHeight() * Math.sqrt(inlet.throatAreaM2()) + 2 * combustor.lengthM(); }
    public double width() { return inlet.widthM(); }

    /**
     * What the ramps see: the stagnation temperature at the highest Mach the control allows.
     */
    public double hottestRamK() {
        // At maxMach 10 this is 221.65 × 21 ≈ 4655 K.
        return 221.65 * (1 + 0.2 * control.maxMach() * control.maxMach());
    }

    /**
     * The lowest Mach, in tenths from 1.5 to 12, at which the inlet starts on its own
     * (Kantrowitz's criterion); infinity if it never does.
     */
    public double selfStartMach() {
        Scramjet.Design d = cycle();
        // Counting integer tenths avoids drift from adding 0.1. Passing false asks the starting
        // test, not the staying-started one. It makes at most 106 calls.
        for (int tenth = 15; tenth <= 120; tenth++) {
            if (Scramjet.started(d, tenth / 10.0, false)) return tenth / 10.0;
        }
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        for (var e : components().entrySet()) {
            for (DesignIssue issue : e.getValue().check()) issues.add(issue.under(e.getKey()));
        }
        // The remaining checks build the cycle and read material limits, so they run only on
        // designs whose components are valid.
        if (issues.stream().anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID)) return issues;

        double ram = hottestRamK();
        if (ram > inlet.material().serviceTemperatureK())
            DesignIssue.range(issues, "rampTemperatureK", ram, 0, inlet.material().serviceTemperatureK(),
                    "the ramps' material (they glow and are cooled by radiation; above it they burn through in time)");
        if (!combustor.wallsHold(ram, control.fuel()))
            issues.add(DesignIssue.invalid("combustor.fuelCooled", "The combustor's walls cannot take the "
                    + Math.round(ram) + " K ram air at Mach " + control.maxMach()
                    + (combustor.fuelCooled() ? " with a hydrocarbon's heat sink" : " uncooled")));

        try {
            // The built Design is discarded; only its constructor's exception matters here.
            // selfStartMach() builds it again.
            cycle(); // constructing the Design is where the math does its own validation
            // An inlet that never starts returns infinity, which always falls outside this range.
            DesignIssue.range(issues, "selfStartMach", selfStartMach(), 0, control.maxMach(),
                    "inlets that start by themselves in their range (Kantrowitz)");
        } catch (IllegalArgumentException invalid) {
            issues.add(DesignIssue.invalid("cycle", invalid.getMessage()));
        }
        return issues;
    }

    public Scramjet.Design cycle() {
        return new Scramjet.Design(
                inlet.captureAreaM2(), inlet.designMach(), inlet.angles(),
                inlet.throatAreaM2(), inlet.internalContraction(), inlet.kineticEnergyEfficiency(),
                inlet.isolatorLengthOverHeight(),
                combustor.lengthM(),
                combustor.areaRatio(), combustor.frictionFactor(), combustor.combustionEfficiency(),
                combustor.nozzleAreaRatio(), combustor.nozzleVelocityCoefficient(), combustor.injectantVelocityRatio(),
                control.fuelModel());
    }

    public Map<String, Object> parameters() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (var e : components().entrySet()) m.put(e.getKey(), e.getValue().toJson());
        return m;
    }

    public static PartDesign read(Fields f) {
        return new ScramjetDesign(
                f.string("name", "scramjet"),
                TurbofanDesign.component(f, "inlet", ScramInletDesign::read),
                TurbofanDesign.component(f, "combustor", ScramCombustorDesign::read),
                TurbofanDesign.component(f, "control", ScramControlDesign::read));
    }

    @Override
    public Part compile() {
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        // Invalid issues have already thrown, so only extrapolations are left to keep.
        return new Compiled(this, issues.stream().filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION).toList());
    }

    /**
     * The access-ordered map with removeEldestEntry keeps the 16 most recently used models. Reads
     * reorder the map, so every access needs the lock. computeIfAbsent holds that lock while a
     * model builds, so builds wait on one another.
     */
    private static final Map<String, Scramjet.Map> MODELS =
            Collections.synchronizedMap(new LinkedHashMap<String, Scramjet.Map>(8, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Scramjet.Map> e) {
                    return size() > 16;
                }
            });

    /** The part state the fuel loop reads back the next tick. */
    public static final int STATE_STARTED = 0;
    /**
     * These are indices into the part's internal states and must stay below internalStates(),
     * which is 4.
     */
    public static final int STATE_LIT = 1;
    public static final int STATE_PHI = 2;
    public static final int STATE_PHI_LIMIT = 3;

    /** This design's {@link Scramjet.Map}, cached: building it is the expensive part, asking it is one interpolation. */
    public Scramjet.Map model() {
        // Designs with identical JSON share one map. Any field missing from toJson() would wrongly
        // share an entry.
        return MODELS.computeIfAbsent(Json.write(toJson()),
                k -> Scramjet.Map.build(cycle(),
                        control.minMach(), control.maxMach(), control.maxEquivalenceRatio()));
    }

    /** One tick's answer: the condition, and whether the inlet is running and the mixture lit. */
    public record Running(Scramjet.Point point, boolean started, boolean lit) {}

    /**
     * Where the scramjet is now. The inlet's started state carries between ticks, so it stays
     * started at speeds it would not start at; whether the mixture lights is decided by the fuel's
     * ignition delay against the residence time, with more allowance when already lit or piloted.
     */
    public Running run(Scramjet.Map m, Turbojet.Flight flight, double phi, boolean wantLit,
                       boolean wasStarted, boolean wasLit) {
        Scramjet.Design d = m.design();
        double mach = flight.mach();

        // Passing wasStarted lets a running inlet stay started where a fresh one would not.
        boolean started = mach >= control.minMach()
                && Scramjet.started(d, mach, wasStarted)
                // An unstarted inlet only starts with the fuel nearly off.
                && (wasStarted || phi < RESTART_PHI);

        // The engine is started or it is not. An un-started inlet swallows the air without
        // compressing it and there is no gradual version of that.
        if (!started) return new Running(Scramjet.at(d, flight, 0, false, false), false, false);

        // Computed before the branch so that both not-lit returns share it.
        Scramjet.Point unlit = m.at(flight, 0, false);

        // The ignition delay is judged at the combustor entry.
        if (wantLit && !(phi <= 0)) {
            Scramjet.Point lit = m.at(flight, phi, true);
            // A fuelled unstart reports unstarted. The next tick then needs phi below RESTART_PHI
            // to restart.
            if (lit.mode() == Scramjet.Mode.UNSTART) return new Running(Scramjet.at(d, flight, 0, false, false), false, false);

            double delay = d.fuel().ignitionDelayS(
                    Math.max(200, lit.combustorEntryK()), Math.max(1, lit.combustorEntryPa()));
            // Without this floor a zero residence time would allow no delay at all.
            double residence = Math.max(lit.residenceTimeS(), 1e-9);
            // For example, with 1 ms residence a 3 ms delay lights only with a pilot (5 ms
            // allowed) or once already lit (10 ms).
            double allowed = wasLit ? 10 : (control.pilot() ? ScramControlDesign.PILOT : 1);
            if (delay <= allowed * residence) return new Running(lit, true, true);
            return new Running(unlit, true, false);
        }
        return new Running(unlit, true, false);
    }

    /** The part the simulation runs, with its model built once. */
    private static final class Compiled implements Part {
        private final ScramjetDesign design;
        private final List<DesignIssue> issues;
        private final MassProperties mass;
        private final double halfLength;
        /**
         * volatile lets other threads see a fully built map. The local copy in model() saves a
         * second volatile read.
         */
        private volatile Scramjet.Map model;

        Compiled(ScramjetDesign design, List<DesignIssue> issues) {
            this.design = design;
            this.issues = issues;
            double m = design.totalMassKg();
            double length = design.length(), w = design.width();
            // Centred on the part origin, as a box of length by width by width.
            this.mass = MassProperties.of(m, Vec3d.ZERO, InertiaTensor.box(m, new Vec3d(length, w, w)));
            this.halfLength = length / 2;
        }

        @Override public PartDesign design() { return design; }
        @Override public MassProperties mass() { return mass; }
        @Override public List<CollisionSphere> collision() { return List.of(); }
        @Override public List<DesignIssue> issues() { return issues; }
        @Override public List<String> inputs() { return List.of("throttle", "ignition"); }
        @Override public int internalStates() { return 4; }
        @Override public int shownValues() { return 4; }
        @Override public void warmUp() { model(); }

        Scramjet.Map model() {
            Scramjet.Map m = model;
            if (m == null) {
                synchronized (this) {
                    if (model == null) model = design.model();
                    m = model;
                }
            }
            return m;
        }

        @Override
        public void loads(PartStep step) {
            Scramjet.Map map = model();
            ScramControlDesign c = design.control();
            double dt = step.dt();
            JetRuntime.Air air = JetRuntime.air(step, new Vec3d(halfLength, 0, 0));
            Turbojet.Flight flight = air.flight();
            double throttle = Math.clamp(step.input("throttle", 0), 0, 1);
            double ignition = step.input("ignition", 1);
            boolean wasStarted = step.internal(STATE_STARTED) > 0.5;

            // Negative or stored-garbage values below zero are treated as no fuel.
            double phi = Math.max(0, step.internal(STATE_PHI));
            double limit = step.internal(STATE_PHI_LIMIT);
            // A limit of zero or less means none has been learned. For example, a limit of 0.72
            // with max 1 caps the mixture at 0.72.
            double richest = limit > 0 ? Math.min(limit, c.maxEquivalenceRatio()) : c.maxEquivalenceRatio();
            // While unstarted the aim is zero, so phi decays until it is below RESTART_PHI and the
            // inlet may restart.
            double aim = wasStarted ? throttle * richest : 0;
            // This is a first-order lag. With dt 0.05 s, phi closes half the gap; with dt of 0.1 s
            // or more it lands on the aim at once.
            phi += (aim - phi) * Math.min(1, dt / FUEL_LAG);

            boolean want = ignition >= 0.5 && JetRuntime.fed(step) && !air.drowned() && throttle > 0;
            // Below Mach 1.5 or when drowned, nothing runs: no thrust, and started and lit are
            // cleared.
            Running r = flight.mach() < 1.5 || air.drowned()
                    ? null
                    : design.run(map, flight, phi, want, wasStarted, step.internal(STATE_LIT) > 0.5);

            // This is the only place the limit changes. An unstart caused by fuel at a speed that
            // should run sets the limit to 90% of that phi, for example 0.8 to 0.72.
            if (wasStarted && r != null && !r.started() && flight.mach() >= c.minMach() && phi > RESTART_PHI) {
                limit = 0.9 * phi;
            }

            // Fuel is drawn only while lit.
            double fuel = r != null && r.lit() ? r.point().fuelKgPerS() : 0;
            JetRuntime.burn(step, c.acceptedFluids(), ignition, fuel);
            double thrust = r == null ? 0 : r.point().thrustN();
            // Thrust acts at the rear end, along the part's X axis.
            step.force(new AppliedForce(AppliedForce.Kind.THRUST,
                    step.offset(new Vec3d(-halfLength, 0, 0)), step.axis(Vec3d.X).scale(thrust)));

            step.setInternal(STATE_STARTED, r != null && r.started() ? 1 : 0);
            step.setInternal(STATE_LIT, r != null && r.lit() ? 1 : 0);
            step.setInternal(STATE_PHI, phi);
            step.setInternal(STATE_PHI_LIMIT, limit);

            step.show(0, r != null && r.lit() ? Math.clamp(phi / c.maxEquivalenceRatio(), 0, 1) : 0);
            boolean burning = r != null && r.lit();
            // Plume temperature from the combustor entry plus the heat of the mixture.
            Exhaust.show(step, 1, burning,
                    burning ? r.point().combustorEntryK() + 1700 * Math.min(1, phi) : 0,
                    Math.clamp(0.5 * flight.mach(), 1.2, 4),
                    1.5);

            step.diagnostic("thrustN", thrust);
            step.diagnostic("fuelKgPerS", fuel);
            step.diagnostic("mach", flight.mach());
            step.diagnostic("equivalenceRatio", r != null && r.lit() ? phi : 0);
            // -1 means the model was not run this tick.
            step.diagnostic("mode", r == null ? -1 : r.point().mode().ordinal());
            step.diagnostic("started", r != null && r.started() ? 1 : 0);
            step.diagnostic("lit", r != null && r.lit() ? 1 : 0);
            step.diagnostic("combustorEntryK", r == null ? 0 : r.point().combustorEntryK());
            step.diagnostic("combustorEntryMach", r == null ? 0 : r.point().combustorEntryMach());
        }
    }
}

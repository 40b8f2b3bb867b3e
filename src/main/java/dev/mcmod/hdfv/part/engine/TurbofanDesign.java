package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.Reheat;
import dev.mcmod.aerocore.api.engine.Turbofan;
import dev.mcmod.aerocore.api.engine.Turbojet;
import dev.mcmod.aerocore.api.engine.Turbomachinery;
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
import java.util.function.BiFunction;

/**
 * A two-spool turbofan assembled from its components. The design is checked at the sea-level static design
 * point: each component's own checks, the hot parts' materials against the temperatures the cycle puts on
 * them, the inlet's flux, the fan's flow, and the turbines' stage loading and disc stress.
 *
 * <p><b>Inputs:</b> {@code throttle} in [0,1] from idle to maximum low-spool speed, {@code ignition}, and
 * {@code reheat} in [0,1] when an afterburner is fitted.</p>
 *
 * <p><b>Internal states:</b> 0 fuel flow, 1 burner state, 2 surge timer, 3 start schedule, 4..10 the last
 * cycle solution, and 11 the reheat latch when an afterburner is fitted.</p>
 */
public record TurbofanDesign(String name, JetInletDesign inlet, FanDesign fan, CompressorDesign compressor, CombustorDesign combustor, TurbineDesign hpTurbine, TurbineDesign lpTurbine, MixerDesign mixer, JetNozzleDesign nozzle, JetControlDesign control, AfterburnerDesign afterburner) implements PartDesign {

    public static final String TYPE = "hdfv:turbofan";

    public TurbofanDesign {
        Objects.requireNonNull(name, "name");
        // The afterburner must not be null either; use AfterburnerDesign.none() for none.
        for (Object c : new Object[]{inlet, fan, compressor, combustor, hpTurbine, lpTurbine, mixer, nozzle, control, afterburner}) {
            Objects.requireNonNull(c, "component");
        }
    }

    /** A design without an afterburner. */
    public TurbofanDesign(String name, JetInletDesign inlet, FanDesign fan, CompressorDesign compressor,
            CombustorDesign combustor, TurbineDesign hpTurbine, TurbineDesign lpTurbine, MixerDesign mixer,
            JetNozzleDesign nozzle, JetControlDesign control) {
        this(name, inlet, fan, compressor, combustor, hpTurbine, lpTurbine, mixer, nozzle, control, AfterburnerDesign.none());
    }


    public Set<String> acceptedFluids() { return control.acceptedFluids(); }
    @Override public String type() { return TYPE; }
    /**
     * Slots 4 to 10 hold the cycle solution, so the reheat latch follows it at 11.
     */
    public static final int STATE_FUEL = 0, STATE_LIT = 1, STATE_SURGE = 2, STATE_SCHEDULE = 3, STATE_SOLUTION = 4, STATE_REHEAT = 11;

    /** Every component, labelled -- the derivation, the check and the report all agree on the set. */
    public Map<String, EngineComponent> components() {
        Map<String, EngineComponent> m = new LinkedHashMap<>();
        m.put("inlet", inlet); m.put("fan", fan); m.put("compressor", compressor);
        m.put("combustor", combustor); m.put("hpTurbine", hpTurbine); m.put("lpTurbine", lpTurbine);
        m.put("mixer", mixer); m.put("nozzle", nozzle); m.put("control", control); m.put("afterburner", afterburner);
        return m;
    }

    /** The cycle as Turbofan.Design. NOT valid until checked against the physics -- check() is that check. */
    public Turbofan.Design cycle() {
        // A convergent nozzle always gets exit area ratio 1, whatever the nozzle holds.
        Turbojet.Design core = new Turbojet.Design(compressor.pressureRatio(), compressor.airflowKgPerS(),
                compressor.polytropicEfficiency(), control.turbineInletK(),
                1.0 - combustor.pressureLoss(), combustor.efficiency(),
                hpTurbine.polytropicEfficiency(), hpTurbine.mechanicalEfficiency(), hpTurbine.coolingBleed(),
                nozzle.pressureRetention(), nozzle.convergentDivergent(),
                nozzle.convergentDivergent() ? nozzle.exitAreaRatio() : 1, inlet.recovery(), inlet.kind(),
                control.fuelModel());
        return new Turbofan.Design(core, fan.bypassRatio(), fan.pressureRatio(), fan.boosterRatio(),
                fan.polytropicEfficiency(), lpTurbine.polytropicEfficiency(), 1.0 - fan.bypassPressureLoss(),
                mixer.mixes() ? Turbofan.Exhaust.MIXED : Turbofan.Exhaust.SEPARATE, 1.0 - mixer.pressureLoss());
    }

    /** The design point, balanced at sea-level static. */
    public Turbofan.Sizing sizing() { return Turbofan.size(cycle(), Turbojet.Flight.sea(0)); }

    /** Total mass flow through the inlet -- core plus bypass -- kg/s. */
    public double totalAirflowKgPerS() { return compressor.airflowKgPerS() * (1.0 + fan.bypassRatio()); }

    /** Low spool design speed, rad/s. */
    public double lowSpeed() { return fan.designRpm() * Math.PI / 30.0; }
    /** Core spool design speed, rad/s. */
    public double highSpeed() { return compressor.designRpm() * Math.PI / 30.0; }
    /** Low-spool inertia: fan plus LP turbine on one shaft [kg·m²]. */
    public double lowInertia() { return fan.rotorInertia() + lpTurbine.rotorInertia(); }
    /** Core-spool inertia: compressor plus HP turbine [kg·m²]. */
    public double highInertia() { return compressor.rotorInertia() + hpTurbine.rotorInertia(); }

    /** Overall length: inlet, fan, compressor, combustor, the turbines, mixer and nozzle tailpipe [m]. */
    public double length() {
        // Each turbine stage adds a tenth of its tip diameter to the length.
        return inlet.lengthM() + fan.lengthM() + compressor.lengthM() + combustor.addedLengthM()
                + 0.1 * hpTurbine.tipDiameterM() * hpTurbine.stages()
                + 0.1 * lpTurbine.tipDiameterM() * lpTurbine.stages()
                + mixer.addedLengthM() + nozzle.tailpipeLengthM();
    }
    /** Fan diameter plus nacelle [m]. */
    public double diameter() { return 1.10 * fan.tipDiameterM(); }
    /** The inlet state the core sees: the booster exit temperature and the pressure it leaves at. */
    public double[] coreInlet() {
        // Core inlet pressure is sea-level static pressure raised by inlet recovery, fan ratio and
        // booster ratio. For example, 0.98 × 1.5 × 1.2 gives about 178.8 kPa.
        return new double[]{fan.boosterExitTemperature(),
                101325.0 * inlet.recovery() * fan.pressureRatio() * fan.boosterRatio()};
    }

    @Override public List<DesignIssue> check() {
        List<DesignIssue> found = new ArrayList<>();

        // 1. Every component's self-tests, under its name. Compressor waits: it is checked at the air the
        //    fan delivers, or at sea-level air when the fan itself is invalid.
        for (Map.Entry<String, EngineComponent> e : components().entrySet()) {
            // Skipped by identity here and checked below with inlet conditions, so it is never
            // checked twice.
            if (e.getValue() == compressor) continue;
            for (DesignIssue i : e.getValue().check()) found.add(i.under(e.getKey()));
        }
        // The compressor is checked at the fan's delivered air, which comes from fan values. This
        // test counts only invalid issues whose parameter begins with "fan.", so a fan fault makes
        // the compressor fall back to sea-level standard air (288.15 K, 101325 Pa).
        boolean fanValid = found.stream().noneMatch(i -> i.kind() == DesignIssue.Kind.INVALID && i.parameter().startsWith("fan."));
        double[] in = fanValid ? coreInlet() : new double[]{288.15, 101325.0};
        for (DesignIssue i : compressor.check(in[0], in[1])) found.add(i.under("compressor"));
        // Stops before the cycle is closed: sizing a design with an invalid component would fail
        // or give meaningless numbers, so the component issues are all the caller gets.
        if (found.stream().anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID)) return found;

        // 2. The low-pressure turbine's cooling air is not modelled.
        if (lpTurbine.coolingBleed() > 0) {
            found.add(DesignIssue.invalid("lpTurbine.coolingBleed",
                    "The low-pressure turbine's cooling air is not modelled: give it none"));
        }

        // 3. Close the cycle at the design point.
        final Turbofan.Sizing s;
        // Any IllegalArgumentException from sizing becomes one invalid "cycle" issue carrying its
        // message, and the later checks, which all need the point, are skipped.
        try { s = sizing(); } catch (IllegalArgumentException e) {
            found.add(DesignIssue.invalid("cycle", e.getMessage())); return found;
        }
        Turbofan.Point p = s.point();

        // 4. Every hot zone vs its material, at the metal temperature it really runs.
        double t3 = p.tt3();
        // The blade metal temperature depends on both the gas and the compressor-exit air t3. The
        // issue is filed against the control's turbine inlet temperature, since that is what the
        // user lowers.
        if (hpTurbine.metalTemperature(control.turbineInletK(), t3)
                > hpTurbine.material().serviceTemperatureK()) {
            found.add(DesignIssue.invalid("control.turbineInletK",
                    "The high-pressure turbine blades would run above their material's service temperature"
                    + " (cooled, they take up to " + Math.round(hpTurbine.maxInletTemperature(t3))
                    + " K)"));
        }
        // The LP turbine is judged at the gas between the turbines, not at the burner exit.
        if (lpTurbine.metalTemperature(p.tt45(), t3)
                > lpTurbine.material().serviceTemperatureK()) {
            found.add(DesignIssue.invalid("lpTurbine.material",
                    "The low-pressure turbine cannot take the " + Math.round(p.tt45())
                    + " K gas between the turbines"));
        }
        if (p.tt5() > nozzle.material().serviceTemperatureK()) {
            found.add(DesignIssue.invalid("nozzle.material",
                    "The nozzle cannot take the " + Math.round(p.tt5()) + " K core exhaust"));
        }
        if (mixer.mixes() && p.tt5() > mixer.material().serviceTemperatureK()) {
            found.add(DesignIssue.invalid("mixer.material",
                    "The mixer cannot take the " + Math.round(p.tt5()) + " K core exhaust"));
        }
        if (afterburner.fitted()) {
            if (!mixer.mixes()) {
                found.add(DesignIssue.invalid("afterburner.fitted",
                        "An afterburner burns the mixed stream: the engine needs a mixer"));
            }
            // The film-cooled liner at full reheat, checked against its own material.
            double liner = afterburner.linerTemperature(afterburner.maxTemperatureK(), p.tt5());
            // Judged at the maximum reheat temperature, the worst case the afterburner can
            // command.
            if (liner > afterburner.material().serviceTemperatureK()) {
                found.add(DesignIssue.invalid("afterburner.material",
                        "The film-cooled liner would run at " + Math.round(liner)
                        + " K, above its material's service temperature"));
            }
            // The nozzle's petals see the same temperature with the afterburner lit.
            if (liner > nozzle.material().serviceTemperatureK()) {
                found.add(DesignIssue.invalid("nozzle.material",
                        "The variable nozzle's petals would run at " + Math.round(liner)
                        + " K with the afterburner lit"));
            }
        }

        // 5. Inlet sized for the flow it feeds -- too small and it chokes.
        double flux = totalAirflowKgPerS() / inlet.captureAreaM2();
        if (flux > 241.0) {
            found.add(DesignIssue.invalid("inlet.captureAreaM2",
                    "The inlet is too small: it chokes below the design airflow"));
        } else {
            DesignIssue.range(found, "inletFlux", flux, 0, 219,
                    "inlets sized for Mach 0.5-0.7 at the face");
        }

        // 6. Fan flow within its envelope.
        fan.checkFlow(found, totalAirflowKgPerS());

        // 7. Turbine stage loading and rotor stress.
        double core = compressor.airflowKgPerS() * (1.0 - hpTurbine.coolingBleed());
        turbine(found, "hpTurbine", hpTurbine, p.highTurbinePowerW()
                / (hpTurbine.mechanicalEfficiency() * core), compressor.designRpm());
        turbine(found, "lpTurbine", lpTurbine, p.lowTurbinePowerW()
                / (hpTurbine.mechanicalEfficiency() * compressor.airflowKgPerS()), fan.designRpm());
        return found;
    }

    static void turbine(List<DesignIssue> issues, String key, TurbineDesign t, double workJPerKg, double rpm) {
        double ut = Turbomachinery.tipSpeed(t.tipDiameterM(), rpm);
        double loading = Turbomachinery.stageLoading(workJPerKg, t.stages(), ut);
        // Loadings above 4 are invalid. Between 2.5 and 4 the design stays valid but falls outside
        // the stated range.
        if (loading > 4.0) {
            issues.add(DesignIssue.invalid(key + ".stages",
                    "Too few turbine stages or too slow a spool: stage loading " + loading));
        } else {
            DesignIssue.range(issues, key + "StageLoading", loading, 0.0, 2.5, "turbine stage loadings, Smith's chart");
        }
        double stress = t.discStress(ut);
        // Both invalid at yield and ranged to two thirds of it. For example, 600 MPa on a 900 MPa
        // yield gives a ratio of 0.667, right at the limit.
        if (stress > t.material().yieldPa()) {
            issues.add(DesignIssue.invalid(key + ".tipDiameterM", "The turbine rotor would yield at this tip speed"));
        } else {
            DesignIssue.range(issues, key + "DiscStressOverYield", stress / t.material().yieldPa(),
                    0.0, 2.0 / 3.0, "rotors kept under two thirds of yield (cold strength)");
        }
    }

    /** Accessories and services [kg]: given, or estimated from size. */
    public double accessoriesMassKg() {
        // NaN means no mass was given.
        if (!Double.isNaN(control.massGivenKg())) return control.massGivenKg();
        // Estimate when no mass is given. For example, 30 kg/s core and bypass ratio 1: core = 10,
        // exp(-100) ≈ 0, so 85 + 0.6 × 60 = 121 kg.
        double core = compressor.airflowKgPerS() / 3.0;
        return 85.0 * (1.0 - Math.exp(-core * core)) + 0.60 * totalAirflowKgPerS();
    }

    /** Total mass [kg] -- components, the mixer and nozzle dimensioned to what they actually pass. */
    public double totalMassKg() {
        // The throat area comes from a full cycle solve, so this throws for a design whose cycle
        // does not close. For example, a8 = 0.25 m² gives an equivalent diameter d8 ≈ 0.564 m, and
        // the mixer is sized at 1.4 × d8.
        double a8 = sizing().nozzleThroatM2();
        double d8 = Math.sqrt(4.0 * a8 / Math.PI);
        return inlet.massKg() + fan.massKg() + compressor.massKg() + combustor.massKg()
                + hpTurbine.massKg() + lpTurbine.massKg()
                + mixer.massFor(1.4 * d8)
                + nozzle.massFor(a8) + accessoriesMassKg() + afterburner.massFor(a8);
    }

    public Map<String, Object> parameters() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, EngineComponent> e : components().entrySet()) m.put(e.getKey(), e.getValue().toJson());
        return m;
    }

    public static PartDesign read(Fields f) {
        return new TurbofanDesign(f.string("name", "turbofan"),
                component(f, "inlet", JetInletDesign::read),
                component(f, "fan", FanDesign::read),
                component(f, "compressor", CompressorDesign::read),
                component(f, "combustor", CombustorDesign::read),
                component(f, "hpTurbine", TurbineDesign::read),
                component(f, "lpTurbine", TurbineDesign::read),
                component(f, "mixer", MixerDesign::read),
                component(f, "nozzle", JetNozzleDesign::read),
                component(f, "control", JetControlDesign::read),
                // No afterburner entry means none fitted, not a broken read.
                f.has("afterburner") ? component(f, "afterburner", AfterburnerDesign::read)
                                     : AfterburnerDesign.none());
    }

    static <T> T component(Fields f, String key, BiFunction<String, Fields, T> reader) {
        Fields c = f.child(key);
        // Component parameters may sit under "parameters" or directly on the component entry.
        return reader.apply(c.string("name", key), c.has("parameters") ? c.child("parameters") : c);
    }

    @Override public Part compile() {
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        // Invalid issues have already thrown, so only extrapolation warnings travel with the
        // compiled part.
        return new Compiled(this, issues.stream().filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION).toList());
    }

    /** The sized model and its running lines -- slow to build, so cached by the design's JSON. */
    public record Model(Turbofan.Sizing sizing, Turbofan.RunningLines lines) { }

    /**
     * Access-ordered LinkedHashMap: a get moves the entry to the young end, so this evicts the
     * least recently used entry once it holds more than 32. Because get also changes the order,
     * every access needs the synchronized wrapper.
     */
    private static final Map<String, Model> MODELS = Collections.synchronizedMap(new LinkedHashMap<String, Model>(8, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Model> eldest) { return size() > 32; }
    });

    public Model model() {
        // Designs with identical JSON share one model, so any field that changes the cycle must
        // appear in toJson().
        String key = Json.write(toJson());
        Model m = MODELS.get(key);
        if (m == null) { Turbofan.Sizing s = sizing(); m = new Model(s, Turbofan.runningLines(s)); MODELS.put(key, m); }
        return m;
    }

    /**
     * Fuel demand [kg/s] to bring the low spool to a target speed fraction: the running-line fuel at the
     * target plus a proportional term, clamped to the turbine-inlet limit and, when scheduled, the surge reserve.
     */
    public double command(Model m, Turbojet.Flight flight, Turbofan.Point p, double target) {
        Turbofan.Sizing s = m.sizing();
        double here = Turbofan.lineFuel(s, m.lines(), flight, p.lowSpeedFraction());
        // The proportional term is scaled by design-point fuel flow. For example, a 0.1 speed
        // error, gain 2 and 0.5 kg/s design fuel add 0.1 kg/s.
        double command = Turbofan.lineFuel(s, m.lines(), flight, target)
                + JetRuntime.SPEED_GAIN * (target - p.lowSpeedFraction()) * s.point().fuelKgPerS();
        return clamp(m, flight, p, command, here);
    }

    /**
     * Fuel demand [kg/s] to spool the <i>core</i> to a target core speed fraction, with the same clamps as
     * {@link #command(Model, Turbojet.Flight, Turbofan.Point, double)}: the running-line fuel at the low-spool
     * speed matching the core target.
     */
    public double startCommand(Model m, Turbojet.Flight flight, Turbofan.Point p, double coreTarget) {
        Turbofan.Sizing s = m.sizing();
        // Core speed fractions are mapped to the matching low-spool speed on the running line,
        // because line fuel is indexed by low-spool speed.
        double here = Turbofan.lineFuel(s, m.lines(), flight,
                Turbofan.lineLowSpeed(m.lines(), flight, p.highSpeedFraction()));
        double command = Turbofan.lineFuel(s, m.lines(), flight,
                Turbofan.lineLowSpeed(m.lines(), flight, coreTarget))
                + JetRuntime.SPEED_GAIN * (coreTarget - p.highSpeedFraction()) * s.point().fuelKgPerS();
        return clamp(m, flight, p, command, here);
    }

    private double clamp(Model m, Turbojet.Flight flight, Turbofan.Point p, double command, double here) {
        Turbofan.Sizing s = m.sizing();
        double max = Double.POSITIVE_INFINITY;
        // With no core airflow the limits cannot be evaluated, so only the half-of-here floor
        // applies.
        if (p.coreAirflowKgPerS() > 0) {
            max = Turbofan.fuelForTurbineInlet(s, p, control.turbineInletK());
            // Only a controller that schedules acceleration keeps the surge reserve on a demand.
            if (control.accelerationSchedule()) {
                max = Math.min(max, Turbofan.fuelForSurgeMargin(s, m.lines(), flight, p,
                        compressor.surgeMargin() * (1.0 - control.surgeReserve())));
            }
        }
        // Math.clamp throws when its lower bound exceeds its upper, so the upper bound is never
        // let below half the running-line fuel at the current speed. A tight limit therefore still
        // leaves that floor.
        command = Math.clamp(command, 0.5 * here, Math.max(0.5 * here, max));
        // More than 1% past the speed limit, the demand drops straight to the floor whatever the
        // target.
        if (p.lowSpeedFraction() > control.maxSpeedFraction() * 1.01) command = 0.5 * here;
        return command;
    }

    // ---- runtime ----

    private static final class Compiled implements Part {

        private final TurbofanDesign design;
        private final List<DesignIssue> issues;
        private final MassProperties mass;
        private final double lowInertia, highInertia, lowOmega, highOmega, halfLength;
        private volatile Model model;

        Compiled(TurbofanDesign design, List<DesignIssue> issues) {
            this.design = design;
            this.issues = issues;
            double m = design.totalMassKg(), length = design.length(), d = design.diameter();
            // Mass sits at the part origin, with box inertia over length × diameter × diameter.
            this.mass = MassProperties.of(m, Vec3d.ZERO, InertiaTensor.box(m, new Vec3d(length, d, d)));
            this.lowInertia = design.lowInertia();
            this.highInertia = design.highInertia();
            this.lowOmega = design.lowSpeed();
            this.highOmega = design.highSpeed();
            this.halfLength = length / 2;
        }

        @Override public PartDesign design() { return design; }
        @Override public MassProperties mass() { return mass; }
        @Override public List<CollisionSphere> collision() { return List.of(); }
        @Override public List<DesignIssue> issues() { return issues; }

        @Override
        public List<Rotor> rotors() {
            // Index 0 is the low spool and 1 the core, matching rotorSpeed(0) and rotorSpeed(1) in
            // loads.
            return List.of(new Rotor(Vec3d.X, lowInertia, true), new Rotor(Vec3d.X, highInertia, true));
        }

        @Override public List<String> inputs() {
            return design.afterburner().fitted()
                    ? List.of("throttle", "ignition", "reheat") : List.of("throttle", "ignition");
        }
        // An afterburner adds the reheat latch at slot 11.
        @Override public int internalStates() { return design.afterburner().fitted() ? 12 : STATE_REHEAT; }

        @Override public int shownValues() { return (design.afterburner().fitted() ? 2 : 0) + Exhaust.COUNT; }

        @Override public void warmUp() { model(); }

        /**
         * Double-checked lazy build: the volatile field makes a model built under the lock visible
         * to threads that read it without locking.
         */
        Model model() {
            Model m = model;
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
            Model m = model();
            JetControlDesign c = design.control();
            double dt = step.dt();
            // Air is sampled at the front face (+X half length), while thrust is applied at the
            // back.
            JetRuntime.Air air = JetRuntime.air(step, new Vec3d(halfLength, 0, 0));
            Turbojet.Flight flight = air.flight();

            double omegaL = step.rotorSpeed(0), omegaH = step.rotorSpeed(1);
            // Reverse spool rotation reads as zero speed.
            double nL = Math.max(0.0, omegaL / lowOmega), nH = Math.max(0.0, omegaH / highOmega);
            double throttle = Math.clamp(step.input("throttle", 0.0), 0.0, 1.0);
            double ignition = step.input("ignition", 1.0);

            double fuel = Math.max(0.0, step.internal(STATE_FUEL));
            // The timer counts down by dt and never goes below zero.
            double surge = Math.max(0.0, step.internal(STATE_SURGE) - dt);
            double coreIdle = Turbofan.lineHighSpeed(m.lines(), flight, c.idleFraction());
            double cutout = JetRuntime.cutout(coreIdle);
            int burner = JetRuntime.burner(step.internal(STATE_LIT), ignition, JetRuntime.fed(step),
                    air.drowned(), nH, c.lightOffFraction(), cutout);
            boolean lit = burner > 0, running = burner > 1;
            double schedule = JetRuntime.schedule(step.internal(STATE_SCHEDULE), nH, c.startRate(), dt, lit);
            // An unlit burner carries no fuel into the solution.
            if (!lit) fuel = 0;

            Turbofan.Point p = Turbofan.quasiSteady(m.sizing(), m.lines(), flight, nL, nH,
                    air.drowned() ? 0.0 : fuel, JetRuntime.solution(step, STATE_SOLUTION));

            // ---- Afterburning ----
            // Reheat lights only with the engine running, not drowned, and the low spool near its
            // maximum speed: it latches at 90% of the speed limit and releases only below 85%.
            var reheat = design.afterburner().reheat();
            double reheatInput = Math.clamp(step.input("reheat", 0.0), 0.0, 1.0);
            boolean reheatLit = reheat != null && running && !air.drowned()
                    && reheatInput > 0.02 && p.airflowKgPerS() > 0
                    && nL >= (step.internal(STATE_REHEAT) > 0.5 ? 0.85 : 0.90) * c.maxSpeedFraction();
            Reheat.Point rp = null;
            if (reheatLit) {
                // The reheat input commands a fraction of the headroom past the cold exit temperature.
                rp = Reheat.turbofan(m.sizing(), p, flight, reheat,
                        p.tt5() + reheatInput * (reheat.maxTemperatureK() - p.tt5()));
            }
            double reheatFuel = rp == null ? 0.0 : rp.fuelKgPerS();
            JetRuntime.burn(step, c.acceptedFluids(), ignition, air.drowned() ? 0.0 : fuel + reheatFuel);

            // The surge timer is re-armed on every step the margin is exceeded. While it runs, all
            // spool powers and thrust are cut to the surge share.
            if (lit && p.surgeMarginUsed() > design.compressor().surgeMargin()) surge = JetRuntime.SURGE_TIME;
            double share = surge > 0 ? JetRuntime.SURGE_SHARE : 1.0;

            // Flooring ω at 5% of design speed keeps power-over-speed torque finite at standstill.
            // The second argument is the slope of (turbine + load power)/ω with respect to ω at
            // that floor.
            double wL = Math.max(omegaL, 0.05 * lowOmega);
            double wH = Math.max(omegaH, 0.05 * highOmega);
            double lowTurbine = p.lowTurbinePowerW() * share, fanPower = p.fanPowerW() * share;
            double highTurbine = p.highTurbinePowerW() * share, compressorPower = p.compressorPowerW() * share;
            // The starter drives only the core spool, and only while ignition is on, the engine is
            // not yet running and the core is below cutout.
            boolean starter = ignition >= 0.5 && !running && nH < cutout;
            step.rotorTorque(0, Turbomachinery.spoolTorque(lowTurbine, fanPower, wL),
                    -(lowTurbine + fanPower) / (wL * wL), false);
            step.rotorTorque(1, Turbomachinery.spoolTorque(highTurbine, compressorPower, wH)
                    + (starter ? JetRuntime.starter(c.starterTorqueNm(), nH, cutout) : 0.0),
                    -(highTurbine + compressorPower) / (wH * wH), false);

            double thrust = air.drowned() ? 0.0 : (rp != null ? rp.thrustN() : p.thrustN()) * share;
            step.force(new AppliedForce(AppliedForce.Kind.THRUST,
                    step.offset(new Vec3d(-halfLength, 0, 0)), step.axis(Vec3d.X).scale(thrust)));

            // Shown values and exhaust: the reheat temperature when lit, the core exhaust otherwise.
            if (reheat != null) {
                step.setInternal(STATE_REHEAT, reheatLit ? 1.0 : 0.0);
                step.show(0, reheatLit ? reheatInput : 0.0);
                step.show(1, nL);
            }
            // The nozzle state is taken from fan-stream total pressure over ambient.
            double[] nozzle = Exhaust.convergent(p.fanPressureRatio() * p.pt2() / flight.pressurePa());
            Exhaust.show(step, Exhaust.first(design), lit && !air.drowned(),
                    rp != null ? rp.temperatureK() : p.tt5(), nozzle[0], nozzle[1]);
            step.diagnostic("reheatK", rp == null ? 0.0 : rp.temperatureK());
            step.diagnostic("reheatFuelKgPerS", reheatFuel);

            // ---- Control ----
            boolean starting = lit && nH < coreIdle;
            double command = 0;
            if (lit) {
                // Throttle maps linearly from idle to the speed limit. For example, idle 0.6, max
                // 1.0, throttle 0.5 gives a target of 0.8.
                double target = c.idleFraction() + throttle * (c.maxSpeedFraction() - c.idleFraction());
                command = starting ? design.startCommand(m, flight, p, Math.min(schedule, coreIdle))
                        : design.command(m, flight, p, target);
            }
            // First-order lag on fuel with a 0.1 s time constant. At dt = 0.02 s it closes 20% of
            // the gap per step, and at dt ≥ 0.1 s it jumps straight to the command.
            fuel += (command - fuel) * Math.min(1.0, dt / 0.1);

            // Stored fuel resets to zero whenever the burner is out.
            step.setInternal(STATE_FUEL, lit ? fuel : 0.0);
            step.setInternal(STATE_LIT, burner);
            step.setInternal(STATE_SURGE, surge);
            step.setInternal(STATE_SCHEDULE, schedule);
            JetRuntime.keep(step, STATE_SOLUTION, p.solution());

            step.diagnostic("speedFraction", nL);
            step.diagnostic("coreSpeedFraction", nH);
            step.diagnostic("rpm", omegaL * 30.0 / Math.PI);
            step.diagnostic("coreRpm", omegaH * 30.0 / Math.PI);
            step.diagnostic("thrustN", thrust);
            step.diagnostic("fuelKgPerS", p.fuelKgPerS());
            step.diagnostic("turbineInletK", p.tt4());
            step.diagnostic("exhaustK", p.tt5());
            step.diagnostic("bypassRatio", p.bypassRatio());
            step.diagnostic("pressureRatio", p.overallPressureRatio());
            step.diagnostic("airflowKgPerS", p.airflowKgPerS());
            step.diagnostic("surgeMarginUsed", p.surgeMarginUsed());
            step.diagnostic("lit", lit ? 1.0 : 0.0);
            step.diagnostic("starter", starter ? 1.0 : 0.0);
            step.diagnostic("surging", surge > 0 ? 1.0 : 0.0);
        }
    }
}

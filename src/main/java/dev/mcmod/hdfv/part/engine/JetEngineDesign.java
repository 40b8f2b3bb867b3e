package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.HullDynamics;
import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.Gas;
import dev.mcmod.aerocore.api.engine.Reheat;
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
 * A single-spool turbojet: the {@link Turbojet} gas dynamics made a vehicle
 * part, with design feasibility checks, thrust along the engine axis, an
 * optional afterburner and a quasi-steady fuel controller with an
 * acceleration schedule.
 *
 * <p>The control tracks the fuel flow the target speed needs, clipped by the
 * turbine-inlet temperature limit and, when scheduled, by the surge margin.
 * Light-off and surge are plain state.</p>
 */
public record JetEngineDesign(String name,
                              JetInletDesign inlet,
                              CompressorDesign compressor,
                              CombustorDesign combustor,
                              TurbineDesign turbine,
                              JetNozzleDesign nozzle,
                              JetControlDesign control,
                              AfterburnerDesign afterburner) implements PartDesign {

    public static final String TYPE = "hdfv:jet_engine";

    /** Target turbine stage loading (work per stage over {@code U²}). */
    public static final double TURBINE_LOADING = 2.5;
    /** Beyond this the rotor cannot drive the compressor with the given stage count. */
    public static final double TURBINE_LOADING_LIMIT = 4.0;

    /** Scalar internal state: the fuel flow that gave the present state. */
    public static final int STATE_FUEL = 0;
    /** Scalar internal state: 0 dark, 1 lit, 2 running. */
    public static final int STATE_LIT = 1;
    /** Scalar internal state: surge seconds remaining. */
    public static final int STATE_SURGE = 2;
    /** Scalar internal state: the acceleration-schedule speed fraction. */
    public static final int STATE_SCHEDULE = 3;
    /** Scalar internal state: the reheat latch, 1 while lit. */
    public static final int STATE_REHEAT = 4;

    /** Shown value: the reheat lever while the reheat is lit. */
    public static final int SHOWN_REHEAT = 0;
    /** Shown value: the spool speed fraction. */
    public static final int SHOWN_SPEED = 1;

    public JetEngineDesign {
        Objects.requireNonNull(name, "name");
        // The loop reports every missing component under the same message "component", so the
        // message alone does not say which one was null.
        for (Object c : new Object[]{inlet, compressor, combustor, turbine, nozzle, control, afterburner}) {
            Objects.requireNonNull(c, "component");
        }
    }

    /** An engine with no afterburner. */
    public JetEngineDesign(String name, JetInletDesign inlet, CompressorDesign compressor,
                           CombustorDesign combustor, TurbineDesign turbine,
                           JetNozzleDesign nozzle, JetControlDesign control) {
        // The afterburner slot is never null: an engine without reheat carries the none()
        // placeholder, which the afterburner checks test through fitted().
        this(name, inlet, compressor, combustor, turbine, nozzle, control, AfterburnerDesign.none());
    }

    public Set<String> acceptedFluids() {
        return control.acceptedFluids();
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** The conventional name of each component, keyed in a fixed order. */
    public Map<String, EngineComponent> components() {
        // A LinkedHashMap keeps this order. check() prefixes component issues in this order, and
        // parameters() writes the JSON keys in it, which also fixes the cache key in model().
        Map<String, EngineComponent> m = new LinkedHashMap<>();
        m.put("inlet", inlet);
        m.put("compressor", compressor);
        m.put("combustor", combustor);
        m.put("turbine", turbine);
        m.put("nozzle", nozzle);
        m.put("control", control);
        m.put("afterburner", afterburner);
        return m;
    }

    /** The cycle this design is: components plus the control's fuel and inlet model. */
    public Turbojet.Design cycle() {
        // A convergent-only nozzle is given an exit area ratio of 1.0 whatever its own ratio says.
        // Combustor pressure loss is passed on as the fraction retained.
        return new Turbojet.Design(compressor.pressureRatio(), compressor.airflowKgPerS(),
                compressor.polytropicEfficiency(), control.turbineInletK(),
                1.0 - combustor.pressureLoss(), combustor.efficiency(),
                turbine.polytropicEfficiency(), turbine.mechanicalEfficiency(),
                turbine.coolingBleed(), nozzle.pressureRetention(),
                nozzle.convergentDivergent(),
                nozzle.convergentDivergent() ? nozzle.exitAreaRatio() : 1.0,
                inlet.recovery(), inlet.kind(), control.fuelModel());
    }

    /** The point design, sized at sea-level static conditions. */
    public Turbojet.Sizing sizing() {
        return Turbojet.size(cycle(), Turbojet.Flight.sea(0));
    }

    /** Design spool speed in rad/s. */
    public double designSpeed() {
        // This converts rpm to rad/s: 15000 rpm gives 15000·π/30 ≈ 1570.8 rad/s.
        return compressor.designRpm() * Math.PI / 30.0;
    }

    /** Turbine rotor tip speed at design. */
    public double turbineTipSpeed() {
        return Turbomachinery.tipSpeed(turbine.tipDiameterM(), compressor.designRpm());
    }

    /** The spool's rotational inertia: compressor plus turbine rotors, kg·m². */
    public double spoolInertia() {
        return compressor.rotorInertia() + turbine.rotorInertia();
    }

    /** Length, metres: the sum of the component lengths. */
    public double length() {
        double c = compressor.lengthM();
        // Each turbine stage is taken as a tenth of the tip diameter long: a 0.6 m tip with 2
        // stages adds 0.12 m.
        double stageLength = 0.1 * turbine.tipDiameterM() * turbine.stages();
        return inlet.lengthM() + c + combustor.addedLengthM()
                + stageLength + nozzle.tailpipeLengthM();
    }

    /** Outer diameter, metres: the widest of compressor tips, turbine tips and combustor casing, plus a tenth. */
    public double diameter() {
        // The widest of the three is taken, plus 10%: a 0.8 m widest section gives 0.88 m.
        return Math.max(Math.max(compressor.tipDiameterM(),
                turbine.tipDiameterM()), combustor.casingDiameterM()) * 1.1;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();

        // Components first: nothing else can be computed from invalid components.
        for (Map.Entry<String, EngineComponent> e : components().entrySet()) {
            for (DesignIssue i : e.getValue().check()) {
                issues.add(i.under(e.getKey()));
            }
        }
        // Any INVALID component issue stops the check here. Sizing and the later checks would
        // otherwise run on parameters already known to be out of range.
        if (issues.stream().anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID)) {
            return issues;
        }

        // The point design: a mismatched specification fails to size.
        Turbojet.Sizing s;
        try {
            s = sizing();
        } catch (IllegalArgumentException e) {
            issues.add(DesignIssue.invalid("cycle", e.getMessage()));
            return issues;
        }
        Turbojet.Point p = s.point();

        // Blade temperature against the alloy.
        double t3 = p.tt3();
        double metal = turbine.metalTemperature(control.turbineInletK(), t3);
        if (metal > turbine.material().serviceTemperatureK()) {
            issues.add(DesignIssue.invalid("control.turbineInletK",
                    "The turbine blades would run above their material's service temperature (cooled, "
                            + "they take up to " + Math.round(turbine.maxInletTemperature(t3)) + " K)"));
        }
        if (p.tt5() > nozzle.material().serviceTemperatureK()) {
            issues.add(DesignIssue.invalid("nozzle.material",
                    "The tailpipe material cannot take the " + Math.round(p.tt5()) + " K exhaust"));
        }

        // The afterburner: liner and nozzle at full reheat behind this engine's exhaust.
        if (afterburner.fitted()) {
            double liner = afterburner.linerTemperature(afterburner.maxTemperatureK(), p.tt5());
            if (liner > afterburner.material().serviceTemperatureK()) {
                issues.add(DesignIssue.invalid("afterburner.material",
                        "The film-cooled liner would run at " + Math.round(liner)
                                + " K, above its material's service temperature"));
            }
            // The variable nozzle's petals sit behind the reheat; the same
            // liner temperature bounds them.
            if (liner > nozzle.material().serviceTemperatureK()) {
                issues.add(DesignIssue.invalid("nozzle.material",
                        "The variable nozzle's petals would run at " + Math.round(liner)
                                + " K with the afterburner lit"));
            }
        }

        // Aero: inlet capture versus the airflow, turbine stage loading against
        // what the rotor can deliver and what its disc can stand.
        double flux = compressor.airflowKgPerS() / inlet.captureAreaM2();
        // Above 241 kg/s per m² of capture area the inlet is reported invalid. Below that, only
        // the 0–219 band is checked as a range.
        if (flux > 241.0) {
            issues.add(DesignIssue.invalid("inlet.captureAreaM2",
                    "The inlet is too small: it chokes below the design airflow"));
        } else {
            DesignIssue.range(issues, "inletFlux", flux, 0, 219, "inlets sized for Mach 0.5-0.7 at the face");
        }

        double ut = turbineTipSpeed();
        // Turbine work per unit airflow: the shared spool power / (eta * W * (1 - bleed)).
        double wt = p.turbinePowerW()
                / (turbine.mechanicalEfficiency() * p.airflowKgPerS() * (1.0 - turbine.coolingBleed()));
        double loading = Turbomachinery.stageLoading(wt, turbine.stages(), ut);
        // Loading above 4.0 is invalid. Between 2.5 and 4.0 the range check only flags an
        // extrapolation.
        if (loading > TURBINE_LOADING_LIMIT) {
            issues.add(DesignIssue.invalid("turbine.stages",
                    "Too few turbine stages or too slow a spool: stage loading " + loading));
        } else {
            DesignIssue.range(issues, "turbineStageLoading", loading, 0, TURBINE_LOADING,
                    "turbine stage loadings, Smith's chart");
        }

        double stress = turbine.discStress(ut);
        if (stress > turbine.material().yieldPa()) {
            issues.add(DesignIssue.invalid("turbine.tipDiameterM",
                    "The turbine rotor would yield at this tip speed"));
        } else {
            // The stress is recorded as a fraction of yield. 0.7 of yield passes the yield test
            // but falls outside the 0–2/3 range.
            DesignIssue.range(issues, "turbineDiscStressOverYield",
                    stress / turbine.material().yieldPa(), 0,
                    2.0 / 3.0, "rotors kept under two thirds of yield (cold strength)");
        }

        return issues;
    }

    /** Total engine mass in kilograms. */
    public double totalMassKg() {
        // Nozzle and afterburner masses scale with the sized nozzle throat.
        double throat = sizing().nozzleThroatM2();
        return inlet.massKg() + compressor.massKg() + combustor.massKg()
                + turbine.massKg() + nozzle.massFor(throat)
                + control.massFor(compressor.airflowKgPerS())
                + afterburner.massFor(throat);
    }

    public Map<String, Object> parameters() {
        // Each component nested as its own JSON object.
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, EngineComponent> e : components().entrySet()) {
            m.put(e.getKey(), e.getValue().toJson());
        }
        return m;
    }

    /** Reads a design, building every component through its own reader. */
    public static PartDesign read(Fields f) {
        return new JetEngineDesign(
                f.string("name", "jet"),
                component(f, "inlet", JetInletDesign::read),
                component(f, "compressor", CompressorDesign::read),
                component(f, "combustor", CombustorDesign::read),
                component(f, "turbine", TurbineDesign::read),
                component(f, "nozzle", JetNozzleDesign::read),
                component(f, "control", JetControlDesign::read),
                // Absent means no afterburner.
                f.has("afterburner")
                        ? component(f, "afterburner", AfterburnerDesign::read)
                        : AfterburnerDesign.none());
    }

    private static <T> T component(Fields f, String key, BiFunction<String, Fields, T> reader) {
        Fields c = f.child(key);
        // The component's name defaults to its key. Its parameters may sit under a nested
        // "parameters" object or directly in the component object.
        return reader.apply(c.string("name", key),
                c.has("parameters") ? c.child("parameters") : c);
    }

    // ---------------------------------------------------------------- compiled

    @Override
    public Part compile() {
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        // Only EXTRAPOLATION issues are kept: throwIfInvalid has already rejected any design with
        // an INVALID one.
        return new Compiled(this, issues.stream()
                .filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION)
                .toList());
    }

    /** The point design and its running-line family. */
    public record Model(Turbojet.Sizing sizing, Turbojet.RunningLines lines) {}

    /** Recently modelled designs, least recently used evicted beyond 32. */
    private static final Map<String, Model> MODELS = Collections.synchronizedMap(
            new LinkedHashMap<String, Model>(8, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Model> e) {
                    // The map is in access order (the third constructor argument is true), so this
                    // evicts the least recently read entry once the map holds 33.
                    return size() > 32;
                }
            });

    /** The modelled design: sizing and running lines, cached by the design's JSON. */
    public Model model() {
        // Equal designs write equal JSON and so share one Model. The key is rebuilt on every call,
        // so Compiled holds the result itself.
        String key = Json.write(toJson());
        Model m = MODELS.get(key);
        if (m == null) {
            Turbojet.Sizing s = sizing();
            m = new Model(s, Turbojet.runningLines(s));
            MODELS.put(key, m);
        }
        return m;
    }

    private static final class Compiled implements Part {
        private final JetEngineDesign design;
        private final List<DesignIssue> issues;
        private final MassProperties mass;
        private final double inertia;
        private final double omegaDesign;
        private final double halfLength;

        /** The modelled design, fetched lazily on first use. */
        private volatile Model model;

        Compiled(JetEngineDesign design, List<DesignIssue> issues) {
            this.design = design;
            this.issues = issues;
            double m = design.totalMassKg();
            double length = design.length();
            double d = design.diameter();
            this.mass = MassProperties.of(m, Vec3d.ZERO,
                    InertiaTensor.box(m, new Vec3d(length, d, d)));
            this.inertia = design.spoolInertia();
            this.omegaDesign = design.designSpeed();
            this.halfLength = length / 2.0;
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
        public List<Rotor> rotors() {
            return List.of(new Rotor(Vec3d.X, inertia, true));
        }

        @Override
        public List<String> inputs() {
            // The reheat lever exists only when an afterburner does.
            return design.afterburner().fitted()
                    ? List.of("throttle", "ignition", "reheat")
                    : List.of("throttle", "ignition");
        }

        /** Fuel, light-off, surge, schedule — plus the reheat latch when fitted. */
        @Override
        public int internalStates() {
            // The count must cover the STATE_ indices. Fuel, lit, surge and schedule use 0–3, and
            // the reheat latch at 4 exists only when fitted.
            return design.afterburner().fitted() ? 5 : 4;
        }

        /** Three always, plus reheat lever and spool speed when fitted. */
        @Override
        public int shownValues() {
            // The two reheat slots (SHOWN_REHEAT and SHOWN_SPEED) are counted only when an
            // afterburner is fitted.
            return (design.afterburner().fitted() ? 2 : 0) + Exhaust.COUNT;
        }

        /** Builds the model ahead of the first step. */
        @Override
        public void warmUp() {
            model();
        }

        Model model() {
            Model m = model;
            if (m == null) {
                synchronized (this) {
                    // This is double-checked locking on the volatile field: concurrent first calls
                    // build the model once, and later calls read it without locking.
                    if (model == null) {
                        model = design.model();
                    }
                    return model;
                }
            }
            return m;
        }

        @Override
        public void loads(PartStep step) {
            Model m = model();
            Turbojet.Sizing s = m.sizing();
            JetControlDesign c = design.control();
            double dt = step.dt();
            Vec3d inletPoint = new Vec3d(halfLength, 0, 0);
            Vec3d axis = step.axis(Vec3d.X);

            HullDynamics.Water sample = step.environment().point(step.point(inletPoint));
            FluidState air = sample.air();
            // Submerged: the duct inhales water, and an air engine does not run
            // in it.
            boolean drowned = sample.hasWater()
                    && step.point(inletPoint).y() < sample.surfaceY();
            // Quasi-steady gas dynamics take only flight state, so static
            // temperature and pressure are recovered from the sampled air here.
            double staticTemperatureK = air.speedOfSoundMps() * air.speedOfSoundMps()
                    / (1.4 * Gas.AIR.gasConstant());
            double staticPressurePa = air.densityKgPerM3() * Gas.AIR.gasConstant() * staticTemperatureK;
            double airspeedMps = Math.max(0, step.velocity(inletPoint)
                    .subtract(air.velocity()).dot(axis)); // relative: wind eats the ram

            Turbojet.Flight flight = new Turbojet.Flight(
                    staticTemperatureK, staticPressurePa, airspeedMps);

            double omega = step.rotorSpeed(0);
            // Reverse rotation reads as a stopped spool, so n is never negative.
            double n = Math.max(0, omega / omegaDesign);
            double throttle = Math.clamp(step.input("throttle", 0), 0, 1);
            double ignition = step.input("ignition", 1);

            double fuel = Math.max(0, step.internal(JetEngineDesign.STATE_FUEL));
            // The surge timer counts down by dt and stops at zero. It is restarted below while the
            // margin is still exceeded.
            double surge = Math.max(0, step.internal(JetEngineDesign.STATE_SURGE) - dt);
            double cutout = JetRuntime.cutout(c.idleFraction());
            int burner = JetRuntime.burner(
                    step.internal(JetEngineDesign.STATE_LIT), ignition, JetRuntime.fed(step),
                    drowned, n, c.lightOffFraction(), cutout);
            boolean lit = burner > 0;
            boolean running = burner > 1;

            // Acceleration schedule: a speed fraction rising at the start rate.
            double schedule = JetRuntime.schedule(
                    step.internal(JetEngineDesign.STATE_SCHEDULE), n, c.startRate(), dt, lit);

            // Fuel control: track the target along the running line, then clip
            // to the turbine-inlet and surge limits.
            Turbojet.RunningLines lines = m.lines();
            double command = 0;
            if (lit) {
                // Example: idle 0.6, maximum 1.0 and throttle 0.5 give a target speed fraction of
                // 0.8.
                double target = c.idleFraction()
                        + throttle * (c.maxSpeedFraction() - c.idleFraction());
                // Below idle the schedule caps the target.
                if (n < c.idleFraction()) {
                    target = Math.min(target, schedule);
                }
                double here = Turbojet.lineFuel(s, lines, flight, n);
                double toward = Turbojet.lineFuel(s, lines, flight, target);
                // The speed trim is 1.5 times the speed error in design fuel flows: n = 0.7 with
                // target 0.8 adds 0.15 of the design fuel flow.
                command = toward + SPEED_GAIN * (target - n) * s.point().fuelKgPerS();
                double maxFuel = Turbojet.fuelForTurbineInlet(
                        s, lines, flight, n, c.turbineInletK());
                if (c.accelerationSchedule()) {
                    // Hold surge margin back for transients.
                    double allowed = design.compressor().surgeMargin()
                            * (1.0 - c.surgeReserve());
                    maxFuel = Math.min(maxFuel,
                            Turbojet.fuelForSurgeMargin(s, lines, flight, n, allowed));
                }
                // The floor is half the running-line fuel at the present speed. The upper bound is
                // raised to at least that floor, because Math.clamp throws when min exceeds max.
                command = Math.clamp(command, 0.5 * here, Math.max(0.5 * here, maxFuel));
                if (n > c.maxSpeedFraction() * 1.01) {
                    command = 0.5 * here; // over-speed: pull the fuel
                }
            }
            // Fuel-line lag, and nothing to burn without fire.
            double alpha = Math.min(1.0, dt / JetEngineDesign.FUEL_LAG);
            fuel += (command - fuel) * alpha;
            if (!lit) {
                fuel = 0;
            }

            Turbojet.Point p = Turbojet.quasiSteady(s, lines, flight, n,
                    drowned ? 0 : fuel);

            // Reheat: only with the engine running, the inlet dry and the
            // spool near its top speed.
            Reheat.Design reheat = design.afterburner().reheat();
            double reheatInput = Math.clamp(step.input("reheat", 0), 0, 1);
            double top = c.maxSpeedFraction();
            // Hysteresis around the speed threshold, so the reheat does not
            // flutter between lit and dead.
            boolean reheatLit = reheat != null && running && !drowned
                    && reheatInput > 0.02
                    && n >= (step.internal(JetEngineDesign.STATE_REHEAT) > 0.5
                            ? JetEngineDesign.REHEAT_OFF : JetEngineDesign.REHEAT_ON) * top;
            Reheat.Point rp = null;
            if (reheatLit) {
                // The lever sets the reheat temperature between the dry
                // exhaust and the afterburner's maximum.
                double cap = p.tt5()
                        + reheatInput * (reheat.maxTemperatureK() - p.tt5());
                rp = Reheat.turbojet(s, p, flight, reheat, cap);
            }
            double reheatFuel = rp == null ? 0 : rp.fuelKgPerS();
            // Dry and reheat fuel are drawn together. A drowned engine draws none.
            JetRuntime.burn(step, c.acceptedFluids(), ignition,
                    drowned ? 0 : fuel + reheatFuel);

            // A surge is declared when the used margin exceeds the compressor's design margin. It
            // then lasts SURGE_TIME (0.6 s) beyond the last step that exceeded it.
            if (lit && p.surgeMarginUsed() > design.compressor().surgeMargin()) {
                surge = JetEngineDesign.SURGE_TIME;
            }
            // While surging, turbine power, compressor power and thrust are all scaled by the same
            // share.
            double share = surge > 0 ? JetRuntime.SURGE_SHARE : 1.0;

            // Torque: gas torque at the modelled spool speed, with a floor on
            // the speed so it stays finite as the engine winds down.
            double turbine = p.turbinePowerW() * share;
            double compressor = p.compressorPowerW() * share;
            // The speed is floored at 5% of design speed: at 1570.8 rad/s design, torque is
            // computed at no less than 78.5 rad/s.
            double w = Math.max(omega, 0.05 * omegaDesign);
            double torque = Turbomachinery.spoolTorque(turbine, compressor, w);
            // Starter: cranks the spool up to the cut-out fraction.
            boolean starter = ignition >= 0.5 && !running && n < cutout;
            if (starter) {
                torque += JetRuntime.starter(c.starterTorqueNm(), n, cutout);
            }
            // This is the slope of torque against speed if the powers are held fixed (P/ω gives
            // −P/ω²), evaluated at the same floored speed.
            double slope = -(turbine + compressor) / (w * w);
            step.rotorTorque(0, torque, slope, false);

            // Thrust along the engine axis, applied at the aft end so that a
            // mount off the centreline pitches the hull.
            double thrust = drowned ? 0 : (rp != null ? rp.thrustN() : p.thrustN()) * share;
            step.force(new AppliedForce(AppliedForce.Kind.THRUST,
                    step.offset(new Vec3d(-halfLength, 0, 0)),
                    axis.scale(thrust)));

            step.setInternal(JetEngineDesign.STATE_FUEL, fuel);
            step.setInternal(JetEngineDesign.STATE_LIT, burner);
            step.setInternal(JetEngineDesign.STATE_SURGE, surge);
            step.setInternal(JetEngineDesign.STATE_SCHEDULE, schedule);
            // The latch and the two reheat shown values are written only when a reheat model is
            // present, matching the extra state and shown slots counted above.
            if (reheat != null) {
                // Reheat latch, lever while lit, and the spool speed.
                step.setInternal(JetEngineDesign.STATE_REHEAT, reheatLit ? 1.0 : 0.0);
                step.show(JetEngineDesign.SHOWN_REHEAT, reheatLit ? reheatInput : 0);
                step.show(JetEngineDesign.SHOWN_SPEED, n);
            }

            double exitK = rp != null ? rp.temperatureK() : p.tt5();
            double exitSpeed = rp != null ? rp.exitSpeedMps() : p.exitSpeedMps();
            Exhaust.show(step, Exhaust.first(design), lit && !drowned, exitK,
                    Exhaust.machFromSpeed(exitSpeed, exitK),
                    p.exitPressurePa() / staticPressurePa);

            step.diagnostic("reheatK", rp == null ? 0 : rp.temperatureK());
            step.diagnostic("reheatFuelKgPerS", reheatFuel);
            step.diagnostic("speedFraction", n);
            step.diagnostic("rpm", omega * 30.0 / Math.PI);
            step.diagnostic("thrustN", thrust);
            step.diagnostic("fuelKgPerS", fuel);
            step.diagnostic("turbineInletK", p.tt4());
            step.diagnostic("exhaustK", p.tt5());
            step.diagnostic("pressureRatio", p.pressureRatio());
            step.diagnostic("airflowKgPerS", p.airflowKgPerS());
            step.diagnostic("surgeMarginUsed", p.surgeMarginUsed());
            step.diagnostic("lit", lit ? 1 : 0);
            step.diagnostic("starter", starter ? 1 : 0);
            step.diagnostic("surging", surge > 0 ? 1 : 0);
        }
    }

    static final double FUEL_LAG = 0.1;
    static final double SURGE_TIME = 0.6;

    /** Fuel trim gain on the speed error, in units of the design fuel flow. */
    static final double SPEED_GAIN = 1.5;

    /** Speed fractions of the maximum: the reheat lights at REHEAT_ON and, once lit, holds down to REHEAT_OFF. */
    public static final double REHEAT_ON = 0.90;
    public static final double REHEAT_OFF = 0.85;
}

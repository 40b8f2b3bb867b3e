/*
 * Models a turbo-ramjet engine as eight component designs. It turns their parameters into
 * cycle-model design points through core(), cycle() and sizing(), and derives the engine's length,
 * diameter, mass and spool data from them. check() runs the component checks first and sizes the
 * cycle only when none of them is invalid, then tests temperatures at the design point. compile()
 * wraps a valid design in Compiled, which computes its mass properties once and lazily takes a
 * shared Model from a small cache keyed by the design's JSON text. Compiled.loads runs each
 * physics step: it reads the five internal states, schedules fuel and reheat, evaluates the
 * quasi-steady cycle, applies spool torque and thrust, and writes the states back for the next
 * step.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.Reheat;
import dev.mcmod.aerocore.api.engine.TurboRamjet;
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

/**
 * A turbo-ramjet, assembled from parts: an inlet, a compressor, a combustor, a turbine, a
 * jet nozzle, a control system, an afterburner, and a bypass.
 */
public record TurboRamjetDesign(String name,
                                SupersonicInletDesign inlet,
                                CompressorDesign compressor,
                                CombustorDesign combustor,
                                TurbineDesign turbine,
                                JetNozzleDesign nozzle,
                                JetControlDesign control,
                                AfterburnerDesign afterburner,
                                BypassDesign bypass) implements PartDesign {

    /** The type id of this design. */
    public static final String TYPE = "hdfv:turbo_ramjet";

    /** Creates a checked design. */
    public TurboRamjetDesign {
        Objects.requireNonNull(name, "name");
        // A null in any of the eight slots fails with the same message "component", so the message
        // does not say which slot was null.
        for (var component : new Object[]{inlet, compressor, combustor, turbine, nozzle,
                control, afterburner, bypass}) {
            Objects.requireNonNull(component, "component");
        }
    }

    /** The control system's accepted fluids. */
    public Set<String> acceptedFluids() {
        return control.acceptedFluids();
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** The components by id. */
    public Map<String, EngineComponent> components() {
        // A new insertion-ordered map is built on each call, so check() reports issues and
        // parameters() writes components in this fixed order.
        Map<String, EngineComponent> m = new LinkedHashMap<>();
        m.put("inlet", inlet);
        m.put("compressor", compressor);
        m.put("combustor", combustor);
        m.put("turbine", turbine);
        m.put("nozzle", nozzle);
        m.put("control", control);
        m.put("afterburner", afterburner);
        m.put("bypass", bypass);
        return m;
    }

    /** The turbojet core as design points. */
    public Turbojet.Design core() {
        // The combustor's pressure loss is passed as a retention of 1 − loss, so a loss of 0.05
        // becomes 0.95. The exit area ratio only counts for a convergent-divergent nozzle; a
        // convergent one gets 1.0.
        return new Turbojet.Design(
                compressor.pressureRatio(), compressor.airflowKgPerS(),
                compressor.polytropicEfficiency(),
                control.turbineInletK(),
                1.0 - combustor.pressureLoss(), combustor.efficiency(),
                turbine.polytropicEfficiency(), turbine.mechanicalEfficiency(),
                turbine.coolingBleed(),
                nozzle.pressureRetention(),
                nozzle.convergentDivergent(),
                nozzle.convergentDivergent() ? nozzle.exitAreaRatio() : 1.0,
                inlet.subsonicRecovery(), Turbojet.Inlet.RAMP,
                control.fuelModel());
    }

    /** The turbo-ramjet as cycle-model design points. */
    public TurboRamjet.Design cycle() {
        var ab = afterburner;
        // Wraps the core with the afterburner's reheat limits, the inlet's own design and capture
        // area, and the bypass schedule between its open and full Mach numbers.
        return new TurboRamjet.Design(core(),
                new Reheat.Design(ab.maxTemperatureK(), ab.efficiency(),
                        ab.inletMach(), ab.maxThroatRatio()),
                inlet.design(), inlet.captureAreaM2(),
                bypass.openMach(), bypass.fullMach(), bypass.maxRatio(),
                bypass.bleedShare(), bypass.ductRecovery());
    }

    /** The engine at its design point. */
    public TurboRamjet.Sizing sizing() {
        // Can throw IllegalArgumentException for a cycle that cannot be sized; check() turns that
        // into an invalid "cycle" issue, while totalMassKg() and model() let it propagate.
        return TurboRamjet.size(cycle());
    }

    /** The design spool speed, in radians per second. */
    public double designSpeed() {
        // Converts rpm to rad/s by multiplying by 2π/60 = π/30, so 30000 rpm gives about 3141.6
        // rad/s.
        return compressor.designRpm() * Math.PI / 30.0;
    }

    /** The spool's inertia, in kilogram‑square metres. */
    public double spoolInertia() {
        // The compressor and turbine share one spool, so their rotor inertias simply add.
        return compressor.rotorInertia() + turbine.rotorInertia();
    }

    /** The engine's length, in metres. */
    public double length() {
        // Each turbine stage is counted as 0.1 of the turbine tip diameter in length, so a 0.8 m
        // tip with 2 stages adds 0.16 m.
        return inlet.lengthM() + compressor.lengthM() + combustor.addedLengthM()
                + 0.1 * turbine.tipDiameterM() * turbine.stages()
                + afterburner.lengthM() + nozzle.tailpipeLengthM();
    }

    /** The engine's diameter, in metres. */
    public double diameter() {
        // Takes the largest of the compressor, turbine and inlet capture diameters and adds 15 %,
        // so a largest diameter of 1.0 m gives 1.15 m.
        return Math.max(Math.max(compressor.tipDiameterM(), turbine.tipDiameterM()),
                inlet.captureDiameterM()) * 1.15;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // Each component's issues are re-keyed under its id, such as "turbine", so the field paths
        // name the component they came from.
        for (var e : components().entrySet())
            for (var i : e.getValue().check()) issues.add(i.under(e.getKey()));

        // A turbo-ramjet burns its bypass air in the afterburner: no afterburner, no engine.
        if (!afterburner.fitted()) {
            issues.add(DesignIssue.invalid("afterburner.fitted", "A turbo-ramjet burns its "
                    + "bypass air in its afterburner: it needs one"));
        }

        // A convergent nozzle is flagged as outside the usual range for turbo-ramjets.
        if (!nozzle.convergentDivergent()) {
            // The value 0 is tested against the range [1, 1], so this call always reports when it
            // is reached.
            DesignIssue.range(issues, "nozzleConvergentDivergent", 0, 1, 1,
                    "turbo-ramjets (a convergent nozzle wastes the high pressure ratio)");
        }
        // The cycle is sized only after every component passes; invalid inputs stop here and
        // return the issues found so far.
        if (issues.stream().anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID)) return issues;

        final TurboRamjet.Sizing s;
        try {
            // A sizing failure becomes an invalid issue carrying the exception's message, and the
            // method returns because every later check needs the design point.
            s = sizing();
        } catch (IllegalArgumentException unsized) {
            issues.add(DesignIssue.invalid("cycle", unsized.getMessage()));
            return issues;
        }
        Turbojet.Point p = s.core().point();
        // The blade metal temperature is derived from the control's turbine inlet temperature and
        // the design point's tt3, then compared with the turbine material's limit.
        if (turbine.metalTemperature(control.turbineInletK(), p.tt3())
                > turbine.material().serviceTemperatureK()) {
            issues.add(DesignIssue.invalid("control.turbineInletK", "The turbine blades would run "
                    + "above their material's service temperature"));
        }

        // The inlet's skin takes the ram air of the design Mach number.
        double ram = RamjetDesign.flight(inlet.designMach(), 24000).totalTemperature();
        if (ram > inlet.material().serviceTemperatureK()) {
            issues.add(DesignIssue.invalid("inlet.material", "The inlet's skin cannot take the "
                    + Math.round(ram) + " K ram air at its design Mach number"));
        }
        // The same ram air reaches the compressor face.
        if (ram > compressor.material().serviceTemperatureK()) {
            // The compressor case is reported through DesignIssue.range with the compressor
            // material's service temperature as the upper bound, not as an invalid issue like the
            // inlet case.
            DesignIssue.range(issues, "compressorInletK", ram, 0,
                    compressor.material().serviceTemperatureK(),
                    "the compressor's material at the design Mach number");
        }

        // The liner temperature comes from the afterburner's maximum temperature and the core's
        // design tt5, and the same figure is also tested against the nozzle's material.
        double liner = afterburner.linerTemperature(afterburner.maxTemperatureK(), p.tt5());
        if (liner > afterburner.material().serviceTemperatureK()) {
            issues.add(DesignIssue.invalid("afterburner.material", "The film-cooled liner "
                    + "would run at " + Math.round(liner)
                    + " K, above its material's service temperature"));
        }
        if (liner > nozzle.material().serviceTemperatureK()) {
            issues.add(DesignIssue.invalid("nozzle.material", "The variable nozzle's petals "
                    + "would run at " + Math.round(liner) + " K with the afterburner lit"));
        }
        return issues;
    }

    /** The length of the core (compressor, combustor and turbine), in metres. */
    public double coreLengthM() {
        // Uses the same core terms as length(), without the inlet, afterburner and tailpipe.
        return compressor.lengthM() + combustor.addedLengthM()
                + 0.1 * turbine.tipDiameterM() * turbine.stages();
    }

    /** The engine's mass, in kilograms. */
    public double totalMassKg() {
        // Sizes the cycle again on each call. The core nozzle throat area scales both the nozzle
        // and afterburner masses, the control mass follows the compressor airflow, and the bypass
        // mass follows the compressor diameter and the core length.
        double throatAreaM2 = sizing().core().nozzleThroatM2();
        return inlet.massKg() + compressor.massKg() + combustor.massKg() + turbine.massKg()
                + nozzle.massFor(throatAreaM2) + control.massFor(compressor.airflowKgPerS())
                + afterburner.massFor(throatAreaM2)
                + bypass.massFor(compressor.tipDiameterM(), coreLengthM());
    }

    public Map<String, Object> parameters() {
        // Each component is written under its id in components() order, which makes the JSON text
        // that model() uses as its cache key.
        Map<String, Object> m = new LinkedHashMap<>();
        for (var e : components().entrySet()) m.put(e.getKey(), e.getValue().toJson());
        return m;
    }

    /** Reads a design from JSON. */
    public static PartDesign read(Fields f) {
        // A missing name defaults to "turbo-ramjet"; each component is read from the field of its
        // id by TurbofanDesign.component.
        return new TurboRamjetDesign(f.string("name", "turbo-ramjet"),
                TurbofanDesign.component(f, "inlet", SupersonicInletDesign::read),
                TurbofanDesign.component(f, "compressor", CompressorDesign::read),
                TurbofanDesign.component(f, "combustor", CombustorDesign::read),
                TurbofanDesign.component(f, "turbine", TurbineDesign::read),
                TurbofanDesign.component(f, "nozzle", JetNozzleDesign::read),
                TurbofanDesign.component(f, "control", JetControlDesign::read),
                TurbofanDesign.component(f, "afterburner", AfterburnerDesign::read),
                TurbofanDesign.component(f, "bypass", BypassDesign::read));
    }

    @Override
    public Part compile() {
        // Only EXTRAPOLATION issues are kept on the compiled part; invalid issues go to
        // DesignException.throwIfInvalid first.
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        return new Compiled(this,
                issues.stream().filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION).toList());
    }

    /** The design's cached model. */
    public record Model(TurboRamjet.Sizing sizing, Turbojet.RunningLines lines) {}

    /**
     * An access-ordered LinkedHashMap whose removeEldestEntry trims it above 16 entries forms an
     * LRU cache. It is wrapped in a synchronized map because a read in access order also reorders
     * the entries.
     */
    private static final Map<String, Model> MODELS = Collections.synchronizedMap(
            new LinkedHashMap<String, Model>(8, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Model> eldest) {
                    return size() > 16;
                }
            });

    /** The fuel-flow state, in kilograms per second. */
    public static final int STATE_FUEL = 0;
    /** The burner state: above 0 while lit, above 1 while the core runs on its own. */
    public static final int STATE_LIT = 1;
    /** The surge-recovery clock, in seconds. */
    public static final int STATE_SURGE = 2;
    /** The start schedule's speed target. */
    public static final int STATE_SCHEDULE = 3;
    /** 1 while the afterburner burns. */
    public static final int STATE_REHEAT = 4;

    /** This engine's model; shared and immutable, safe to use from any thread. */
    public Model model() {
        // The synchronized map's computeIfAbsent holds its lock while the model is sized, so
        // concurrent callers wait instead of sizing twice, and equal designs share one Model.
        return MODELS.computeIfAbsent(Json.write(toJson()),
                key -> {
                    var s = sizing();
                    return new Model(s, Turbojet.runningLines(s.core()));
                });
    }

    /** A compiled and validated turbo-ramjet. */
    private static final class Compiled implements Part {

        private final TurboRamjetDesign design;
        private final List<DesignIssue> issues;
        private final MassProperties mass;
        private final double inertia;
        private final double omegaDesign;
        private final double halfLength;

        /**
         * Volatile so that the unlocked read in model() sees a fully published Model.
         */
        private volatile Model model;

        Compiled(TurboRamjetDesign design, List<DesignIssue> issues) {
            this.design = design;
            this.issues = issues;
            // Mass, length, diameter, spool inertia and design speed are computed once here. The
            // mass sits at the origin with the inertia of a box whose length runs along X.
            double m = design.totalMassKg();
            double length = design.length();
            double d = design.diameter();
            this.mass = MassProperties.of(m, Vec3d.ZERO, InertiaTensor.box(m,
                    new Vec3d(length, d, d)));
            this.inertia = design.spoolInertia();
            this.omegaDesign = design.designSpeed();
            this.halfLength = length / 2;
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
            // The single spool spins about the engine's X axis with the summed compressor and
            // turbine inertia.
            return List.of(new Rotor(Vec3d.X, inertia, true));
        }

        @Override
        public List<String> inputs() {
            return List.of("throttle", "ignition", "reheat");
        }

        @Override
        public int internalStates() {
            // One slot for each STATE_ constant, from STATE_FUEL (0) to STATE_REHEAT (4).
            return 5;
        }

        @Override
        public int shownValues() {
            // Slot 0 shows the reheat setting, slot 1 the speed fraction, and Exhaust.show writes
            // from slot 2 on.
            return 5;
        }

        @Override
        public void warmUp() {
            // Builds or fetches the shared model ahead of the first step, so loads() does not pay
            // for sizing.
            model();
        }

        Model model() {
            // Double-checked locking: the volatile field is read once into a local, and the lock
            // is taken only while the model is still unset.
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
            Turbojet.Sizing core = m.sizing().core();
            var c = design.control();
            double dt = step.dt();
            // Air is sampled at +halfLength on X, the end opposite the thrust point at
            // −halfLength.
            var air = JetRuntime.air(step, new Vec3d(halfLength, 0, 0));
            Turbojet.Flight flight = air.flight();
            boolean drowned = air.drowned();

            double omega = step.rotorSpeed(0);
            // Speed fraction of the design speed, floored at 0; 1570 rad/s against 3141.6 rad/s
            // gives 0.5.
            double n = Math.max(0, omega / omegaDesign);
            double throttle = Math.clamp(step.input("throttle", 0.0), 0.0, 1.0);
            double ignition = step.input("ignition", 1);
            double fuel = Math.max(0, step.internal(STATE_FUEL));
            // The surge-recovery clock counts down by dt each step and stops at 0.
            double surge = Math.max(0, step.internal(STATE_SURGE) - dt);

            double cutout = JetRuntime.cutout(c.idleFraction());
            // Per STATE_LIT, a burner value above 0 means lit and above 1 means the core runs on
            // its own.
            int burner = JetRuntime.burner(step.internal(STATE_LIT), ignition,
                    JetRuntime.fed(step), drowned, n, c.lightOffFraction(), cutout);
            boolean lit = burner > 0;     // The burner is lit.
            boolean running = burner > 1; // The core carries its own speed.
            double schedule = JetRuntime.schedule(step.internal(STATE_SCHEDULE), n,
                    c.startRate(), dt, lit);

            double command = 0;
            if (lit) {
                // The speed target runs linearly from idle to maximum; idle 0.6, maximum 1.0 and
                // throttle 0.5 give 0.8. Below idle, it is also capped by the start schedule.
                double target = c.idleFraction()
                        + throttle * (c.maxSpeedFraction() - c.idleFraction());
                if (n < c.idleFraction()) target = Math.min(target, schedule);
                double here = Turbojet.lineFuel(core, m.lines(), flight, n);
                // Feed-forward fuel for the target speed on the running line, plus a proportional
                // correction scaled by the design-point fuel flow.
                command = Turbojet.lineFuel(core, m.lines(), flight, target)
                        + JetRuntime.SPEED_GAIN * (target - n) * core.point().fuelKgPerS();
                // Fuel is capped by the turbine inlet temperature limit and, with an acceleration
                // schedule, by a reduced surge margin; a margin of 0.2 with a reserve of 0.25
                // allows 0.15.
                double maxFuel = Turbojet.fuelForTurbineInlet(core, m.lines(), flight, n,
                        c.turbineInletK());
                if (c.accelerationSchedule()) {
                    maxFuel = Math.min(maxFuel, Turbojet.fuelForSurgeMargin(
                            core, m.lines(), flight, n,
                            design.compressor().surgeMargin() * (1 - c.surgeReserve())));
                }
                // The lower bound is half the current line fuel, and the upper bound is never
                // below it, so the clamp range cannot invert. Above 101 % of maximum speed, fuel
                // drops to that floor.
                command = Math.clamp(command, 0.5 * here, Math.max(0.5 * here, maxFuel));
                if (n > c.maxSpeedFraction() * 1.01) command = 0.5 * here;
            }
            // A first-order lag with a 0.1 s time constant: at dt = 0.02 fuel closes 20 % of the
            // gap, and for dt ≥ 0.1 it jumps straight to the command.
            fuel += (command - fuel) * Math.min(1, dt / 0.1);
            if (!lit) fuel = 0;

            // The afterburner lights at 90% of the maximum spool speed and stays lit down
            // to 85%.
            double reheatInput = Math.clamp(step.input("reheat", 0.0), 0.0, 1.0);
            // Hysteresis: once lit, the reheat stays on down to 0.85 of maximum speed, but it
            // needs 0.9 to light. It also needs a running core, dry air and an input above 0.02.
            boolean reheatLit = running && !drowned && reheatInput > 0.02
                    && n >= (step.internal(STATE_REHEAT) > 0.5 ? 0.85 : 0.9)
                            * c.maxSpeedFraction();
            double maxReheat = design.afterburner().maxTemperatureK();

            // The first pass without reheat gives the core exit temperature; the reheat target
            // then lies between it and the maximum, so entry 1000 K, maximum 2000 K and input 0.5
            // give 1500 K.
            TurboRamjet.Point p = TurboRamjet.quasiSteady(m.sizing(), m.lines(),
                    flight, n, drowned ? 0 : fuel, 0);
            if (reheatLit) {
                double entry = p.core().tt5();
                double want = entry + reheatInput * (maxReheat - entry);
                p = TurboRamjet.quasiSteady(m.sizing(), m.lines(), flight, n, fuel, want);
            }
            // Drowned engines burn nothing; otherwise the point's total fuel flow is drawn through
            // the accepted fluids.
            JetRuntime.burn(step, c.acceptedFluids(), ignition, drowned ? 0 : p.fuelKgPerS());

            Turbojet.Point cp = p.core();
            // Overrunning the compressor's surge margin while lit restarts the recovery clock.
            // While it runs, spool powers and thrust are scaled by SURGE_SHARE.
            if (lit && cp.surgeMarginUsed() > design.compressor().surgeMargin()) surge = JetRuntime.SURGE_TIME;
            double share = surge > 0 ? JetRuntime.SURGE_SHARE : 1;
            double turbinePower = cp.turbinePowerW() * share;
            double compressorPower = cp.compressorPowerW() * share;
            // Speed is floored at 5 % of design speed so the torque and the −P/w² term stay finite
            // at standstill.
            double w = Math.max(omega, 0.05 * omegaDesign);
            double torque = Turbomachinery.spoolTorque(turbinePower, compressorPower, w);

            // The starter helps only with ignition on, the core not yet self-sustaining and speed
            // below the cutout.
            boolean starter = ignition >= 0.5 && !running && n < cutout;
            if (starter) torque += JetRuntime.starter(c.starterTorqueNm(), n, cutout);
            // The third argument, −(turbine + compressor power)/w², is the derivative of P/w with
            // respect to speed at fixed power.
            step.rotorTorque(0, torque, -(turbinePower + compressorPower) / (w * w), false);

            // Thrust acts at the rear end along the engine's X axis and is zero when drowned.
            double thrust = drowned ? 0 : p.thrustN() * share;
            step.force(new AppliedForce(AppliedForce.Kind.THRUST,
                    step.offset(new Vec3d(-halfLength, 0, 0)),
                    step.axis(Vec3d.X).scale(thrust)));

            // These values feed the next step's reads above; the reheat state is stored as 1 or 0
            // for the hysteresis test.
            step.setInternal(STATE_FUEL, fuel);
            step.setInternal(STATE_LIT, burner);
            step.setInternal(STATE_SURGE, surge);
            step.setInternal(STATE_SCHEDULE, schedule);
            step.setInternal(STATE_REHEAT, reheatLit ? 1 : 0);
            step.show(0, reheatLit ? reheatInput : 0);
            step.show(1, n);
            // With reheat lit, the exhaust shows the afterburner's temperature and speed instead
            // of the core's. The shown pressure ratio is core exit pressure over ambient.
            double exitK = reheatLit ? p.reheat().temperatureK() : cp.tt5();
            double exitSpeed = reheatLit ? p.reheat().exitSpeedMps() : cp.exitSpeedMps();
            Exhaust.show(step, 2, lit && !drowned, exitK,
                    Exhaust.machFromSpeed(exitSpeed, exitK),
                    cp.exitPressurePa() / flight.pressurePa());

            step.diagnostic("speedFraction", n);
            // Converts back to rpm, the inverse of designSpeed().
            step.diagnostic("rpm", omega * 30 / Math.PI);
            step.diagnostic("thrustN", thrust);
            step.diagnostic("fuelKgPerS", p.fuelKgPerS());
            step.diagnostic("bypassKgPerS", p.bypassAirflowKgPerS());
            step.diagnostic("coreKgPerS", p.coreAirflowKgPerS());
            step.diagnostic("reheatK", reheatLit ? p.reheat().temperatureK() : 0);
            step.diagnostic("mach", flight.mach());
            step.diagnostic("lit", lit ? 1 : 0);
            step.diagnostic("starter", starter ? 1 : 0);
            step.diagnostic("surging", surge > 0 ? 1 : 0);
        }
    }
}

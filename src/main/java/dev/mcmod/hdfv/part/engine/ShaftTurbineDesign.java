package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.FreeTurbine;
import dev.mcmod.aerocore.api.engine.Gas;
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
 * A shaft engine: a gas generator (inlet, compressor, combustor and turbine) followed by a free
 * power turbine that drives the output through a reduction gearbox, either a propeller
 * ({@linkplain #output() turboprop}) or a shaft (turboshaft).
 *
 * <p>The gas generator and the output are modelled as two separate rotors. The power turbine's
 * speed is set by whatever the output drives; the gas generator's speed is governed by the fuel
 * command, within the turbine inlet temperature, surge and gearbox torque limits.</p>
 */
public record ShaftTurbineDesign(String name, ShaftTurbineDesign.Output output, JetInletDesign inlet,
        CompressorDesign compressor, CombustorDesign combustor, TurbineDesign turbine,
        PowerTurbineDesign powerTurbine, ReductionGearboxDesign gearbox, JetNozzleDesign exhaust,
        JetControlDesign control) implements PartDesign {

    /** What the power turbine drives. */
    public enum Output { PROPELLER, SHAFT }

    public static final String TURBOPROP = "hdfv:turboprop";
    public static final String TURBOSHAFT = "hdfv:turboshaft";

    /** The power turbine speed fraction above which a turboprop drops back to idle. */
    public static final double OVERSPEED = 1.06;

    /**
     * The turboshaft governor's proportional gain on the output speed error, and the rate at
     * which its integral follows that error.
     */
    public static final double GOVERNOR_GAIN = 4.0;
    public static final double GOVERNOR_INTEGRAL = 2.0;

    public ShaftTurbineDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(output, "output");
        for (var component : new Object[] {inlet, compressor, combustor, turbine, powerTurbine,
                gearbox, exhaust, control}) Objects.requireNonNull(component, "component");
    }

    public Set<String> acceptedFluids() { return control.acceptedFluids(); }

    @Override public String type() {
        return output == Output.PROPELLER ? TURBOPROP : TURBOSHAFT;
    }

    public Map<String, EngineComponent> components() {
        Map<String, EngineComponent> m = new LinkedHashMap<>();
        m.put("inlet", inlet); m.put("compressor", compressor); m.put("combustor", combustor);
        m.put("turbine", turbine); m.put("powerTurbine", powerTurbine);
        m.put("gearbox", gearbox); m.put("exhaust", exhaust); m.put("control", control);
        return m;
    }

    /** The cycle the parts specify. */
    public FreeTurbine.Design cycle() {
        // The combustor's pressure loss is passed on as a retention, 1 minus the loss.
        Turbojet.Design gg = new Turbojet.Design(compressor.pressureRatio(),
                compressor.airflowKgPerS(),
                compressor.polytropicEfficiency(), control.turbineInletK(),
                1.0 - combustor.pressureLoss(), combustor.efficiency(),
                turbine.polytropicEfficiency(), turbine.mechanicalEfficiency(),
                turbine.coolingBleed(), exhaust.pressureRetention(), false, 1.0,
                inlet.recovery(), inlet.kind(), control.fuelModel());
        return new FreeTurbine.Design(gg, powerTurbine.polytropicEfficiency(),
                powerTurbine.designRpm(), powerTurbine.exhaustPressureRatio());
    }

    /** The cycle sized at sea level. */
    public FreeTurbine.Sizing sizing() {
        return FreeTurbine.size(cycle(), Turbojet.Flight.sea(0.0));
    }

    // ==================================================================================
    // Geometry, mass and inertia
    // ==================================================================================

    /** The speed the output goes at — the propeller's, a turboprop. */
    public double outputRpm() { return powerTurbine.designRpm() / gearbox.ratio(); }

    /** The gas generator's design speed in rad/s, the reference for its speed fraction. */
    public double gasGeneratorSpeed() { return compressor.designRpm() * Math.PI / 30.0; }

    /** The output rotor's inertia: the power turbine seen through the gearbox, plus the gearbox. */
    public double outputInertia() {
        double r = gearboxDiameter() / 2.0;
        // The power turbine's inertia is reflected through the ratio squared. Example: ratio 10
        // gives 100 times the power turbine's inertia.
        return powerTurbine.rotorInertia() * gearbox.ratio() * gearbox.ratio()
                + 0.05 * gearbox.massKg() * r * r;
    }

    /** The output rotor's momentum term, given to its rotor alongside the inertia. */
    public double outputMomentum() {
        double r = gearboxDiameter() / 2.0;
        return powerTurbine.rotorInertia() * gearbox.ratio()
                + 0.05 * gearbox.massKg() * r * r;
    }
    public double gasGeneratorInertia() { return compressor.rotorInertia() + turbine.rotorInertia(); }

    /** The torque at the output shaft for a given operating point. */
    public double designOutputTorque(FreeTurbine.Point p) {
        // Example: 250 N m, ratio 10 and efficiency 0.98 give 2450 N m.
        return p.shaftTorqueNm() * gearbox.ratio() * gearbox.efficiency();
    }

    /** Inlet, compressor, the combustor's added length, the two turbines' discs, gearbox, and
     * the tailpipe. */
    public double length() {
        // The gearbox term counts at most two meshes: 0.3 diameters for one mesh and 0.6 for two
        // or more.
        return inlet.lengthM() + compressor.lengthM() + combustor.addedLengthM()
                + 0.1 * turbine.tipDiameterM() * turbine.stages()
                + 0.1 * powerTurbine.tipDiameterM() * powerTurbine.stages()
                + 0.6 * gearboxDiameter() * Math.min(gearbox.meshes(), 2) / 2.0
                + exhaust.tailpipeLengthM();
    }

    /**
     * The gearbox scales as the cube root of its torque, anchored at 320 mm for 2200 N m. A
     * direct drive has no gearbox.
     */
    public double gearboxDiameter() {
        // Example: 17600 N m gives cbrt(8) = 2, so 0.64 m. With a diameter of zero, the gearbox
        // adds nothing to the length or the output inertia.
        return gearbox.direct() ? 0.0 : 0.32 * Math.cbrt(gearbox.ratedTorqueNm() / 2200.0);
    }

    public double diameter() {
        // The largest of the four casings and discs, plus 10%.
        return Math.max(Math.max(compressor.tipDiameterM(), turbine.tipDiameterM()),
                Math.max(combustor.casingDiameterM(), powerTurbine.tipDiameterM())) * 1.1;
    }

    // ==================================================================================
    // Validity
    // ==================================================================================

    @Override public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        for (var e : components().entrySet())
            for (DesignIssue i : e.getValue().check()) issues.add(i.under(e.getKey()));
        // Sizing needs valid components, so invalid component issues are returned before the cycle
        // is tried.
        if (issues.stream().anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID)) return issues;

        FreeTurbine.Sizing s;
        // A sizing failure is reported as an invalid "cycle" issue rather than thrown.
        try { s = sizing(); } catch (IllegalArgumentException e) {
            issues.add(DesignIssue.invalid("cycle", e.getMessage()));
            return issues;
        }
        var p = s.point();

        double t3 = p.tt3();
        if (turbine.metalTemperature(control.turbineInletK(), t3) > turbine.material().serviceTemperatureK())
            issues.add(DesignIssue.invalid("control.turbineInletK", "The turbine blades would run "
                    + "above their material's service temperature (cooled, they take up to "
                    + Math.round(turbine.maxInletTemperature(t3)) + " K)"));
        if (p.tt45() > powerTurbine.material().serviceTemperatureK())
            issues.add(DesignIssue.invalid("powerTurbine.material", "The power turbine cannot take "
                    + "the " + Math.round(p.tt45()) + " K gas between the turbines"));
        if (p.tt5() > exhaust.material().serviceTemperatureK())
            issues.add(DesignIssue.invalid("exhaust.material", "The exhaust cannot take the "
                    + Math.round(p.tt5()) + " K gas"));

        double flux = compressor.airflowKgPerS() / inlet.captureAreaM2();
        // The limits are in kg/s per m2 of capture area: above 241 the design is invalid, and
        // above 219 it is only flagged as extrapolation.
        if (flux > 241.0) issues.add(DesignIssue.invalid("inlet.captureAreaM2",
                "The inlet is too small: it chokes below the design airflow"));
        else DesignIssue.range(issues, "inletFlux", flux, 0.0, 219.0,
                "inlets sized for Mach 0.5-0.7 at the face");

        double air = compressor.airflowKgPerS();
        // The specific work is per kg of gas through the turbine, which is the airflow less the
        // cooling bleed.
        TurbofanDesign.turbine(issues, "turbine", turbine,
                p.turbinePowerW() / (turbine.mechanicalEfficiency() * air
                        * (1.0 - turbine.coolingBleed())), compressor.designRpm());

        double ut = powerTurbine.tipSpeed();
        // The power turbine's specific work uses the full airflow and the gas generator turbine's
        // mechanical efficiency.
        double loading = Turbomachinery.stageLoading(
                p.shaftPowerW() / (turbine.mechanicalEfficiency() * air),
                powerTurbine.stages(), ut);
        if (loading > 4.0) issues.add(DesignIssue.invalid("powerTurbine.stages",
                "Too few power turbine stages or too slow a turbine: stage loading " + loading));
        else DesignIssue.range(issues, "powerTurbineStageLoading", loading, 0.0, 2.5,
                "turbine stage loadings, Smith's chart");

        double stress = powerTurbine.discStress();
        if (stress > powerTurbine.material().yieldPa())
            issues.add(DesignIssue.invalid("powerTurbine.tipDiameterM",
                    "The power turbine would yield at this tip speed"));
        else DesignIssue.range(issues, "powerTurbineDiscStressOverYield",
                stress / powerTurbine.material().yieldPa(), 0.0, 2.0 / 3.0,
                "rotors kept under two thirds of yield");

        double torque = designOutputTorque(p);
        if (torque > gearbox.ratedTorqueNm())
            issues.add(DesignIssue.invalid("gearbox.ratedTorqueNm",
                    "The gearbox is rated below the engine's " + Math.round(torque) + " N m"));
        else DesignIssue.range(issues, "gearboxTorqueOverRating",
                torque / gearbox.ratedTorqueNm(), 0.5, 1.0, "gearboxes sized to their engine");

        if (output == Output.PROPELLER) DesignIssue.range(issues, "outputRpm",
                outputRpm(), 1000.0, 3000.0, "propeller speeds of turboprops");
        return issues;
    }

    /** The accessories' mass: the control's given mass, or an estimate from the gas power. */
    public double accessoriesMassKg() {
        // NaN means no mass was given.
        if (!Double.isNaN(control.massGivenKg())) return control.massGivenKg();
        double w = compressor.airflowKgPerS();
        double gasPower = w * (Gas.AIR.enthalpy(control.turbineInletK()) - Gas.AIR.enthalpy(288.15));
        // The factor saturates with airflow: at 1.5 kg/s it is about 0.63, and it tends to 1 at
        // large flows.
        return 2.3e-5 * gasPower * (1.0 - Math.exp(-(w / 1.5) * (w / 1.5)));
    }

    /** The components' masses plus the accessories. */
    public double totalMassKg() {
        double a8 = sizing().exhaustAreaM2();
        return inlet.massKg() + compressor.massKg() + combustor.massKg() + turbine.massKg()
                + powerTurbine.massKg() + gearbox.massKg() + exhaust.massFor(a8)
                + accessoriesMassKg();
    }

    public Map<String, Object> parameters() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (var e : components().entrySet()) m.put(e.getKey(), e.getValue().toJson());
        return m;
    }

    public static PartDesign readTurboprop(Fields f) {
        return read(f, Output.PROPELLER, "turboprop");
    }
    public static PartDesign readTurboshaft(Fields f) {
        return read(f, Output.SHAFT, "turboshaft");
    }

    private static PartDesign read(Fields f, Output output, String name) {
        return new ShaftTurbineDesign(f.string("name", name), output,
                TurbofanDesign.component(f, "inlet", JetInletDesign::read),
                TurbofanDesign.component(f, "compressor", CompressorDesign::read),
                TurbofanDesign.component(f, "combustor", CombustorDesign::read),
                TurbofanDesign.component(f, "turbine", TurbineDesign::read),
                TurbofanDesign.component(f, "powerTurbine", PowerTurbineDesign::read),
                TurbofanDesign.component(f, "gearbox", ReductionGearboxDesign::read),
                TurbofanDesign.component(f, "exhaust", JetNozzleDesign::read),
                TurbofanDesign.component(f, "control", JetControlDesign::read));
    }

    @Override public Part compile() {
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        // Invalid issues have already thrown, so the part keeps only the extrapolation warnings.
        return new Compiled(this, issues.stream()
                .filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION).toList());
    }

    // ==================================================================================
    // The running engine
    // ==================================================================================

    // Internal states: 0 fuel flow, 1 burner, 2 surge timer, 3 the governor's integral, 4 the
    // start schedule, 5 onward the solver's kept solution.
    public static final int STATE_FUEL = 0, STATE_LIT = 1, STATE_SURGE = 2,
            STATE_GOVERNOR = 3, STATE_SCHEDULE = 4, STATE_SOLUTION = 5;

    /** The sized design and its running lines. */
    public record Model(FreeTurbine.Sizing sizing, FreeTurbine.RunningLines lines) {}

    // Least recently used cache of models, keyed by the design's JSON.
    private static final Map<String, Model> MODELS = Collections.synchronizedMap(
            new LinkedHashMap<String, Model>(8, 0.75f, true) {
                // The map is in access order, so past 32 entries the least recently used model is
                // dropped.
                @Override protected boolean removeEldestEntry(Map.Entry<String, Model> e) {
                    return size() > 32;
                }
            });

    /** The model for this design, built once and cached. */
    public Model model() {
        // The key is the whole design's JSON, so equal designs share one model across parts.
        String key = Json.write(toJson());
        Model m = MODELS.get(key);
        if (m == null) {
            FreeTurbine.Sizing s = sizing();
            m = new Model(s, FreeTurbine.runningLines(s));
            MODELS.put(key, m);
        }
        return m;
    }

    /**
     * The target gas generator speed fraction: a turboprop's follows the throttle between idle
     * and maximum, dropping to idle past {@link #OVERSPEED}; a turboshaft's follows the lesser of
     * the throttle and the governor's {@link #demand}.
     */
    public double target(double throttle, double powerTurbineSpeed, double demand) {
        double idle = control.idleFraction(), range = control.maxSpeedFraction() - idle;
        if (output == Output.PROPELLER) {
            // Past overspeed, fall back to idle.
            return powerTurbineSpeed > OVERSPEED ? idle : idle + throttle * range;
        }
        // The turboshaft ignores the power turbine speed except through the demand. Example: idle
        // 0.6, maximum 1.0, throttle 0.5 and demand 0.3 give 0.72.
        return idle + range * Math.min(throttle, demand);
    }

    /**
     * The turboshaft governor's demand: its integral plus a proportional term on the output
     * speed error, clamped to [0, 1].
     */
    public static double demand(double integral, double powerTurbineSpeed) {
        // Example: integral 0.5 and nP 0.95 give 0.5 + 4 * 0.05 = 0.7. Below design speed the
        // demand rises; above it the demand falls.
        return Math.clamp(integral + GOVERNOR_GAIN * (1.0 - powerTurbineSpeed), 0.0, 1.0);
    }

    /**
     * The fuel that sets a target speed: the running line's fuel at the target plus a
     * proportional reach toward it, bounded below by half the current line fuel and above by the
     * limiters — the turbine inlet temperature, the surge margin when the control schedules
     * acceleration, and the gearbox's rated torque.
     */
    public double command(Model m, Turbojet.Flight flight, FreeTurbine.Point p,
            double target) {
        FreeTurbine.Sizing s = m.sizing();
        double n = p.gasGeneratorSpeedFraction();
        double here = FreeTurbine.lineFuel(s, m.lines(), flight, n);
        // Example: target 0.9, n 0.8 and design fuel 0.1 kg/s add 0.015 kg/s to the line fuel at
        // the target. Below the target the term is negative.
        double command = FreeTurbine.lineFuel(s, m.lines(), flight, target)
                + 1.5 * (target - n) * s.point().fuelKgPerS();
        double max = Double.POSITIVE_INFINITY;
        // With no airflow the limiters are skipped, and max stays infinite; only the
        // half-line-fuel floor then bounds the command.
        if (p.airflowKgPerS() > 0) {
            max = FreeTurbine.fuelForTurbineInlet(s, p, control.turbineInletK());
            if (control.accelerationSchedule()) max = Math.min(max,
                    FreeTurbine.fuelForSurgeMargin(s, m.lines(), flight, p,
                            compressor.surgeMargin() * (1.0 - control.surgeReserve())));
            double torque = designOutputTorque(p);
            if (torque > gearbox.ratedTorqueNm())
                max = Math.min(max, p.fuelKgPerS() * gearbox.ratedTorqueNm() / torque);
        }
        // The upper bound is never below the lower one, because Math.clamp throws when min exceeds
        // max. When the limiters allow less than half the line fuel, the floor of 0.5 * here wins.
        command = Math.clamp(command, 0.5 * here, Math.max(0.5 * here, max));
        // This comes after the clamp, so past 101% of the maximum speed fraction it overrides both
        // the target and the limiters.
        if (n > control.maxSpeedFraction() * 1.01) command = 0.5 * here;   // overspeed cut
        return command;
    }

    /** One engine of this design. */
    private static final class Compiled implements Part {
        private final ShaftTurbineDesign design;
        private final List<DesignIssue> issues;
        private final MassProperties mass;
        private final double outputInertia, outputMomentum, ggInertia, ggOmega, ptOmega, ratio,
                gearEfficiency, halfLength;

        private volatile Model model;

        Compiled(ShaftTurbineDesign design, List<DesignIssue> issues) {
            this.design = design;
            this.issues = issues;
            double m = design.totalMassKg();
            double length = design.length(), d = design.diameter();
            this.mass = MassProperties.of(m, Vec3d.ZERO,
                    InertiaTensor.box(m, new Vec3d(length, d, d)));
            this.outputInertia = design.outputInertia();
            this.outputMomentum = design.outputMomentum();
            this.ggInertia = design.gasGeneratorInertia();
            this.ggOmega = design.gasGeneratorSpeed();
            this.ptOmega = design.powerTurbine().designOmega();
            this.ratio = design.gearbox().ratio();
            this.gearEfficiency = design.gearbox().efficiency();
            this.halfLength = length / 2.0;
        }

        @Override public PartDesign design() { return design; }
        @Override public MassProperties mass() { return mass; }
        @Override public List<CollisionSphere> collision() { return List.of(); }
        @Override public List<DesignIssue> issues() { return issues; }

        @Override public List<Rotor> rotors() {
            // Rotor 0 is the output and rotor 1 the gas generator; rotorSpeed and rotorTorque use
            // the same indices.
            return List.of(new Rotor(Vec3d.X, outputInertia, true, outputMomentum),
                    new Rotor(Vec3d.X, ggInertia, true));
        }

        @Override public List<String> inputs() { return List.of("throttle", "ignition"); }

        // 0-4 as the STATE_ constants; from STATE_SOLUTION on, the solver's kept solution.
        @Override public int internalStates() { return 12; }
        @Override public int shownValues() { return 3; }

        /** Builds the model ahead of the first step. */
        @Override public void warmUp() { model(); }

        Model model() {
            Model m = model;
            // The field is volatile, so the unlocked read sees a fully built model; only the first
            // callers lock.
            if (m == null) synchronized (this) {
                // Double-checked lazy initialisation.
                if (model == null) model = design.model();
                m = model;
            }
            return m;
        }

        @Override public void loads(PartStep step) {
            Model m = model();
            JetControlDesign c = design.control();
            double dt = step.dt();

            // The air is sampled at the engine's rear face, half a length back along X.
            JetRuntime.Air air = JetRuntime.air(step, new Vec3d(-halfLength, 0, 0));
            Turbojet.Flight flight = air.flight();
            double omegaOut = step.rotorSpeed(0), omegaG = step.rotorSpeed(1);
            // The output speed times the gearbox ratio gives the power turbine's speed. Negative
            // rotor speeds count as zero.
            double nP = Math.max(0, omegaOut * ratio / ptOmega);   // the power turbine, as a fraction of its design speed
            double nG = Math.max(0, omegaG / ggOmega);
            double throttle = Math.clamp(step.input("throttle", 0), 0, 1);
            // Throttle defaults to 0 and ignition to 1 when the inputs are absent.
            double ignition = step.input("ignition", 1);

            double fuel = Math.max(0, step.internal(STATE_FUEL));
            // The surge timer counts down by dt each step and never goes below zero.
            double surge = Math.max(0, step.internal(STATE_SURGE) - dt);
            double integral = step.internal(STATE_GOVERNOR);      // the governor's
            double schedule = step.internal(STATE_SCHEDULE);      // the start schedule's

            double cutout = JetRuntime.cutout(c.idleFraction());
            int burner = JetRuntime.burner(step.internal(STATE_LIT), ignition,
                    JetRuntime.fed(step), air.drowned(), nG, c.lightOffFraction(), cutout);
            boolean lit = burner > 0;
            boolean running = burner > 1;

            schedule = JetRuntime.schedule(schedule, nG, c.startRate(), dt, lit);

            // An unlit burner gets no fuel.
            double fuelFed = lit ? fuel : 0;
            // A drowned inlet gets no fuel, both in the solution and in what is burned from the
            // tanks.
            FreeTurbine.Point p = FreeTurbine.quasiSteady(m.sizing(), m.lines(), flight, nG, nP,
                    air.drowned() ? 0 : fuelFed, JetRuntime.solution(step, STATE_SOLUTION));
            JetRuntime.burn(step, design.acceptedFluids(), ignition, air.drowned() ? 0 : fuelFed);

            // A surge holds for 0.6 s and cuts the turbine and compressor work to 30%.
            if (lit && p.surgeMarginUsed() > design.compressor().surgeMargin())
                surge = 0.6;
            double share = surge > 0 ? 0.3 : 1.0;
            // Flooring the speed at 5% of design keeps the torque and its derivative finite at
            // standstill.
            double wG = Math.max(omegaG, 0.05 * ggOmega);
            double turbinePower = p.turbinePowerW() * share;
            double compressorPower = p.compressorPowerW() * share;
            // The starter turns only while the ignition input is on, the burner is not running,
            // and the gas generator is below the cutout speed.
            boolean starter = ignition >= 0.5 && !running && nG < cutout;
            step.rotorTorque(1, Turbomachinery.spoolTorque(turbinePower, compressorPower, wG)
                    + (starter ? JetRuntime.starter(c.starterTorqueNm(), nG, cutout) : 0),
                    -(turbinePower + compressorPower) / (wG * wG), false);

            // The output torque through the gearbox; its derivative steepens as the power
            // turbine slows.
            double torque = p.shaftTorqueNm() * ratio * gearEfficiency * share;
            // Example: nP 0 leaves stall at the torque, nP 1 doubles it and nP 1.8 makes it ten
            // times the torque. The 1.9 cut-off keeps the divisor at 0.05 or more (at most twenty
            // times); at 1.9 and above, the plain torque is used.
            double stall = nP < 1.9 ? torque / (1.0 - nP / 2.0) : torque;
            step.rotorTorque(0, torque,
                    -stall * ratio / (2.0 * ptOmega), false);

            // A drowned engine gives no thrust; a surge cuts thrust by the same share as the work.
            double thrust = air.drowned() ? 0 : p.thrustN() * share;
            step.force(new AppliedForce(AppliedForce.Kind.THRUST,
                    step.offset(new Vec3d(-halfLength, 0, 0)),
                    step.axis(Vec3d.X).scale(thrust)));

            // A turboshaft's governor integrates the output speed error while its demand is
            // not saturated.
            double command = 0;
            if (design.output() == Output.SHAFT) {
                double demand = ShaftTurbineDesign.demand(integral, nP);
                // The integral only moves while the demand is strictly between 0 and 1, and it is
                // held to [-1, 1], so it cannot wind up while the demand is pinned at a bound.
                if (demand > 0 && demand < 1) integral = Math.clamp(
                        integral + GOVERNOR_INTEGRAL * (1.0 - nP) * dt, -1, 1);
            }
            if (lit) {
                double target = design.target(throttle, nP, ShaftTurbineDesign.demand(integral, nP));
                // Below idle, the start schedule caps the target.
                if (nG < c.idleFraction()) target = Math.min(target, schedule);
                command = design.command(m, flight, p, target);
            }
            // A first-order lag on the fuel with a 0.1 s time constant. With dt 0.02 it closes 20%
            // of the gap; with dt of 0.1 s or more it jumps straight to the command.
            fuel += (command - fuel) * Math.min(1.0, dt / 0.1);
            // Zero is stored while unlit, so a relight starts from no fuel.
            step.setInternal(STATE_FUEL, lit ? fuel : 0);
            step.setInternal(STATE_LIT, burner);
            step.setInternal(STATE_SURGE, surge);
            step.setInternal(STATE_GOVERNOR, integral);
            step.setInternal(STATE_SCHEDULE, schedule);
            JetRuntime.keep(step, STATE_SOLUTION, p.solution());

            Exhaust.show(step, 0, lit && !air.drowned(), p.tt5(), 0.3, 1.0);

            step.diagnostic("speedFraction", nG);
            step.diagnostic("powerTurbineSpeed", nP);
            step.diagnostic("rpm", omegaG * 30 / Math.PI);
            step.diagnostic("outputRpm", omegaOut * 30 / Math.PI);
            step.diagnostic("torqueNm", torque);
            // This is output power, the gearbox torque times the output shaft speed.
            step.diagnostic("shaftPowerW", torque * omegaOut);
            step.diagnostic("thrustN", thrust);
            step.diagnostic("fuelKgPerS", p.fuelKgPerS());
            step.diagnostic("turbineInletK", p.tt4());
            step.diagnostic("interTurbineK", p.tt45());
            step.diagnostic("exhaustK", p.tt5());
            step.diagnostic("surgeMarginUsed", p.surgeMarginUsed());
            step.diagnostic("lit", lit ? 1.0 : 0.0);
            step.diagnostic("starter", starter ? 1.0 : 0.0);
            step.diagnostic("surging", surge > 0 ? 1.0 : 0.0);
        }
    }
}

package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.gasdynamics.PerfectGas;
import dev.mcmod.aerocore.api.propellant.SolidRocket;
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
 * A booster: a solid motor made of a grain, a casing, a nozzle and the booster fittings.
 * It is lit by the fire input and, if so designed, dropped once burnt out.
 *
 * <p><b>Coordinates:</b> origin at the middle of the motor, +x toward the nose.
 *
 * @param grain the propellant charge
 * @param casing the case shell; the grain's outer wall
 * @param nozzle the nozzle
 * @param booster the booster fittings and whether it is dropped when burnt out
 */
public record SolidRocketDesign(String name, GrainDesign grain, RocketCasingDesign casing,
                                RocketNozzleDesign nozzle, BoosterDesign booster) implements PartDesign {

    /** The type name this design file section selects. */
    public static final String TYPE = "hdfv:solid_rocket";

    /** Name of the tank the grain is held in. */
    public static final String GRAIN_TANK = "grain";

    /**
     * Every component must be present; the thrown message says only "component", not which one was
     * null.
     */
    public SolidRocketDesign {
        Objects.requireNonNull(name, "name");
        for (Object component : new Object[]{grain, casing, nozzle, booster}) {
            Objects.requireNonNull(component, "component");
        }
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** The four components and the JSON key each is read under. */
    public Map<String, EngineComponent> components() {
        // Insertion order fixes the order in which check() reports issues and parameters() writes
        // keys: grain, casing, nozzle, booster.
        Map<String, EngineComponent> m = new LinkedHashMap<>();
        m.put("grain", grain);
        m.put("casing", casing);
        m.put("nozzle", nozzle);
        m.put("booster", booster);
        return m;
    }

    /** The chemical design, for {@link SolidRocket}. This is where the cycle is actually defined. */
    public SolidRocket.Design cycle() {
        return new SolidRocket.Design(
                grain.propellantModel(), grain.grain(),
                nozzle.throatDiameterM(), nozzle.expansionRatio(),
                Math.toRadians(nozzle.divergenceHalfAngleDeg()),
                nozzle.characteristicVelocityEfficiency());
    }

    /** Length of the grain column. */
    public double grainLengthM() {
        // For example, 4 segments of 0.25 m give a 1.0 m column.
        return grain.segmentLengthM() * grain.segments();
    }

    /** Overall length: grain, casing ends and the nozzle. */
    public double length() {
        // The nozzle is taken as throat diameter times (1 + exit-to-throat diameter ratio), and
        // that ratio is the square root of the area ratio. For example, a 0.02 m throat with ratio
        // 16 adds 0.02 × 5 = 0.1 m.
        return grainLengthM() + 2.0 * casing.wallThicknessM()
                + nozzle.throatDiameterM() * (1.0 + Math.sqrt(nozzle.expansionRatio()));
    }

    /** Outer diameter of the casing. */
    public double diameter() {
        // For example, a 0.1 m grain in a 3 mm wall gives 0.106 m.
        return grain.outerDiameterM() + 2.0 * casing.wallThicknessM();
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        for (Map.Entry<String, EngineComponent> e : components().entrySet()) {
            for (DesignIssue i : e.getValue().check()) {
                issues.add(i.under(e.getKey()));
            }
        }
        // The checks below use the grain and nozzle dimensions and run the performance model, so
        // they are skipped once any component is invalid.
        if (issues.stream().anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID)) {
            return issues;
        }
        // Stops here, because the performance model is not run on a throat this wide.
        if (nozzle.throatDiameterM() >= grain.outerDiameterM()) {
            issues.add(DesignIssue.invalid("nozzle.throatDiameterM",
                    "The throat must be narrower than the grain"));
            return issues;
        }

        SolidRocket.Performance p;
        // The model's IllegalArgumentException becomes an issue, so check() reports it instead of
        // throwing. A failed computation leaves nothing in the cache.
        try {
            // The expensive part; the result is cached per design.
            p = performance();
        } catch (IllegalArgumentException e) {
            issues.add(DesignIssue.invalid("cycle", e.getMessage()));
            return issues;
        }

        // The casing must hold the motor's highest pressure, with its safety factor to spare.
        double burst = casing.burstPa(grain.outerDiameterM());
        // For example, a 12 MPa burst pressure over a 6 MPa peak gives a margin of 2.0. Below 1
        // the casing bursts; from 1 up to the safety factor it is too thin.
        double margin = burst / p.maxPressurePa();
        if (margin < 1.0) {
            // Pa / 1e5, rounded, then / 10 gives MPa to one decimal: 6,340,000 Pa becomes 63, then
            // 6.3.
            issues.add(DesignIssue.invalid("casing.wallThicknessM",
                    "The casing bursts at " + Math.round(burst / 1.0e5) / 10.0
                            + " MPa, under the motor's " + Math.round(p.maxPressurePa() / 1.0e5) / 10.0
                            + " MPa"));
        } else if (margin < casing.safetyFactor()) {
            issues.add(DesignIssue.invalid("casing.safetyFactor",
                    "The casing keeps only " + Math.round(margin * 100.0) / 100.0
                            + " times the motor's highest pressure"));
        }

        // Kn is read from the cycle, so it reflects the grain's initial burning area.
        DesignIssue.range(issues, "kn", cycle().kn(), 100.0, 600.0,
                "amateur and small motors' Kn (initial burning over throat area)");

        // Throat temperature from the flame temperature; above the nozzle material's rating
        // it is only flagged, not rejected.
        double throatK = 2.0 / (grain.propellantModel().gamma() + 1.0)
                * grain.propellantModel().flameTemperatureK();
        // 2 / (γ + 1) is the sonic throat's static-to-total temperature ratio. For example, γ =
        // 1.2 and 3000 K give about 2727 K.
        DesignIssue.range(issues, "throatTemperatureK", throatK, 0.0,
                nozzle.material().serviceTemperatureK(),
                "the nozzle's material (it erodes above it: fine for a short burn)");
        return issues;
    }

    /** Performance per design, memoised and keyed by the design's JSON. */
    private static final Map<String, SolidRocket.Performance> MODELS =
            Collections.synchronizedMap(new LinkedHashMap<String, SolidRocket.Performance>(8, 0.75f, true) {
                // The true argument orders the map by access, so the eldest entry is the least
                // recently used and eviction is LRU.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, SolidRocket.Performance> eldest) {
                    // Keeps the 32 most recently used.
                    return size() > 32;
                }
            });

    /** The performance of the {@linkplain #cycle() cycle}, computed once per design and cached. */
    public SolidRocket.Performance performance() {
        // Designs with identical JSON text share one entry, and any parameter change misses the
        // cache. The synchronized map runs the computation under its lock, so concurrent callers
        // wait for it.
        return MODELS.computeIfAbsent(Json.write(toJson()), k -> SolidRocket.perform(cycle()));
    }

    /** Dry mass: casing, nozzle and booster fittings, without propellant. */
    public double dryMassKg() {
        // The booster fittings' mass depends on the propellant they carry.
        return casing.massFor(grain.outerDiameterM(), grainLengthM()) + nozzle.massKg()
                + booster.massFor(grain.propellantKg());
    }

    /** Components keyed by the names used in the JSON. */
    public Map<String, Object> parameters() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, EngineComponent> e : components().entrySet()) {
            m.put(e.getKey(), e.getValue().toJson());
        }
        return m;
    }

    /** Reads the design file section; the chemistry and the dimensions alike. */
    public static PartDesign read(Fields f) {
        return new SolidRocketDesign(f.string("name", "booster"),
                TurbofanDesign.component(f, "grain", GrainDesign::read),
                TurbofanDesign.component(f, "casing", RocketCasingDesign::read),
                TurbofanDesign.component(f, "nozzle", RocketNozzleDesign::read),
                TurbofanDesign.component(f, "booster", BoosterDesign::read));
    }

    @Override
    public Part compile() {
        // Running check() here also computes and caches the performance that Compiled reads. Only
        // EXTRAPOLATION issues are kept on the part.
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        return new Compiled(this, issues.stream()
                .filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION).toList());
    }

    /** How many grain items hold the propellant charge. */
    public int grainItems() {
        // The slack keeps a charge that is a whole number of kilograms, give or take a rounding
        // error, from taking one extra item. For example, 3.2 kg gives 4 items and 0 kg gives 0.
        return (int) Math.ceil(grain.propellantKg() / GRAIN_ITEM_KG - TRICKLE);
    }

    /** Propellant per grain item. */
    public static final double GRAIN_ITEM_KG = 1.0;

    /** The small burn rate always drawn, and the rounding slack in {@link #grainItems()}. */
    static final double TRICKLE = 1e-9;

    // Internal state slots.
    /** 1 while the grain is burning and producing thrust. */
    public static final int STATE_BURNING = 0;
    /** Elapsed burn time, which is what thrust and flow are a function of. */
    public static final int STATE_TIME = 1;
    /** Last tick's igniter input, for the edge detection: a held button lights it once. */
    public static final int STATE_FIRE = 2;

    /**
     * The compiled part: {@link #compile()} has already vetted the design, so construction
     * cannot fail.
     */
    private static final class Compiled implements Part {

        private final SolidRocketDesign design;
        private final List<DesignIssue> issues;
        private final MassProperties mass;
        private final List<Tank> tanks;
        private final SolidRocket.Performance performance;
        private final Set<String> propellant;
        /** Half the motor's length; the nozzle sits at -halfLength. */
        private final double halfLength;
        /** The curve's peak, for scaling the burn lamp. */
        private final double maxThrustN;

        Compiled(SolidRocketDesign design, List<DesignIssue> issues) {
            this.design = design;
            this.issues = issues;
            double m = design.dryMassKg();
            double length = design.length();
            double d = design.diameter();
            this.mass = MassProperties.of(m, Vec3d.ZERO, InertiaTensor.box(m, new Vec3d(length, d, d)));

            GrainDesign g = design.grain();
            this.tanks = List.of(new Tank(GRAIN_TANK, g.volumeM3(), Vec3d.ZERO,
                    g.propellant(), g.propellantKg(), true));
            this.performance = design.performance();
            // Peak thrust over the burn, sampled at sea-level pressure.
            double most = 0;
            // Takes 51 samples, from t = 0 to 50/51 of the burn time.
            for (int i = 0; i <= 50; i++) {
                most = Math.max(most, performance.thrustAt(performance.burnTimeS() * i / 51.0, 101_325.0));
            }
            // This floor keeps the lamp's division in loads() finite when the curve is all zero.
            this.maxThrustN = Math.max(most, 1e-6);
            this.propellant = Set.of(g.propellant());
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

        /** No collision spheres of its own. */
        @Override
        public List<CollisionSphere> collision() {
            return List.of();
        }

        @Override
        public List<DesignIssue> issues() {
            return issues;
        }

        public List<Tank> tanks() {
            return tanks;
        }

        /** Its only input: the igniter signal. */
        @Override
        public List<String> inputs() {
            return List.of("fire");
        }

        @Override
        public int internalStates() {
            return 3;
        }

        @Override
        public int shownValues() {
            return 4;
        }

        /**
         * Flight side. Ignition is edge-triggered on the fire input; the burn runs until the
         * thrust curve ends or the grain is no longer fed, and a burnt-out booster may be
         * jettisoned.
         */
        @Override
        public void loads(PartStep step) {
            double dt = step.dt();
            double fire = step.input("fire", 0);
            boolean burning = step.internal(STATE_BURNING) > 0.5;
            double t = step.internal(STATE_TIME);
            // This is a rising edge: fire is at least 0.5 now and was below 0.5 last tick. A held
            // button therefore lights the motor only once.
            boolean rising = fire >= 0.5 && step.internal(STATE_FIRE) < 0.5;

            boolean fed = JetRuntime.fed(step);          // Whether the grain tank still feeds it.
            // The feed check comes before ignition, so a motor with an empty grain tank can never
            // light.
            if (burning && !fed) {
                burning = false;                        // Out of propellant: the burn ends.
            }
            // Ignition happens only while not burning, so a new edge in mid-burn does not restart
            // the clock.
            if (!burning && rising && fed) {
                burning = true;
                t = 0;
            }

            double thrust = 0;
            double flow = 0;
            // Ambient pressure is sampled at the nose end (+halfLength).
            double pa = JetRuntime.air(step, new Vec3d(halfLength, 0, 0)).flight().pressurePa();
            if (burning) {
                // Flow and thrust are read at the time at the start of the tick; the clock
                // advances afterwards.
                flow = performance.massFlowAt(t);
                thrust = performance.thrustAt(t, pa);
                t += dt;
                // The burn ends on the tick that reaches the burn time. Jettison, if designed,
                // happens on that same tick.
                if (t >= performance.burnTimeS()) {
                    burning = false;
                    if (design.booster().jettisonWhenBurnt()) {
                        // A burnt-out booster drops off.
                        step.jettison();
                    }
                }
            }

            // A trickle is drawn even when not burning.
            step.burn(propellant, burning ? Math.max(flow, TRICKLE) : TRICKLE);
            // The nozzle (and plume) are at the rear.
            step.force(new AppliedForce(AppliedForce.Kind.THRUST,
                    step.offset(new Vec3d(-halfLength, 0, 0)), step.axis(Vec3d.X).scale(thrust)));

            step.setInternal(STATE_BURNING, burning ? 1 : 0);
            step.setInternal(STATE_TIME, t);
            // The raw input is stored for the next tick's edge detection.
            step.setInternal(STATE_FIRE, fire);

            // The clamp is needed because thrust at low ambient pressure can exceed the sea-level
            // peak used for scaling.
            step.show(0, burning ? Math.clamp(thrust / maxThrustN, 0, 1) : 0);

            SolidRocket.Design rocket = performance.design();
            double g = rocket.propellant().gamma();
            // Exit Mach from the nozzle's area ratio.
            double eps = rocket.expansionRatio();
            // With an area ratio of 1 or less, the exit is the throat, which is sonic.
            double exitMach = eps > 1 ? PerfectGas.machAtAreaRatio(eps, g, true) : 1;
            // Exit static pressure at the current point of the curve.
            double pe = performance.pressureAt(Math.min(t, performance.burnTimeS()))
                    / PerfectGas.totalToStaticPressure(exitMach, g);
            // The 1 Pa floor avoids division by zero in vacuum, and the ratio never goes below
            // 0.4. The min(t, burnTime) above is needed because t can pass the burn time on the
            // last tick.
            Exhaust.show(step, 1, burning, rocket.propellant().flameTemperatureK(),
                    exitMach, Math.max(pe / Math.max(pa, 1), 0.4));

            step.diagnostic("thrustN", thrust);
            step.diagnostic("propellantKgPerS", flow);
            // This t has already been advanced by this tick's dt.
            step.diagnostic("chamberPa", burning ? performance.pressureAt(t) : 0);
            step.diagnostic("burning", burning ? 1 : 0);
            step.diagnostic("burnTimeS", performance.burnTimeS());
        }
    }
}

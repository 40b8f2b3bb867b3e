/*
 * Builds a bench vehicle from an engine, the gearbox under test and a road load whose single rotor
 * carries the car's inertia, rolling drag and aero drag. It also derives the gearbox-page figures
 * without running it. A Rig compiles that vehicle once and steps it with whatever is in its
 * controls map, pinning the body after every step so only the rotors move. accelerate scripts a
 * pull on a Rig and samples it. traction, converterPoint and converterCurve compute steady-state
 * curves directly from the engine's full-load curve and the converter model. gearbox runs both
 * paths for one design.
 */
package dev.mcmod.hdfv.design;

import dev.mcmod.aerocore.api.Atmosphere;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.drive.TorqueConverter;
import dev.mcmod.aerocore.api.vehicle.Binding;
import dev.mcmod.aerocore.api.vehicle.Connection;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.aerocore.api.vehicle.VehicleDynamics;
import dev.mcmod.aerocore.api.vehicle.VehicleEnvironment;
import dev.mcmod.aerocore.api.vehicle.VehicleState;
import dev.mcmod.hdfv.part.drive.ConverterDesign;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.drive.Gearboxes;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.SampleEngines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

/**
 * Gearbox test rigs: an engine, the gearbox under test and a {@link RoadLoad} standing in for the
 * wheels and the vehicle, plus the traction and torque converter calculations shown on the gearbox page.
 */
public final class DriveBench {
    /**
     * Fixed step in seconds, so 200 steps make one simulated second; the rig's state is created
     * with this step as well.
     */
    public static final double DT = 0.005;
    public static final double G = 9.80665;
    public static final double AIR_DENSITY = 1.225;

    /**
     * Default car used by rig(box, engine, starter) and gearbox; ROLLING and DRAG_AREA are also
     * used by RoadLoad and by the resistance line in traction.
     */
    public static final double TYRE_RADIUS = 0.31;
    public static final double FINAL_RATIO = 3.7;
    public static final double MASS = 1400.0;
    public static final double ROLLING = 0.012;
    public static final double DRAG_AREA = 0.65;

    private DriveBench() {
    }

    /**
     * Wheels and vehicle mass reflected onto one rotor: inertia {@code m * r^2}, rolling drag smoothed
     * by a tanh near standstill, and quadratic aero drag, each with its slope for the solver.
     */
    public record RoadLoad(double massKg, double tyreRadiusM) implements PartDesign {

        @Override
        public String type() {
            return "hdfv:bench_road";
        }

        @Override
        public String name() {
            return "road";
        }

        @Override
        public List<DesignIssue> check() {
            return List.of();
        }

        public Map<String, Object> parameters() {
            return Map.of("massKg", massKg, "tyreRadiusM", tyreRadiusM);
        }

        @Override
        public Part compile() {
            // Vehicle mass reflected through the tyre: 1400 kg at 0.31 m gives 1400 * 0.0961 =
            // 134.5 kg m^2 on the road rotor.
            double inertia = massKg * tyreRadiusM * tyreRadiusM;
            // Rolling resistance force Crr * m * g times the radius as a torque: 0.012 * 1400 *
            // 9.80665 * 0.31 = 51.1 N m.
            double rolling = ROLLING * massKg * G * tyreRadiusM;
            // Drag force 0.5 * rho * CdA * v^2 with v = w * r becomes a torque of 0.5 * rho * CdA
            // * r^3 * w^2, so this coefficient carries r cubed: 0.398 * 0.0298 = 0.0119.
            double aero = 0.5 * AIR_DENSITY * DRAG_AREA * Math.pow(tyreRadiusM, 3.0);
            // The car's mass lives only in the rotor inertia above; the part itself gets a nominal
            // 1 kg point mass at its origin.
            MassProperties mass = MassProperties.point(1.0, Vec3d.ZERO);
            return new Part() {
                @Override
                public PartDesign design() {
                    return RoadLoad.this;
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
                    return List.of();
                }

                @Override
                public List<Rotor> rotors() {
                    return List.of(new Rotor(Vec3d.X, inertia, false));
                }

                @Override
                public void loads(PartStep step) {
                    double w = step.rotorSpeed(0);
                    // tanh(w / 0.3) turns the rolling drag's sign step into a smooth ramp, so the
                    // torque is zero at standstill and reaches about 76 % of full at 0.3 rad/s.
                    double t = Math.tanh(w / 0.3);
                    double torque = -rolling * t - aero * w * Math.abs(w);
                    // Exact derivative of the torque with respect to w: tanh contributes (1 - t^2)
                    // / 0.3 and w * |w| contributes 2|w|, so the slope is never positive.
                    double slope = -rolling * (1.0 - t * t) / 0.3 - 2.0 * aero * Math.abs(w);
                    step.rotorTorque(0, torque, slope, true);
                }
            };
        }
    }

    /**
     * The assembled rig with its body held still, raw controls exposed for scripted runs. Every
     * gearbox input is bound to the control of the same name.
     */
    public static final class Rig {
        private static final FluidState AIR = Atmosphere.atAltitude(0, Vec3d.ZERO).fluid();
        /**
         * Zero position, velocity and spin with identity orientation, written back after each step
         * to keep the rig in place.
         */
        private static final RigidBodyState HELD = new RigidBodyState(Vec3d.ZERO, Vec3d.ZERO, Orientation.IDENTITY, Vec3d.ZERO);

        public final Vehicle vehicle;
        public final VehicleState state;
        /** Control values fed to every step; the constructor zeroes them with the ignition on. */
        public final Map<String, Double> controls = new HashMap<>();
        public final GearboxDesign box;
        public final double finalRatio;
        public final double tyreRadiusM;
        private final VehicleEnvironment environment = VehicleEnvironment.calm(-100.0, FluidState.FRESH_WATER_20C, AIR);
        /**
         * Diagnostics from the most recent step; empty until step has run once.
         */
        private Map<String, Map<String, Double>> last = Map.of();
        public double time;

        Rig(GearboxDesign box, PistonEngineDesign engine, double finalRatio, double tyreRadiusM, double massKg, boolean starter) {
            this.box = box;
            this.finalRatio = finalRatio;
            this.tyreRadiusM = tyreRadiusM;
            List<Binding> engineBindings = new ArrayList<>(List.of(Binding.of("throttle", "throttle"), Binding.of("ignition", "ignition")));
            if (starter) engineBindings.add(Binding.of("starter", "starter"));
            List<Binding> boxBindings = new ArrayList<>();
            // The box is compiled here only to read its input names, and each name is bound to a
            // control of the same name.
            for (String role : box.compile().inputs()) boxBindings.add(Binding.of(role, role));
            // Engine to gearbox input at 1:1, then gearbox output to the road at the final ratio
            // with the same 0.96 factor that traction applies.
            vehicle = new VehicleBlueprint(
                    "drive bench",
                    List.of(
                            new VehicleBlueprint.Entry("engine", engine, Mount.at(Vec3d.ZERO), engineBindings),
                            new VehicleBlueprint.Entry("gearbox", box, Mount.at(new Vec3d(-0.5, 0, 0)), boxBindings),
                            new VehicleBlueprint.Entry("road", new RoadLoad(massKg, tyreRadiusM), Mount.at(new Vec3d(-1.5, 0, 0)))
                    ),
                    List.of(
                            Connection.Shaft.ports("engine", null, "gearbox", "input", 1.0, 1.0),
                            Connection.Shaft.ports("gearbox", "output", "road", null, finalRatio, 0.96)
                    )
            ).compile();
            vehicle.warmUp();
            state = vehicle.newState(Vec3d.ZERO, Orientation.IDENTITY, DT);
            // Every control the script or a box may read is present from the start, including
            // starter when it is not bound, so lookups never find a missing key.
            controls.putAll(Map.of("throttle", 0.0, "ignition", 1.0, "starter", 0.0,
                    "gear", 0.0, "clutch", 0.0, "selector", 0.0, "shift", 0.0, "brake", 0.0));
        }

        /**
         * Advances the vehicle by one DT using the current controls, then resets the body to HELD
         * so only shaft and rotor speeds carry over between steps.
         */
        public Map<String, Map<String, Double>> step() {
            VehicleDynamics.Result r = VehicleDynamics.step(vehicle, state, environment, controls,
                    Vec3d.ZERO, List.of(), null, time, DT);
            state.setBody(HELD);
            time += DT;
            last = r.diagnostics();
            return last;
        }

        /** Speed of a part's rotor by port name, resolved through the compiled part. */
        public double rotor(String id, String port) {
            Vehicle.Installed i = vehicle.installed(id);
            // A part's rotors are stored consecutively from firstRotor, and port gives the offset
            // of the named port within that block.
            return state.rotorSpeed(i.firstRotor() + i.part().port(port));
        }

        public double engineRpm() {
            // rad/s to rpm: 314.16 rad/s * 60 / 2pi = 3000 rpm.
            return state.rotorSpeed(vehicle.installed("engine").firstRotor()) * 60.0 / (2.0 * Math.PI);
        }

        /** Road rotor speed times rolling radius; the bench has no tyre slip. */
        public double speedMps() {
            return state.rotorSpeed(vehicle.installed("road").firstRotor()) * tyreRadiusM;
        }

        /**
         * Gear as shown by the gearbox in display slot 0; slot 1 holds the shift state and
         * accelerate reads slot 2 for CVTs.
         */
        public double gear() {
            return state.shown("gearbox", 0);
        }

        public double shiftState() {
            return state.shown("gearbox", 1);
        }

        public boolean running() {
            // Engine internal slot 2 read as a flag, true above one half.
            return state.internal("engine", 2) > 0.5;
        }
    }

    public static Rig rig(GearboxDesign box, PistonEngineDesign engine, boolean starter) {
        return new Rig(box, engine, FINAL_RATIO, TYRE_RADIUS, MASS, starter);
    }

    public static Rig rig(GearboxDesign box, PistonEngineDesign engine, double finalRatio, double tyreRadiusM, double massKg, boolean starter) {
        return new Rig(box, engine, finalRatio, tyreRadiusM, massKg, starter);
    }

    public record RunPoint(double timeS, double speedMps, double engineRpm, double gear) {
    }

    public record Run(List<RunPoint> points, double to100S, double quarterS, double topMps) {
    }

    /**
     * Full-throttle pull from rest: idles, selects drive, then for manuals slips the clutch at
     * launch and shifts up near the rev limit. Records 0-100 km/h, quarter mile and top speed.
     */
    public static Run accelerate(Rig rig, PistonEngineDesign engine, double seconds) {
        boolean manual = rig.box.kind() == Gearboxes.Kind.MANUAL;
        int gears = rig.box.forwardGears();
        double limit = engine.ignition().revLimitRpm();
        // Target engine speed for the clutch launch: with peak torque at 4000 rpm and a 6500 rpm
        // limit this is min(4000, 3900) = 3900 rpm.
        double launch = Math.min(Bench.fullLoad(engine).peakTorque().rpm(), 0.6 * limit);

        // 400 * 0.005 s gives two seconds of idle before drive is selected.
        for (int i = 0; i < 400; i++) rig.step();        // 2 s idle
        rig.controls.put("selector", 1.0);               // Drive
        if (manual) {                                    // clutch in, first gear
            rig.controls.put("clutch", 1.0);
            rig.controls.put("gear", 1.0);
        }
        // Another 0.5 s so the first measured sample starts from a settled driveline.
        for (int i = 0; i < 100; i++) rig.step();        // let the selector or the drivetrain load settle

        List<RunPoint> points = new ArrayList<>();
        double t0 = rig.time;
        double distance = 0, to100 = Double.NaN, quarter = Double.NaN, top = 0;
        int gear = 1;
        double phase = 0, phaseT = 0; // manual: 0 = launch, 1 = hold, 2 = shifting, 3 = close
        // seconds / DT steps at most, so 25 s gives 5000 steps unless the quarter-mile exit fires
        // first.
        for (int i = 0; i < seconds / DT; i++) {
            double rpm = rig.engineRpm();
            if (manual) {
                double primary = rig.rotor("gearbox", "primary");
                double input = rig.rotor("gearbox", "input");
                switch ((int) phase) {
                    case 0 -> {
                        rig.controls.put("throttle", 1.0);
                        // Clutch 1 is fully open. With launch 3900 the pedal stays at 1 up to 3300
                        // rpm, is 0.5 at 3900 rpm and reaches 0 at 4500 rpm, so slip falls as the
                        // engine climbs past the launch speed.
                        rig.controls.put("clutch", Math.clamp((launch + 600 - rpm) / 1200, 0, 1));
                        // Launch ends once gearbox input and primary shafts turn within 5 rad/s of
                        // each other, meaning the clutch has locked, and the engine is above 1500
                        // rpm.
                        if (Math.abs(input - primary) < 5 && rpm > 1500) {
                            phase = 1;
                            rig.controls.put("clutch", 0.0);
                        }
                    }
                    case 1 -> {
                        // Upshifts at 95 % of the rev limit and never beyond the top forward gear;
                        // gear is incremented before being written to the control.
                        if (rpm > 0.95 * limit && gear < gears) {
                            phase = 2;
                            phaseT = 0;
                            rig.controls.put("clutch", 1.0);
                            rig.controls.put("throttle", 0.0);
                            rig.controls.put("gear", (double) ++gear);
                        }
                    }
                    // The shift is done once the box reports the new gear and at least 0.1 s have passed.
                    case 2 -> {
                        phaseT += DT;
                        if (rig.gear() == gear && phaseT > 0.1) {
                            phase = 3;
                            phaseT = 0;
                        }
                    }
                    // Close the clutch and open the throttle over 0.3 s.
                    case 3 -> {
                        phaseT += DT;
                        rig.controls.put("clutch", Math.max(0, 1 - phaseT / 0.3));
                        rig.controls.put("throttle", Math.min(1, phaseT / 0.3));
                        if (phaseT > 0.3) phase = 1;
                    }
                    default -> {
                    }
                }
            } else {
                rig.controls.put("throttle", 1.0);
            }
            rig.step();

            double v = rig.speedMps();
            double t = rig.time - t0;
            // Distance is integrated by the rectangle rule from the post-step speed.
            distance += v * DT;
            top = Math.max(top, v);
            // 100 km/h is 27.78 m/s; to100 and quarter stay NaN when the run never reaches them.
            if (Double.isNaN(to100) && v >= 100.0 / 3.6) to100 = t;
            if (Double.isNaN(quarter) && distance >= 400) quarter = t;
            // A sample every 10 steps, i.e. every 0.05 s; for a CVT the gear column holds display
            // slot 2 instead of a gear number.
            if (i % 10 == 0) points.add(new RunPoint(t, v, rpm,
                    rig.box.kind() == Gearboxes.Kind.CVT ? rig.state.shown("gearbox", 2) : rig.gear()));
            // Ends the run one second after the 400 m mark.
            if (!Double.isNaN(quarter) && t > quarter + 1) break;
        }
        return new Run(points, to100, quarter, top);
    }

    /**
     * Linear interpolation of full-load torque, zero outside the curve or when it is empty: points
     * (2000, 150) and (3000, 180) give 165 N m at 2500 rpm.
     */
    public static double torqueAt(Bench.PistonCurve curve, double rpm) {
        List<Bench.PistonPoint> p = curve.points();
        if (p.isEmpty() || rpm < p.get(0).rpm() || rpm > p.get(p.size() - 1).rpm()) return 0.0;
        for (int i = 1; i < p.size(); i++)
            if (rpm <= p.get(i).rpm()) {
                double f = (rpm - p.get(i - 1).rpm()) / (p.get(i).rpm() - p.get(i - 1).rpm());
                return p.get(i - 1).torqueNm() + f * (p.get(i).torqueNm() - p.get(i - 1).torqueNm());
            }
        // Reached only by a one-point curve, where rpm must equal that point's rpm.
        return p.get(p.size() - 1).torqueNm();
    }

    /** Operating point of one converter behind one pull: engine speed from torque balance, turbine torque from the ratio. */
    public record ConverterPoint(double engineRpm, double turbineNm, double speedRatio) {
    }

    /** Engine speed where full-load torque equals pump torque at the given turbine speed, bisected. */
    public static ConverterPoint converterPoint(TorqueConverter c, Bench.PistonCurve curve, double turbineRadPerS, double revLimitRpm) {
        // With no curve points the lower bound falls back to 1000 rpm.
        double first = curve.points().isEmpty() ? 1000 : curve.points().get(0).rpm();
        // The engine is searched between the turbine speed (or the curve's first rpm if higher)
        // and the rev limit, in rad/s; 30 / pi converts, so 1000 rpm is 104.7 rad/s.
        double lo = Math.max(turbineRadPerS, first * Math.PI / 30), hi = revLimitRpm * Math.PI / 30;
        // Engine torque left over after feeding the pump at speed ratio turbine / w; a positive
        // value means the engine would still speed up.
        DoubleUnaryOperator excess = w -> torqueAt(curve, w * 30 / Math.PI)
                - c.pumpTorque(w, Math.max(turbineRadPerS, 0) / w);
        double w;
        // If the engine still has surplus at the limit, or the range is empty, it is pinned at the
        // limit; if it is short even at the bottom, it sits at the bottom.
        if (lo >= hi || excess.applyAsDouble(hi) > 0) w = hi;
        else if (excess.applyAsDouble(lo) < 0) w = lo;
        else {
            // 60 halvings shrink the bracket by 2^60, below double resolution, keeping the half
            // where the excess changes sign.
            for (int i = 0; i < 60; i++) {
                double mid = 0.5 * (lo + hi);
                if (excess.applyAsDouble(mid) > 0) lo = mid;
                else hi = mid;
            }
            w = 0.5 * (lo + hi);
        }
        // Turbine torque is pump torque times the torque ratio at the clamped speed ratio.
        double nu = Math.clamp(turbineRadPerS / w, 0, 1);
        return new ConverterPoint(w * 30 / Math.PI, c.torqueRatio(nu) * c.pumpTorque(w, nu), nu);
    }

    /** Converter stall speed with the engine at full load. */
    public static double stallRpm(ConverterDesign c, PistonEngineDesign engine) {
        // Zero turbine speed gives the stall point, where engine and pump torque balance with the
        // output held.
        return converterPoint(c.converter(), Bench.fullLoad(engine), 0, engine.ignition().revLimitRpm()).engineRpm();
    }

    /** One point of the converter characteristic: torque ratio, capacity in rpm and efficiency. */
    public record ConverterCurvePoint(double speedRatio, double torqueRatio, double capacityRpm, double efficiency) {
    }

    public static List<ConverterCurvePoint> converterCurve(ConverterDesign d) {
        TorqueConverter c = d.converter();
        List<ConverterCurvePoint> out = new ArrayList<>();
        // 98 points at speed ratios 0.00 to 0.97; efficiency is torque ratio times speed ratio,
        // e.g. 1.5 at 0.5 gives 0.75.
        for (int i = 0; i <= 97; i++) {
            double nu = i / 100.0, mu = c.torqueRatio(nu);
            out.add(new ConverterCurvePoint(nu, mu, c.capacity(nu) * 30 / Math.PI, mu * nu));
        }
        return out;
    }

    public record TractionLine(String gear, List<double[]> points) {
    }

    public record Traction(List<TractionLine> gears, List<double[]> resistance) {
    }

    public static Traction traction(GearboxDesign box, PistonEngineDesign engine, double finalRatio, double tyreRadiusM, double massKg) {
        Bench.PistonCurve curve = Bench.fullLoad(engine);
        double limit = engine.ignition().revLimitRpm();
        // Gearbox efficiency times the same 0.96 final-drive factor used on the rig's output
        // shaft.
        double eff = box.efficiency() * 0.96;
        boolean converter = box.kind() == Gearboxes.Kind.AUTOMATIC || box.kind() == Gearboxes.Kind.CVT;
        TorqueConverter c = converter ? box.converter().converter() : null;
        List<TractionLine> lines = new ArrayList<>();
        double topSpeed = 0;

        if (box.kind() == Gearboxes.Kind.CVT) {
            // One curve for the belt: at each speed the ratio aims at the control's full-throttle
            // target rpm, limited to the variator's range.
            double low = box.variator().lowRatio(), high = box.variator().highRatio();
            double target = box.cvtControl().targetRpm(1.0);
            List<double[]> pts = new ArrayList<>();
            for (int i = 1; i <= 80; i++) {
                double v = i * 1.0, wheel = v / tyreRadiusM;
                // Ratio that puts the input at the target speed. At 4000 rpm (418.9 rad/s), 20 m/s
                // gives a wheel at 64.5 rad/s, 238.7 rad/s after the final drive, and a ratio of
                // 1.755. Math.clamp needs high no greater than low.
                double ratio = Math.clamp(target * Math.PI / 30 / (wheel * finalRatio), high, low);
                double turbine = wheel * finalRatio * ratio;
                ConverterPoint p = converterPoint(c, curve, turbine, limit);
                // Turbine torque through ratio, final drive and efficiency, over the radius, gives
                // tractive force in newtons.
                double force = p.turbineNm() * ratio * finalRatio * eff / tyreRadiusM;
                // Engine at the limit and the turbine at or past it: no higher speed is reachable
                if (p.engineRpm() >= limit - 1 && turbine * 30 / Math.PI >= limit) break;
                pts.add(new double[]{v, force, p.engineRpm()});
                topSpeed = v;
            }
            lines.add(new TractionLine("D", pts));
        } else {
            double[] r = box.ratios();
            for (int g = 0; g < r.length; g++) {
                List<double[]> pts = new ArrayList<>();
                for (int i = 1; i <= 200; i++) {
                    // Speeds from 0.5 to 100 m/s in 0.5 m/s steps. In a 3.5 gear, 10 m/s gives
                    // 32.26 rad/s at the wheel and 417.7 rad/s, about 3989 rpm, at the gearbox
                    // input.
                    double v = i * 0.5, wheel = v / tyreRadiusM;
                    double input = wheel * finalRatio * r[g];
                    double inputRpm = input * 30 / Math.PI;
                    // Each gear's line stops at the first speed that would push the input past the
                    // rev limit.
                    if (inputRpm > limit) break;
                    double torque, rpm;
                    if (converter) {
                        ConverterPoint p = converterPoint(c, curve, input, limit);
                        torque = p.turbineNm();
                        rpm = p.engineRpm();
                    } else {
                        torque = torqueAt(curve, inputRpm);
                        rpm = inputRpm;
                    }
                    if (torque <= 0) continue; // no drive at this speed
                    pts.add(new double[]{v, torque * r[g] * finalRatio * eff / tyreRadiusM, rpm});
                    topSpeed = Math.max(topSpeed, v);
                }
                lines.add(new TractionLine(String.valueOf(g + 1), pts));
            }
        }
        List<double[]> resistance = new ArrayList<>();
        for (int i = 0; i <= 40; i++) {
            // 41 resistance points from 0 to 105 % of the highest speed with drive. With the
            // default car, 30 m/s needs 164.7 + 0.398 * 900 = 523 N.
            double v = topSpeed * 1.05 * i / 40.0;
            resistance.add(new double[]{v, ROLLING * massKg * G + 0.5 * AIR_DENSITY * DRAG_AREA * v * v});
        }
        return new Traction(lines, resistance);
    }

    /** All gearbox-page measurements at once. */
    public record GearboxBench(String engine, Traction traction, Run run,
                               List<ConverterCurvePoint> converter, double stallRpm) {
    }

    public static PistonEngineDesign engineFor(GearboxDesign box) {
        // Boxes rated below 350 N m are paired with the inline four and the rest with the V8, so
        // the engine matches the box's rating band.
        return box.gearbox().torqueRatingNm() < 350 ? SampleEngines.inlineFour() : SampleEngines.vEightOhv();
    }

    public static GearboxBench gearbox(GearboxDesign box) {
        PistonEngineDesign engine = engineFor(box);
        Traction traction = traction(box, engine, FINAL_RATIO, TYRE_RADIUS, MASS);
        // The rig is built without a starter binding and the pull lasts at most 25 s.
        Run run = accelerate(rig(box, engine, false), engine, 25.0);
        boolean converter = box.kind() == Gearboxes.Kind.AUTOMATIC || box.kind() == Gearboxes.Kind.CVT;
        // Manual boxes get an empty converter curve and NaN stall speed.
        return new GearboxBench(engine.name(), traction, run,
                converter ? converterCurve(box.converter()) : List.of(),
                converter ? stallRpm(box.converter(), engine) : Double.NaN);
    }
}

package dev.mcmod.hdfv.design;

import dev.mcmod.aerocore.api.Atmosphere;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.AirPropeller;
import dev.mcmod.aerocore.api.aero.HelicopterRotor;
import dev.mcmod.aerocore.api.aero.Wing;
import dev.mcmod.aerocore.api.body.BodyAerodynamics;
import dev.mcmod.aerocore.api.body.BodyShape;
import dev.mcmod.aerocore.api.engine.EngineMap;
import dev.mcmod.aerocore.api.engine.FreeTurbine;
import dev.mcmod.aerocore.api.engine.Friction;
import dev.mcmod.aerocore.api.engine.Pulsejet;
import dev.mcmod.aerocore.api.engine.Ramjet;
import dev.mcmod.aerocore.api.engine.Reheat;
import dev.mcmod.aerocore.api.engine.Scramjet;
import dev.mcmod.aerocore.api.engine.TurboRamjet;
import dev.mcmod.aerocore.api.engine.Turbofan;
import dev.mcmod.aerocore.api.engine.Turbojet;
import dev.mcmod.aerocore.api.propellant.SolidRocket;
import dev.mcmod.aerocore.api.vehicle.Binding;
import dev.mcmod.aerocore.api.vehicle.Connection;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;
import dev.mcmod.aerocore.api.vehicle.TowingTank;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.aerocore.api.vehicle.VehicleDynamics;
import dev.mcmod.aerocore.api.vehicle.VehicleEnvironment;
import dev.mcmod.aerocore.api.vehicle.VehicleState;
import dev.mcmod.aerocore.api.vehicle.part.BodyPart;
import dev.mcmod.hdfv.part.BallastDesign;
import dev.mcmod.hdfv.part.air.AirPropellerDesign;
import dev.mcmod.hdfv.part.air.RotorDesign;
import dev.mcmod.hdfv.part.air.WingDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.BodyModuleDesign;
import dev.mcmod.hdfv.part.body.BodySettingsDesign;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.PulsejetDesign;
import dev.mcmod.hdfv.part.engine.RamjetDesign;
import dev.mcmod.hdfv.part.engine.ScramControlDesign;
import dev.mcmod.hdfv.part.engine.ScramjetDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.engine.SolidRocketDesign;
import dev.mcmod.hdfv.part.engine.TurboRamjetDesign;
import dev.mcmod.hdfv.part.engine.TurbofanDesign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoublePredicate;

/**
 * The test rig for <b>parts in isolation</b>: mount one part on a fixed stand and read off what goes on the tuning
 * sheet — thrust curve, economy, efficiency, start-up transient, range capability.
 *
 * <p>Engines are tested <i>fixed</i>: the stand's body is held in place every step.
 *
 * <p>Time-domain runs step the full vehicle dynamics with the engine's own controls. Transient traces keep every
 * tenth step.
 */
public final class Bench {

    /** Warmed operating oil temperature, °C. */
    public static final double WARM_OIL_C = 90.0;
    /** Simulation time step, s. */
    public static final double DT = 0.005;
    /** Time allowed for the engine to reach idle, s. */
    public static final double START_LIMIT_S = 120.0;
    /** Time allowed from throttle-up to full output, s. */
    public static final double RUN_UP_LIMIT_S = 30.0;
    /** Shaft rig load inertia, as a multiple of the engine's output inertia. */
    public static final double LOAD_INERTIA = 4.0;

    private Bench() {}

    // --- piston ---

    public record PistonPoint(double rpm, double torqueNm, double powerW, double bsfcGPerKWh,
            boolean knocking) {}

    public record PistonCurve(List<PistonPoint> points, PistonPoint peakTorque, PistonPoint peakPower,
            double bestBsfcGPerKWh) {}

    public static PistonCurve fullLoad(PistonEngineDesign e) {
        return fullLoad(e, e.performance());
    }

    /** Full-load curves from the performance grid. Torque is the <em>shaft</em> torque a brake would read: indicated
     * work minus this block's own friction at warm oil. */
    public static PistonCurve fullLoad(PistonEngineDesign e, PistonEngineDesign.Performance perf) {
        Friction.Engine friction = e.frictionModel();
        double viscosity = e.lubrication().oil().frictionScaling(WARM_OIL_C);
        // the map's pressures are per unit displacement; scale to this engine's swept volume
        double scale = e.displacement() / 12.566370614359172;
        int cylinders = e.block().cylinders();

        List<PistonPoint> points = new ArrayList<>();
        PistonPoint peakTorque = null;
        PistonPoint peakPower = null;
        double bestBsfc = Double.NaN;
        for (double rpm : perf.rpms()) {
            // Speeds below 1000 rpm and above the rev limit are dropped. If every speed is
            // dropped, both peaks are null.
            if (rpm < 1000.0) {
                continue;
            }
            if (rpm > e.ignition().revLimitRpm()) {
                continue;
            }
            // The boost read from the map is scaled by one standard atmosphere in Pa before the
            // friction model uses it.
            double intake = perf.maxBoost(rpm) * 101325.0;
            double fmep = Friction.fmep(friction, rpm, intake, 101325.0, viscosity).totalPa();
            double torque = (perf.fullLoad(rpm, EngineMap.Point::netImepPa) - fmep) * scale;
            // rpm·π/30 is rad/s. Example: 3000 rpm is 314.16 rad/s, so 159 Nm is about 50 kW.
            double power = torque * rpm * Math.PI / 30.0;
            // map fuel is per cylinder per cycle → g/kWh over all cylinders at this speed
            double fuel = perf.fullLoad(rpm, EngineMap.Point::fuelKg);
            // Map fuel is kg per cylinder per cycle, and rpm/120 is cycles per second at two
            // revolutions per cycle. Multiplying kg/s per W by 3.6e9 gives g/kWh. Example: 4
            // cylinders, 5e-5 kg, 3000 rpm gives 0.005 kg/s; at 50 kW that is 360 g/kWh.
            double bsfc = power > 0 ? cylinders * fuel * rpm / 120.0 / power * 3.6e9 : Double.NaN;
            // A diesel is never flagged as knocking. For other engines the interpolated knock flag
            // counts when it is above one half.
            boolean knocking = !perf.isDiesel()
                    && perf.fullLoad(rpm, p -> p.knocking() ? 1.0 : 0.0) > 0.5;

            PistonPoint point = new PistonPoint(rpm, torque, power, bsfc, knocking);
            points.add(point);
            if (peakTorque == null || torque > peakTorque.torqueNm()) {
                peakTorque = point;
            }
            if (peakPower == null || power > peakPower.powerW()) {
                peakPower = point;
            }
            // Writing the test as !(bsfc >= bestBsfc) lets the first positive value replace the
            // starting NaN, because any comparison with NaN is false. A NaN bsfc fails bsfc > 0
            // and never replaces a value. If no point has positive power, the result stays NaN.
            if (bsfc > 0 && !(bsfc >= bestBsfc)) {
                bestBsfc = bsfc;
            }
        }
        return new PistonCurve(points, peakTorque, peakPower, bestBsfc);
    }

    // --- turbojet ---

    public record JetPoint(double throttle, double speedFraction, Turbojet.Point point) {
        public double thrustN() {
            return point.thrustN();
        }

        public double tsfcGPerKNs() {
            // kg/s per N times 1e6 is g per kN·s. Example: 1 kg/s at 50 kN gives 20 g/(kN·s).
            return point.thrustN() > 0 ? point.fuelKgPerS() / point.thrustN() * 1e6 : Double.NaN;
        }
    }

    /** Air at the given altitude and speed — the flight condition a performance curve is taken at. */
    public static Turbojet.Flight flight(double altitudeM, double speedMps) {
        Atmosphere.Sample a = Atmosphere.atAltitude(altitudeM, Vec3d.ZERO);
        return new Turbojet.Flight(a.temperatureKelvin(), a.pressurePa(), speedMps);
    }

    /**
     * The throttle sweep on the engine's operating line: each throttle maps linearly from idle to maximum spool speed,
     * and where the turbine inlet temperature would exceed its limit the speed is bisected down to the limit.
     */
    public static List<JetPoint> throttleSweep(JetEngineDesign e, Turbojet.Flight flight, int points) {
        JetEngineDesign.Model m = e.model();
        double idle = e.control().idleFraction();
        double max = e.control().maxSpeedFraction();
        double limit = e.control().turbineInletK();
        List<JetPoint> out = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            // A single point is full throttle, and zero points gives an empty list. Five points
            // give throttles 0, 0.25, 0.5, 0.75 and 1.
            double throttle = points == 1 ? 1.0 : (double) i / (points - 1);
            double target = idle + throttle * (max - idle);
            double n = target;
            // Only a target that is over the temperature limit is bisected, and lo is returned so
            // the speed sits on the clearing side. The lower bound 0.2 is never tested.
            if (onLine(m, flight, target).tt4() > limit) {
                double lo = 0.2, hi = target;
                for (int k = 0; k < 50; k++) {
                    double mid = 0.5 * (lo + hi);
                    if (onLine(m, flight, mid).tt4() > limit) {
                        hi = mid;
                    } else {
                        lo = mid;
                    }
                }
                n = lo;
            }
            out.add(new JetPoint(throttle, n, onLine(m, flight, n)));
        }
        return out;
    }

    private static Turbojet.Point onLine(JetEngineDesign.Model m, Turbojet.Flight flight, double n) {
        return Turbojet.quasiSteady(m.sizing(), m.lines(), flight, n,
                Turbojet.lineFuel(m.sizing(), m.lines(), flight, n));
    }

    /** A start-and-run-up transient on the stand. */
    public record JetRun(
            double lightOffS, double idleS, double throttleS, double fullThrustS, double fullThrustN,
            double[] timeS, double[] speedFraction, double[] thrustN, double[] turbineInletK) {}

    /**
     * Run the stand from cold with ignition on: once the engine runs at idle, full throttle is applied a second later
     * and the run-up is timed until thrust reaches 95% of the full-throttle value.
     */
    public static JetRun startAndRunUp(JetEngineDesign e) {
        // A one-point sweep at sea level returns the limited full-throttle point, which is the
        // reference for the 95% test.
        return run(new Stand(e, "jet", null), e.control().idleFraction(),
                throttleSweep(e, Turbojet.Flight.sea(0), 1).get(0).thrustN(), 1);
    }

    /** The same run for a turbofan, idling on its scheduled spool speed. */
    public static JetRun startAndRunUp(TurbofanDesign e) {
        return run(new Stand(e, "jet", null), e.control().idleFraction(),
                throttleSweep(e, Turbojet.Flight.sea(0), 1).get(0).thrustN(), 1);
    }

    /** Shared cold start → idle → throttle-up → full thrust loop; {@code litState} is the internal state slot read
     * to tell whether the engine is running. */
    private static JetRun run(Stand stand, double idle, double fullThrust, int litState) {
        List<double[]> samples = new ArrayList<>();
        double lightOff = Double.NaN;
        double idled = Double.NaN;
        double full = Double.NaN;
        double throttleAt = Double.NaN;
        // With DT = 0.005 this is 10, so every tenth step is kept, 20 samples per second.
        int every = (int) Math.round(0.05 / DT);

        int i = 0;
        // The whole run is capped at 150 s: 120 s to reach idle plus 30 s of run-up.
        while (stand.t < START_LIMIT_S + RUN_UP_LIMIT_S) {
            Map<String, Double> d = stand.step();
            if (i % every == 0) {
                samples.add(new double[] {stand.t, d.get("speedFraction"), d.get("thrustN"),
                        d.get("turbineInletK")});
            }
            if (Double.isNaN(lightOff) && d.get("lit") > 0.5) {
                lightOff = stand.t;
            }
            // The engine counts as running only when internal slot litState is above 1.5. The lit
            // diagnostic above only dates light-off.
            boolean running = stand.state.internal("jet", litState) > 1.5;
            if (Double.isNaN(idled)) {
                // throttle rides up only once the engine is running at idle
                if (running && d.get("speedFraction") >= idle - 0.02) {
                    idled = stand.t;
                    throttleAt = stand.t + 1.0;
                } else if (stand.t > START_LIMIT_S) {
                    break; // never started within budget — report it, don't loop forever
                }
            } else if (stand.t >= throttleAt) {
                // The throttle is written every step after throttleAt, so it stays at full for the
                // rest of the run.
                stand.controls.put("throttle", 1.0);
                if (d.get("thrustN") >= 0.95 * fullThrust) {
                    full = stand.t;
                    break;
                }
                // The run-up budget counts from throttleAt, not from the start of the run.
                if (stand.t > throttleAt + RUN_UP_LIMIT_S) {
                    break;
                }
            }
            i++;
        }
        // Event times never reached stay NaN, and the traces end wherever the loop stopped.
        int n = samples.size();
        double[] t = new double[n], s = new double[n], f = new double[n], k = new double[n];
        for (int i1 = 0; i1 < n; i1++) {
            double[] x = samples.get(i1);
            t[i1] = x[0];
            s[i1] = x[1];
            f[i1] = x[2];
            k[i1] = x[3];
        }
        return new JetRun(lightOff, idled, throttleAt, full, fullThrust, t, s, f, k);
    }

    // --- two-shaft (turbofan) ---

    /**
     * One two-shaft condition point: throttle band, the scheduled spool speed fraction and the matching high-spool
     * speed on its line, plus the point itself.
     */
    public record FanPoint(double throttle, double fanSpeed, double coreSpeed, Turbofan.Point point) {
        public double thrustN() {
            return point.thrustN();
        }

        public double tsfcGPerKNs() {
            return point.thrustN() > 0 ? point.fuelKgPerS() / point.thrustN() * 1e6 : Double.NaN;
        }
    }

    /**
     * The two-shaft sweep on the engine's own schedule: the scheduled spool speed runs from idle to maximum, limited
     * by turbine inlet temperature; the high-spool speed and fuel are read off the operating line.
     */
    public static List<FanPoint> throttleSweep(TurbofanDesign e, Turbojet.Flight flight, int points) {
        TurbofanDesign.Model m = e.model();
        double idle = e.control().idleFraction();
        double max = e.control().maxSpeedFraction();
        double limit = e.control().turbineInletK();
        List<FanPoint> out = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            double throttle = points == 1 ? 1.0 : (double) i / (points - 1);
            double n = limited(idle + throttle * (max - idle),
                    x -> onLine(m, flight, x).tt4() > limit);
            out.add(new FanPoint(throttle, n, Turbofan.lineHighSpeed(m.lines(), flight, n),
                    onLine(m, flight, n)));
        }
        return out;
    }

    private static Turbofan.Point onLine(TurbofanDesign.Model m, Turbojet.Flight flight, double n) {
        return Turbofan.quasiSteady(m.sizing(), m.lines(), flight, n,
                Turbofan.lineHighSpeed(m.lines(), flight, n),
                Turbofan.lineFuel(m.sizing(), m.lines(), flight, n), null);
    }

    /** The largest {@code n} in {@code [0.1, target]} that {@code over} clears — the limiter's bisection, shared. */
    private static double limited(double target, DoublePredicate over) {
        // The target is returned as-is when it clears. Otherwise lo = 0.1 is taken to clear
        // without being tested, so 0.1 comes back if every midpoint is over. Fifty halvings shrink
        // the bracket to (target − 0.1)/2^50.
        if (!over.test(target)) {
            return target;
        }
        double lo = 0.1, hi = target;
        for (int k = 0; k < 50; k++) {
            double mid = 0.5 * (lo + hi);
            if (over.test(mid)) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        return lo;
    }

    // --- shaft turbine (turboprop / turboshaft) ---

    /**
     * One shaft-power operating point: throttle band, gas-generator speed, the free-turbine speed it settles to once
     * its torque balances the quadratic load, delivered shaft power, and its torque.
     */
    public record ShaftPoint(
            double throttle, double gasGeneratorSpeed, double powerTurbineSpeed, double powerW, double torqueNm,
            FreeTurbine.Point point) {
        public double psfcGPerKWh() {
            return powerW > 0 ? point.fuelKgPerS() / powerW * 3.6e9 : Double.NaN;
        }
    }

    /** The coefficient {@code k} of a load {@code k·ω²} that absorbs the design output torque at rated output speed. */
    public static double loadCoefficient(ShaftTurbineDesign e) {
        // Example: 2000 Nm at 1500 rpm (157.08 rad/s) gives k ≈ 0.081.
        double omega = e.outputRpm() * Math.PI / 30.0;
        return e.designOutputTorque(e.sizing().point()) / (omega * omega);
    }

    /**
     * The shaft-power sweep against the quadratic load {@code k·ω²}: each throttle's gas-generator speed is limited
     * to {@code min(TIT, gearbox rated torque)}, and its free-turbine speed solves the torque balance.
     */
    public static List<ShaftPoint> powerSweep(ShaftTurbineDesign e, Turbojet.Flight flight, int points) {
        ShaftTurbineDesign.Model m = e.model();
        double idle = e.control().idleFraction();
        double max = e.control().maxSpeedFraction();
        double limit = e.control().turbineInletK();
        double rated = e.gearbox().ratedTorqueNm();
        double k = loadCoefficient(e);
        double omega = e.outputRpm() * Math.PI / 30.0;
        List<ShaftPoint> out = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            double throttle = points == 1 ? 1.0 : (double) i / (points - 1);
            // A speed is rejected if either the turbine inlet temperature or the gearbox torque is
            // over its limit, so the lower of the two limits applies.
            double n = limited(idle + throttle * (max - idle), x -> {
                FreeTurbine.Point p = loaded(e, m, flight, x, k, omega);
                return p.tt4() > limit || e.designOutputTorque(p) > rated;
            });
            FreeTurbine.Point p = loaded(e, m, flight, n, k, omega);
            double torque = e.designOutputTorque(p);
            out.add(new ShaftPoint(throttle, n, p.powerTurbineSpeedFraction(),
                    torque * p.powerTurbineSpeedFraction() * omega, torque, p));
        }
        return out;
    }

    /** The power-turbine speed on gas-generator speed {@code n}'s line where output torque meets the load: bisected
     * over {@code [0, 1.6]}, each solve warm-started from the previous one. */
    private static FreeTurbine.Point loaded(
            ShaftTurbineDesign e, ShaftTurbineDesign.Model m, Turbojet.Flight flight, double n, double k,
            double omega) {
        // Fuel is fixed by gas-generator speed alone, so the bisection varies only the
        // power-turbine speed.
        double fuel = FreeTurbine.lineFuel(m.sizing(), m.lines(), flight, n);
        double lo = 0.0, hi = 1.6;
        FreeTurbine.Point p = null;
        double[] warm = null;
        for (int it = 0; it < 40; it++) {
            double np = 0.5 * (lo + hi);
            p = FreeTurbine.quasiSteady(m.sizing(), m.lines(), flight, n, np, fuel, warm);
            // Only a non-null solution is carried forward, so a failed solve does not wipe out the
            // warm start for the next midpoint.
            if (p.solution() != null) {
                warm = p.solution();
            }
            double w = np * omega;
            // The load torque k·w² uses the absolute speed w = np·ω, the same quadratic as
            // loadCoefficient. A driver still above the load raises the lower bound.
            if (e.designOutputTorque(p) > k * w * w) {
                lo = np; // driver still stronger than the load → spin up
            } else {
                hi = np;
            }
        }
        return p;
    }

    /** One curve sample: an output speed fraction with its torque and shaft power. */
    public record TorquePoint(double outputSpeed, double torqueNm, double powerW) {}

    /**
     * Output torque and shaft power across free-turbine speed at the full-throttle gas-generator speed and fuel flow.
     */
    public static List<TorquePoint> torqueCurve(ShaftTurbineDesign e, Turbojet.Flight flight, int points) {
        ShaftTurbineDesign.Model m = e.model();
        ShaftPoint full = powerSweep(e, flight, 1).get(0);
        double omega = e.outputRpm() * Math.PI / 30.0;
        List<TorquePoint> out = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            // The speed runs from 0 to 1.5 of rated output. A single point gives 0 only.
            double n = 1.5 * i / Math.max(1, points - 1); // 0 … past rated output
            FreeTurbine.Point p = FreeTurbine.quasiSteady(m.sizing(), m.lines(), flight,
                    full.gasGeneratorSpeed(), n, full.point().fuelKgPerS(), full.point().solution());
            double torque = e.designOutputTorque(p);
            out.add(new TorquePoint(n, torque, torque * n * omega));
        }
        return out;
    }

    /** A shaft-power start-and-run-up transient. */
    public record ShaftRun(
            double lightOffS, double idleS, double throttleS, double fullPowerS, double fullPowerW,
            double[] timeS, double[] gasGeneratorSpeed, double[] powerTurbineSpeed, double[] powerW,
            double[] turbineInletK) {}

    /**
     * The stand from cold with the shaft driving a quadratic {@link Load}: once the engine runs at idle, full throttle
     * is applied a second later and the run-up is timed until shaft power reaches 95% of the full-throttle value.
     */
    public static ShaftRun startAndRunUp(ShaftTurbineDesign e) {
        double fullPower = powerSweep(e, Turbojet.Flight.sea(0), 1).get(0).powerW();
        // The load rotor carries four times the engine's output inertia, so the run-up accelerates
        // that inertia as well as the engine's.
        Stand stand = new Stand(e, "jet", new Load(LOAD_INERTIA * e.outputInertia(), loadCoefficient(e)));
        double idle = e.control().idleFraction();
        List<double[]> samples = new ArrayList<>();
        double lightOff = Double.NaN;
        double idled = Double.NaN;
        double full = Double.NaN;
        double throttleAt = Double.NaN;
        int every = (int) Math.round(0.05 / DT);

        int i = 0;
        while (stand.t < START_LIMIT_S + RUN_UP_LIMIT_S) {
            Map<String, Double> d = stand.step();
            double power = d.get("shaftPowerW");
            if (i % every == 0) {
                samples.add(new double[] {stand.t, d.get("speedFraction"), d.get("powerTurbineSpeed"), power,
                    d.get("turbineInletK")});
            }
            if (Double.isNaN(lightOff) && d.get("lit") > 0.5) {
                lightOff = stand.t;
            }
            // Slot 1 is read here, the same slot the jet runs use.
            boolean running = stand.state.internal("jet", 1) > 1.5;
            if (Double.isNaN(idled)) {
                if (running && d.get("speedFraction") >= idle - 0.02) {
                    idled = stand.t;
                    throttleAt = stand.t + 1.0;
                } else if (stand.t > START_LIMIT_S) {
                    break;
                }
            } else if (stand.t >= throttleAt) {
                stand.controls.put("throttle", 1.0);
                if (power >= 0.95 * fullPower) {
                    full = stand.t;
                    break;
                }
                if (stand.t > throttleAt + RUN_UP_LIMIT_S) {
                    break;
                }
            }
            i++;
        }
        int n = samples.size();
        // The column order follows the sample array: time, gas-generator speed, power-turbine
        // speed, power, turbine inlet temperature.
        double[][] cols = new double[5][n];
        for (int i1 = 0; i1 < n; i1++) {
            for (int k = 0; k < 5; k++) {
                cols[k][i1] = samples.get(i1)[k];
            }
        }
        return new ShaftRun(lightOff, idled, throttleAt, full, fullPower, cols[0], cols[1], cols[2], cols[3], cols[4]);
    }

    /** The shaft rig's load: one rotor with the given inertia, absorbing torque {@code coefficient·ω·|ω|}. */
    private record Load(double inertiaKgM2, double coefficient) implements PartDesign {
        @Override
        public String type() {
            return "hdfv:bench_load";
        }

        @Override
        public String name() {
            return "load";
        }

        @Override
        public List<DesignIssue> check() {
            return List.of();
        }

        public Map<String, Object> parameters() {
            return Map.of("inertiaKgM2", inertiaKgM2, "coefficient", coefficient);
        }

        @Override
        public Part compile() {
            Load design = this;
            // The mass and box inertia are nominal. The rotating inertia comes only from rotors().
            MassProperties mass = MassProperties.of(1.0, Vec3d.ZERO, InertiaTensor.box(1.0, new Vec3d(0.1, 0.1, 0.1)));
            return new Part() {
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
                    return List.of();
                }

                @Override
                public List<Rotor> rotors() {
                    return List.of(new Rotor(Vec3d.X, design.inertiaKgM2(), false));
                }

                @Override
                public void loads(PartStep step) {
                    double w = step.rotorSpeed(0);
                    // The torque -c·ω·|ω| opposes rotation in either direction. The second value
                    // is its derivative with respect to ω, -2c·|ω|.
                    step.rotorTorque(0, -design.coefficient() * w * Math.abs(w), -2.0 * design.coefficient()
                        * Math.abs(w), false);
                }
            };
        }
    }

    /** One engine (and optional shaft load) on the stand, stepped through the vehicle dynamics with the body held
     * in place. */
    private static final class Stand {
        private static final FluidState AIR = Atmosphere.atAltitude(0, Vec3d.ZERO).fluid();
        private static final RigidBodyState HELD = new RigidBodyState(Vec3d.ZERO, Vec3d.ZERO,
            Orientation.IDENTITY, Vec3d.ZERO);

        final Vehicle vehicle;
        final VehicleState state;
        final String id;
        final VehicleEnvironment environment = VehicleEnvironment
            .calm(-100.0, FluidState.FRESH_WATER_20C, AIR);
        /**
         * Ignition is on from the first step while the throttle stays closed until run-up.
         */
        final Map<String, Double> controls = new HashMap<>(Map.of("throttle", 0.0, "ignition", 1.0));
        double t;

        Stand(PartDesign engine, String id, PartDesign load) {
            this.id = id;
            List<VehicleBlueprint.Entry> entries = new ArrayList<>(List.of(
                new VehicleBlueprint.Entry(id, engine, Mount.at(Vec3d.ZERO),
                    List.of(Binding.of("throttle", "throttle"), Binding.of("ignition", "ignition")))));
            List<Connection> connections = new ArrayList<>();
            if (load != null) {
                entries.add(new VehicleBlueprint.Entry("load", load, Mount.at(new Vec3d(1, 0, 0)), List.of()));
                connections.add(new Connection.Shaft(id, "load", 1.0, 1.0));
            }
            vehicle = new VehicleBlueprint("bench", entries, connections).compile();
            // Warm-up comes before newState, so the state starts from the warmed vehicle.
            vehicle.warmUp();
            state = vehicle.newState(Vec3d.ZERO, Orientation.IDENTITY, DT);
        }

        Map<String, Double> step() {
            VehicleDynamics.Result r = VehicleDynamics.step(vehicle, state, environment, controls, Vec3d.ZERO,
                List.of(), null, t, DT);
            // The body is reset after the dynamics step, not before it, so whatever motion thrust
            // or torque produced in this step is discarded. Without the reset the stand would
            // drift or accelerate and the readings would no longer be static.
            state.setBody(HELD);
            t += DT;
            return r.diagnostics().get(id);
        }
    }

    // --- wing (airfoil) ---

    private static final Wing.Air SEA_LEVEL = Wing.Air.SEA_LEVEL;

    /** One angle of attack on the wing card: lift and drag coefficients. */
    public record WingPoint(double alphaDeg, double cl, double cd) {}

    public record WingCurve(
            double speedMps, List<WingPoint> clean, List<WingPoint> deflected, WingPoint maximum,
            double bestLiftOverDrag, double deflectedMaximum) {}

    /** The built wing swept from -6° to 24° at sea level, clean and, when the trailing edge is active, with it
     * fully deflected. */
    public static WingCurve wingCurve(WingDesign w, double speedMps) {
        Wing wing = w.wing(12);
        double area = w.planform().planform().areaM2();
        // Example: at a density of 1.225 and 50 m/s, q is about 1531 Pa.
        double q = 0.5 * SEA_LEVEL.densityKgM3() * speedMps * speedMps;
        List<WingPoint> clean = wingSweep(wing, speedMps, area, q, Map.of());
        List<WingPoint> deflected = null;
        double deflectedMax = Double.NaN;
        if (w.trailingEdge().active()) {
            deflected = wingSweep(wing, speedMps, area, q,
                Map.of(w.trailingEdge().input(), 1.0));
            deflectedMax = deflected.stream().mapToDouble(WingPoint::cl).max().orElse(Double.NaN);
        }
        WingPoint max = clean.get(0);
        double bestLd = 0;
        for (WingPoint p : clean) {
            if (p.cl() > max.cl()) {
                max = p;
            }
            // Points with non-positive drag are skipped. If no point has positive drag, the best
            // lift-to-drag ratio stays 0.
            if (p.cd() > 0) {
                bestLd = Math.max(bestLd, p.cl() / p.cd());
            }
        }
        return new WingCurve(speedMps, clean, deflected, max, bestLd, deflectedMax);
    }

    private static List<WingPoint> wingSweep(
        Wing wing, double speed, double area, double q, Map<String, Double> inputs) {
        List<WingPoint> out = new ArrayList<>();
        double[] previous = null;
        // There are 31 integer angles, so clean always has entries for get(0). Each solve
        // warm-starts from the previous one's strengths.
        for (int d = -6; d <= 24; d++) {
            double a = Math.toRadians(d);
            Wing.Solution s = wing.solve(speed, a, 0, SEA_LEVEL, inputs, previous);
            previous = s.strength();
            Vec3d f = s.force(); // body axes, x forward / y up
            // The force is rotated into wind axes. Lift is normal to the flow and drag lies along
            // it, with drag positive against the motion.
            double lift = f.x() * Math.sin(a) + f.y() * Math.cos(a);
            double drag = -(f.x() * Math.cos(a) - f.y() * Math.sin(a));
            out.add(new WingPoint(d, lift / (q * area), drag / (q * area)));
        }
        return out;
    }

    // --- propeller ---

    /** One point on the propeller card: thrust and power coefficients and efficiency over advance ratio. */
    public record PropellerPoint(double advanceRatio, double ct, double cp, double efficiency) {}

    public record PropellerCurve(
            double rpm, List<PropellerPoint> fine, List<PropellerPoint> coarse,
            double staticThrustN, double staticPowerW, double peakEfficiency, double peakAdvanceRatio) {}

    /**
     * The propeller at its maximum rpm, swept over advance ratio at fine pitch and, for variable-pitch hubs, at
     * coarse pitch. Static thrust and power come from the first fine-pitch point.
     */
    public static PropellerCurve propellerCurve(AirPropellerDesign d) {
        AirPropeller prop = new AirPropeller(d.geometry());
        double rpm = d.hub().maxRpm();
        double n = rpm / 60.0;
        double diameter = d.blades().diameterM();
        // n is in rev/s. Example: 2400 rpm on a 2 m blade is 40 rev/s with a tip speed of about
        // 251 m/s.
        double tipSpeed = Math.PI * n * diameter;
        List<PropellerPoint> fine = propellerSweep(prop, Math.toRadians(d.hub().fineDeg()), tipSpeed);
        List<PropellerPoint> coarse = d.hub().variable()
            ? propellerSweep(prop, Math.toRadians(d.hub().coarseDeg()), tipSpeed) : List.of();
        PropellerPoint best = fine.get(0);
        // The best efficiency is taken over both pitches. Coarse is empty for a fixed-pitch hub.
        for (List<PropellerPoint> l : List.of(fine, coarse)) {
            for (PropellerPoint p : l) {
                if (p.efficiency() > best.efficiency()) {
                    best = p;
                }
            }
        }
        double rho = SEA_LEVEL.densityKgM3();
        PropellerPoint s = fine.get(0);
        // The first fine point is at advance ratio 0, so static thrust is CT·ρ·n²·D⁴ and static
        // power is CP·ρ·n³·D⁵.
        return new PropellerCurve(rpm, fine, coarse,
            s.ct() * rho * n * n * Math.pow(diameter, 4), s.cp() * rho * n * n * n * Math.pow(diameter, 5),
            best.efficiency(), best.advanceRatio());
    }

    private static List<PropellerPoint> propellerSweep(AirPropeller prop, double setting, double tipSpeed) {
        List<PropellerPoint> out = new ArrayList<>();
        for (double j = 0.0; j <= 4.0; j += 0.05) {
            double[] c = prop.classic(j, setting, tipSpeed, SEA_LEVEL);
            out.add(new PropellerPoint(j, c[0], c[1], c[2]));
            // The first point with negative thrust is kept, and the sweep stops there.
            if (c[0] < 0) {
                break; // windmilling — nothing further of interest
            }
        }
        return out;
    }
    // --- rotor ---

    /** One collective sweep point of the rotor card, trimmed in hover. */
    public record RotorPoint(double collectiveDeg, double thrustN, double powerW, double figureOfMerit) {}

    public record RotorCurve(double rpm, List<RotorPoint> points, RotorPoint design) {}

    /** The hover curve at design rpm: thrust, power and figure of merit over the collective range. */
    public static RotorCurve rotorHover(RotorDesign d) {
        HelicopterRotor rotor = new HelicopterRotor(d.geometry());
        double rpm = d.controls().designRpm();
        double omega = rpm * Math.PI / 30.0;
        double r = d.blades().radiusM();
        double area = Math.PI * r * r;
        double rho = SEA_LEVEL.densityKgM3();
        List<RotorPoint> points = new ArrayList<>();
        double lo = d.controls().minCollectiveDeg();
        double hi = d.controls().maxCollectiveDeg();
        // There are at least 4 steps, about one per degree. Example: 0° to 12° gives 12 steps and
        // 13 points.
        int steps = Math.max(4, (int) Math.ceil(hi - lo));
        for (int k = 0; k <= steps; k++) {
            double c = lo + (hi - lo) * k / steps;
            HelicopterRotor.Loads l = rotor.trimmed(Vec3d.ZERO, omega, SEA_LEVEL,
                new HelicopterRotor.Controls(Math.toRadians(c), 0.0, 0.0), Double.POSITIVE_INFINITY);
            // Ideal power is T^1.5/√(2ρA), and the figure of merit is ideal over actual power. It
            // is 0 when thrust or power is not positive.
            double ideal = l.thrustN() > 0 ? Math.pow(l.thrustN(), 1.5) / Math.sqrt(2.0 * rho * area) : 0.0;
            points.add(new RotorPoint(c, l.thrustN(), l.powerW(), l.powerW() > 0 ? ideal / l.powerW() : 0.0));
        }
        // the design condition: thrust coefficient over solidity of 0.08, interpolated on the curve
        double target = 0.08 * rotor.geometry().solidity() * rho * area * Math.pow(omega * r, 2.0);
        RotorPoint design = null;
        // The first bracketing pair is interpolated linearly. If the curve never spans the target,
        // the design point stays null.
        for (int k = 1; k < points.size(); k++) {
            RotorPoint a = points.get(k - 1);
            RotorPoint b = points.get(k);
            if (a.thrustN() <= target && b.thrustN() >= target) {
                double t = (target - a.thrustN()) / (b.thrustN() - a.thrustN());
                design = new RotorPoint(a.collectiveDeg() + t * (b.collectiveDeg() - a.collectiveDeg()),
                    target, a.powerW() + t * (b.powerW() - a.powerW()),
                    a.figureOfMerit() + t * (b.figureOfMerit() - a.figureOfMerit()));
                break;
            }
        }
        return new RotorCurve(rpm, points, design);
    }
    // --- body (aerodynamics, towing tank) ---

    /** One angle of attack in the wind tunnel: lift, drag and the pitch moment about the body's centre of mass. */
    public record BodyAirPoint(double alphaDeg, double liftN, double dragN, double momentNm) {}

    /** One level-road resistance point: drag, lift and the power the drag costs at that speed. */
    public record BodyRoadPoint(double speedMps, double dragN, double liftN, double powerW) {}

    /** The body card: the wind-tunnel sweep, the level-road curve and, for hulls, the towing-tank runs and heel
     * curve. */
    public record BodyBench(
            BodySettingsDesign.Purpose purpose, double speedMps, double massKg, double dragAreaM2,
            double dragCoefficient, List<BodyAirPoint> air, List<BodyRoadPoint> level,
            List<TowingTank.Run> water, List<TowingTank.Heel> heel, double draftM) {
        /** The resistance hump: the first interior local maximum of the resistance curve before the hull is lost. */
        public TowingTank.Run hump() {
            if (water == null) {
                return null;
            }
            // The scan stops before the run next to the first lost one. Fewer than three usable
            // runs give null.
            for (int i = 1; i + 1 < water.size() && !water.get(i + 1).lost(); i++) {
                if (water.get(i).resistanceN() > water.get(i - 1).resistanceN()
                    && water.get(i).resistanceN() > water.get(i + 1).resistanceN()) {
                    return water.get(i);
                }
            }
            return null;
        }
    }

    /** The body bench: wind-tunnel sweep of the compiled aerodynamics from -10° to 20°, the level-road curve from
     * 10 to 50 m/s, and for boats the towing-tank runs up to the design speed plus a heel sweep. */
    public static BodyBench body(BodyDesign d, double speedMps) {
        // Speed is floored at 1 m/s so the tunnel is never run at zero flow.
        double speed = Math.max(speedMps, 1.0);
        BodyPart part = (BodyPart) d.compile();
        BodyAerodynamics aero = part.aerodynamics();
        Vec3d cg = d.mass().centre();
        List<BodyAirPoint> air = new ArrayList<>();
        for (int a = -10; a <= 20; a++) {
            double r = Math.toRadians(a);
            // body axes x forward, y up
            BodyAerodynamics.Loads l = aero.loads(new Vec3d(speed * Math.cos(r), -speed * Math.sin(r), 0.0),
                Vec3d.ZERO, SEA_LEVEL);
            // The moment is moved from the body origin to the CG by subtracting r × F. Its z
            // component is pitch.
            double moment = l.moment().subtract(cg.cross(l.force())).z(); // about the CG
            air.add(new BodyAirPoint(a, l.liftN(), l.dragN(), moment));
        }
        double q = 0.5 * SEA_LEVEL.densityKgM3() * speed * speed;
        double area = aero.zeroLiftDragAreaM2(speed, SEA_LEVEL);
        double frontal = d.shape().particulars().frontalAreaM2();
        List<BodyRoadPoint> level = new ArrayList<>();
        // The road curve has 21 points from 10 to 50 m/s. Power is drag times speed.
        for (int v = 10; v <= 50; v += 2) {
            BodyAerodynamics.Loads l = aero.loads(new Vec3d(v, 0.0, 0.0), Vec3d.ZERO, SEA_LEVEL);
            level.add(new BodyRoadPoint(v, l.dragN(), l.liftN(), l.dragN() * v));
        }
        List<TowingTank.Run> water = null;
        List<TowingTank.Heel> heel = null;
        double draft = Double.NaN;
        // A hull is assumed when the purpose is BOAT or when any module belongs to the boat
        // family.
        boolean boat = d.settings().purpose() == BodySettingsDesign.Purpose.BOAT
            || d.modules().stream().anyMatch(m -> m.kind().family == BodyModuleDesign.Family.BOAT);
        if (boat) {
            // the towing tank: settle the hull at rest with its supported load, then tow it at rising speeds,
            // stopping when it is lost
            List<VehicleBlueprint.Entry> entries = new ArrayList<>(List.of(
                new VehicleBlueprint.Entry("body", d, Mount.at(Vec3d.ZERO), List.of())));
            if (d.settings().supportedKg() > 0) {
                // supportedAt is a fraction of hull length. The ballast sits at the body's centre
                // height at that station.
                double x = d.settings().supportedAt() * d.shape().lengthM();
                entries.add(new VehicleBlueprint.Entry("carried",
                    new BallastDesign("carried", d.settings().supportedKg()),
                    Mount.at(new Vec3d(x, d.shape().centreAt(x), 0.0)), List.of()));
            }
            Vehicle vehicle = new VehicleBlueprint("bench", entries, List.of()).compile();
            FluidState water2 = FluidState.FRESH_WATER_20C;
            FluidState air2 = Atmosphere.atAltitude(0, Vec3d.ZERO).fluid();
            Vec3d gravity = new Vec3d(0.0, -9.80665, 0.0);
            RigidBodyState rest = TowingTank.rest(vehicle, water2, air2, gravity);
            // Draft is the deepest bottom point across the stations, measured below y = 0 at rest.
            // It stays NaN when there are no stations.
            for (BodyShape.Station st : d.shape().stations()) {
                draft = Math.max(Double.isNaN(draft) ? Double.NEGATIVE_INFINITY : draft,
                    -rest.worldPoint(vehicle.properties(), new Vec3d(st.xM(), d.shape().bottomAt(st.xM()), 0.0)).y());
            }
            // sixteen even speeds up to the design speed (at least 4 m/s)
            double top = Math.max(d.settings().designSpeedMps(), 4.0);
            double[] speeds = new double[16];
            for (int i = 0; i < speeds.length; i++) {
                speeds[i] = top * (i + 1) / speeds.length;
            }
            water = new ArrayList<>();
            for (double v : speeds) {
                TowingTank.Run run = TowingTank.run(vehicle, rest, water2, air2, gravity, v);
                water.add(run);
                // The lost run is recorded, then towing stops.
                if (run.lost()) {
                    break;
                }
            }
            heel = TowingTank.heel(vehicle, water2, air2, gravity,
                new double[] {0, 5, 10, 15, 20, 25, 30, 40, 50, 60, 70, 80, 90});
        }
        return new BodyBench(d.settings().purpose(), speed,
            d.mass().massKg() + (boat ? d.settings().supportedKg() : 0.0), area,
            frontal > 0 ? area / frontal : Double.NaN, air, level, water, heel, draft);
    }

    // --- ramjet / scramjet / turbo-ramjet ---

    /** One Mach point of a range card: thrust, specific impulse, whether the engine is lit, and the turbo-ramjet's
     * bypass ratio. */
    public record MachPoint(double mach, double thrustN, double specificImpulseS, boolean lit, double bypassRatio) {}

    private static double[] machs(double from, double to, int n) {
        double[] m = new double[n];
        for (int i = 0; i < n; i++) {
            // Both ends are included. Example: 0.5 to 3.5 in 31 points steps by 0.1.
            m[i] = from + (to - from) * i / (n - 1);
        }
        return m;
    }

    /** Ramjet sweep from Mach 0.5 to one past the inlet's design Mach. Below the light-off Mach the engine is read
     * unlit; a lit point below the lean limit reads as unlit. */
    public static List<MachPoint> machSweep(RamjetDesign r, double altitudeM) {
        Ramjet.Sizing s = r.model();
        List<MachPoint> out = new ArrayList<>();
        for (double m : machs(0.5, r.inlet().designMach() + 1.0, 31)) {
            Turbojet.Flight f = RamjetDesign.flight(m, altitudeM);
            boolean lit = m >= r.control().lightMach();
            Ramjet.Point p = RamjetDesign.point(s, f,
                lit ? r.scheduledTemperature(f, 1.0) : f.totalTemperature());
            // A point the model cannot solve is listed with NaN thrust and as unlit.
            if (p == null) {
                out.add(new MachPoint(m, Double.NaN, Double.NaN, false, 0));
            } else {
                // A lit point stays lit only if its equivalence ratio reaches the lean limit. The
                // trailing || !lit leaves an unlit point unlit instead of letting the comparison
                // relight it.
                lit &= p.equivalenceRatio() >= r.control().leanLimit() || !lit;
                out.add(new MachPoint(m, p.thrustN(), lit && p.fuelKgPerS() > 0 ? p.specificImpulse() : Double.NaN,
                    lit, 0));
            }
        }
        return out;
    }

    /** Scramjet sweep across its Mach band at maximum equivalence ratio. */
    public static List<MachPoint> machSweep(ScramjetDesign x, double altitudeM) {
        Scramjet.Map map = x.model();
        ScramControlDesign c = x.control();
        List<MachPoint> out = new ArrayList<>();
        for (double m : machs(c.minMach(), c.maxMach(), 21)) {
            Turbojet.Flight f = RamjetDesign.flight(m, altitudeM);
            ScramjetDesign.Running run = x.run(map, f, c.maxEquivalenceRatio(), true, true, true);
            Scramjet.Point p = run.point();
            out.add(new MachPoint(m, p.thrustN(),
                run.lit() && p.fuelKgPerS() > 0 ? p.specificImpulse() : Double.NaN, run.lit(), 0));
        }
        return out;
    }

    /** Turbo-ramjet sweep from Mach 0 to 3.5 at the commanded turbine inlet and afterburner temperatures. Points the
     * solve rejects read unlit. */
    public static List<MachPoint> machSweep(TurboRamjetDesign t, double altitudeM) {
        TurboRamjet.Sizing s = t.model().sizing();
        List<MachPoint> out = new ArrayList<>();
        for (double m : machs(0.0, 3.5, 29)) {
            // Mach is floored at 0.001 for the flight condition only, so the row still reports
            // Mach 0. The 29 points step by 0.125.
            Turbojet.Flight f = RamjetDesign.flight(Math.max(m, 0.001), altitudeM);
            try {
                TurboRamjet.Point p = TurboRamjet.at(s, f, t.control().turbineInletK(),
                    t.afterburner().maxTemperatureK());
                // Isp = F/(ṁ·g0). Example: 10 kN at 1 kg/s gives about 1020 s.
                double isp = p.fuelKgPerS() > 0 ? p.thrustN() / (p.fuelKgPerS() * 9.80665) : Double.NaN;
                out.add(new MachPoint(m, p.thrustN(), isp, true,
                    p.coreAirflowKgPerS() > 0 ? p.bypassAirflowKgPerS() / p.coreAirflowKgPerS() : 0));
            } catch (IllegalArgumentException e) {
                out.add(new MachPoint(m, Double.NaN, Double.NaN, false, 0));
            }
        }
        return out;
    }

    // --- pulsejet ---

    public record PulsePoint(double speedMps, double thrustN, double fuelKgPerS, double frequencyHz, boolean running) {}

    public record PulseBench(
            List<PulsePoint> sweep, double[] pressureTracePa, double frequencyHz, double altitudeM) {}

    /** Thrust at full fuel from 0 to 250 m/s, plus the pressure trace and frequency at rest. */
    public static PulseBench pulsejet(PulsejetDesign d, double altitudeM) {
        Pulsejet.Map map = d.model();
        double fuel = d.control().maxFuelKgPerS();
        List<PulsePoint> sweep = new ArrayList<>();
        // There are 26 speeds, 10 m/s apart.
        for (int i = 0; i <= 25; i++) {
            double v = 250.0 * i / 25;
            Pulsejet.Cycle c = map.at(flight(altitudeM, v), fuel);
            // When the engine is not running, thrust is clamped to at most zero, and fuel and
            // frequency read zero.
            sweep.add(new PulsePoint(v, c.running() ? c.thrustN() : Math.min(0.0, c.thrustN()),
                c.running() ? fuel : 0.0, c.running() ? c.frequencyHz() : 0.0, c.running()));
        }
        Pulsejet.Cycle rest = map.at(flight(altitudeM, 0.0), fuel);
        return new PulseBench(sweep, rest.pressureTrace(), rest.frequencyHz(), altitudeM);
    }

    // --- solid rocket ---

    public record RocketBench(
            double[] timeS, double[] thrustN, double[] chamberPa, double totalImpulse,
            double specificImpulseS, double burnS, double altitudeM) {}

    /** The static-fire trace at the ambient pressure of the given altitude, sampled to 5% past burn-out. */
    public static RocketBench rocket(SolidRocketDesign d, double altitudeM) {
        SolidRocket.Performance p = d.performance();
        double pa = flight(altitudeM, 0.0).pressurePa();
        double burn = p.burnTimeS();
        int n = 81;
        double[] t = new double[n];
        double[] thrust = new double[n];
        double[] chamber = new double[n];
        for (int i = 0; i < n; i++) {
            // There are 81 samples from 0 to 1.05 × burn time. Example: a 2 s burn gives steps of
            // 0.02625 s.
            t[i] = burn * 1.05 * i / (n - 1);
            thrust[i] = p.thrustAt(t[i], pa);
            // Chamber pressure reads zero from burn-out on.
            chamber[i] = t[i] < burn ? p.pressureAt(t[i]) : 0.0;
        }
        return new RocketBench(t, thrust, chamber, p.totalImpulse(pa), p.specificImpulse(pa), burn, altitudeM);
    }

    // --- reheat / afterburner ---

    public record WetPoint(double thrustN, double fuelKgPerS) {}

    /** The wet (reheat at maximum temperature) point above the full-speed dry point, or {@code null} when no
     * afterburner is fitted. */
    public static WetPoint wet(JetEngineDesign e, Turbojet.Flight flight) {
        if (!e.afterburner().fitted()) {
            return null;
        }
        JetEngineDesign.Model m = e.model();
        double top = e.control().maxSpeedFraction();
        // The dry point takes its fuel from the turbine inlet limit at top speed rather than from
        // the line schedule. Total fuel adds the reheat flow to it.
        Turbojet.Point dry = Turbojet.quasiSteady(m.sizing(), m.lines(), flight, top,
            Turbojet.fuelForTurbineInlet(m.sizing(), m.lines(), flight, top, e.control().turbineInletK()));
        Reheat.Point r = Reheat.turbojet(m.sizing(), dry, flight, e.afterburner().reheat(),
            e.afterburner().maxTemperatureK());
        return new WetPoint(r.thrustN(), dry.fuelKgPerS() + r.fuelKgPerS());
    }
}

package dev.mcmod.hdfv.power;

import dev.mcmod.aerocore.api.Atmosphere;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;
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
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One engine on a shaft driving a machine-side load, with a small PI
 * governor that servos the throttle to hold a target RPM.
 *
 * It is a real vehicle - an engine part coupled by a shaft to a stand load -
 * stepped by {@link dev.mcmod.aerocore.api.vehicle.VehicleDynamics}. Fuel rate
 * is read back from the engine's diagnostics, and the rigid body is pinned
 * in place after every step.
 */
public final class EngineUnit {
    /**
     * Default fixed step of 0.025 s, so one simulated second is 40 steps.
     */
    public static final double DT = 0.025;
    public static final double COUPLING_EFFICIENCY = 0.97;
    /** Rotational inertia of the engine-to-machine line, kg m^2. */
    public static final double LINE_INERTIA = 5.0;
    /** The load engages once the engine reaches this fraction of the governed speed. */
    public static final double ENGAGE_FRACTION = 0.9;
    /**
     * Both gains act on the speed error as a fraction of governorRpm. A 10% shortfall gives 0.4
     * throttle from KP alone, and KP alone saturates the throttle at a 25% shortfall.
     */
    public static final double KP = 4.0;
    public static final double KI = 3.0;

    private static final FluidState AIR = Atmosphere.atAltitude(0, Vec3d.ZERO).fluid();
    /**
     * Zero position and velocity with identity orientation. This is written back after every step
     * so the stand never moves and only its rotors turn.
     */
    private static final RigidBodyState HELD =
            new RigidBodyState(Vec3d.ZERO, Vec3d.ZERO, Orientation.IDENTITY, Vec3d.ZERO);
    private static final VehicleEnvironment ENVIRONMENT = VehicleEnvironment.calm(-100,
            FluidState.FRESH_WATER_20C, AIR);

    public final PistonEngineDesign engine;
    public final double governorRpm;
    public final double ratio;
    public final double dt;

    private final Vehicle vehicle;
    private final VehicleState state;
    private final Map<String, Double> controls = new HashMap<>();
    private double integral;
    private double time;

    private double fuelKgPerS;
    private double lastPowerW;
    private boolean running;
    private boolean engaged;
    private boolean tripped;

    public EngineUnit(PistonEngineDesign engine, double governorRpm) {
        this(engine, governorRpm, DT);
    }

    public EngineUnit(PistonEngineDesign engine, double governorRpm, double dt) {
        this.engine = engine;
        this.dt = dt;
        this.governorRpm = governorRpm;
        // Gear the governed engine speed down to the line's nominal speed.
        this.ratio = governorRpm / PowerPlant.NOMINAL_RPM;
        // The machine side is a stand load that soaks whatever the line
        // delivers.
        this.vehicle = new VehicleBlueprint("engine stand",
                List.of(
                        new VehicleBlueprint.Entry("engine", engine, Mount.at(Vec3d.ZERO),
                                List.of(Binding.of("throttle", "throttle"), Binding.of("ignition", "ignition"))),
                        new VehicleBlueprint.Entry("line", new StandLoad(LINE_INERTIA), Mount.at(new Vec3d(-1, 0, 0)),
                                List.of(Binding.of("loadW", "loadW")))),
                List.of(Connection.Shaft.ports("engine", null, "line", null,
                        ratio, COUPLING_EFFICIENCY)))
                .compile();
        this.state = vehicle.newState(Vec3d.ZERO, Orientation.IDENTITY, dt);
        // Every control key must exist before the first run, because throttle() unboxes the map
        // value.
        controls.putAll(Map.of("throttle", 0.0, "ignition", 0.0, "loadW", 0.0));
    }

    /** Warms up the underlying vehicle. */
    public void warmUp() {
        vehicle.warmUp();
    }

    public void setRunning(boolean running) {
        this.running = running;
        // Restarting is the only way to clear a trip.
        if (running) tripped = false;
    }

    public boolean tripped() { return tripped; }
    public boolean running() { return running; }
    /** Internal state slot 2 of the engine part is its firing flag. */
    public boolean firing() { return state.internal("engine", 2) > 0.5; }
    public boolean engaged() { return engaged; }

    public double engineRpm() {
        // Converts rad/s to RPM: 26.18 rad/s is about 250 RPM.
        return state.rotorSpeed(vehicle.installed("engine").firstRotor()) * 30 / Math.PI;
    }

    public double lineRpm() {
        return state.rotorSpeed(vehicle.installed("line").firstRotor()) * 30 / Math.PI;
    }

    public double throttle() { return controls.get("throttle"); }
    /** Average fuel rate of the last run, kg/s. */
    public double fuelKgPerS() { return fuelKgPerS; }
    /** Average line power delivered to the load during the last run, W. */
    public double powerW() { return lastPowerW; }

    /**
     * Advance the simulation and the governor {@code seconds}, with
     * {@code loadW} watts soaked by the machine once the load is engaged.
     * Time is integrated in fixed steps of {@code dt}.
     */
    public void run(double seconds, double loadW) {
        // Rounds to whole steps and always runs at least one, so the averages below never divide
        // by zero. At dt 0.025, one second is 40 steps and anything under 0.0125 s is still one
        // step.
        int steps = Math.max(1, (int) Math.round(seconds / dt));
        double fuelSum = 0;
        double powerSum = 0;
        for (int i = 0; i < steps; i++) {
            double rpm = engineRpm();
            // Drop the load when stopped, or when not firing below 100 RPM.
            if (!running || (!firing() && rpm < 100)) engaged = engaged && running && firing();
            // Engagement latches: once set, it survives the speed dropping below the threshold. It
            // is cleared only by stopping, by stalling below 100 RPM, or by the trip check after
            // the step.
            if (running && firing() && rpm >= ENGAGE_FRACTION * governorRpm) engaged = true;

            // PI governor on the normalized speed error; both the integral
            // and the throttle output are clamped.
            double error = (governorRpm - rpm) / governorRpm;
            // Throttle stays at zero while stopped or not firing. The integral resets only when
            // stopped and is kept otherwise.
            double throttle = 0;
            if (!running) {
                engaged = false;
                integral = 0;
            } else if (firing()) {
                // KI times this limit is exactly 1, so the integral alone can command full
                // throttle but cannot wind up past it.
                double integralLimit = 1.0 / 3.0;
                integral = Math.clamp(integral + error * dt, -integralLimit, integralLimit);
                throttle = Math.clamp(KP * error + KI * integral, 0, 1);
            }

            // A negative load request is treated as no load.
            double load = engaged ? Math.max(loadW, 0) : 0;
            controls.put("throttle", throttle);
            controls.put("ignition", running ? 1.0 : 0.0);
            controls.put("loadW", load);
            VehicleDynamics.Result r = VehicleDynamics.step(vehicle, state, ENVIRONMENT,
                    controls, Vec3d.ZERO, List.of(), null, time, dt);
            state.setBody(HELD);
            time += dt;

            @SuppressWarnings("unchecked")
            Map<String, Double> d = (Map<String, Double>) (Map<?, ?>) r.diagnostics().getOrDefault("engine", Map.of());
            fuelSum += d.getOrDefault("fuelKgPerS", 0.0);
            // Delivered power: the load scaled by a smooth saturation of line speed.
            powerSum += load * Math.tanh(state.rotorSpeed(vehicle.installed("line").firstRotor()));

            // Losing fire while loaded stops the unit and latches tripped until setRunning(true).
            if (engaged && !firing()) {
                engaged = false;
                running = false;
                tripped = true;
            }
        }
        fuelKgPerS = fuelSum / steps;
        lastPowerW = powerSum / steps;
    }

    /** Machine-side rotor that absorbs the commanded load power. */
    public record StandLoad(double inertiaKgM2) implements PartDesign {
        @Override public String type() { return "hdfv:stand_load"; }
        /**
         * Must match the "line" entry name the unit looks the rotor up by.
         */
        @Override public String name() { return "line"; }
        @Override public List<DesignIssue> check() { return List.of(); }
        public Map<String, Object> parameters() {
            return Map.of("inertiaKgM2", inertiaKgM2);
        }

        @Override public Part compile() {
            StandLoad design = this;
            // A 1 kg point mass at the origin. The rotational inertia is set on the rotor, not
            // here.
            final MassProperties mass = MassProperties.point(1, Vec3d.ZERO);
            return new Part() {
                @Override public PartDesign design() { return design; }
                @Override public MassProperties mass() { return mass; }
                @Override public List<CollisionSphere> collision() { return List.of(); }
                @Override public List<DesignIssue> issues() { return List.of(); }
                @Override public List<Rotor> rotors() {
                    return List.of(new Rotor(Vec3d.X, inertiaKgM2, false));
                }
                @Override public List<String> inputs() { return List.of("loadW"); }
                @Override public void loads(PartStep step) {
                    double p = Math.max(step.input("loadW", 0), 0);
                    double w = step.rotorSpeed(0);
                    // Braking torque -P/w, smoothly saturated near zero speed
                    // so the load stalls the shaft instead of reversing it.
                    double safe = Math.max(Math.abs(w), 2.0);
                    // tanh carries the sign of w, so the torque always opposes rotation and falls
                    // to zero at standstill.
                    double t = Math.tanh(w / 1.0);
                    // The second value is the slope of the torque with respect to w while the 2
                    // rad/s floor is active.
                    step.rotorTorque(0, -p / safe * t,
                            -(p / (safe * safe)) * (1 - t * t) * safe, true);
                }
            };
        }
    }
}

// Stand-in for aerocore's TowingTank: a vehicle settled in calm water, towed at steady speeds, and heeled, by
// stepping its dynamics -- resistance, trim and the righting arm, as a model basin measures them.
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TowingTank {
    private TowingTank() {}

    /** One towed speed: the towing force, the trim (bow up positive), and whether the hull was lost. */
    public record Run(double speedMps, double resistanceN, double trimDeg, boolean lost) {}

    /** One heel angle and the righting arm GZ (m) there. */
    public record Heel(double heelDeg, double gzM) {}

    private static final double DT = 0.01, SETTLE_S = 30, RUN_S = 20;

    private static VehicleState state(Vehicle v, RigidBodyState body) {
        VehicleState s = new VehicleState(v);
        s.setBody(body);
        return s;
    }

    /** The body at rest in water with its surface at y = 0: stepped from the origin with the motion damped. */
    public static RigidBodyState rest(Vehicle vehicle, FluidState water, FluidState air, Vec3d gravity) {
        VehicleEnvironment env = VehicleEnvironment.calm(0, water, air);
        VehicleState s = vehicle.newState(Vec3d.ZERO, Orientation.IDENTITY, DT);
        for (int i = 0; i < SETTLE_S / DT; i++) {
            VehicleDynamics.step(vehicle, s, env, Map.of(), gravity, List.of(), null, i * DT, DT);
            RigidBodyState b = s.body();
            // Critical-ish damping of the settling: bleed 2% of the motion per step.
            s.setBody(new RigidBodyState(b.position(), b.velocity().scale(0.98), b.orientation(),
                    b.angularMomentum().scale(0.98)));
        }
        RigidBodyState b = s.body();
        return new RigidBodyState(b.position(), Vec3d.ZERO, b.orientation(), Vec3d.ZERO);
    }

    /**
     * Tows the vehicle at a steady speed along its heading, free to heave and pitch: the resistance is the
     * mean force against the motion over the second half of the run.
     */
    public static Run run(Vehicle vehicle, RigidBodyState rest, FluidState water, FluidState air, Vec3d gravity,
            double speedMps) {
        VehicleEnvironment env = VehicleEnvironment.calm(0, water, air);
        Vec3d ahead = rest.orientation().rotate(Vec3d.X);
        ahead = new Vec3d(ahead.x(), 0, ahead.z()).normalized();
        VehicleState s = state(vehicle, new RigidBodyState(rest.position(), ahead.scale(speedMps), rest.orientation(),
                Vec3d.ZERO));
        int steps = (int) (RUN_S / DT);
        double drag = 0;
        int counted = 0;
        boolean lost = false;
        for (int i = 0; i < steps; i++) {
            VehicleDynamics.Result r = VehicleDynamics.step(vehicle, s, env, Map.of(), gravity, List.of(), null,
                    i * DT, DT);
            if (i >= steps / 2) {
                double fx = 0;
                for (AppliedForce f : r.forces()) fx += f.forceWorld().dot(ahead);
                drag -= fx;
                counted++;
            }
            RigidBodyState b = s.body();
            // The carriage holds the speed and heading: surge and sway set, yaw and roll rates removed.
            Vec3d v = ahead.scale(speedMps).add(new Vec3d(0, b.velocity().y(), 0));
            // Only the pitch motion stays free: the angular velocity about the carriage's cross axis.
            Vec3d side = ahead.cross(Vec3d.Y).normalized();
            Vec3d w = side.scale(b.angularVelocity(vehicle.properties()).dot(side));
            s.setBody(new RigidBodyState(b.position(), v, b.orientation(), b.worldInertia(vehicle.properties()).multiply(w)));
            if (b.position().y() < rest.position().y() - 5 || Math.abs(trimDeg(b)) > 45) {
                lost = true;
                break;
            }
        }
        return new Run(speedMps, counted > 0 ? drag / counted : Double.NaN, trimDeg(s.body()), lost);
    }

    private static double trimDeg(RigidBodyState b) {
        return Math.toDegrees(Math.asin(Math.clamp(b.orientation().rotate(Vec3d.X).y(), -1, 1)));
    }

    /**
     * The righting arm at each heel: the vehicle rolled about its heading and settled in heave only; GZ is the
     * restoring roll moment over the weight.
     */
    public static List<Heel> heel(Vehicle vehicle, FluidState water, FluidState air, Vec3d gravity, double[] heelDeg) {
        RigidBodyState rest = rest(vehicle, water, air, gravity);
        VehicleEnvironment env = VehicleEnvironment.calm(0, water, air);
        double weight = vehicle.properties().massKg() * gravity.length();
        List<Heel> out = new ArrayList<>();
        Vec3d ahead = rest.orientation().rotate(Vec3d.X);
        for (double deg : heelDeg) {
            Orientation q = Orientation.rotationVector(ahead.scale(Math.toRadians(deg))).multiply(rest.orientation());
            VehicleState s = state(vehicle, new RigidBodyState(rest.position(), Vec3d.ZERO, q, Vec3d.ZERO));
            double moment = 0;
            for (int i = 0; i < SETTLE_S / DT; i++) {
                VehicleDynamics.Result r = VehicleDynamics.step(vehicle, s, env, Map.of(), gravity, List.of(), null,
                        i * DT, DT);
                moment = 0;
                for (AppliedForce f : r.forces()) moment += f.offsetWorld().cross(f.forceWorld()).dot(ahead);
                RigidBodyState b = s.body();
                s.setBody(new RigidBodyState(b.position(), new Vec3d(0, b.velocity().y() * 0.98, 0), q, Vec3d.ZERO));
            }
            out.add(new Heel(deg, weight > 0 ? -moment / weight : Double.NaN));
        }
        return out;
    }
}

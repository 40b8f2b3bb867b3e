// Part of the aerocore stand-in: a wheel station as a rotor with its brake, brake controller and brake heat.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.GroundContact;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.VehicleDynamics;
import dev.mcmod.aerocore.api.wheel.Tyre;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartStep;
import dev.mcmod.aerocore.api.wheel.BrakeControl;
import dev.mcmod.aerocore.api.wheel.WheelCorner;

final class Wheels {
    private Wheels() {}

    static final double AMBIENT_K = 293.15;

    /** The wheel turns about the axle (local z); the tyre adds roughly a hoop's inertia, 0.7 m r². */
    static Part.Rotor rotor(WheelCorner w) {
        double r = w.spec().tyre().radiusM();
        return new Part.Rotor(Vec3d.Z, w.spec().rimInertiaKgM2() + 0.7 * w.spec().tyre().massKg() * r * r, true);
    }

    /**
     * The tyre on the ground, if there is ground under it: the load from the tyre's deflection (with some
     * damping), the slip forces from the tyre model at the contact patch, and their torque back on the wheel
     * rotor. {@code drop} lowers the hub below its mount (a telescoping leg); {@code steerRad} turns the wheel
     * about local y. Returns the vertical load, N.
     */
    static double contact(PartStep step, WheelCorner w, int rotor, double steerRad, double drop) {
        VehicleDynamics.Ground g = step.ground();
        if (g == null) return 0;
        double r = w.spec().tyre().radiusM();
        Vec3d hub = w.hub(0).subtract(new Vec3d(0, drop, 0));
        Vec3d world = step.point(hub);
        double deflection = g.heightAt(world.x(), world.z()) - (world.y() - r);
        if (deflection <= 0) return 0;
        Vec3d up = Vec3d.Y;
        Vec3d patchLocal = hub.subtract(step.mount().rotation().inverse()
                .multiply(step.state().orientation().inverse()).rotate(up.scale(r - deflection)));
        Vec3d v = step.velocity(patchLocal);
        // The tyre's secant stiffness, damped with a 0.05 s time constant.
        double k = w.spec().tyre().verticalForceN(deflection) / deflection;
        double load = Math.max(0, k * (deflection - 0.05 * v.y()));
        Orientation steer = Orientation.rotationVector(Vec3d.Y.scale(steerRad));
        Vec3d heading = step.axis(steer.rotate(Vec3d.X));
        heading = new Vec3d(heading.x(), 0, heading.z()).normalized();
        Vec3d side = up.cross(heading).normalized();
        double vx = v.dot(heading), vy = v.dot(side);
        double wheelSpeed = step.rotorSpeed(rotor) * r;
        double slip = (wheelSpeed - vx) / Math.max(Math.abs(vx), 0.5);
        double tanAlpha = vy / Math.max(Math.abs(vx), 0.5);
        GroundContact.Surface surface = g.surfaceAt(world.x(), world.z());
        Tyre.Forces f = w.spec().tyre().forces(surface, load, slip, tanAlpha, 0, vx);
        double rolling = w.spec().tyre().rollingResistanceN(surface, load, vx) * Math.tanh(vx / 0.3);
        Vec3d force = up.scale(load).add(heading.scale(f.longitudinalN() - rolling)).add(side.scale(f.lateralN()));
        step.force(new AppliedForce(AppliedForce.Kind.CONTACT, step.offset(patchLocal), force));
        step.rotorTorque(rotor, -f.longitudinalN() * r, 0, false);
        return load;
    }

    static int memory(BrakeControl control) {
        return 1 + (control == null ? 0 : control.memory());
    }

    /**
     * Brakes wheel rotor {@code rotor} at the driver's demand (0..1) plus a fixed extra torque, through the
     * controller, and steps the brake's temperature (kept at internal {@code state}, the controller's memory
     * after it). Returns the brake torque.
     */
    static double brake(PartStep step, WheelCorner w, BrakeControl control, int rotor, int state, double demand,
            double extraNm) {
        double speed = step.rotorSpeed(rotor) * w.spec().tyre().radiusM();
        double temperature = step.internal(state) > 0 ? step.internal(state) : AMBIENT_K;
        double d = Math.clamp(demand, 0, 1);
        if (control != null && control.memory() >= 0) {
            double[] mem = new double[control.memory()];
            for (int i = 0; i < mem.length; i++) mem[i] = step.internal(state + 1 + i);
            d = control.demand(d, 0, speed, mem, step.dt());
            for (int i = 0; i < mem.length; i++) step.setInternal(state + 1 + i, mem[i]);
        }
        double t = (w.spec().brake() == null ? 0 : w.spec().brake().torqueNm(d, temperature)) + Math.max(extraNm, 0);
        double wheel = step.rotorSpeed(rotor);
        step.rotorTorque(rotor, -t * Math.tanh(wheel / 0.5), -t / 0.5, true);
        if (w.spec().brake() != null) {
            step.setInternal(state, w.spec().brake().temperatureK(temperature, Math.abs(t * wheel), speed,
                    AMBIENT_K, step.dt()));
        }
        return t;
    }
}

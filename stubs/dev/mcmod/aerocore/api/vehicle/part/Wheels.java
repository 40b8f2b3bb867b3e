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
import dev.mcmod.aerocore.api.wheel.Suspension;
import dev.mcmod.aerocore.api.wheel.WheelCorner;

final class Wheels {
    private Wheels() {}

    static final double AMBIENT_K = 293.15;

    /** The wheel turns about the axle (local z); the tyre adds roughly a hoop's inertia, 0.7 m r². */
    static Part.Rotor rotor(WheelCorner w) {
        double r = w.spec().tyre().radiusM();
        return new Part.Rotor(Vec3d.Z, w.spec().rimInertiaKgM2() + 0.7 * w.spec().tyre().massKg() * r * r, true);
    }

    /** Internal states a tyre keeps: its tread's deflection at the patch, along and across the wheel, and how far the
     *  wheel has turned. */
    static final int DEFLECTIONS = 3;

    /**
     * The tyre on the ground, if there is ground under it: the load from the tyre's deflection (with some
     * damping), the slip forces at the contact patch and their torque back on the wheel rotor. Ground standing
     * higher than the hub is a wall, not a road: the tyre does not climb it (the hub's sphere meets it).
     * The tread at the patch deflects with the patch's sliding and relaxes over a relaxation length (the tyre's
     * radius) as it rolls, du/dt = v_slip - |vx| u / σ; the slips the tyre model sees are u / σ, so the forces build
     * up over that length when rolling and hold the vehicle like a spring when it stands, damped near rest. The
     * deflections are internal states {@code deflection} and the next, the wheel's turned angle the one after.
     * {@code drop} lowers the hub below its mount (a telescoping leg); {@code steerRad} turns the wheel about local y.
     * Shows the turned angle (rad) at {@code shown}, two after it the compression (m) at which the suspension's spring
     * carries the tyre's load (the station itself stays at its mount), the tread's sliding speed over the ground (m/s)
     * at {@code extra} and the load (kN) after it. Returns the vertical load, N.
     */
    static double contact(PartStep step, WheelCorner w, int rotor, double steerRad, double drop, int deflection,
            int shown, int extra) {
        double turned = (step.internal(deflection + 2) + step.rotorSpeed(rotor) * step.dt()) % (2 * Math.PI * 1e6);
        step.setInternal(deflection + 2, turned);
        step.show(shown, turned);
        VehicleDynamics.Ground g = step.ground();
        Tyre tyre = w.spec().tyre();
        double r = tyre.radiusM();
        Vec3d hub = w.hub(0).subtract(new Vec3d(0, drop, 0));
        Vec3d world = step.point(hub);
        double sink = g == null ? 0 : g.heightAt(world.x(), world.z()) - (world.y() - r);
        if (sink <= 0 || sink > r) {
            step.setInternal(deflection, 0);
            step.setInternal(deflection + 1, 0);
            for (int k : new int[] {shown + 2, extra, extra + 1}) step.show(k, 0);
            return 0;
        }
        Vec3d up = Vec3d.Y;
        Vec3d patchLocal = hub.subtract(step.mount().rotation().inverse()
                .multiply(step.state().orientation().inverse()).rotate(up.scale(r - sink)));
        Vec3d v = step.velocity(patchLocal);
        // The tyre's secant stiffness, damped with a 0.05 s time constant.
        double k = tyre.verticalForceN(sink) / sink;
        double load = Math.max(0, k * (sink - 0.05 * v.y()));
        Orientation steer = Orientation.rotationVector(Vec3d.Y.scale(steerRad));
        Vec3d heading = step.axis(steer.rotate(Vec3d.X));
        heading = new Vec3d(heading.x(), 0, heading.z()).normalized();
        Vec3d side = up.cross(heading).normalized();
        double vx = v.dot(heading), vy = v.dot(side), dt = step.dt();
        double slideX = step.rotorSpeed(rotor) * r - vx, relax = 1 + dt * Math.abs(vx) / r;
        double ux = Math.clamp((step.internal(deflection) + dt * slideX) / relax, -r, r);
        double uy = Math.clamp((step.internal(deflection + 1) + dt * vy) / relax, -r, r);
        step.setInternal(deflection, ux);
        step.setInternal(deflection + 1, uy);
        GroundContact.Surface surface = g.surfaceAt(world.x(), world.z());
        Tyre.Forces f = tyre.forces(surface, load, ux / r, uy / r, 0, vx);
        double grip = (tyre.forces(surface, load, ux / r + 1e-4, uy / r, 0, vx).longitudinalN()
                - f.longitudinalN()) / 1e-4 / r;
        // Near rest the tread's spring (grip per metre of deflection) is damped at half its critical rate on the
        // tyre's share of the vehicle (its share of the weight), fading out as rolling relaxes it instead.
        double damping = 0;
        if (step.weightN() > 0 && grip > 0) {
            double share = load / step.weightN() * step.effectiveMassKg(patchLocal, heading);
            double rate = Math.sqrt(grip / share);
            damping = Math.sqrt(grip * share) * Math.max(0, 1 - Math.abs(vx) / (rate * r));
        }
        double fx = f.longitudinalN() + damping * slideX, fy = f.lateralN() - damping * vy;
        double most = tyre.peakFriction(surface, load, vx) * load, held = Math.hypot(fx, fy);
        if (held > most) {
            fx *= most / held;
            fy *= most / held;
        }
        double rolling = tyre.rollingResistanceN(surface, load, vx) * Math.tanh(vx / 0.02);
        Vec3d force = up.scale(load).add(heading.scale(fx - rolling)).add(side.scale(fy));
        step.force(new AppliedForce(AppliedForce.Kind.CONTACT, step.offset(patchLocal), force));
        step.rotorTorque(rotor, -fx * r, -(Math.max(grip, 0) * dt / relax + damping) * r * r, false);
        Suspension s = w.spec().suspension();
        double lo = 0, hi = s == null ? 0 : s.travelM();
        while (hi - lo > 1e-6) {
            double c = (lo + hi) / 2;
            if (s.force(c) < load) lo = c;
            else hi = c;
        }
        step.show(shown + 2, lo);
        step.show(extra, Math.hypot(slideX, vy));
        step.show(extra + 1, load / 1000);
        return load;
    }

    static int memory(BrakeControl control) {
        return 1 + (control == null ? 0 : control.memory());
    }

    /**
     * Brakes wheel rotor {@code rotor} at the driver's demand (0..1) plus a fixed extra torque, through the
     * controller, and steps the brake's temperature (kept at internal {@code state}, the controller's memory
     * after it). The brake holds the wheel still up to its torque, and slips at that torque past it. Returns the
     * brake torque.
     */
    static double brake(PartStep step, WheelCorner w, BrakeControl control, int rotor, int state, double demand,
            double extraNm) {
        double speed = step.rotorSpeed(rotor) * w.spec().tyre().radiusM();
        double temperature = step.internal(state) > 0 ? step.internal(state) : AMBIENT_K;
        double d = Math.clamp(demand, 0, 1);
        if (control != null && control.memory() >= 0) {
            // The controller reads the wheel's slip against the ground under it, and the speed over that ground.
            double ground = step.velocity(w.hub(0)).dot(step.axis(Vec3d.X));
            double slip = (speed - ground) / Math.max(Math.abs(ground), 0.5);
            double[] mem = new double[control.memory()];
            for (int i = 0; i < mem.length; i++) mem[i] = step.internal(state + 1 + i);
            d = control.demand(d, slip, Math.abs(ground), mem, step.dt());
            for (int i = 0; i < mem.length; i++) step.setInternal(state + 1 + i, mem[i]);
        }
        double t = (w.spec().brake() == null ? 0 : w.spec().brake().torqueNm(d, temperature)) + Math.max(extraNm, 0);
        double wheel = step.rotorSpeed(rotor);
        if (t > 0) step.constrain(new int[] {rotor}, new double[] {1}, t, 1);
        if (w.spec().brake() != null) {
            step.setInternal(state, w.spec().brake().temperatureK(temperature, Math.abs(t * wheel), speed,
                    AMBIENT_K, step.dt()));
        }
        return t;
    }
}

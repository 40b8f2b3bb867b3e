// Stand-in for aerocore's VehicleDynamics: one explicit step of a vehicle -- the parts' loads, the shaft
// trains' speeds and the rigid body's motion.
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.GroundContact;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VehicleDynamics {
    private VehicleDynamics() {}

    /** The ground's height under a world point, and its surface there (tarmac unless told). */
    @FunctionalInterface
    public interface Ground {
        double heightAt(double x, double z);

        default GroundContact.Surface surfaceAt(double x, double z) {
            return GroundContact.Surface.TARMAC;
        }
    }

    /** Each part's diagnostics by part id, and every force applied in the step. */
    public record Result(Map<String, Map<String, Double>> diagnostics, List<AppliedForce> forces) {}

    /** Ground contact: a stiff spring-damper per collision sphere, per kg of vehicle. */
    private static final double GROUND_STIFFNESS = 400.0, GROUND_DAMPING = 40.0;

    public static Result step(Vehicle vehicle, VehicleState state, VehicleEnvironment environment,
            Map<String, Double> controls, Vec3d gravity, List<AppliedForce> external, Ground ground, double time,
            double dt) {
        MassProperties mass = vehicle.properties(state.tanks());
        List<AppliedForce> forces = new ArrayList<>(external);
        List<PartStep.Torque> torques = new ArrayList<>();
        Map<String, Map<String, Double>> diagnostics = new LinkedHashMap<>();
        for (Vehicle.Installed i : vehicle.installed()) {
            if (state.jettisoned(i.index())) continue;
            PartStep s = new PartStep(vehicle, i, state, environment, controls, mass.centre(), gravity, ground, dt, forces, torques);
            if (i.part().probes()) i.part().probe(s);
            i.part().loads(s);
            diagnostics.put(i.id(), s.diagnostics);
        }
        RigidBodyState body = state.body();
        if (mass.massKg() > 0) {
            forces.add(new AppliedForce(AppliedForce.Kind.GRAVITY, Vec3d.ZERO, gravity.scale(mass.massKg())));
        }
        if (ground != null) forces.addAll(contacts(vehicle, body, mass, ground));
        stepRotors(vehicle, state, torques, dt);
        state.setBody(stepBody(body, mass, forces, dt));
        state.setDiagnostics(diagnostics);
        for (Vehicle.Installed i : vehicle.installed()) {
            if (!state.jettisoned(i.index())) i.part().after(new PartAfter());
        }
        return new Result(diagnostics, forces);
    }

    private static List<AppliedForce> contacts(Vehicle vehicle, RigidBodyState body, MassProperties mass, Ground g) {
        List<AppliedForce> out = new ArrayList<>();
        for (CollisionSphere c : vehicle.collision()) {
            Vec3d r = body.orientation().rotate(c.centerLocal().subtract(mass.centre()));
            Vec3d p = body.position().add(r);
            double depth = g.heightAt(p.x(), p.z()) - (p.y() - c.radiusM());
            if (depth <= 0) continue;
            double vy = body.velocity().add(body.angularVelocity(mass).cross(r)).y();
            double n = Math.max(0, mass.massKg() * (GROUND_STIFFNESS * depth - GROUND_DAMPING * vy));
            out.add(new AppliedForce(AppliedForce.Kind.CONTACT, r.add(new Vec3d(0, -c.radiusM(), 0)), Vec3d.Y.scale(n)));
        }
        return out;
    }

    /**
     * Rotors joined by shafts and part links turn as one train at fixed ratios; each train's speed steps
     * semi-implicitly with its torque slope: dω = dt T / (I - dt dT/dω).
     */
    private static void stepRotors(Vehicle vehicle, VehicleState state, List<PartStep.Torque> torques, double dt) {
        int n = vehicle.rotors().size();
        if (n == 0) return;
        int[] root = new int[n];
        double[] k = new double[n]; // speed of rotor = k * speed of its root
        for (int i = 0; i < n; i++) { root[i] = i; k[i] = 1; }
        for (Vehicle.Installed p : vehicle.installed()) {
            for (Part.Link l : p.part().links()) {
                join(root, k, p.firstRotor() + l.from(), p.firstRotor() + l.to(), l.ratio());
            }
        }
        for (Connection c : vehicle.blueprint().connections()) {
            if (!(c instanceof Connection.Shaft s)) continue;
            Vehicle.Installed a = vehicle.installed(s.from()), b = vehicle.installed(s.to());
            if (a == null || b == null || a.part().rotors().isEmpty() || b.part().rotors().isEmpty()) continue;
            int pa = s.fromPort() == null ? 0 : Math.max(a.part().port(s.fromPort()), 0);
            int pb = s.toPort() == null ? 0 : Math.max(b.part().port(s.toPort()), 0);
            join(root, k, a.firstRotor() + pa, b.firstRotor() + pb, s.ratio());
        }
        double[] inertia = new double[n], torque = new double[n], slope = new double[n];
        boolean[] resisting = new boolean[n];
        Arrays.fill(resisting, true);
        for (int i = 0; i < n; i++) inertia[root[i]] += vehicle.rotors().get(i).inertiaKgM2() * k[i] * k[i];
        for (PartStep.Torque t : torques) {
            int r = root[t.rotor()];
            torque[r] += t.torqueNm() * k[t.rotor()];
            slope[r] += t.slope() * k[t.rotor()] * k[t.rotor()];
            resisting[r] &= t.resisting();
        }
        for (int r = 0; r < n; r++) {
            if (root[r] != r || !(inertia[r] > 0)) continue;
            double w = state.rotorSpeed(r) / k[r];
            double denominator = inertia[r] - dt * Math.min(slope[r], 0);
            double next = w + dt * torque[r] / denominator;
            // Only resisting torques: they can bring the train to rest, not turn it the other way.
            if (resisting[r] && torque[r] != 0 && Math.signum(next) != Math.signum(w)) next = 0;
            for (int i = 0; i < n; i++) if (root[i] == r) state.setRotorSpeed(i, next * k[i]);
        }
    }

    /** Joins b's train to a's with ω_b = ω_a / ratio; a train already joined keeps its first ratio. */
    private static void join(int[] root, double[] k, int a, int b, double ratio) {
        int ra = root[a], rb = root[b];
        if (ra == rb || ratio == 0) return;
        // ω_b = k_b ω_rb and ω_b = k_a ω_ra / ratio, so ω_rb = k_a / (ratio k_b) ω_ra.
        double f = k[a] / (ratio * k[b]);
        for (int i = 0; i < root.length; i++) {
            if (root[i] == rb) { root[i] = ra; k[i] *= f; }
        }
    }

    /** Explicit Euler on the rigid body: dv = F/m dt, dL = τ dt, and the orientation turned by ω = I⁻¹ L. */
    private static RigidBodyState stepBody(RigidBodyState b, MassProperties mass, List<AppliedForce> forces, double dt) {
        if (!(mass.massKg() > 0)) return b;
        Vec3d f = Vec3d.ZERO, tau = Vec3d.ZERO;
        for (AppliedForce a : forces) {
            f = f.add(a.forceWorld());
            tau = tau.add(a.offsetWorld().cross(a.forceWorld()));
        }
        Vec3d v = b.velocity().add(f.scale(dt / mass.massKg()));
        Vec3d l = b.angularMomentum().add(tau.scale(dt));
        Vec3d w = new RigidBodyState(b.position(), v, b.orientation(), l).angularVelocity(mass);
        Orientation next = Orientation.rotationVector(w.scale(dt)).multiply(b.orientation()).normalized();
        return new RigidBodyState(b.position().add(v.scale(dt)), v, next, l);
    }
}

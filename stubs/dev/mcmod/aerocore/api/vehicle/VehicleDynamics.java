// Stand-in for aerocore's VehicleDynamics: one explicit step of a vehicle -- the parts' loads, the shaft
// trains' speeds and the rigid body's motion.
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.GroundContact;
import dev.mcmod.aerocore.api.InertiaTensor;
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

    /**
     * Ground contact: each touching sphere is a spring-damper of this natural frequency (rad/s) and damping ratio on
     * the body's effective mass at its point, shared among the contacts, with sliding friction.
     */
    private static final double CONTACT_RAD_PER_S = 50, CONTACT_DAMPING = 1, SLIDING_FRICTION = 0.5;
    /** The four level directions a sphere looks for a wall in. */
    private static final List<Vec3d> SIDES = List.of(Vec3d.X, Vec3d.X.scale(-1), Vec3d.Z, Vec3d.Z.scale(-1));

    public static Result step(Vehicle vehicle, VehicleState state, VehicleEnvironment environment,
            Map<String, Double> controls, Vec3d gravity, List<AppliedForce> external, Ground ground, double time,
            double dt) {
        MassProperties mass = vehicle.properties(state.tanks());
        List<AppliedForce> forces = new ArrayList<>(external);
        List<PartStep.Torque> torques = new ArrayList<>();
        List<PartStep.Row> rows = new ArrayList<>();
        List<Vec3d> moments = new ArrayList<>();
        boolean[] tyres = new boolean[vehicle.installed().size()];
        Map<String, Map<String, Double>> diagnostics = new LinkedHashMap<>();
        for (Vehicle.Installed i : vehicle.installed()) {
            if (state.jettisoned(i.index())) continue;
            PartStep s = new PartStep(vehicle, i, state, environment, controls, mass.centre(), gravity, ground, dt,
                    forces, torques, rows, moments);
            if (i.part().probes()) i.part().probe(s);
            i.part().loads(s);
            tyres[i.index()] = s.tyres;
            diagnostics.put(i.id(), s.diagnostics);
        }
        RigidBodyState body = state.body();
        if (mass.massKg() > 0) {
            forces.add(new AppliedForce(AppliedForce.Kind.GRAVITY, Vec3d.ZERO, gravity.scale(mass.massKg())));
        }
        if (ground != null && mass.massKg() > 0) forces.addAll(contacts(vehicle, state, body, mass, ground, tyres, forces, moments, dt));
        stepRotors(vehicle, state, torques, rows, dt);
        state.setBody(stepBody(body, mass, forces, moments, dt));
        state.setDiagnostics(diagnostics);
        for (Vehicle.Installed i : vehicle.installed()) {
            if (!state.jettisoned(i.index())) i.part().after(new PartAfter());
        }
        return new Result(diagnostics, forces);
    }

    /** A contact: the world offset of its point from the centre of mass, the normal pushing the body, the depth. */
    private record Contact(Vec3d r, Vec3d normal, double depth) {}

    /**
     * The spheres' ground contacts. A sphere over ground lower than its centre rests on it (unless its part's tyres
     * carry it); ground beside it standing higher than its centre is a wall that pushes it back level, stopping
     * the vehicle rather than lifting it. Each contact's spring and damper act on the body's effective mass at its
     * point, shared among the contacts; friction takes out the sliding the step would leave at the point, up to
     * the sliding friction of its load.
     */
    private static List<AppliedForce> contacts(Vehicle vehicle, VehicleState state, RigidBodyState body,
            MassProperties mass, Ground g, boolean[] tyres, List<AppliedForce> applied, List<Vec3d> moments, double dt) {
        List<Contact> touching = new ArrayList<>();
        for (Vehicle.Installed i : vehicle.installed()) {
            if (state.jettisoned(i.index())) continue;
            for (CollisionSphere c : i.part().collision()) {
                Vec3d r = body.orientation().rotate(i.toVehicle(c.centerLocal()).subtract(mass.centre()));
                Vec3d p = body.position().add(r);
                double radius = c.radiusM(), under = g.heightAt(p.x(), p.z());
                if (under > p.y()) continue; // sunk into a wall: left to the spheres still outside it
                if (!tyres[i.index()] && under > p.y() - radius) {
                    touching.add(new Contact(r.add(new Vec3d(0, -radius, 0)), Vec3d.Y, under - p.y() + radius));
                }
                for (Vec3d d : SIDES) {
                    Vec3d e = p.add(d.scale(radius));
                    if (!(g.heightAt(e.x(), e.z()) > p.y())) continue;
                    double open = 0, wall = radius; // the wall's face lies between
                    for (int k = 0; k < 12; k++) {
                        double s = 0.5 * (open + wall);
                        Vec3d q = p.add(d.scale(s));
                        if (g.heightAt(q.x(), q.z()) > p.y()) wall = s;
                        else open = s;
                    }
                    touching.add(new Contact(r.add(d.scale(wall)), d.scale(-1), radius - wall));
                }
            }
        }
        List<AppliedForce> out = new ArrayList<>();
        int n = touching.size();
        if (n == 0) return out;
        InertiaTensor inertia = body.worldInertia(mass);
        Vec3d omega = body.angularVelocity(mass);
        double[] load = new double[n];
        Vec3d f = Vec3d.ZERO, tau = Vec3d.ZERO;
        for (AppliedForce a : applied) {
            f = f.add(a.forceWorld());
            tau = tau.add(a.offsetWorld().cross(a.forceWorld()));
        }
        for (Vec3d m : moments) tau = tau.add(m);
        for (int k = 0; k < n; k++) {
            Contact c = touching.get(k);
            double vn = body.velocity().add(omega.cross(c.r())).dot(c.normal());
            double me = effectiveMass(mass, inertia, c.r(), c.normal()) / n;
            load[k] = Math.max(0, me * (CONTACT_RAD_PER_S * CONTACT_RAD_PER_S * c.depth()
                    - 2 * CONTACT_DAMPING * CONTACT_RAD_PER_S * vn));
            Vec3d push = c.normal().scale(load[k]);
            out.add(new AppliedForce(AppliedForce.Kind.CONTACT, c.r(), push));
            f = f.add(push);
            tau = tau.add(c.r().cross(push));
        }
        // Friction takes out the sliding each point would have after the step with every other force, each
        // contact's impulse within its sliding friction; the contacts are relaxed in turn until they agree.
        Vec3d v = body.velocity().add(f.scale(dt / mass.massKg()));
        Vec3d w = omega.add(inertia.solve(tau).scale(dt));
        Vec3d[] impulse = new Vec3d[n];
        Arrays.fill(impulse, Vec3d.ZERO);
        for (int pass = 0; pass < 20; pass++) {
            for (int k = 0; k < n; k++) {
                Contact c = touching.get(k);
                Vec3d u = v.add(w.cross(c.r()));
                Vec3d slide = u.subtract(c.normal().scale(u.dot(c.normal())));
                double speed = slide.length();
                if (!(speed > 1e-12)) continue;
                Vec3d along = slide.scale(1 / speed);
                Vec3d next = impulse[k].subtract(along.scale(effectiveMass(mass, inertia, c.r(), along) * speed));
                double most = SLIDING_FRICTION * load[k] * dt;
                if (next.length() > most) next = next.scale(most / next.length());
                Vec3d change = next.subtract(impulse[k]);
                impulse[k] = next;
                v = v.add(change.scale(1 / mass.massKg()));
                w = w.add(inertia.solve(c.r().cross(change)));
            }
        }
        for (int k = 0; k < n; k++) {
            if (impulse[k].length() > 0) {
                out.add(new AppliedForce(AppliedForce.Kind.CONTACT, touching.get(k).r(), impulse[k].scale(1 / dt)));
            }
        }
        return out;
    }

    /** The mass a force along {@code d} at offset {@code r} meets: 1 / (1/m + (r×d)·I⁻¹(r×d)). */
    private static double effectiveMass(MassProperties mass, InertiaTensor inertia, Vec3d r, Vec3d d) {
        Vec3d rd = r.cross(d);
        return 1 / (1 / mass.massKg() + rd.dot(inertia.solve(rd)));
    }

    /**
     * Rotors joined by shafts and part links turn as one train at fixed ratios. Each train's speed steps
     * semi-implicitly with its torque slope, dω = dt T / (I - dt dT/dω), and the parts' constraints (gear meshes,
     * differentials, clutches, brakes) are solved with the step: each holds its rotors to their ratios after the
     * step, taking the torque that needs, or slips at its capacity.
     */
    private static void stepRotors(Vehicle vehicle, VehicleState state, List<PartStep.Torque> torques,
            List<PartStep.Row> rows, double dt) {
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
        double[] w = new double[n], m = new double[n], next = new double[n];
        for (int r = 0; r < n; r++) {
            if (root[r] != r || !(inertia[r] > 0)) continue;
            w[r] = state.rotorSpeed(r) / k[r];
            m[r] = inertia[r] - dt * Math.min(slope[r], 0);
            next[r] = w[r] + dt * torque[r] / m[r];
            // Only resisting torques: they can bring the train to rest, not turn it the other way.
            if (resisting[r] && torque[r] != 0 && Math.signum(next[r]) != Math.signum(w[r])) next[r] = 0;
        }
        int q = rows.size();
        double[][] j = new double[q][n], e = new double[q][n];
        double[] capacity = new double[q], lambda = new double[q];
        for (int p = 0; p < q; p++) {
            PartStep.Row row = rows.get(p);
            capacity[p] = row.capacityNm();
            lambda[p] = state.rowTorque(row.key());
            for (int i = 0; i < row.rotors().length; i++) {
                int g = row.rotors()[i], r = root[g];
                if (m[r] > 0) j[p][r] += row.c()[i] * k[g];
            }
        }
        // The first rotor drives the others (and loses the efficiency) when the row's torque opposes its turning.
        for (int pass = 0; pass < 4; pass++) {
            for (int p = 0; p < q; p++) {
                PartStep.Row row = rows.get(p);
                int first = row.rotors()[0];
                double f = lambda[p] * state.rotorSpeed(first) < 0 ? row.efficiency() : 1 / row.efficiency();
                Arrays.fill(e[p], 0);
                for (int i = 0; i < row.rotors().length; i++) {
                    int g = row.rotors()[i], r = root[g];
                    if (m[r] > 0) e[p][r] += row.c()[i] * k[g] * (i == 0 ? 1 : f);
                }
            }
            double[] before = lambda.clone();
            lambda = rowTorques(j, e, capacity, next, m, dt);
            boolean same = true;
            for (int p = 0; p < q; p++) same &= Math.signum(before[p]) == Math.signum(lambda[p]);
            if (same) break;
        }
        for (int p = 0; p < q; p++) {
            state.setRowTorque(rows.get(p).key(), lambda[p]);
            for (int r = 0; r < n; r++) if (e[p][r] != 0) next[r] += dt * e[p][r] * lambda[p] / m[r];
        }
        for (int i = 0; i < n; i++) if (m[root[i]] > 0) state.setRotorSpeed(i, next[root[i]] * k[i]);
    }

    /**
     * The rows' torques λ: after the step, with ω = free + dt Eᵀλ / m, each row holds J ω = 0. The row that would
     * need most over its capacity is set at the capacity and the rest solved again, until none does. Rows that
     * repeat one another share their load (a tiny compliance on the diagonal keeps the system solvable).
     */
    private static double[] rowTorques(double[][] j, double[][] e, double[] capacity, double[] free, double[] m,
            double dt) {
        int q = j.length, n = free.length;
        double[] lambda = new double[q];
        boolean[] slipping = new boolean[q];
        for (int pass = 0; pass <= q; pass++) {
            double[][] a = new double[q][q + 1];
            for (int p = 0; p < q; p++) {
                for (int r = 0; r < n; r++) {
                    if (j[p][r] == 0) continue;
                    a[p][q] -= j[p][r] * free[r];
                    for (int s = 0; s < q; s++) a[p][s] += j[p][r] * e[s][r] * dt / m[r];
                }
                a[p][p] *= 1 + 1e-9;
                if (slipping[p] || a[p][p] == 0) {
                    Arrays.fill(a[p], 0);
                    a[p][p] = 1;
                    a[p][q] = slipping[p] ? lambda[p] : 0;
                }
            }
            double[] x = gauss(a);
            // The row furthest past its capacity slips at it; the rest are solved again with it.
            int worst = -1;
            double most = 1;
            for (int p = 0; p < q; p++) {
                lambda[p] = slipping[p] ? lambda[p] : x[p];
                double over = Math.abs(x[p]) / capacity[p];
                if (!slipping[p] && over > most) {
                    most = over;
                    worst = p;
                }
            }
            if (worst < 0) break;
            lambda[worst] = Math.copySign(capacity[worst], x[worst]);
            slipping[worst] = true;
        }
        return lambda;
    }

    /** Solves the augmented system [A | b] by Gaussian elimination with partial pivoting; a null pivot gives 0. */
    private static double[] gauss(double[][] a) {
        int q = a.length;
        for (int c = 0; c < q; c++) {
            int best = c;
            for (int r = c + 1; r < q; r++) if (Math.abs(a[r][c]) > Math.abs(a[best][c])) best = r;
            double[] t = a[c]; a[c] = a[best]; a[best] = t;
            if (Math.abs(a[c][c]) < 1e-300) continue;
            for (int r = c + 1; r < q; r++) {
                double f = a[r][c] / a[c][c];
                if (f != 0) for (int k = c; k <= q; k++) a[r][k] -= f * a[c][k];
            }
        }
        double[] x = new double[q];
        for (int r = q - 1; r >= 0; r--) {
            if (Math.abs(a[r][r]) < 1e-300) continue;
            double s = a[r][q];
            for (int k = r + 1; k < q; k++) s -= a[r][k] * x[k];
            x[r] = s / a[r][r];
        }
        return x;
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
    private static RigidBodyState stepBody(RigidBodyState b, MassProperties mass, List<AppliedForce> forces,
            List<Vec3d> moments, double dt) {
        if (!(mass.massKg() > 0)) return b;
        Vec3d f = Vec3d.ZERO, tau = Vec3d.ZERO;
        for (Vec3d m : moments) tau = tau.add(m);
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

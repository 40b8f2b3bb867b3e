// Stand-in for aerocore's PartStep: one part's view of a dynamics step -- its inputs, internal states, rotors,
// the body's motion at its points, and what it hands back (forces, rotor torques, fuel burned, shown values).
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PartStep {
    /** A torque on a rotor with its slope dT/dω; a resisting torque may stop the rotor but never reverse it. */
    record Torque(int rotor, double torqueNm, double slope, boolean resisting) {}

    /**
     * A velocity constraint Σ cᵢ ωᵢ = 0 over rotors, its torque on the first at most {@code capacityNm}; {@code key}
     * finds the torque it carried last step.
     */
    record Row(long key, int[] rotors, double[] c, double capacityNm, double efficiency) {}

    private final Vehicle vehicle;
    private final Vehicle.Installed part;
    private final VehicleState state;
    private final VehicleEnvironment environment;
    private final Map<String, Double> controls;
    private final Vec3d centre, gravity, omega;
    private final VehicleDynamics.Ground ground;
    private final double dt;
    private final Map<String, Double> overrides = new HashMap<>();
    final Map<String, Double> diagnostics = new LinkedHashMap<>();
    final List<AppliedForce> forces;
    final List<Torque> torques;
    final List<Row> rows;
    final List<Vec3d> moments;
    boolean tyres;
    private int ordinal;

    PartStep(Vehicle vehicle, Vehicle.Installed part, VehicleState state, VehicleEnvironment environment,
            Map<String, Double> controls, Vec3d centre, Vec3d gravity, VehicleDynamics.Ground ground, double dt,
            List<AppliedForce> forces, List<Torque> torques, List<Row> rows, List<Vec3d> moments) {
        this.vehicle = vehicle;
        this.part = part;
        this.state = state;
        this.environment = environment;
        this.controls = controls;
        this.centre = centre;
        this.gravity = gravity;
        this.ground = ground;
        this.omega = state.body().angularVelocity(vehicle.properties(state.tanks()));
        this.dt = dt;
        this.forces = forces;
        this.torques = torques;
        this.rows = rows;
        this.moments = moments;
    }

    public double dt() { return dt; }

    public RigidBodyState state() { return state.body(); }

    public VehicleEnvironment environment() { return environment; }

    /** Gravity's acceleration this step, world frame. */
    public Vec3d gravity() { return gravity; }

    /** The ground under the vehicle this step, or null (afloat, in the air, on a bench). */
    public VehicleDynamics.Ground ground() { return ground; }

    /** The part's mount in the vehicle frame. */
    public Mount mount() { return part.mount(); }

    /**
     * An input: an override set this step, else the bound control (gain * control + offset; a control not yet set
     * stands at 0), else the fallback.
     */
    public double input(String name, double fallback) {
        Double o = overrides.get(name);
        if (o != null) return o;
        for (Binding b : part.bindings()) {
            if (b.input().equals(name)) return b.apply(controls.getOrDefault(b.channel(), 0.0));
        }
        return fallback;
    }

    /** Replaces an input for the rest of this step (a control rule on a wrapped part). */
    public void override(String name, double value) { overrides.put(name, value); }

    public double internal(int k) { return state.internals()[part.firstInternal() + k]; }

    public void setInternal(int k, double value) { state.internals()[part.firstInternal() + k] = value; }

    public void show(int k, double value) { state.shownValues()[part.firstShown() + k] = value; }

    public void diagnostic(String name, double value) { diagnostics.put(name, value); }

    public double rotorSpeed(int k) { return state.rotorSpeed(part.firstRotor() + k); }

    public void rotorTorque(int k, double torqueNm, double slopeNmPerRadPerS, boolean resisting) {
        torques.add(new Torque(part.firstRotor() + k, torqueNm, slopeNmPerRadPerS, resisting));
    }

    /**
     * Holds Σ cᵢ ωᵢ = 0 over rotors of the part -- a gear mesh, a differential, a clutch, a brake -- with a torque
     * of at most {@code capacityNm} on the first rotor, the others taking it in proportion to their cᵢ, less the
     * efficiency when the first drives them. The rotors are stepped together with it, so a constraint within its
     * capacity is rigid; one that needs more slips at its capacity. Returns the torque it put on the first rotor in
     * the last step.
     */
    public double constrain(int[] rotors, double[] coefficients, double capacityNm, double efficiency) {
        int[] global = new int[rotors.length];
        for (int i = 0; i < rotors.length; i++) global[i] = part.firstRotor() + rotors[i];
        long key = ((long) part.index() << 32) | ordinal++;
        rows.add(new Row(key, global, coefficients.clone(), capacityNm, efficiency));
        return state.rowTorque(key);
    }

    /** The part's collision spheres are its tyres: its own tyre model carries it, the spheres only meet walls. */
    public void onTyres() { tyres = true; }

    /** A pure moment on the body, world frame. */
    public void moment(Vec3d worldNm) { moments.add(worldNm); }

    private Orientation toWorld() {
        return state.body().orientation().multiply(part.mount().rotation());
    }

    /** A direction of the part's frame in the world. */
    public Vec3d axis(Vec3d local) { return toWorld().rotate(local); }

    /** The world vector from the vehicle's centre of mass to a point of the part. */
    public Vec3d offset(Vec3d local) {
        return state.body().orientation().rotate(part.toVehicle(local).subtract(centre));
    }

    /** The vehicle's weight, N, and the mass a force along a world direction at a point of the part meets. */
    public double weightN() { return vehicle.properties(state.tanks()).massKg() * gravity.length(); }

    public double effectiveMassKg(Vec3d local, Vec3d direction) {
        MassProperties m = vehicle.properties(state.tanks());
        Vec3d rd = offset(local).cross(direction);
        return 1 / (1 / m.massKg() + rd.dot(state.body().worldInertia(m).solve(rd)));
    }

    public Vec3d point(Vec3d local) { return state.body().position().add(offset(local)); }

    public Vec3d velocity(Vec3d local) {
        return state.body().velocity().add(angularVelocity().cross(offset(local)));
    }

    /** The body's angular velocity, world frame. */
    public Vec3d angularVelocity() { return omega; }

    public void force(AppliedForce f) { forces.add(f); }

    /**
     * Draws fuel from the vehicle's tanks that hold one of the fluids, own tanks of this part first, then the
     * rest in order. {@link #fuelSupply()} tells the share of the demand that was met.
     */
    public void burn(Set<String> fluids, double kgPerS) {
        double want = Math.max(kgPerS, 0) * dt, got = 0;
        List<Vehicle.Tank> tanks = vehicle.tanks();
        // A vehicle that carries no tank at all (an engine on a stand) is fed from outside: its demand is met.
        if (tanks.isEmpty()) {
            state.setSupply(part.index(), 1.0);
            return;
        }
        for (int pass = 0; pass < 2 && got < want; pass++) {
            for (int k = 0; k < tanks.size() && got < want; k++) {
                Vehicle.Tank t = tanks.get(k);
                boolean mine = t.part() == part.index();
                if ((pass == 0) != mine || (t.tank().own() && !mine) || !fluids.contains(t.tank().fluid())) continue;
                double take = Math.min(want - got, state.tankKg(k));
                state.setTankKg(k, state.tankKg(k) - take);
                got += take;
            }
        }
        state.setSupply(part.index(), want > 0 ? got / want : 1.0);
    }

    /** The share of the part's last fuel demand that its tanks met, 0 to 1. */
    public double fuelSupply() { return state.supply(part.index()); }

    /** Drops the part: it no longer steps. */
    public void jettison() { state.jettison(part.index()); }
}

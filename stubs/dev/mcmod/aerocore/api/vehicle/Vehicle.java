// Stand-in for aerocore's Vehicle: a compiled blueprint -- its parts placed in the vehicle frame, with the
// rotors, internal states, shown values and tanks of all parts numbered in one sequence.
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Vehicle {
    /** A part in place: its mount resolved into the vehicle frame, and where its numbers start. */
    public record Installed(String id, int index, Part part, Mount mount, List<Binding> bindings, int firstRotor,
            int firstInternal, int firstShown) {
        public Orientation rotation() { return mount.rotation(); }
        /** A point of the part's frame in the vehicle frame. */
        public Vec3d toVehicle(Vec3d local) { return mount.position().add(mount.rotation().rotate(local)); }
    }

    /** A rotor of part {@code part}, its axis and position in the vehicle frame. */
    public record Rotor(int part, int local, Vec3d axis, Vec3d position, double inertiaKgM2, boolean gyroscopic,
            double momentumKgM2) {}

    /** A tank of part {@code part}, at its vehicle-frame position. */
    public record Tank(int part, Part.Tank tank, Vec3d position) {}

    private final VehicleBlueprint blueprint;
    private final List<Installed> installed;
    private final Map<String, Installed> byId = new HashMap<>();
    private final List<Rotor> rotors = new ArrayList<>();
    private final List<Tank> tanks = new ArrayList<>();
    private final int internals, shown;
    private final MassProperties dry;

    private Vehicle(VehicleBlueprint blueprint) {
        this.blueprint = blueprint;
        Map<String, Part> compiled = new HashMap<>();
        for (VehicleBlueprint.Entry e : blueprint.parts()) compiled.put(e.id(), e.design().compile());
        Map<String, Mount> resolved = new HashMap<>();
        List<Installed> list = new ArrayList<>();
        int r = 0, in = 0, sh = 0;
        List<MassProperties> masses = new ArrayList<>();
        for (VehicleBlueprint.Entry e : blueprint.parts()) {
            Part p = compiled.get(e.id());
            Mount m = resolve(e.id(), blueprint, compiled, resolved, 0);
            Installed i = new Installed(e.id(), list.size(), p, m, e.bindings(), r, in, sh);
            list.add(i);
            byId.put(e.id(), i);
            for (int k = 0; k < p.rotors().size(); k++) {
                Part.Rotor pr = p.rotors().get(k);
                rotors.add(new Rotor(i.index(), k, m.rotation().rotate(pr.axis()).normalized(), m.position(),
                        pr.inertiaKgM2(), pr.gyroscopic(), pr.momentumKgM2()));
            }
            for (Part.Tank t : p.tanks()) tanks.add(new Tank(i.index(), t, i.toVehicle(t.position())));
            r += p.rotors().size();
            in += p.internalStates();
            sh += p.shownValues();
            masses.add(p.mass().placed(m.position(), m.rotation()));
        }
        this.installed = List.copyOf(list);
        this.internals = in;
        this.shown = sh;
        this.dry = MassProperties.combine(masses);
    }

    public static Vehicle of(VehicleBlueprint blueprint) {
        return new Vehicle(blueprint);
    }

    /** A mount in the vehicle frame: an attached mount sits on its host's resolved mount point. */
    private static Mount resolve(String id, VehicleBlueprint b, Map<String, Part> parts, Map<String, Mount> done,
            int depth) {
        Mount known = done.get(id);
        if (known != null) return known;
        Mount m = b.part(id).mount();
        Mount out = m;
        if (m.attached()) {
            if (depth > b.parts().size() || b.part(m.attachPart()) == null) {
                throw new DesignException(List.of(DesignIssue.invalid(id + ".mount",
                        "Cannot attach to " + m.attachPart())));
            }
            Mount host = resolve(m.attachPart(), b, parts, done, depth + 1);
            Mount point = parts.get(m.attachPart()).mountPoints().getOrDefault(m.attachPoint(), Mount.ORIGIN);
            out = new Mount(m.position(), m.yawDeg(), m.pitchDeg(), m.rollDeg()).within(point.within(host));
        }
        done.put(id, out);
        return out;
    }

    public VehicleBlueprint blueprint() { return blueprint; }

    public List<Installed> installed() { return installed; }

    /** The installed part with the id, or null. */
    public Installed installed(String id) { return byId.get(id); }

    public List<Rotor> rotors() { return rotors; }

    public List<Tank> tanks() { return tanks; }

    public int internalStates() { return internals; }

    public int shownValues() { return shown; }

    /** The whole vehicle's mass with its tanks at their initial fill. */
    public MassProperties properties() {
        double[] kg = new double[tanks.size()];
        for (int k = 0; k < kg.length; k++) kg[k] = tanks.get(k).tank().initialKg();
        return properties(kg);
    }

    /** The mass with the tanks holding the given kilograms. */
    public MassProperties properties(double[] tankKg) {
        List<MassProperties> all = new ArrayList<>(List.of(dry));
        for (int k = 0; k < tanks.size(); k++) all.add(MassProperties.point(tankKg[k], tanks.get(k).position()));
        return MassProperties.combine(all);
    }

    /** Every part's collision spheres in the vehicle frame. */
    public List<CollisionSphere> collision() {
        List<CollisionSphere> out = new ArrayList<>();
        for (Installed i : installed) {
            for (CollisionSphere c : i.part().collision()) {
                out.add(new CollisionSphere(i.toVehicle(c.centerLocal()), c.radiusM()));
            }
        }
        return out;
    }

    public void warmUp() {
        for (Installed i : installed) i.part().warmUp();
    }

    /** A state at rest with the vehicle frame's origin at the point, tanks at their initial fill. */
    public VehicleState newState(Vec3d origin, Orientation orientation, double dt) {
        VehicleState s = new VehicleState(this);
        Vec3d com = properties().centre();
        s.setBody(new RigidBodyState(origin.add(orientation.rotate(com)), Vec3d.ZERO, orientation, Vec3d.ZERO));
        return s;
    }
}

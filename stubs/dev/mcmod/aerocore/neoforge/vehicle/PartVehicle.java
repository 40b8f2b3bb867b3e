// Stand-in for aerocore's PartVehicle: the entity that carries a Vehicle compiled from its VehicleBlueprint, holds
// its state, controls and tank fluids, steps the vehicle dynamics each server tick against the world around it,
// saves and loads all of it, and answers the renderers' and sounds' questions about it.
package dev.mcmod.aerocore.neoforge.vehicle;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.ContactMaterial;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Binding;
import dev.mcmod.aerocore.api.vehicle.Coupling;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.aerocore.api.vehicle.VehicleDynamics;
import dev.mcmod.aerocore.api.vehicle.VehicleEnvironment;
import dev.mcmod.aerocore.api.vehicle.VehicleState;
import dev.mcmod.aerocore.neoforge.probe.BlockMaterials;
import dev.mcmod.aerocore.neoforge.probe.BodyWorld;
import dev.mcmod.aerocore.neoforge.probe.CoupledBody;
import dev.mcmod.aerocore.neoforge.probe.WorldAir;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

public class PartVehicle extends net.minecraft.world.entity.Entity implements CoupledBody {
    /** A game tick, s, split into substeps short enough for the stiff ground contact. */
    static final double TICK_S = 0.05;
    static final int SUBSTEPS = 10;
    static final Vec3d GRAVITY = new Vec3d(0, -9.80665, 0);
    /** Approach speed above which touching down counts as an impact, and slide speed above which contact scrapes. */
    private static final double IMPACT_MPS = 1.0, SCRAPE_MPS = 0.3;

    /** Posted on the game bus when parts leave the vehicle (a burnt booster dropped), with where they were. */
    public static final class Jettisoned extends Event {
        public record Dropped(VehicleBlueprint.Entry entry, Vec3d position, Vec3d velocity) {}

        private final PartVehicle vehicle;
        private final List<Dropped> parts;

        public Jettisoned(PartVehicle vehicle, List<Dropped> parts) {
            this.vehicle = vehicle;
            this.parts = List.copyOf(parts);
        }

        public PartVehicle vehicle() { return vehicle; }

        public List<Dropped> parts() { return parts; }
    }

    private VehicleBlueprint blueprint;
    private Vehicle vehicle;
    private VehicleState state;
    private final Map<String, Double> controls = new LinkedHashMap<>();
    private String[] fluids = new String[0];
    private double[] angles = new double[0], anglesBefore = new double[0];
    private double[] shown = new double[0], shownBefore = new double[0];
    private Orientation orientationBefore = Orientation.IDENTITY;
    private double time;
    private boolean touching;
    private VehicleContacts.Scrape scrape;

    public PartVehicle(EntityType<? extends PartVehicle> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    // ---- blueprint and state ----

    public VehicleBlueprint blueprint() { return blueprint; }

    public Vehicle vehicle() { return vehicle; }

    public VehicleState vehicleState() { return state; }

    /** Compiles the blueprint and sets the vehicle at rest with its frame origin at the point, tanks as built. */
    public void setBlueprint(VehicleBlueprint blueprint, Vec3d origin, Orientation orientation) {
        Vehicle v = blueprint.compile();
        install(blueprint, v, v.newState(origin, orientation, TICK_S / SUBSTEPS));
        for (int k = 0; k < fluids.length; k++) {
            Vehicle.Tank t = v.tanks().get(k);
            fluids[k] = t.tank().initialKg() > 0 && t.tank().fluid() != null ? t.tank().fluid() : "";
        }
        if (warmsUp()) warmUp();
    }

    private void install(VehicleBlueprint b, Vehicle v, VehicleState s) {
        blueprint = b;
        vehicle = v;
        state = s;
        fluids = new String[v.tanks().size()];
        java.util.Arrays.fill(fluids, "");
        angles = new double[v.rotors().size()];
        anglesBefore = angles.clone();
        shown = new double[v.shownValues()];
        shownBefore = shown.clone();
        orientationBefore = s.body().orientation();
        syncPosition();
    }

    /** Moves the vehicle's frame origin to the point, at rest, keeping what it carries. */
    public void place(Vec3d origin, Orientation orientation) {
        if (state == null) return;
        Vec3d com = mass().centre();
        state.setBody(new RigidBodyState(origin.add(orientation.rotate(com)), Vec3d.ZERO, orientation, Vec3d.ZERO));
        orientationBefore = orientation;
        syncPosition();
        xo = getX();
        yo = getY();
        zo = getZ();
    }

    /** A looks-only change: the new blueprint replaces the old where it stands, keeping what carries over. */
    public boolean replaceBlueprint(VehicleBlueprint next) {
        return refit(next, f -> Double.POSITIVE_INFINITY) != null;
    }

    /**
     * Rebuilds the vehicle to a new blueprint where it stands. Tanks of the same part and id keep their fuel up to
     * the new capacity (by the fuel's density); the rest is spilled. Returns kilograms spilled by fuel, or null if
     * the new blueprint does not compile.
     */
    public Map<String, Double> refit(VehicleBlueprint next, ToDoubleFunction<String> densityKgM3) {
        Vehicle v;
        try {
            v = next.compile();
        } catch (RuntimeException e) {
            return null;
        }
        Map<String, Double> spilled = new LinkedHashMap<>();
        if (state == null) {
            setBlueprint(next, new Vec3d(getX(), getY(), getZ()), Orientation.IDENTITY);
            return spilled;
        }
        Vehicle old = vehicle;
        VehicleState before = state;
        String[] oldFluids = fluids;
        RigidBodyState body = before.body();
        VehicleState s = v.newState(before.origin(), body.orientation(), TICK_S / SUBSTEPS);
        install(next, v, s);
        for (int k = 0; k < v.tanks().size(); k++) s.setTankKg(k, 0);
        for (int k = 0; k < old.tanks().size(); k++) {
            double kg = before.tankKg(k);
            String fluid = oldFluids[k];
            if (kg <= 0 || fluid.isEmpty()) continue;
            int to = tankIndex(v, tankKey(old, k));
            double keep = 0;
            if (to >= 0) {
                keep = Math.min(kg, v.tanks().get(to).tank().capacityM3() * densityKgM3.applyAsDouble(fluid));
                s.setTankKg(to, keep);
                fluids[to] = keep > 0 ? fluid : "";
            }
            if (kg - keep > 1e-9) spilled.merge(fluid, kg - keep, Double::sum);
        }
        for (Vehicle.Installed i : v.installed()) {
            Vehicle.Installed was = old.installed(i.id());
            if (was == null || was.part().internalStates() != i.part().internalStates()) continue;
            for (int k = 0; k < i.part().internalStates(); k++) s.setInternal(i.id(), k, before.internal(i.id(), k));
        }
        // Keep the body's motion; the centre of mass may have moved with the new parts.
        s.setBody(new RigidBodyState(s.body().position(), body.velocity(), body.orientation(), body.angularMomentum()));
        syncPosition();
        return spilled;
    }

    private static String tankKey(Vehicle v, int k) {
        Vehicle.Tank t = v.tanks().get(k);
        return v.installed().get(t.part()).id() + "/" + t.tank().id();
    }

    private static int tankIndex(Vehicle v, String key) {
        for (int k = 0; k < v.tanks().size(); k++) if (tankKey(v, k).equals(key)) return k;
        return -1;
    }

    /** Brings the parts to their working state. */
    public void warmUp() {
        if (vehicle != null) vehicle.warmUp();
    }

    /** Whether the vehicle warms its parts up as soon as it is built or loaded. */
    protected boolean warmsUp() {
        return true;
    }

    /** Whether the vehicle has a compiled state to step and show. */
    public boolean ready() {
        return vehicle != null && state != null && !isRemoved();
    }

    // ---- controls and what the parts show ----

    public Map<String, Double> controls() {
        return Collections.unmodifiableMap(controls);
    }

    public void setControl(String channel, double value) {
        controls.put(channel, value);
    }

    /** Whether the player drives: the first passenger. */
    public boolean canControl(Player player) {
        return player != null && getFirstPassenger() == player;
    }

    /** A part's input as its bindings make it from the controls (gain * control + offset), or 0 if unbound. */
    public double input(String partId, String input) {
        VehicleBlueprint.Entry e = blueprint == null ? null : blueprint.part(partId);
        if (e == null) return 0;
        for (Binding b : e.bindings()) {
            if (b.input().equals(input)) return b.apply(controls.getOrDefault(b.channel(), 0.0));
        }
        return 0;
    }

    /** A part's shown value between the last two ticks. */
    public double shown(String partId, int k, float partialTick) {
        Vehicle.Installed i = vehicle == null ? null : vehicle.installed(partId);
        if (i == null || k < 0 || k >= i.part().shownValues()) return 0;
        int at = i.firstShown() + k;
        return shownBefore[at] + (shown[at] - shownBefore[at]) * partialTick;
    }

    public double rotorSpeed(int rotor) {
        return state == null || rotor < 0 || rotor >= angles.length ? 0 : state.rotorSpeed(rotor);
    }

    /** How far a rotor has turned, radians, between the last two ticks. */
    public double rotorAngle(int rotor, float partialTick) {
        if (rotor < 0 || rotor >= angles.length) return 0;
        return anglesBefore[rotor] + (angles[rotor] - anglesBefore[rotor]) * partialTick;
    }

    // ---- tanks ----

    public int tankCount() { return vehicle == null ? 0 : vehicle.tanks().size(); }

    public double tankCapacityM3(int k) { return vehicle.tanks().get(k).tank().capacityM3(); }

    public double tankKg(int k) { return state == null ? 0 : state.tankKg(k); }

    /** The fuel in tank k, or "" when it is empty. */
    public String tankFuel(int k) {
        return k < fluids.length && tankKg(k) > 1e-9 ? fluids[k] : "";
    }

    /** Fills tank k with the fuel to the mass, no more than the tank holds at the fuel's density. */
    public void setTank(int k, String fluid, double kg, double densityKgM3) {
        if (state == null || k < 0 || k >= fluids.length) return;
        double held = Math.clamp(kg, 0, tankCapacityM3(k) * densityKgM3);
        state.setTankKg(k, held);
        fluids[k] = held > 0 && fluid != null ? fluid : "";
    }

    // ---- motion ----

    /** The body's mass properties with the tanks as they are. */
    MassProperties mass() {
        double[] kg = new double[vehicle.tanks().size()];
        for (int k = 0; k < kg.length; k++) kg[k] = state.tankKg(k);
        return vehicle.properties(kg);
    }

    double massKg() { return ready() ? mass().massKg() : 0; }

    /** The centre of mass in the world. */
    Vec3d centre() { return state.body().position(); }

    /** A vehicle-frame point in the world. */
    Vec3d worldPoint(Vec3d local) { return state.body().worldPoint(mass(), local); }

    /** A vehicle-frame point's world velocity. */
    Vec3d pointVelocity(Vec3d local) {
        MassProperties m = mass();
        RigidBodyState b = state.body();
        return b.velocity().add(b.angularVelocity(m).cross(b.orientation().rotate(local.subtract(m.centre()))));
    }

    boolean touching() { return touching; }

    @Override
    public Vec3d velocity() {
        return state == null ? Vec3d.ZERO : state.body().velocity();
    }

    /** The body's orientation between the last two ticks (normalised linear blend). */
    public Orientation visualOrientation(float partialTick) {
        if (state == null) return Orientation.IDENTITY;
        Orientation a = orientationBefore, b = state.body().orientation();
        double dot = a.w() * b.w() + a.x() * b.x() + a.y() * b.y() + a.z() * b.z();
        double s = dot < 0 ? -1 : 1, t = partialTick;
        return new Orientation(a.w() * (1 - t) + s * b.w() * t, a.x() * (1 - t) + s * b.x() * t,
                a.y() * (1 - t) + s * b.y() * t, a.z() * (1 - t) + s * b.z() * t).normalized();
    }

    /** A point of a part's frame in the world between the last two ticks. */
    public Vec3d partPoint(Vehicle.Installed part, Vec3d local, float partialTick) {
        Vec3d at = new Vec3d(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick,
                zo + (getZ() - zo) * partialTick);
        if (state == null) return at;
        return at.add(visualOrientation(partialTick).rotate(part.toVehicle(local).subtract(mass().centre())));
    }

    /** A direction of a part's frame in the world between the last two ticks. */
    public Vec3d partDirection(Vehicle.Installed part, Vec3d direction, float partialTick) {
        return visualOrientation(partialTick).rotate(part.rotation().rotate(direction));
    }

    /** The sliding contact now, or null. */
    public VehicleContacts.Scrape scrape() { return scrape; }

    // ---- couplings ----

    /** Couples a following vehicle to this one by the joint. */
    public Couplings.Result couple(PartVehicle follower, Coupling coupling) {
        return Couplings.couple(this, follower, coupling);
    }

    /** Lets go of this vehicle's leader. */
    public void uncouple() {
        Couplings.uncouple(this, Couplings.Reason.COMMAND);
    }

    /** The joint to this vehicle's leader, or null. */
    public Coupling coupling() { return Couplings.coupling(this); }

    public List<PartVehicle> followers() { return Couplings.followers(this); }

    // ---- ticking ----

    /** Whether the vehicle steps this tick. */
    public boolean beginTick(ServerLevel server) {
        return ready();
    }

    @Override
    public void tick() {
        xo = getX();
        yo = getY();
        zo = getZ();
        super.tick();
        if (state == null) return;
        orientationBefore = state.body().orientation();
        anglesBefore = angles.clone();
        shownBefore = shown.clone();
        if (level() instanceof ServerLevel server && beginTick(server)) {
            forwardControls();
            driverThrottle();
            step(server);
            FarSounds.sight(this, server.getGameTime());
        }
    }

    /** A follower takes the controls its joint forwards (lights, brakes) from its leader. */
    private void forwardControls() {
        Coupling c = coupling();
        PartVehicle leader = Couplings.leaderOf(this);
        if (c == null || leader == null) return;
        for (String channel : c.forwarded()) {
            Double v = leader.controls.get(channel);
            if (v != null) controls.put(channel, v);
        }
    }

    /** The driving player's forward impulse works the throttle (0..1), where the blueprint binds that channel. */
    private void driverThrottle() {
        if (getFirstPassenger() instanceof Player driver && blueprint.parts().stream()
                .anyMatch(e -> e.bindings().stream().anyMatch(b -> b.channel().equals("throttle")))) {
            controls.put("throttle", Math.clamp(driver.zza, 0.0, 1.0));
        }
    }

    /** One tick of the dynamics in substeps, with the air, water and ground about the vehicle. */
    private void step(ServerLevel server) {
        Vec3d c = centre();
        FluidState air = WorldAir.at(server, c.x(), c.y(), c.z()).fluid();
        VehicleEnvironment env = VehicleEnvironment.calm(BodyWorld.waterSurface(server, c.x(), c.y(), c.z()),
                FluidState.FRESH_WATER_20C, air);
        Map<Long, Double> columns = new HashMap<>();
        // The ground is searched from the vehicle's own top down, so a roof over it (a garage) is not taken for ground.
        double top = c.y() + 1;
        for (CollisionSphere s : vehicle.collision()) top = Math.max(top, worldPoint(s.centerLocal()).y() + s.radiusM());
        final double from = top;
        VehicleDynamics.Ground ground = (x, z) -> columns.computeIfAbsent(
                BlockPos.asLong((int) Math.floor(x), 0, (int) Math.floor(z)), k -> {
                    double g = BodyWorld.groundBelow(server, x, from, z);
                    return Double.isNaN(g) ? Double.NEGATIVE_INFINITY : g;
                });
        boolean[] was = new boolean[vehicle.installed().size()];
        for (int i = 0; i < was.length; i++) was[i] = state.jettisoned(i);
        Map<String, Double> now = Map.copyOf(controls);
        double h = TICK_S / SUBSTEPS;
        VehicleDynamics.Result result = null;
        for (int n = 0; n < SUBSTEPS; n++) {
            result = VehicleDynamics.step(vehicle, state, env, now, GRAVITY, Couplings.forces(this), ground, time, h);
            time += h;
            for (int r = 0; r < angles.length; r++) angles[r] = (angles[r] + state.rotorSpeed(r) * h) % (2 * Math.PI * 1e6);
        }
        for (Vehicle.Installed i : vehicle.installed()) {
            for (int k = 0; k < i.part().shownValues(); k++) shown[i.firstShown() + k] = state.shown(i.id(), k);
        }
        contacts(server, result, ground);
        jettisoned(was);
        syncPosition();
    }

    /** Touchdowns become impacts and sliding contact a scrape, on the material under the lowest sphere. */
    private void contacts(ServerLevel server, VehicleDynamics.Result result, VehicleDynamics.Ground ground) {
        double normal = 0;
        for (AppliedForce f : result.forces()) if (f.kind() == AppliedForce.Kind.CONTACT) normal += Math.max(0, f.forceWorld().y());
        MassProperties m = mass();
        RigidBodyState body = state.body();
        boolean touchingNow = false;
        Vec3d lowest = null;
        double slide = 0, approach = 0;
        for (CollisionSphere s : vehicle.collision()) {
            Vec3d r = s.centerLocal().subtract(m.centre());
            Vec3d p = body.position().add(body.orientation().rotate(r));
            if (ground.heightAt(p.x(), p.z()) < p.y() - s.radiusM() - 0.05) continue;
            touchingNow = true;
            Vec3d v = body.velocity().add(body.angularVelocity(m).cross(body.orientation().rotate(r)));
            slide = Math.max(slide, Math.hypot(v.x(), v.z()));
            approach = Math.max(approach, -v.y());
            if (lowest == null || p.y() < lowest.y()) lowest = p;
        }
        String material = ContactMaterial.ROCK.name();
        if (lowest != null) {
            BlockPos under = BlockPos.containing(lowest.x(), lowest.y() - 0.6, lowest.z());
            material = BlockMaterials.of(server.getBlockState(under)).name();
        }
        if (touchingNow && !touching && approach > IMPACT_MPS) {
            VehicleContacts.impact(this, new VehicleContacts.Impact(material, m.massKg() * approach, approach, false));
        }
        ContactMaterial cm = VehicleContacts.material(material);
        scrape = touchingNow && slide > SCRAPE_MPS && cm != null
                ? new VehicleContacts.Scrape(material, cm.friction() * normal * slide, slide) : null;
        touching = touchingNow;
    }

    private void jettisoned(boolean[] was) {
        List<Jettisoned.Dropped> dropped = new ArrayList<>();
        for (Vehicle.Installed i : vehicle.installed()) {
            if (was[i.index()] || !state.jettisoned(i.index())) continue;
            Vec3d at = i.mount().position();
            dropped.add(new Jettisoned.Dropped(blueprint.part(i.id()), worldPoint(at), pointVelocity(at)));
        }
        if (!dropped.isEmpty()) NeoForge.EVENT_BUS.post(new Jettisoned(this, dropped));
    }

    /** The entity stands at the body's centre of mass and moves with it: its motion is the body's, per tick. */
    private void syncPosition() {
        if (state == null) return;
        Vec3d p = state.body().position(), v = state.body().velocity();
        setPos(p.x(), p.y(), p.z());
        setDeltaMovement(v.x() * TICK_S, v.y() * TICK_S, v.z() * TICK_S);
    }

    @Override
    public void discard() {
        Couplings.removed(this);
        FarSounds.gone(this);
        super.discard();
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.isSecondaryUseActive() || !ready()) return InteractionResult.PASS;
        if (!level().isClientSide) player.startRiding(this);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        CompoundTag c = new CompoundTag();
        controls.forEach(c::putDouble);
        tag.put("Controls", c);
        if (blueprint == null || state == null) return;
        tag.putString("Blueprint", blueprint.toJsonText());
        RigidBodyState b = state.body();
        tag.putLongArray("Body", bits(b.position().x(), b.position().y(), b.position().z(), b.velocity().x(),
                b.velocity().y(), b.velocity().z(), b.orientation().w(), b.orientation().x(), b.orientation().y(),
                b.orientation().z(), b.angularMomentum().x(), b.angularMomentum().y(), b.angularMomentum().z()));
        double[] rotors = new double[angles.length], tanks = new double[fluids.length];
        for (int r = 0; r < rotors.length; r++) rotors[r] = state.rotorSpeed(r);
        for (int k = 0; k < tanks.length; k++) tanks[k] = state.tankKg(k);
        tag.putLongArray("Rotors", bits(rotors));
        tag.putLongArray("Angles", bits(angles));
        tag.putLongArray("Tanks", bits(tanks));
        CompoundTag f = new CompoundTag();
        for (int k = 0; k < fluids.length; k++) f.putString(Integer.toString(k), fluids[k]);
        tag.put("Fluids", f);
        CompoundTag in = new CompoundTag();
        for (Vehicle.Installed i : vehicle.installed()) {
            double[] v = new double[i.part().internalStates()];
            for (int k = 0; k < v.length; k++) v[k] = state.internal(i.id(), k);
            if (v.length > 0) in.putLongArray(i.id(), bits(v));
        }
        tag.put("Internals", in);
        tag.putDouble("Time", time);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        controls.clear();
        CompoundTag c = tag.getCompound("Controls");
        for (String k : c.getAllKeys()) controls.put(k, c.getDouble(k));
        if (!tag.contains("Blueprint")) return;
        Vehicle v;
        VehicleBlueprint b;
        try {
            b = VehicleBlueprint.fromJsonText(tag.getString("Blueprint"));
            v = b.compile();
        } catch (RuntimeException e) {
            return; // a blueprint this build cannot read leaves an empty hull
        }
        double[] body = values(tag.getLongArray("Body"));
        Vec3d origin = new Vec3d(getX(), getY(), getZ());
        VehicleState s = v.newState(origin, Orientation.IDENTITY, TICK_S / SUBSTEPS);
        if (body.length == 13) {
            s.setBody(new RigidBodyState(new Vec3d(body[0], body[1], body[2]), new Vec3d(body[3], body[4], body[5]),
                    new Orientation(body[6], body[7], body[8], body[9]).normalized(),
                    new Vec3d(body[10], body[11], body[12])));
        }
        install(b, v, s);
        double[] rotors = values(tag.getLongArray("Rotors")), tanks = values(tag.getLongArray("Tanks"));
        double[] saved = values(tag.getLongArray("Angles"));
        for (int r = 0; r < Math.min(rotors.length, angles.length); r++) s.setRotorSpeed(r, rotors[r]);
        for (int r = 0; r < Math.min(saved.length, angles.length); r++) angles[r] = saved[r];
        anglesBefore = angles.clone();
        CompoundTag f = tag.getCompound("Fluids");
        for (int k = 0; k < Math.min(tanks.length, fluids.length); k++) {
            s.setTankKg(k, tanks[k]);
            fluids[k] = f.getString(Integer.toString(k));
        }
        CompoundTag in = tag.getCompound("Internals");
        for (Vehicle.Installed i : v.installed()) {
            double[] saved2 = values(in.getLongArray(i.id()));
            for (int k = 0; k < Math.min(saved2.length, i.part().internalStates()); k++) s.setInternal(i.id(), k, saved2[k]);
        }
        time = tag.getDouble("Time");
        if (warmsUp()) warmUp();
    }

    private static long[] bits(double... v) {
        long[] out = new long[v.length];
        for (int i = 0; i < v.length; i++) out[i] = Double.doubleToLongBits(v[i]);
        return out;
    }

    private static double[] values(long[] bits) {
        double[] out = new double[bits.length];
        for (int i = 0; i < bits.length; i++) out[i] = Double.longBitsToDouble(bits[i]);
        return out;
    }
}

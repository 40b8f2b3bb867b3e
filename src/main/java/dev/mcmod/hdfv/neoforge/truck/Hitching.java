package dev.mcmod.hdfv.neoforge.truck;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Coupling;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.aerocore.neoforge.probe.BodyWorld;
import dev.mcmod.aerocore.neoforge.vehicle.Couplings;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.drive.CarKit;
import dev.mcmod.hdfv.drive.Hitch;
import dev.mcmod.hdfv.neoforge.tutorial.Milestones;
import dev.mcmod.hdfv.part.truck.LandingLegsDesign;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Fifth-wheel coupling for trucks, and the landing legs that stand a
 *  trailer up when it is dropped. */
@EventBusSubscriber(modid = "hdfv")
public final class Hitching {

    private Hitching() {}

    /** How far around the jaw to look for a kingpin, metres. */
    public static final double SEARCH_M = 20;

    /** Grace past the legs' crank time before the trailer is uncoupled
     *  regardless of the load the legs carry, in ticks. */
    public static final int LEGS_EXTRA_TICKS = 20;

    /** How long a pending coupling waits for both vehicles, in ticks. */
    public static final int READY_TICKS = 2400;

    /**
     * Last value of each tractor's "couple" control. The control is a counter, so a change means a
     * key press. Weak keys let removed vehicles drop out.
     */
    private static final Map<PartVehicle, Double> SEEN =
        new WeakHashMap<>();
    /** Tractors whose trailer is being lowered, keyed to the tick the
     *  lowering started. */
    private static final Map<PartVehicle, Long> LOWERING =
        new WeakHashMap<>();
    /** Tractor to the trailer waiting to be coupled to it. */
    private static final Map<PartVehicle, PartVehicle> PENDING =
        new WeakHashMap<>();
    /**
     * Game time after which the entry in PENDING is dropped.
     */
    private static final Map<PartVehicle, Long> PENDING_UNTIL =
        new WeakHashMap<>();

    private static final Map<VehicleBlueprint, CarKit> KITS =
        new WeakHashMap<>();

    /**
     * One CarKit per blueprint, built on first use. The lock is needed because WeakHashMap is not
     * thread-safe. A vehicle with no blueprint gets CarKit.NONE.
     */
    static CarKit kit(PartVehicle v) {
        VehicleBlueprint b = v.blueprint();
        if (b == null) return CarKit.NONE;
        synchronized (KITS) {
            return KITS.computeIfAbsent(b, CarKit::of);
        }
    }

    /** Couples the trailer to the tractor once both are ready, if that
     *  happens within READY_TICKS. */
    public static void coupleWhenReady(PartVehicle tractor, PartVehicle trailer) {
        // A second call for the same tractor replaces the waiting trailer and restarts its
        // deadline.
        PENDING.put(tractor, trailer);
        PENDING_UNTIL.put(tractor, tractor.level().getGameTime() + READY_TICKS);
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        for (var b : BodyWorld.bodies(level)) {
            // Only live, assembled vehicles whose kit has a fifth wheel take part.
            if (!(b instanceof PartVehicle v) || v.isRemoved()
                || v.vehicle() == null || !kit(v).fifthWheel()) continue;
            double count = v.controls().getOrDefault("couple", 0.0);
            // The first time a tractor is seen, its counter is only recorded, so an old count is
            // not taken as a press.
            Double seen = SEEN.put(v, count);
            if (seen != null && seen != count) press(level, v);
            lowering(level, v);
            PartVehicle waiting = PENDING.get(v);
            if (waiting != null) {
                // With no deadline stored, the default 0 means the entry expires on the next
                // check.
                if (waiting.isRemoved() || level.getGameTime() > PENDING_UNTIL.getOrDefault(v, 0L)) {
                    PENDING.remove(v);
                } else if (v.ready() && waiting.ready()
                    && couple(v, waiting, false) == Couplings.Result.OK) {
                    // Until both vehicles are ready and coupling succeeds, the attempt repeats
                    // every tick.
                    PENDING.remove(v);
                }
            }
        }
    }

    // ---- operations ----

    /** The couple key: cancels a lowering in progress, starts lowering a
     *  coupled trailer, or couples to a trailer in reach. */
    static void press(ServerLevel level, PartVehicle tractor) {
        // The "coupling" control holds 0 for none, 1 for coupled and 2 for lowering, as this class
        // sets it.
        if (LOWERING.containsKey(tractor)) {
            // Changed mind mid-lower: the legs come back up, the pin stays.
            LOWERING.remove(tractor);
            // Landing gear 1 is up and 0 is down, as in couple() and lowering().
            for (PartVehicle f : tractor.followers()) f.setControl("landing_gear", 1);
            tractor.setControl("coupling", 1);
            say(tractor, "hdfv.hitch.kept");
            return;
        }
        // With a trailer already on, the key starts lowering instead of looking for a new one.
        if (!tractor.followers().isEmpty()) {
            for (PartVehicle f : tractor.followers()) f.setControl("landing_gear", 0);
            LOWERING.put(tractor, level.getGameTime());
            tractor.setControl("coupling", 2);
            say(tractor, "hdfv.hitch.lowering");
            return;
        }
        Hitch.Jaw jaw = Hitch.jaw(tractor.blueprint(), tractor.vehicle());
        if (jaw == null || tractor.vehicleState() == null) {
            say(tractor, "hdfv.hitch.no_fifth_wheel");
            return;
        }
        Vec3d at = tractor.vehicleState().body()
            .worldPoint(tractor.vehicle().properties(), jaw.point());
        PartVehicle nearest = null;
        Hitch.Result why = null;
        double best = Double.POSITIVE_INFINITY;
        AABB box = new AABB(
            at.x() - SEARCH_M, at.y() - SEARCH_M, at.z() - SEARCH_M,
            at.x() + SEARCH_M, at.y() + SEARCH_M, at.z() + SEARCH_M);
        for (PartVehicle r : level.getEntitiesOfClass(PartVehicle.class, box)) {
            // Trailers already coupled to anything are skipped.
            if (r == tractor || r.vehicle() == null || r.vehicleState() == null
                || r.coupling() != null) continue;
            Hitch.Kingpin pin = Hitch.kingpin(r.blueprint(), r.vehicle());
            if (pin == null) continue;
            Hitch.Result result = Hitch.check(jaw, pin, Hitch.stance(
                tractor.vehicle(), tractor.vehicleState().body(), jaw,
                r.vehicle(), r.vehicleState().body(), pin));
            double d = r.vehicleState().body()
                .worldPoint(r.vehicle().properties(), pin.point())
                .subtract(at).length();
            // The first trailer that passes the check is coupled and the search ends. That is the
            // order the entity query returns them, not nearest first.
            if (result == Hitch.Result.OK) {
                Couplings.Result done = couple(tractor, r, true);
                if (done != Couplings.Result.OK) {
                    say(tractor, "hdfv.hitch.refused", done.name());
                } else {
                    Entity driver = tractor.getFirstPassenger();
                    Milestones.reach(driver, "coupled", "");
                }
                return;
            }
            // Only failing trailers are ranked, so the message can name why the closest one does
            // not fit.
            if (d < best) { best = d; nearest = r; why = result; }
        }
        if (nearest == null) {
            say(tractor, "hdfv.hitch.none");
        } else {
            // Tell the player why the nearest trailer doesn't fit.
            say(tractor, "hdfv.hitch." + why.name().toLowerCase(Locale.ROOT));
        }
    }

    /** Seats a trailer on a tractor's fifth wheel. */
    static Couplings.Result couple(PartVehicle tractor, PartVehicle trailer, boolean tell) {
        Hitch.Jaw jaw = Hitch.jaw(tractor.blueprint(), tractor.vehicle());
        Hitch.Kingpin pin = trailer.vehicle() == null ? null
            : Hitch.kingpin(trailer.blueprint(), trailer.vehicle());
        // A trailer without a vehicle or kingpin, or a tractor without a jaw, reports NOT_READY.
        // tick() then keeps waiting until the deadline.
        if (jaw == null || pin == null) return Couplings.Result.NOT_READY;
        Coupling c = Hitch.coupling(
            tractor.blueprint(), tractor.vehicle(), jaw,
            trailer.blueprint(), trailer.vehicle(), pin);
        Couplings.Result r = tractor.couple(trailer, c);
        // On a refused coupling, no controls are touched.
        if (r != Couplings.Result.OK) return r;
        // Seated: the legs go up and the trailer's brake comes off.
        trailer.setControl("landing_gear", 1);
        trailer.setControl("handbrake", 0);
        tractor.setControl("coupling", 1);
        if (tell) say(tractor, "hdfv.hitch.coupled");
        return r;
    }

    /** Lowering, ticking: each trailer is uncoupled once its legs carry
     *  their share of the kingpin load, or once the crank time plus grace
     *  has passed. */
    static void lowering(ServerLevel level, PartVehicle tractor) {
        Long started = LOWERING.get(tractor);
        if (started == null) return;
        List<PartVehicle> followers = tractor.followers();
        // Every trailer is already gone some other way, so the lowering state is cleared without a
        // message.
        if (followers.isEmpty()) { LOWERING.remove(tractor); tractor.setControl("coupling", 0); return; }
        for (PartVehicle f : followers) {
            double carried = 0;
            double crank = 0;
            for (Vehicle.Installed i : f.vehicle().installed()) {
                if (!(i.part().design() instanceof LandingLegsDesign legs)) continue;
                crank = Math.max(crank, legs.crankTimeS());
                var d = f.vehicleState() == null ? null
                    : f.vehicleState().diagnostics().get(i.id());
                if (d != null) carried += d.getOrDefault("wheelLoadN", 0.0);
            }
            Hitch.Kingpin pin = Hitch.kingpin(f.blueprint(), f.vehicle());
            // A quarter of the kingpin's static weight, in newtons. For example, 4000 kg gives
            // 0.25 * 4000 * 9.80665 = 9806.65 N.
            double need = pin == null ? 0 : 0.25 * pin.staticLoadKg() * 9.80665;
            long elapsed = level.getGameTime() - started;
            // need > 0 keeps a trailer with no kingpin load from uncoupling at once; it waits for
            // the time-out instead. A 3 s crank times out after 3 * 20 + 20 = 80 ticks.
            if ((carried >= need && need > 0) || elapsed > crank * 20 + LEGS_EXTRA_TICKS) {
                f.uncouple();
                f.setControl("handbrake", 1); // parked with the legs down
            }
        }
        // Followers are read again after the loop. Lowering ends only when none remain.
        if (tractor.followers().isEmpty()) {
            LOWERING.remove(tractor);
            tractor.setControl("coupling", 0);
            say(tractor, "hdfv.hitch.uncoupled");
        }
    }

    /** A trailer lost for any reason other than a command gets its legs
     *  down and its brake on. */
    @SubscribeEvent
    public static void uncoupled(Couplings.Uncoupled event) {
        // Command uncouplings come from lowering(), which already parks the trailer.
        if (event.reason() == Couplings.Reason.COMMAND) return;
        if (event.leader() != null && kit(event.leader()).fifthWheel()) {
            LOWERING.remove(event.leader());
            // The tractor shows coupled only while another trailer is still on.
            event.leader().setControl("coupling",
                event.leader().followers().isEmpty() ? 0 : 1);
        }
        if (event.follower() != null) {
            event.follower().setControl("landing_gear", 0);
            event.follower().setControl("handbrake", 1);
        }
    }

    /**
     * Messages go to the action bar, and only when the first passenger is a player.
     */
    private static void say(PartVehicle tractor, String key, Object... args) {
        if (tractor.getFirstPassenger() instanceof ServerPlayer p) {
            p.displayClientMessage(Component.translatable(key, args), true);
        }
    }
}

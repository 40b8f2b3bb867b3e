package dev.mcmod.hdfv.neoforge.tutorial;

import dev.mcmod.aerocore.neoforge.probe.BodyWorld;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.aerocore.neoforge.vehicle.VehicleTracks;
import dev.mcmod.hdfv.assembly.Room;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** The vehicle side of the tutorial: once a second, samples each assembled
 *  vehicle with a player driving it, counts the metres driven per kind in
 *  the player's tutorial data, and reports distance, speed, Mach and (for
 *  aircraft) height above ground to the milestones. */
@EventBusSubscriber(modid = "hdfv")
public final class DriveTracker {

    private DriveTracker() {}

    /**
     * At 20 ticks a second, one sample per second.
     */
    private static final int EVERY = 20;       // ticks between samples
    private static final double SOUND_MPS = 340.3;

    @SubscribeEvent
    static void tick(LevelTickEvent.Post event) {
        // Only server levels, and only on sample ticks.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.getGameTime() % EVERY != 0) return;
        for (var b : BodyWorld.bodies(level)) {
            if (!(b instanceof HdfvVehicle v) || v.isRemoved()
                    || !v.assembled() || v.blueprint() == null) continue;
            if (!(v.getFirstPassenger() instanceof ServerPlayer driver)) continue;
            drove(driver, v);
        }
    }

    private static void drove(ServerPlayer driver, PartVehicle v) {
        String kind = HdfvTutorial.kind(Room.of(v.blueprint()));
        double speed = v.velocity().length();
        // Below 0.5 m/s, nothing is counted and no milestone is checked.
        if (speed < 0.5) return; // parked is not driving
        // Distance is assumed at a constant speed since the last sample. At 12 m/s over 20 ticks
        // this is 12 m.
        double metres = speed * EVERY / 20.0;
        // The result is stored back with setData; that is how the new distance is kept.
        TutorialData data = driver.getData(HdfvTutorial.DATA).drove(kind, metres);
        driver.setData(HdfvTutorial.DATA, data);
        Milestones.reach(driver, "driven", kind,
                data.metres().getOrDefault(kind, 0.0));
        // m/s to km/h, e.g. 25 m/s is 90 km/h.
        Milestones.reach(driver, "speed", kind, speed * 3.6);
        // Uses a fixed speed of sound, so 340.3 m/s is Mach 1 at any height.
        Milestones.reach(driver, "mach", kind, speed / SOUND_MPS);
        if (kind.equals("aircraft")) {
            double height = VehicleTracks.of(v).heightAboveGroundM();
            // A non-finite height is skipped rather than reported.
            if (Double.isFinite(height)) Milestones.reach(driver, "height", kind, height);
        }
    }
}

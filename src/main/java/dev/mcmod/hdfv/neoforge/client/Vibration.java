package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.part.engine.PulsejetDesign;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Shakes the camera near a running pulsejet: the strongest one in reach (or on the vehicle
 * being ridden) sets the amplitude from its pressure, and its pulse frequency sets the rate.
 * Weak and local.
 */
@EventBusSubscriber(modid = "hdfv", value = Dist.CLIENT)
public final class Vibration {
    private static final double REACH = 6.0;     // metres at which the shake fades out
    private static final double DEGREES_AT_30_KPA = 0.5;
    private static double amplitude;             // current degrees, recomputed each tick
    private static double frequency;             // Hz

    private Vibration() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // Resetting every tick stops the shake as soon as no pulsejet qualifies or the level is
        // gone.
        amplitude = 0;
        if (mc.level == null || mc.player == null) {
            return;
        }
        // Take the strongest pulsejet's contribution, scaled down with distance unless ridden.
        var riding = mc.player.getVehicle() instanceof PartVehicle v ? v : null;
        // The search box is 32 blocks wide, but the fade reaches zero at REACH, so only vehicles
        // within 6 m contribute unless ridden.
        for (var e : mc.level.getEntitiesOfClass(PartVehicle.class,
                mc.player.getBoundingBox().inflate(32))) {
            var vehicle = e.vehicle();
            if (vehicle == null) {
                continue;
            }
            // The fade is linear with distance: at 3 m, near is 0.5.
            double near = e == riding ? 1.0
                    : Math.max(0, 1.0 - mc.player.distanceTo(e) / REACH);
            if (near <= 0) {
                continue;
            }
            for (var p : vehicle.installed()) {
                // A value at index 2 below 0.5 counts as not running.
                if (!(p.part().design() instanceof PulsejetDesign)
                        || e.shown(p.id(), 2, 1.0f) < 0.5) {
                    continue;
                }
                // The value at index 1 is divided by 30 000 and capped at 2, so the shake peaks at
                // 1 degree. For example, 45 000 at 3 m gives 0.5 × 0.5 × 1.5 = 0.375 degrees.
                double a = near * DEGREES_AT_30_KPA * Math.min(2.0, e.shown(p.id(), 1, 1.0f) / 30_000.0);
                if (a > amplitude) {
                    amplitude = a;
                    // The frequency is taken from the same pulsejet that set the amplitude.
                    frequency = e.shown(p.id(), 0, 1.0f);
                }
            }
        }
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        if (amplitude <= 0) {
            return;
        }
        // Wall-clock time keeps the sine smooth between ticks.
        double t = Util.getMillis() / 1000.0;
        double w = 2 * Math.PI * frequency * t;
        event.setPitch(event.getPitch() + (float) (amplitude * Math.sin(w)));
        // A smaller roll at 1.13 times the rate, with a phase offset, keeps it out of step with
        // the pitch.
        event.setRoll(event.getRoll() + (float) (0.6 * amplitude * Math.sin(1.13 * w + 0.7)));
    }
}

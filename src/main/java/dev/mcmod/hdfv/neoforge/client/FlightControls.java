/*
 * Reads the pilot and driver keys each client tick while the local player is the first passenger
 * of a part vehicle, and turns them into a map of named control channels sent through
 * VehicleNetwork. Toggle and lever positions live in static fields that persist between ticks.
 * They are seeded from the vehicle's synched controls whenever a different vehicle is entered, and
 * the last-sent map is cleared on leaving, so the first tick aboard always sends. Vehicles whose
 * kit reports a car send only lights, doors and wipers; all others send the full set and get
 * action-bar feedback.
 */
package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.aerocore.neoforge.vehicle.VehicleNetwork;
import dev.mcmod.hdfv.drive.DriverInputs;
import dev.mcmod.hdfv.part.wheel.LandingGearDesign;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Pilot and driver keys for a part vehicle. Each client tick the driver's control
 * channels are sent to the server when they change, and at least once a second.
 */
@EventBusSubscriber(modid = "hdfv", value = Dist.CLIENT)
public final class FlightControls {
    private FlightControls() {}

    private static final String CATEGORY = "key.categories.hdfv";

    /**
     * Pitch up defaults to the down arrow and pitch down to the up arrow; like roll, these are
     * held keys read every tick, not toggles.
     */
    static final KeyMapping PITCH_UP = flight("pitch_up", GLFW.GLFW_KEY_DOWN);
    static final KeyMapping PITCH_DOWN = flight("pitch_down", GLFW.GLFW_KEY_UP);
    static final KeyMapping ROLL_LEFT = flight("roll_left", GLFW.GLFW_KEY_LEFT);
    static final KeyMapping ROLL_RIGHT = flight("roll_right", GLFW.GLFW_KEY_RIGHT);
    static final KeyMapping POWER_UP = flight("power_up", GLFW.GLFW_KEY_R);
    static final KeyMapping POWER_DOWN = flight("power_down", GLFW.GLFW_KEY_F);
    static final KeyMapping COLLECTIVE_UP = flight("collective_up", GLFW.GLFW_KEY_Y);
    static final KeyMapping COLLECTIVE_DOWN = flight("collective_down", GLFW.GLFW_KEY_H);
    static final KeyMapping FLAPS = flight("flaps", GLFW.GLFW_KEY_G);
    static final KeyMapping REHEAT = flight("reheat", GLFW.GLFW_KEY_B);
    static final KeyMapping FIRE = flight("fire", GLFW.GLFW_KEY_X);
    static final KeyMapping AIR_START = flight("air_start", GLFW.GLFW_KEY_N);

    // Everyday controls: driving and flying alike.
    /** Cycles through four light states. */
    static final KeyMapping LIGHTS = key("lights", GLFW.GLFW_KEY_K);
    /** Landing gear toggle. */
    static final KeyMapping GEAR = flight("landing_gear", GLFW.GLFW_KEY_J);
    /**
     * These are made with key(), so unlike the flight() mappings they carry no
     * DriveControls.FLIGHT conflict context.
     */
    static final KeyMapping DOORS = key("doors", GLFW.GLFW_KEY_O);
    static final KeyMapping WIPERS = key("wipers", GLFW.GLFW_KEY_I);
    static final KeyMapping BRAKE = key("brake", GLFW.GLFW_KEY_V);
    static final KeyMapping SELECTOR = key("selector", GLFW.GLFW_KEY_Z);
    static final KeyMapping HORN = key("horn", GLFW.GLFW_KEY_U);

    /**
     * Builds a keyboard mapping whose translation key is key.hdfv. followed by the name, placed in
     * the hdfv category.
     */
    private static KeyMapping key(String name, int defaultKey) {
        return new KeyMapping("key.hdfv." + name,
                InputConstants.Type.KEYSYM, defaultKey, CATEGORY);
    }

    /**
     * Like key(), but passes DriveControls.FLIGHT as the mapping's key conflict context, which
     * governs when it may share a physical key with other mappings.
     */
    private static KeyMapping flight(String name, int defaultKey) {
        return new KeyMapping("key.hdfv." + name,
                DriveControls.FLIGHT, InputConstants.Type.KEYSYM, defaultKey, CATEGORY);
    }

    // Control positions kept between ticks and sent as channels.
    private static final double LEVER_RATE = 0.5;
    /**
     * Positions held between ticks: the levers run from 0 to 1 and the toggles hold small
     * whole-number states, so each press continues from where the last one left off.
     */
    private static double power, collective, flap, reheat;
    private static double lights, gear, doors, wipers, selector, steer;
    /**
     * Selector gates in cycle order; the index into this array also picks the letter from PRND, so
     * -2 is P, -1 is R, 0 is N and 1 is D.
     */
    private static final double[] SELECTOR_STEPS = {-2, -1, 0, 1};
    /**
     * Entity id of the vehicle being driven, or -1 when none is; a change of id triggers reseeding
     * of the fields above.
     */
    private static int vehicleId = -1;
    /**
     * Ticks since the last send with no change; the 20th such tick forces a resend, about once a
     * second at 20 ticks per second.
     */
    private static int quiet;
    /**
     * The channel map last sent; an empty map equals no real map, so clearing it makes the next
     * tick send.
     */
    private static Map<String, Double> last = Map.of();
    private static final double TICK = 1.0 / 20.0;

    /**
     * Registered on the mod bus, while the outer class's tick handler sits on the game bus; a
     * mapping left out of this list is never registered.
     */
    @EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Keys {
        private Keys() {}

        @SubscribeEvent
        public static void register(RegisterKeyMappingsEvent event) {
            for (KeyMapping k : new KeyMapping[] {
                    PITCH_UP, PITCH_DOWN, ROLL_LEFT, ROLL_RIGHT,
                    POWER_UP, POWER_DOWN, COLLECTIVE_UP, COLLECTIVE_DOWN,
                    FLAPS, REHEAT, FIRE, AIR_START,
                    LIGHTS, GEAR, DOORS, WIPERS, BRAKE, SELECTOR, HORN}) {
                event.register(k);
            }
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only the first passenger drives; anyone else aboard, or a player on foot, resets the id
        // and the sent map, so re-entry reseeds and sends at once.
        if (minecraft.player == null
                || !(minecraft.player.getVehicle() instanceof PartVehicle vehicle)
                || vehicle.getFirstPassenger() != minecraft.player) {
            vehicleId = -1;
            last = Map.of();
            return;
        }
        if (vehicle.getId() != vehicleId) {
            vehicleId = vehicle.getId();
            // A new vehicle: start from its synched control positions.
            power = vehicle.controls().getOrDefault("power", 0.0d);
            collective = vehicle.controls().getOrDefault("collective", 0.0d);
            flap = vehicle.controls().getOrDefault("flap", 0.0d);
            reheat = vehicle.controls().getOrDefault("reheat", 0.0d);
            lights = vehicle.controls().getOrDefault("lights", 0.0d);
            gear = vehicle.controls().getOrDefault("landing_gear", 0.0d);
            doors = vehicle.controls().getOrDefault("doors", 0.0d);
            wipers = vehicle.controls().getOrDefault("wipers", 0.0d);
            selector = vehicle.controls().getOrDefault("selector", 0.0d);
            steer = 0.0;
        }

        // The last toggle message set this tick wins, and it is shown only after the send.
        Component said = null;
        // Each press steps a toggle once.
        while (LIGHTS.consumeClick()) {
            // Rounds first, so a synched fractional value still steps: 3 becomes (3+1)%4 = 0,
            // giving the cycle 0, 1, 2, 3, 0.
            lights = (Math.round(lights) + 1) % 4;
            said = Component.translatable("hdfv.flight.lights." + Math.round(lights));
        }
        while (DOORS.consumeClick()) {
            // Flips between exactly 0 and 1, treating any value above a half as open.
            doors = doors > 0.5 ? 0.0 : 1.0;
            said = Component.translatable(doors > 0.5
                    ? "hdfv.flight.doors_open" : "hdfv.flight.doors_shut");
        }
        while (WIPERS.consumeClick()) {
            // Steps like the lights but over three states: 2 becomes (2+1)%3 = 0.
            wipers = (Math.round(wipers) + 1) % 3;
            said = Component.translatable("hdfv.flight.wipers." + Math.round(wipers));
        }
        // A car sends only lights, doors and wipers; the flight-only toggles are drained.
        if (DriveControls.kit(vehicle).car()) {
            for (KeyMapping k : new KeyMapping[] {GEAR, FLAPS, REHEAT}) {
                while (k.consumeClick()) {
                    // Swallowed: a car has no gear, flaps or reheat.
                }
            }
            // This map compares equal to last by content, so an unchanged state is resent only on
            // the quiet timeout.
            Map<String, Double> now = Map.of("lights", lights, "doors", doors, "wipers", wipers);
            if (!now.equals(last) || ++quiet >= 20) {
                VehicleNetwork.send(vehicle, now);
                last = now;
                quiet = 0;
            }
            if (said != null) {
                minecraft.player.displayClientMessage(said, true);
            }
            return;
        }

        // Uses the same half threshold as the doors; 1 shows the gear_up message and 0 shows
        // gear_down.
        while (GEAR.consumeClick()) {
            gear = gear > 0.5 ? 0.0 : 1.0;
            said = Component.translatable(gear > 0.5
                    ? "hdfv.flight.gear_up" : "hdfv.flight.gear_down");
        }
        while (SELECTOR.consumeClick()) {
            // Finds the gate nearest the current value; if none lies within a half, at stays 0 and
            // the press selects -1.
            int at = 0;
            for (int i = 0; i < SELECTOR_STEPS.length; i++) {
                if (Math.abs(SELECTOR_STEPS[i] - selector) < 0.5) {
                    at = i;
                }
            }
            // Steps to the next gate and wraps: from 0 (index 2) it goes to 1 and names D, and
            // from 1 (index 3) it goes back to -2 and names P.
            selector = SELECTOR_STEPS[(at + 1) % SELECTOR_STEPS.length];
            // The message names the new gate by its letter in PRND.
            said = Component.translatable("hdfv.flight.selector."
                    + "PRND".charAt((at + 1) % SELECTOR_STEPS.length));
        }

        // The lever sum before this tick's moves, compared at the end to decide whether to show
        // the status line.
        double before = power + collective + flap;
        power = lever(power, POWER_UP, POWER_DOWN);
        collective = lever(collective, COLLECTIVE_UP, COLLECTIVE_DOWN);
        // Each press adds half flap; past full it returns to zero.
        while (FLAPS.consumeClick()) {
            // Steps 0 to 0.5, 0.5 to 1.0, then 1.0 back to 0; the 0.99 bound lets a value a shade
            // under 1 wrap instead of rising to 1.5.
            flap = flap >= 0.99 ? 0.0 : flap + 0.5;
        }
        // Marks a reheat press so its on or off message can show when no toggle message was set
        // this tick.
        boolean reheatToggled = false;
        while (REHEAT.consumeClick()) {
            reheat = reheat > 0.5 ? 0.0 : 1.0;
            reheatToggled = true;
        }
        // Held keys give -1, 0 or 1; holding both keys at once cancels to 0.
        double pitch = (PITCH_UP.isDown() ? 1 : 0) - (PITCH_DOWN.isDown() ? 1 : 0);
        double roll = (ROLL_RIGHT.isDown() ? 1 : 0) - (ROLL_LEFT.isDown() ? 1 : 0);
        // Movement keys and the horn only count with no screen open.
        boolean free = minecraft.screen == null;
        // True when the blueprint has any landing-gear part; only then does the back movement key
        // also brake.
        boolean legs = legs(vehicle);
        // Steering from the movement keys and the current speed.
        steer = DriverInputs.steer(steer,
                free && minecraft.options.keyLeft.isDown(),
                free && minecraft.options.keyRight.isDown(),
                DriveControls.speed(vehicle));
        // Copied into a HashMap because Map.ofEntries is immutable and steer and rudder are added
        // below. Brake is 1 when its own key is held, or when the back key is held with landing
        // gear fitted and no screen open.
        Map<String, Double> now = new java.util.HashMap<>(Map.ofEntries(
                Map.entry("pitch", pitch),
                Map.entry("roll", roll),
                Map.entry("power", power),
                Map.entry("collective", collective),
                Map.entry("flap", flap),
                Map.entry("reheat", reheat),
                // Held, not toggled.
                Map.entry("fire", FIRE.isDown() ? 1.0d : 0.0d),
                Map.entry("start", AIR_START.isDown() ? 1.0d : 0.0d),
                Map.entry("lights", lights),
                Map.entry("landing_gear", gear),
                Map.entry("doors", doors),
                Map.entry("wipers", wipers),
                Map.entry("brake", BRAKE.isDown()
                        || (legs && free && minecraft.options.keyDown.isDown()) ? 1.0d : 0.0d),
                Map.entry("selector", selector),
                Map.entry("horn", free && HORN.isDown() ? 1.0d : 0.0d)));
        // Steering is sent only where a part binds the steer channel.
        if (steers(vehicle)) {
            now.put("steer", steer);
        }
        // The same keys work the rudder pedals.
        now.put("rudder", steer);
        // Sent on change, and otherwise every 20 ticks.
        if (!now.equals(last) || ++quiet >= 20) {
            // Sends the whole map, not just the channels that changed.
            VehicleNetwork.send(vehicle, now);
            last = now;
            quiet = 0;
        }

        // Action bar feedback for toggles and lever changes.
        if (said != null) {
            minecraft.player.displayClientMessage(said, true);
        } else if (reheatToggled) {
            // Reheat feedback shows only when no toggle message was set this tick.
            minecraft.player.displayClientMessage(Component.translatable(
                    reheat > 0.5 ? "hdfv.flight.reheat_on" : "hdfv.flight.reheat_off"), true);
        } else if (power + collective + flap != before) {
            // Shown as percentages, so a power of 0.53 prints 53; this runs only when no other
            // message was shown and the lever sum moved.
            minecraft.player.displayClientMessage(Component.translatable(
                    "hdfv.flight.status",
                    Math.round(power * 100), Math.round(collective * 100),
                    Math.round(flap * 100)), true);
        }
    }

    /**
     * A null blueprint counts as having no landing gear.
     */
    private static boolean legs(PartVehicle v) {
        return v.blueprint() != null && v.blueprint().parts().stream()
                .anyMatch(e -> e.design() instanceof LandingGearDesign);
    }

    /** Whether any part binds the steer channel. */
    private static boolean steers(PartVehicle v) {
        // A null blueprint counts as no binding, so steer is left out and only rudder carries the
        // movement keys.
        return v.blueprint() != null && v.blueprint().parts().stream()
                .anyMatch(e -> e.bindings().stream()
                        .anyMatch(b -> b.channel().equals("steer")));
    }

    /** Moves a lever while its keys are held, rounded to hundredths and clamped to [0, 1]. */
    private static double lever(double value, KeyMapping up, KeyMapping down) {
        // Adds 0.025 while only the up key is held, subtracts it while only the down key is held,
        // and leaves the value alone when both or neither are held.
        double v = value + 0.025 * ((up.isDown() ? 1 : 0) - (down.isDown() ? 1 : 0));
        // Rounding to hundredths stops repeated steps from drifting, and clamping holds the lever
        // at its ends, so 1.0 with up held stays 1.0.
        return Math.clamp(Math.round(v * 100.0) / 100.0, 0.0, 1.0);
    }

}

/*
 * Declares the client's settings as a ModConfigSpec and reads them back through static getters.
 * The static block builds the spec in three pushed sections, keeps each value handle in a field
 * and builds SPEC last; Hdfv registers SPEC as the CLIENT config. Each getter checks
 * SPEC.isLoaded() first and otherwise returns the same default its define call gives, so callers
 * get usable values before the config is read. The volume getters turn percent settings into
 * factors, and volume(...) folds the master volume into every vehicle group but the interior.
 */
package dev.mcmod.hdfv.neoforge;

import dev.mcmod.hdfv.airport.AviationUnits;
import dev.mcmod.hdfv.sound.VehicleSound;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The client's own settings: the dashboard, the sound volumes and the
 * aviation units.
 */
public final class HdfvClientConfig {

    /**
     * Built once at class initialization; the value handles below only return data after NeoForge
     * has loaded this spec.
     */
    public static final ModConfigSpec SPEC;

    public enum Units { KMH, MPH }

    private static final ModConfigSpec.BooleanValue HUD;
    private static final ModConfigSpec.BooleanValue AUTO_CLUTCH;
    private static final ModConfigSpec.EnumValue<Units> UNITS;
    private static final ModConfigSpec.IntValue MASTER;
    private static final ModConfigSpec.IntValue ENGINES;
    private static final ModConfigSpec.IntValue DRIVING;
    private static final ModConfigSpec.IntValue CONTROLS;
    private static final ModConfigSpec.IntValue MACHINES;
    private static final ModConfigSpec.IntValue INTERIOR;
    private static final ModConfigSpec.IntValue STREAMS;
    private static final ModConfigSpec.BooleanValue DOPPLER;
    private static final ModConfigSpec.BooleanValue DISTANCE;
    private static final ModConfigSpec.BooleanValue REVERB;
    private static final ModConfigSpec.BooleanValue BOOMS;
    private static final ModConfigSpec.BooleanValue FAR;

    static {
        // Each push opens a section and must be matched by a pop before build(). Keys are scoped
        // by their section, so driving.units and aviation.units are separate entries.
        var b = new ModConfigSpec.Builder();
        b.comment("Driving (0.14): a car's dashboard and keys")
            .push("driving");
        HUD = b.comment("Draw the dashboard (speed and engine dials, gear, lamps) while driving a car")
            .define("dashboard", true);
        UNITS = b.comment("The speedometer's units")
            .defineEnum("units", Units.KMH);
        AUTO_CLUTCH = b.comment("A manual gearbox's clutch works by itself (the clutch key still presses it)")
            .define("autoClutch", true);
        b.pop();

        b.comment("Sound (0.19): hdfv's volumes in percent, on top of Minecraft's categories (vehicles: Friendly Creatures, machines: Blocks)")
            .translation("hdfv.configuration.sound")
            .push("sound");
        MASTER = b.comment("All of hdfv's sounds")
            .translation("hdfv.configuration.sound.master")
            .defineInRange("master", 100, 0, 200);
        ENGINES = b.comment("Engines, propellers, rotors")
            .translation("hdfv.configuration.sound.engines")
            .defineInRange("engines", 100, 0, 200);
        DRIVING = b.comment("Tyres, brakes, wind, water, impacts")
            .translation("hdfv.configuration.sound.driving")
            .defineInRange("driving", 100, 0, 200);
        CONTROLS = b.comment("Horn, doors, indicators, gear changes, warnings")
            .translation("hdfv.configuration.sound.controls")
            .defineInRange("controls", 100, 0, 200);
        MACHINES = b.comment("Machine tools, factories, power, petroleum")
            .translation("hdfv.configuration.sound.machines")
            .defineInRange("machines", 100, 0, 200);
        INTERIOR = b.comment("Everything heard inside a closed cabin")
            .translation("hdfv.configuration.sound.interior")
            .defineInRange("interior", 100, 0, 200);
        // Limited to 1..6, so once loaded streams() is at least 1; the default of 4 is repeated in
        // streams() for the unloaded case.
        STREAMS = b.comment("Vehicles with a live synthesized stream (the rest play simpler loops)")
            .translation("hdfv.configuration.sound.streams")
            .defineInRange("streams", 4, 1, 6);
        DOPPLER = b.comment("Doppler shift and the delay of sound over distance")
            .translation("hdfv.configuration.sound.doppler")
            .define("doppler", true);
        DISTANCE = b.comment("Real distance attenuation and air absorption (else Minecraft's linear fade)")
            .translation("hdfv.configuration.sound.distance")
            .define("distance", true);
        REVERB = b.comment("Room reverb and muffling by walls and cabins (OpenAL EFX)")
            .translation("hdfv.configuration.sound.reverb")
            .define("reverb", true);
        BOOMS = b.comment("Sonic booms")
            .translation("hdfv.configuration.sound.booms")
            .define("booms", true);
        FAR = b.comment("Hear loud vehicles beyond the entity tracking range")
            .translation("hdfv.configuration.sound.far")
            .define("far", true);
        b.pop();

        b.comment("Aviation (0.20): control towers and the ATIS")
            .translation("hdfv.configuration.aviation")
            .push("aviation");
        // These two are assigned here but declared below the static block; a plain assignment
        // before the declaration is allowed, but reading them here would not compile.
        AVIATION_UNITS = b.comment("Units of the tower's words, the ATIS and the radar (AVIATION: ft, kt, hPa; METRIC: m, km/h, m/s)")
            .translation("hdfv.configuration.aviation.units")
            .defineEnum("units", AviationUnits.System.AVIATION);
        RADIO_CHAT = b.comment("Also write what a tower says to your aircraft in the chat")
            .translation("hdfv.configuration.aviation.radioChat")
            .define("radioChat", false);
        b.pop();
        SPEC = b.build();
    }

    /**
     * No initializer may be added to these finals: the static block already assigns them, and a
     * second assignment will not compile.
     */
    private static final ModConfigSpec.EnumValue<AviationUnits.System> AVIATION_UNITS;
    private static final ModConfigSpec.BooleanValue RADIO_CHAT;

    private HdfvClientConfig() {}

    /**
     * The unloaded fallbacks mirror the define defaults: dashboard and autoClutch are on, and mph
     * is false because the default unit is KMH.
     */
    public static boolean dashboard() { return !SPEC.isLoaded() || HUD.getAsBoolean(); }
    public static boolean mph() { return SPEC.isLoaded() && UNITS.get() == Units.MPH; }
    public static boolean autoClutch() { return !SPEC.isLoaded() || AUTO_CLUTCH.getAsBoolean(); }

    /** A percent setting as a factor; 1 before the config is loaded. */
    private static double percent(ModConfigSpec.IntValue v) {
        // The setting's 0..200 range gives factors from 0.0 to 2.0; for example, 150 becomes 1.5.
        return SPEC.isLoaded() ? v.get() / 100.0 : 1.0;
    }

    /** A vehicle group's volume: its own setting, times the master volume
        except for the cabin interior. */
    public static double volume(VehicleSound.Group group) {
        // The switch expression has no default, so a new VehicleSound.Group constant must get a
        // case here or this will not compile.
        var share = switch (group) {
            case ENGINES -> percent(ENGINES);
            case DRIVING -> percent(DRIVING);
            case CONTROLS -> percent(CONTROLS);
            case INTERIOR -> percent(INTERIOR);
        };
        // Example: engines at 150 and master at 50 give 1.5 × 0.5 = 0.75. Interior at 80 gives
        // 0.8, whatever the master is.
        return group == VehicleSound.Group.INTERIOR
                ? share : share * percent(MASTER);
    }

    /**
     * Machines are multiplied by the master like the vehicle groups; with both at 200 the factor
     * is 4.0.
     */
    public static double machinesVolume() { return percent(MACHINES) * percent(MASTER); }

    /** How many vehicles get a live synthesized stream at once. */
    public static int streams() { return SPEC.isLoaded() ? STREAMS.get() : 4; }

    /**
     * All five effect switches fall back to on, so before loading every effect is enabled,
     * matching their define defaults of true.
     */
    public static boolean doppler() { return !SPEC.isLoaded() || DOPPLER.getAsBoolean(); }
    public static boolean realDistance() { return !SPEC.isLoaded() || DISTANCE.getAsBoolean(); }
    public static boolean reverb() { return !SPEC.isLoaded() || REVERB.getAsBoolean(); }
    public static boolean booms() { return !SPEC.isLoaded() || BOOMS.getAsBoolean(); }
    public static boolean farSounds() { return !SPEC.isLoaded() || FAR.getAsBoolean(); }

    /** Aviation units unless the player chose otherwise. */
    public static AviationUnits.System aviationUnits() {
        // Falls back to AVIATION, the same default the aviation.units entry defines.
        return SPEC.isLoaded() ? AVIATION_UNITS.get()
            : AviationUnits.System.AVIATION;
    }
    /** Whether a tower's words also go to the chat; off by default. */
    public static boolean radioChat() { return SPEC.isLoaded() && RADIO_CHAT.getAsBoolean(); }
}

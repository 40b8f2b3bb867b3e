/*
 * Declares the server's settings as a ModConfigSpec and exposes each through a static getter. The
 * static block pushes five sections in turn, stores the value handles and builds SPEC, which Hdfv
 * registers as the SERVER config. Each getter returns the stored value once SPEC.isLoaded() is
 * true, and otherwise a fallback equal to its define default. That fallback is taken from Pace,
 * Chips or the DEFAULT_ constants where those exist, and is written out as a literal otherwise.
 * Switches that default on read !loaded || value; airportsInFlatWorlds, the only one that defaults
 * off, reads loaded && value.
 */
package dev.mcmod.hdfv.neoforge;

import dev.mcmod.hdfv.airport.AirportTier;
import dev.mcmod.hdfv.manufacture.Chips;
import dev.mcmod.hdfv.manufacture.Pace;

import java.util.EnumSet;
import java.util.Set;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The server's settings: the manufacturing scales, energy, stickers,
 * airfields and the new-player tutorial.
 */
public final class HdfvConfig {

    /**
     * Registered as a SERVER config, which NeoForge loads when a server starts; until then every
     * getter returns its fallback.
     */
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.DoubleValue KG_PER_INGOT;
    private static final ModConfigSpec.IntValue TICKS_PER_WORK_HOUR;
    private static final ModConfigSpec.DoubleValue JOULES_PER_FE;
    private static final ModConfigSpec.BooleanValue DECAL_UPLOADS;
    private static final ModConfigSpec.BooleanValue CONSUMABLES;
    private static final ModConfigSpec.DoubleValue CHIP_RECOVERY;
    private static final ModConfigSpec.IntValue DECAL_PER_PLAYER;
    private static final ModConfigSpec.IntValue DECAL_TOTAL;
    private static final ModConfigSpec.IntValue DECAL_BYTES;
    private static final ModConfigSpec.IntValue DECAL_SIDE;
    private static final ModConfigSpec.BooleanValue AIRPORTS;
    private static final ModConfigSpec.BooleanValue FLAT_AIRPORTS;
    private static final ModConfigSpec.BooleanValue TOWER_TICKETS;
    private static final ModConfigSpec.BooleanValue LARGE_AIRPORTS;
    private static final ModConfigSpec.BooleanValue MEDIUM_AIRPORTS;
    private static final ModConfigSpec.BooleanValue SMALL_AIRPORTS;
    private static final ModConfigSpec.BooleanValue GIVE_HANDBOOK;
    private static final ModConfigSpec.BooleanValue WELCOME;

    static {
        var b = new ModConfigSpec.Builder();
        b.comment("Manufacturing: every cost comes from the physics through these two scales")
            .push("manufacturing");
        // Range 0.1 to 1000 kg; the default comes from Pace.KG_PER_INGOT, which kgPerIngot() also
        // returns before loading.
        KG_PER_INGOT = b.comment("Metal in an ingot or a stock item, kg (a stock bit is a tenth of it)")
            .defineInRange("kgPerIngot", Pace.KG_PER_INGOT, 0.1, 1000.0);
        // An int from 1 to 72000 ticks; ticksPerWorkHour() widens it to double, and
        // workSecondsPerTick() is derived from it.
        TICKS_PER_WORK_HOUR = b
            .comment(
                "Ticks an hour of real work takes at a machine or in an assembly room (1000: an hour's work in a Minecraft hour)")
            .defineInRange("ticksPerWorkHour", 1000, 1, 72_000);
        CONSUMABLES = b
            .comment(
                "Whether machines use up tools, wheels, blades, electrodes, wire, gas and rivets (0.17; false: only time and power)")
            .define("consumables", true);
        // A fraction from 0.0 to 1.0; its default, Chips.RECOVERY, is also chipRecovery()'s
        // fallback.
        CHIP_RECOVERY = b
            .comment("Share of the metal a cut removes that comes back as stock bits (0.23; 0: none)")
            .defineInRange("chipRecovery", Chips.RECOVERY, 0.0, 1.0);
        b.pop();

        b.comment("Energy (0.8): machines, pumps and generators count Forge Energy in work time")
            .push("energy");
        // The qualified HdfvConfig.DEFAULT_ names are needed here because these constants are
        // declared below, and a bare name used before its declaration is an illegal forward
        // reference. Being compile-time constants, they already hold their values when this block
        // runs.
        JOULES_PER_FE = b.comment("Joules of work an FE unit is (1000: 1 FE = 1 kJ)")
            .defineInRange("joulesPerFE", HdfvConfig.DEFAULT_JOULES_PER_FE, 1.0, 1_000_000.0);
        b.pop();

        b.comment(
                "Stickers (0.13): pictures players upload for their vehicles, kept in the world's hdfv/decals folder")
            .push("decals");
        DECAL_UPLOADS = b
            .comment("Whether players may upload pictures (operators can still list and remove them)")
            .define("allowUploads", true);
        // Per-player limit from 0 to 4096 and server total from 0 to 65536; the defaults 64 and
        // 2048 are the DEFAULT_ constants below.
        DECAL_PER_PLAYER = b.comment("Pictures a player may have uploaded")
            .defineInRange("maxPerPlayer", HdfvConfig.DEFAULT_DECALS_PER_PLAYER, 0, 4096);
        DECAL_TOTAL = b.comment("Pictures on the server")
            .defineInRange("maxTotal", HdfvConfig.DEFAULT_DECALS_TOTAL, 0, 65_536);
        // 1 << 20 is 1,048,576 bytes, and the range runs from 1024 to 4 << 20, which is 4,194,304.
        // The default is written again as a literal in decalBytes(), so change both together.
        DECAL_BYTES = b.comment("Largest picture, bytes (a PNG as uploaded)")
            .defineInRange("maxBytes", 1 << 20, 1024, 4 << 20);
        // The default of 1024 pixels is likewise repeated as a literal in decalSide().
        DECAL_SIDE = b.comment("Longest side of a picture, pixels")
            .defineInRange("maxSide", 1024, 16, 2048);
        b.pop();

        b.comment("Airfields (0.20): control towers and airports")
            .push("airfields");
        AIRPORTS = b.comment(
                "Whether world generation builds airports (in newly generated land; turning it off mid-world can leave half an airport at the edge)")
            .define("generateAirports", true);
        FLAT_AIRPORTS = b
            .comment(
                "Whether airports are built in flat (superflat) worlds too")
            .define("generateInFlatWorlds", false);
        // Each tier switch adds one AirportTier to the set airportTiers() returns.
        LARGE_AIRPORTS = b
            .comment(
                "Whether large airports (0.21: 600-900 m runway, tower, full lights) are planned in land not yet planned")
            .define("largeAirports", true);
        MEDIUM_AIRPORTS = b
            .comment(
                "Whether medium airports (400-550 m runway, small tower) are planned")
            .define("mediumAirports", true);
        SMALL_AIRPORTS = b
            .comment(
                "Whether small airfields (250-400 m runway, no tower, no lights) are planned")
            .define("smallAirports", true);
        TOWER_TICKETS = b
            .comment(
                "Whether a control tower keeps its chunk ticking while an aircraft is within twice its radio range (its lights and control work then)")
            .define("towerTickets", true);
        b.pop();

        b.comment(
                "The new-player tutorial (0.24): the handbook and the welcome a player gets on joining for the first time")
            .push("tutorial");
        GIVE_HANDBOOK = b
            .comment(
                "Whether a player joining for the first time gets the handbook (it can also be crafted: a book and a blank blueprint)")
            .define("giveHandbook", true);
        WELCOME = b
            .comment(
                "Whether a player joining for the first time gets the welcome in the chat (the handbook, the advancements, a few keys)")
            .define("welcome", true);
        b.pop();

        // Built after the last pop, so every section is closed; the value handles above are bound
        // to this spec.
        SPEC = b.build();
    }

    private HdfvConfig() {}

    /** Whether a new player gets the handbook; on unless turned off. */
    public static boolean giveHandbook() {
        return !SPEC.isLoaded() || GIVE_HANDBOOK.getAsBoolean();
    }

    /** Whether a new player gets the welcome; on unless turned off. */
    public static boolean welcome() {
        return !SPEC.isLoaded() || WELCOME.getAsBoolean();
    }

    public static double kgPerIngot() {
        // Before loading this is Pace's constant; afterwards it is the configured value, within
        // 0.1..1000.
        return SPEC.isLoaded() ? KG_PER_INGOT.get() : Pace.KG_PER_INGOT;
    }

    public static double ticksPerWorkHour() {
        return SPEC.isLoaded() ? TICKS_PER_WORK_HOUR.get() : Pace.TICKS_PER_WORK_HOUR;
    }

    public static double joulesPerFE() {
        // With the default of 1000 J per FE, 1 kJ of work counts as 1 FE; at 2000 the same
        // kilojoule counts as 0.5 FE.
        return SPEC.isLoaded() ? JOULES_PER_FE.get() : DEFAULT_JOULES_PER_FE;
    }

    /** Whether players may upload pictures; on unless turned off. */
    public static boolean decalUploads() { return !SPEC.isLoaded() || DECAL_UPLOADS.getAsBoolean(); }

    /** Whether machines use up consumables; on unless turned off. */
    public static boolean consumables() { return !SPEC.isLoaded() || CONSUMABLES.getAsBoolean(); }

    /** The share of cut metal that comes back as stock bits. */
    public static double chipRecovery() { return SPEC.isLoaded() ? CHIP_RECOVERY.get() : Chips.RECOVERY; }

    /**
     * Fallbacks for the decal limits: 64 pictures per player, 2048 in total, 1,048,576 bytes and
     * 1024 pixels.
     */
    public static int decalsPerPlayer() { return SPEC.isLoaded() ? DECAL_PER_PLAYER.get() : DEFAULT_DECALS_PER_PLAYER; }
    public static int decalsTotal() { return SPEC.isLoaded() ? DECAL_TOTAL.get() : DEFAULT_DECALS_TOTAL; }
    public static int decalBytes() { return SPEC.isLoaded() ? DECAL_BYTES.get() : 1 << 20; }
    public static int decalSide() { return SPEC.isLoaded() ? DECAL_SIDE.get() : 1024; }

    /** Whether world generation builds airports; on unless turned off. */
    public static boolean airports() { return !SPEC.isLoaded() || AIRPORTS.getAsBoolean(); }
    /** Whether flat worlds get airports; off unless turned on. */
    public static boolean airportsInFlatWorlds() { return SPEC.isLoaded() && FLAT_AIRPORTS.getAsBoolean(); }
    /** Whether control towers keep their chunks ticking for nearby aircraft. */
    public static boolean towerTickets() { return !SPEC.isLoaded() || TOWER_TICKETS.getAsBoolean(); }
    /** The airport tiers world generation may plan. */
    public static Set<AirportTier> airportTiers() {
        // Builds a new EnumSet on each call. Before loading all three tiers are in it, and when
        // every tier is turned off it is empty; for example, with medium off it holds LARGE and
        // SMALL. It does not consult generateAirports.
        var out = EnumSet.noneOf(AirportTier.class);
        if (!SPEC.isLoaded() || LARGE_AIRPORTS.getAsBoolean()) out.add(AirportTier.LARGE);
        if (!SPEC.isLoaded() || MEDIUM_AIRPORTS.getAsBoolean()) out.add(AirportTier.MEDIUM);
        if (!SPEC.isLoaded() || SMALL_AIRPORTS.getAsBoolean()) out.add(AirportTier.SMALL);
        return out;
    }

    /**
     * These are also the define defaults for maxPerPlayer and maxTotal, which the static block
     * references by qualified name.
     */
    public static final int DEFAULT_DECALS_PER_PLAYER = 64;
    public static final int DEFAULT_DECALS_TOTAL = 2048;

    /**
     * 1000 joules, so by default 1 FE stands for 1 kJ.
     */
    public static final double DEFAULT_JOULES_PER_FE = 1000.0;

    /** Seconds of real work one tick stands for. */
    public static double workSecondsPerTick() {
        // Reads the current ticksPerWorkHour(), fallback included, and leaves the conversion to
        // Pace, so a changed setting shows on the next call.
        return Pace.workSecondsPerTick(ticksPerWorkHour());
    }

}

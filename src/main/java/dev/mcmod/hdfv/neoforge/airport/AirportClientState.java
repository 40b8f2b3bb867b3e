/*
 * Holds on the client, in static concurrent maps, what the server reported about airports: the
 * latest status per entity, a short history of its warnings and instructions, per-position view
 * tags, and per-tower airfield lights with runways and circuit levels. Package-private methods
 * write these maps and public methods read them, returning defaults or snapshots. tick must be
 * called to keep the timestamp current, because each status is stamped with the last recorded game
 * time. clear empties all four maps but leaves the timestamp and the airfield version counter as
 * they are.
 */
package dev.mcmod.hdfv.neoforge.airport;

import dev.mcmod.hdfv.airport.Fixture;
import dev.mcmod.hdfv.airport.Runway;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Client-side copy of what the server has sent about airports.
 *
 * <p>Only the latest status per aircraft is kept, plus the last few
 * warnings and instructions it carried.
 */
public final class AirportClientState {
    private AirportClientState() {
    }

    /**
     * at is the client game time recorded by the last tick call when the status arrived.
     */
    public record Heard(long at, CompoundTag status) {
    }

    /** @param circuits circuit levels, kept across lights updates */
    public record Airfield(List<Fixture> fixtures, List<Runway> runways, float[] circuits, int version) {
    }

    private static final Map<Integer, Heard> STATUS = new ConcurrentHashMap<>();
    private static final Map<Integer, List<Heard>> SAID = new ConcurrentHashMap<>();
    private static final Map<BlockPos, CompoundTag> VIEWS = new ConcurrentHashMap<>();

    /** The airfield each tower has been told about. */
    private static final Map<BlockPos, Airfield> AIRFIELDS = new ConcurrentHashMap<>();

    private static volatile long now;
    /**
     * Written only by lights and never reset, so airfield versions keep rising across clear().
     */
    private static int versions;

    /** Records the current game time; incoming statuses are stamped with it. */
    public static void tick(long gameTime) {
        now = gameTime;
    }

    public static long now() {
        return now;
    }

    static void status(int entityId, CompoundTag status) {
        Heard h = new Heard(now, status);
        // Every status replaces the entity's previous one, whatever it contains.
        STATUS.put(entityId, h);
        boolean warning = status.contains("Warning");
        String instruction = status.getString("Instruction");
        // A status enters the history only if it is not a REMINDER and carries either a Warning
        // key or an Instruction other than NONE; an absent Said key reads as an empty string, so
        // it is not a REMINDER.
        if (!status.getString("Said").equals("REMINDER")
                && (warning || status.contains("Instruction") && !instruction.equals("NONE"))) {
            List<Heard> said = SAID.computeIfAbsent(entityId, k -> new java.util.concurrent.CopyOnWriteArrayList<>());
            said.add(h);
            while (said.size() > 6) said.remove(0);
        }
    }

    public static Heard status(int entityId) {
        return STATUS.get(entityId);
    }

    /** Retained instructions and warnings, oldest first. */
    public static List<Heard> said(int entityId) {
        // An entity never heard from gets an empty immutable list.
        return SAID.getOrDefault(entityId, List.of());
    }

    static void view(BlockPos pos, CompoundTag view) {
        // The key is stored immutable, so a mutable position passed in cannot change the map key
        // later.
        VIEWS.put(pos.immutable(), view);
    }

    public static CompoundTag view(BlockPos pos) {
        // An unknown position gets a new empty tag on every call, and writing to it stores
        // nothing.
        return VIEWS.getOrDefault(pos, new CompoundTag());
    }

    static void lights(BlockPos tower, CompoundTag t) {
        // The array holds four ints per fixture, in the order kind ordinal, x, y, z, and a
        // trailing partial group is ignored.
        int[] f = t.getIntArray("Fixtures");
        List<Fixture> fixtures = new ArrayList<>(f.length / 4);
        Fixture.Kind[] kinds = Fixture.Kind.values();
        for (int i = 0; i + 3 < f.length; i += 4) {
            // floorMod wraps an out-of-range ordinal back into range: with five kinds, 7 maps to 2
            // and -1 maps to 4.
            fixtures.add(new Fixture(kinds[Math.floorMod(f[i], kinds.length)], f[i + 1], f[i + 2], f[i + 3]));
        }

        List<Runway> runways = new ArrayList<>();
        for (Tag x : t.getList("Runways", 10)) {
            CompoundTag c = (CompoundTag) x;
            // A runway with an unknown axis name is skipped and the rest are kept.
            try {
                runways.add(new Runway(
                        Runway.Axis.valueOf(c.getString("Axis")),
                        c.getDouble("Cross"), c.getDouble("Low"), c.getDouble("High"),
                        c.getDouble("Y"), c.getDouble("Width"), c.getString("Suffix")));
            } catch (IllegalArgumentException ignored) {
                // a value this build doesn't know
            }
        }

        // An update with neither fixtures nor runways removes the tower's airfield entirely.
        if (fixtures.isEmpty() && runways.isEmpty()) {
            AIRFIELDS.remove(tower);
        } else {
            Airfield old = AIRFIELDS.get(tower);
            AIRFIELDS.put(tower.immutable(), new Airfield(
                    List.copyOf(fixtures), List.copyOf(runways),
                    old == null ? new float[0] : old.circuits(), ++versions));
        }
    }

    static void circuits(BlockPos tower, float[] levels) {
        // Levels for a tower with no airfield yet are dropped, and the version is kept, so only a
        // lights update changes it.
        Airfield a = AIRFIELDS.get(tower);
        if (a != null) {
            AIRFIELDS.put(tower, new Airfield(a.fixtures(), a.runways(), levels, a.version()));
        }
    }

    public static Map<BlockPos, Airfield> airfields() {
        // An immutable snapshot, so later updates do not show in a map already returned.
        return Map.copyOf(AIRFIELDS);
    }

    public static void clear() {
        STATUS.clear();
        SAID.clear();
        VIEWS.clear();
        AIRFIELDS.clear();
    }
}

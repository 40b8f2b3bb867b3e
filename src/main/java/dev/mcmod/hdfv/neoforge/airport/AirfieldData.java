/*
 * Keeps one dimension's airfield records in SavedData, each keyed by a packed BlockPos long or a
 * planner region key: lights, threshold markers with their two offsets, towers, floodlights and
 * generated airport plans. Each mutator compares against the stored value so that repeats do
 * nothing. Fixture, threshold, tower and plan changes go through changed(), which bumps the
 * version, drops the cached runway list and marks the data dirty. runways() rebuilds that cache
 * lazily from the threshold cells through RunwayFinder, and the near-queries filter by horizontal
 * distance only. save and load round-trip every record through NBT, skipping fixtures and
 * defaulting tiers whose enum names this build does not know.
 */
package dev.mcmod.hdfv.neoforge.airport;

import dev.mcmod.hdfv.airport.AirportPlanner;
import dev.mcmod.hdfv.airport.AirportTier;
import dev.mcmod.hdfv.airport.Fixture;
import dev.mcmod.hdfv.airport.Runway;
import dev.mcmod.hdfv.airport.RunwayFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-dimension airfield state: the lights the world holds, the threshold
 * markers runways are derived from, the tower placements, the floodlights and
 * the generated airport plans.
 *
 * <p>Fixture, threshold, tower and plan changes bump {@link #version()};
 * floodlight changes only mark the data dirty.
 */
public final class AirfieldData extends SavedData {
    /**
     * This is the key under which the level's data storage keeps these records, so a different
     * name would load an empty AirfieldData.
     */
    private static final String NAME = "hdfv_airfields";

    /**
     * The factory creates an empty instance when nothing is saved and runs load otherwise; the
     * null data-fixer type means saved tags are read as they are.
     */
    private static final Factory<AirfieldData> FACTORY =
            new Factory<>(AirfieldData::new, AirfieldData::load, null);

    /**
     * An insertion-ordered map, so fixtures(), the near-queries and save all list lights in the
     * order they were added.
     */
    private final Map<Long, Fixture.Kind> fixtures = new LinkedHashMap<>();
    /**
     * Each value is the {dx, dz} pair given to addThreshold and passed on to RunwayFinder as a
     * cell.
     */
    private final Map<Long, int[]> thresholds = new HashMap<>();
    private final Set<Long> towers = new HashSet<>();
    /**
     * Keyed by AirportPlanner.regionKey, with at most one plan per region.
     */
    private final Map<Long, AirportPlanner.Plan> planned = new LinkedHashMap<>();
    /** Regions planned under an older generation rule; null if never recorded. */
    private Set<Long> oldRegions;
    /**
     * Stays 0 until it is set or read back by load.
     */
    private int plannerVersion;
    /** Bumped on every runway-relevant change. */
    private int version;
    /**
     * A lazy cache for runways(), where null means it must be rebuilt; it is never saved and is
     * cleared by changed().
     */
    private List<Runway> runways;

    public static AirfieldData of(ServerLevel level) {
        // computeIfAbsent returns the instance already held by this level's storage, loads it from
        // disk, or creates an empty one, so all callers for a level share one object.
        return level.getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    public int version() {
        return version;
    }

    /**
     * Each runway-relevant mutation must come through here, otherwise runways() would keep serving
     * a stale list.
     */
    private void changed() {
        version++;
        runways = null;
        setDirty();
    }

    // --- fixtures ---

    public void addFixture(BlockPos pos, Fixture.Kind kind) {
        // put returns the previous kind, so adding the same kind again at the same position leaves
        // the version unchanged, while a different kind there bumps it.
        if (fixtures.put(pos.asLong(), kind) != kind) changed();
    }

    public void removeFixture(BlockPos pos) {
        if (fixtures.remove(pos.asLong()) != null) changed();
    }

    // --- thresholds + towers ---

    public void addThreshold(BlockPos pos, int dx, int dz) {
        // The arrays are compared element by element: re-adding the same offsets stores a fresh
        // array but does not bump the version.
        int[] old = thresholds.put(pos.asLong(), new int[]{dx, dz});
        if (old == null || old[0] != dx || old[1] != dz) changed();
    }

    public void removeThreshold(BlockPos pos) {
        if (thresholds.remove(pos.asLong()) != null) changed();
    }

    // --- floodlights ---
    private final Set<Long> floodlights = new HashSet<>();

    public void addFloodlight(BlockPos pos) {
        // Set.add returns false for a position already present, so placing twice dirties nothing.
        if (floodlights.add(pos.asLong())) setDirty();
    }

    public void removeFloodlight(BlockPos pos) {
        if (floodlights.remove(pos.asLong())) setDirty();
    }

    public List<BlockPos> floodlightsNear(double x, double z, double radius) {
        List<BlockPos> out = new ArrayList<>();
        for (long l : floodlights) {
            BlockPos p = BlockPos.of(l);
            // Distance is taken from the block's centre in X and Z, Y is ignored, and the test is
            // inclusive: a floodlight at x 10, z 0 is found by a query at (10.5, 0.5) with radius
            // 0.
            if (Math.hypot(p.getX() + 0.5 - x, p.getZ() + 0.5 - z) <= radius) out.add(p);
        }
        return out;
    }

    public void addTower(BlockPos pos) {
        if (towers.add(pos.asLong())) changed();
    }

    public void removeTower(BlockPos pos) {
        if (towers.remove(pos.asLong())) changed();
    }

    public Set<BlockPos> towers() {
        // A fresh set is built on each call, so changing it does not touch the stored towers.
        Set<BlockPos> out = new HashSet<>();
        for (long l : towers) out.add(BlockPos.of(l));
        return out;
    }

    // --- derived ---

    public List<Fixture> fixtures() {
        // One Fixture is built per stored position, in insertion order.
        List<Fixture> out = new ArrayList<>(fixtures.size());
        for (Map.Entry<Long, Fixture.Kind> e : fixtures.entrySet()) {
            BlockPos p = BlockPos.of(e.getKey());
            out.add(new Fixture(e.getValue(), p.getX(), p.getY(), p.getZ()));
        }
        return out;
    }

    public List<Fixture> fixturesNear(double x, double z, double radius) {
        List<Fixture> out = new ArrayList<>();
        // Squared distances avoid a square root per fixture while matching the inclusive
        // centre-based test of floodlightsNear.
        double r2 = radius * radius;
        for (Map.Entry<Long, Fixture.Kind> e : fixtures.entrySet()) {
            BlockPos p = BlockPos.of(e.getKey());
            double dx = p.getX() + 0.5 - x, dz = p.getZ() + 0.5 - z;
            if (dx * dx + dz * dz <= r2) out.add(new Fixture(e.getValue(), p.getX(), p.getY(), p.getZ()));
        }
        return out;
    }

    /**
     * Runways derived from the thresholds the world holds. Cached; recomputed
     * after any change.
     */
    public List<Runway> runways() {
        if (runways == null) {
            // Each threshold becomes a cell holding its position and stored offsets; the copied
            // result is immutable, so callers cannot alter the cached list.
            List<RunwayFinder.Cell> cells = new ArrayList<>(thresholds.size());
            for (Map.Entry<Long, int[]> e : thresholds.entrySet()) {
                BlockPos p = BlockPos.of(e.getKey());
                cells.add(new RunwayFinder.Cell(p.getX(), p.getY(), p.getZ(), e.getValue()[0], e.getValue()[1]));
            }
            runways = List.copyOf(RunwayFinder.find(cells));
        }
        return runways;
    }

    /** Runways whose centre lies within radius (+ half-length, for end coverage). */
    public List<Runway> runwaysNear(double x, double z, double radius) {
        List<Runway> out = new ArrayList<>();
        for (Runway r : runways()) {
            // The half-length allowance lets a long runway qualify by its ends: with radius 200
            // and length 1000, a runway counts if its centre is within 700.
            if (Math.hypot(r.centre().x() - x, r.centre().z() - z) <= radius + r.lengthM() / 2.0) {
                out.add(r);
            }
        }
        return out;
    }

    // --- generated airports ---

    public boolean plannedHere(long regionKey) {
        return planned.containsKey(regionKey);
    }

    /**
     * Record a generated airport with its lights, thresholds, tower and
     * floodlights. A region that already has a plan is left unchanged.
     */
    public void addPlan(AirportPlanner.Plan p, List<Fixture> lights,
                        java.util.Map<Long, int[]> thresholdCells, BlockPos tower,
                        List<BlockPos> floods) {
        long key = AirportPlanner.regionKey(p.regionX(), p.regionZ());
        // A region that already has a plan returns before any write, so its plan and records are
        // never merged or overwritten.
        if (planned.containsKey(key)) return;
        planned.put(key, p);
        // Lights and threshold cells replace any existing entries at the same positions, and a
        // single changed() after all writes gives one version bump per plan.
        for (Fixture f : lights) fixtures.put(BlockPos.asLong(f.x(), f.y(), f.z()), f.kind());
        thresholds.putAll(thresholdCells);
        if (tower != null) towers.add(tower.asLong());
        for (BlockPos f : floods) floodlights.add(f.asLong());
        changed();
    }

    public java.util.Map<Long, AirportPlanner.Plan> plans() {
        // An immutable snapshot, so plans added later do not appear in it.
        return java.util.Map.copyOf(planned);
    }

    /**
     * Regions planned under an older generation rule, or null if no such set
     * has been recorded.
     */
    public Set<Long> oldRegions() {
        return oldRegions;
    }

    public void setOldRegions(Set<Long> regions) {
        // Set.copyOf rejects null and stores an immutable copy, so oldRegions is null only if it
        // was never set or loaded.
        oldRegions = Set.copyOf(regions);
        setDirty();
    }

    /**
     * The planner revision this airfield was generated under. Saves written
     * without it load as 1 if they hold an old-region set, otherwise 0.
     */
    public int plannerVersion() {
        return plannerVersion;
    }

    public void setPlannerVersion(int v) {
        plannerVersion = v;
        setDirty();
    }

    // --- persistence ---

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<Long, Fixture.Kind> e : fixtures.entrySet()) {
            CompoundTag f = new CompoundTag();
            // Each fixture is written as its packed position plus its enum name, which load looks
            // up again by name.
            f.putLong("Pos", e.getKey());
            f.putString("Kind", e.getValue().name());
            list.add(f);
        }
        tag.put("Fixtures", list);

        ListTag th = new ListTag();
        for (Map.Entry<Long, int[]> e : thresholds.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.putLong("Pos", e.getKey());
            t.putInt("Dx", e.getValue()[0]);
            t.putInt("Dz", e.getValue()[1]);
            th.add(t);
        }
        tag.put("Thresholds", th);

        // Towers and floodlights are written as flat long arrays of packed positions.
        tag.put("Towers", new net.minecraft.nbt.LongArrayTag(towers.stream().mapToLong(Long::longValue).toArray()));
        tag.put("Floodlights", new net.minecraft.nbt.LongArrayTag(floodlights.stream().mapToLong(Long::longValue).toArray()));
        ListTag plans = new ListTag();
        for (AirportPlanner.Plan p : planned.values()) {
            CompoundTag c = new CompoundTag();
            // Every plan field is written under its own key; the region key is not stored, because
            // load recomputes it from Rx and Rz.
            c.putInt("Version", p.version());
            c.putInt("Rx", p.regionX());
            c.putInt("Rz", p.regionZ());
            c.putString("Axis", p.axis().name());
            c.putInt("Start", p.start());
            c.putInt("Cross", p.cross());
            c.putInt("Length", p.lengthM());
            c.putInt("Y", p.surfaceY());
            c.putInt("Side", p.side());
            c.putInt("Courses", p.towerCourses());
            c.putLong("Seed", p.seed());
            c.putString("Tier", p.tier().name());
            plans.add(c);
        }
        tag.put("Plans", plans);
        // OldRegions is written only when set, so load can tell a missing set apart from an empty
        // one.
        if (oldRegions != null) {
            tag.put("OldRegions", new net.minecraft.nbt.LongArrayTag(
                    oldRegions.stream().mapToLong(Long::longValue).toArray()));
        }
        // PlannerVersion is always written, so the fallback in load applies only to saves that
        // lack this key.
        tag.putInt("PlannerVersion", plannerVersion);
        return tag;
    }

    private static AirfieldData load(CompoundTag tag, HolderLookup.Provider registries) {
        AirfieldData d = new AirfieldData();
        // 10 is the NBT compound type id, and a missing list reads as empty, so an absent section
        // just leaves that record empty.
        for (Tag t : tag.getList("Fixtures", 10)) {
            CompoundTag f = (CompoundTag) t;
            try {
                d.fixtures.put(f.getLong("Pos"), Fixture.Kind.valueOf(f.getString("Kind")));
            } catch (IllegalArgumentException ignored) {
                // a kind this build no longer knows is dropped, not fatal
            }
        }
        for (Tag t : tag.getList("Thresholds", 10)) {
            CompoundTag c = (CompoundTag) t;
            d.thresholds.put(c.getLong("Pos"), new int[]{c.getInt("Dx"), c.getInt("Dz")});
        }
        // A missing long array reads as empty.
        for (long t : tag.getLongArray("Towers")) d.towers.add(t);
        for (long t : tag.getLongArray("Floodlights")) d.floodlights.add(t);
        for (Tag t : tag.getList("Plans", 10)) {
            CompoundTag c = (CompoundTag) t;
            // A plan saved without a Tier key loads as LARGE.
            AirportTier tier = AirportTier.LARGE;
            try {
                if (c.contains("Tier")) tier = AirportTier.valueOf(c.getString("Tier"));
            } catch (IllegalArgumentException ignored) {
                // a tier this build no longer knows falls back to LARGE
            }
            AirportPlanner.Plan p = new AirportPlanner.Plan(
                    c.getInt("Version"), c.getInt("Rx"), c.getInt("Rz"),
                    Runway.Axis.valueOf(c.getString("Axis")),
                    c.getInt("Start"), c.getInt("Cross"), c.getInt("Length"),
                    c.getInt("Y"), c.getInt("Side"), c.getInt("Courses"), c.getLong("Seed"), tier);
            // The version and runway cache start fresh after load, so the first runways() call
            // rebuilds from the loaded thresholds.
            d.planned.put(AirportPlanner.regionKey(p.regionX(), p.regionZ()), p);
        }
        if (tag.contains("OldRegions")) {
            Set<Long> old = new HashSet<>();
            for (long r : tag.getLongArray("OldRegions")) old.add(r);
            d.oldRegions = old;
        }
        // Without a stored planner version, a save holding an old-region set
        // counts as version 1 and any other as 0.
        d.plannerVersion = tag.contains("PlannerVersion")
                ? tag.getInt("PlannerVersion")
                : d.oldRegions == null ? 0 : 1;
        return d;
    }
}

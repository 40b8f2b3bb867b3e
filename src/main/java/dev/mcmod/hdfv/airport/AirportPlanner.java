package dev.mcmod.hdfv.airport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/** Decides whether and where a region gets an airport: tier, place, runway axis and level, or
 *  nothing when the ground will not take one. Every roll comes from the world seed and the
 *  region, so the same region always plans the same way. */
public final class AirportPlanner {
    private AirportPlanner() {}

    /** What {@link #plan} and {@link #level} need to know of the ground, in block coordinates. */
    public interface TerrainProbe {
        int surfaceY(int x, int z);                          // top of the water, if any
        int groundY(int x, int z);                           // solid ground, under any water
        /** Cheaper, coarser reads for the first screening; the exact ones by default. */
        default int roughGroundY(int x, int z) { return groundY(x, z); }

        default int roughSurfaceY(int x, int z) { return surfaceY(x, z); }
        boolean suitableBiome(int x, int z);
        /** True if any chunk in the rectangle has been generated already. */
        boolean blocked(int minX, int minZ, int maxX, int maxZ);
        /** Settlement positions as {x, z} within the rectangle; none by default. */
        default List<int[]> settlements(int minX, int minZ, int maxX, int maxZ) { return List.of(); }

        /** Whether the probe has run out of samples; the search then gives up. */
        default boolean exhausted() { return false; }
    }

    /** A chosen airport site and the tier built there. */
    public record Plan(
            int version, int regionX, int regionZ,
            Runway.Axis axis, int start, int cross,
            int lengthM, int surfaceY, int side,
            int towerCourses, long seed, AirportTier tier) {
        /** The runway's width for this tier. */
        public int widthM() {
            return tier.spec.widthM();
        }

        /** The runway this plan names. */
        public Runway runway() {
            // cross is the strip's near edge, so the centreline is half a width in: with a width
            // of 23, search sets cross to c − 11 and the centreline falls at c + 0.5, the middle
            // of block c.
            return new Runway(axis, cross + widthM() / 2.0, start, start + lengthM, surfaceY, widthM(), "");
        }
    }
    public static final int VERSION = 2;

    // --- bounds ----------------------------------------------------------------------

    /** The region is this many blocks a side. */
    public static final int REGION = 3072;
    /** Candidate centres keep this far from the region's edges. */
    public static final int MARGIN = 650;
    /** Candidate places tried per tier. */
    public static final int CANDIDATES = 48;

    public static final int WIDTH = 23;

    /** Cut and fill, in blocks. */
    public static final int CUT_M = 24;

    public static final int FILL_M = 18;
    /** Share of regions that try a large airport first. */
    public static final double LARGE_SHARE = 0.20;

    /** Share of regions that try a medium airport first. */
    public static final double MEDIUM_SHARE = 0.35;
    /** Share of sampled cells allowed outside the cut and fill bands. */
    public static final double OUTLIERS = 0.04;

    public static final int ROUGH_M = 10;
    /** Share of runway cells allowed in an unsuitable biome. */
    public static final double OTHER_BIOMES = 0.4;
    /** Share of sampled cells allowed under water. */
    public static final double WATER_SHARE = 0.15;
    /** Sampling stride for the footprint checks, in blocks. */
    static final int STEP = 32;

    /** How far from any settlement the levelled area must stay. */
    public static final int SETTLEMENT_M = 80;

    public static long regionKey(int rx, int rz) {
        // rz is masked so a negative value cannot sign-extend over rx; every pair gets its own
        // key.
        return ((long) rx << 32) ^ (rz & 0xFFFFFFFFL);
    }

    public static int regionOf(int blockCoordinate) {
        // floorDiv keeps negative coordinates in the right region: block −1 is in region −1, not
        // 0.
        return Math.floorDiv(blockCoordinate, REGION);
    }

    /**
     * The airport planned for this region, or null if no candidate fits.
     */
    public static Plan plan(long seed, int rx, int rz, double prevailingTowardRad, TerrainProbe probe) {
        return plan(seed, rx, rz, prevailingTowardRad, probe, EnumSet.allOf(AirportTier.class));
    }

    /**
     * As above, but only trying the tiers in {@code allowed}, biggest first.
     */
    public static Plan plan(
            long seed, int rx, int rz, double prevailingTowardRad, TerrainProbe probe, Set<AirportTier> allowed) {
        return search(seed, rx, rz, prevailingTowardRad, probe, allowed, null);
    }

    /**
     * The sizes tried, biggest first, limited to {@code allowed}.
     */
    public static List<AirportTier> tiers(long seed, int rx, int rz, Set<AirportTier> allowed) {
        // Seeded differently from the candidate rolls in search, so the size roll does not follow
        // the places tried. 0.55 is LARGE_SHARE plus MEDIUM_SHARE: rolls from 0.20 up to 0.55
        // start at medium, the rest try small only.
        double roll = new Random(seed * 31L ^ regionKey(rx, rz) * 0xC2B2AE3D27D4EB4FL).nextDouble();
        List<AirportTier> out = new ArrayList<>(
                roll < LARGE_SHARE
                        ? List.of(AirportTier.LARGE, AirportTier.MEDIUM, AirportTier.SMALL)
                        : roll < 0.55
                                ? List.of(AirportTier.MEDIUM, AirportTier.SMALL)
                                : List.of(AirportTier.SMALL));
        // retainAll keeps the order; if nothing allowed is left the list is empty and no airport
        // is planned.
        out.retainAll(allowed);
        return out;
    }

    /**
     * Why a region gets no airport, one line per candidate: what was rolled, where, and why it was
     * refused. Plays the same rolls {@link #plan} does and decides nothing.
     */
    public static List<String> diagnose(long seed, int rx, int rz, double prevailingTowardRad, TerrainProbe probe) {
        List<String> out = new ArrayList<>();
        search(seed, rx, rz, prevailingTowardRad, probe, EnumSet.allOf(AirportTier.class), out);
        return out;
    }

    private static Plan search(
            long seed,
            int rx,
            int rz,
            double prevailingTowardRad,
            TerrainProbe probe,
            Set<AirportTier> allowed,
            List<String> why) {
        // X is preferred when the wind lies closer to the X axis than to Z; at exactly 45° X wins.
        Runway.Axis preferred = Math.abs(Math.cos(prevailingTowardRad)) >= Math.abs(Math.sin(prevailingTowardRad))
                ? Runway.Axis.X
                : Runway.Axis.Z;
        Runway.Axis other = (preferred == Runway.Axis.X) ? Runway.Axis.Z : Runway.Axis.X;
        List<AirportTier> tiers = tiers(seed, rx, rz, allowed);
        if (why != null) why.add("sizes " + tiers);
        for (AirportTier tier : tiers) {
            AirportTier.Spec spec = tier.spec;
            // Every tier reseeds the same way, so a smaller tier retries the same 48 places, sides
            // and details a bigger one was refused on.
            Random random = new Random(seed ^ regionKey(rx, rz) * 0x9E3779B97F4A7C15L);
            for (int k = 0; k < CANDIDATES; k++) {
                if (probe.exhausted()) {
                    if (why != null) why.add(tier + ": stopped at candidate " + k
                            + ": the region's samples are spent");
                    // Running out of samples ends the whole search, not just this tier.
                    return null;
                }
                // All five rolls are drawn before any check can skip the candidate, so a refusal
                // never shifts later candidates. Centres land 650 to 2421 blocks into the region.
                int cx = rx * REGION + MARGIN + random.nextInt(REGION - 2 * MARGIN);
                int cz = rz * REGION + MARGIN + random.nextInt(REGION - 2 * MARGIN);
                int side = random.nextBoolean() ? 1 : -1;
                int courses = tier.courses(8 + random.nextInt(9));
                long detail = random.nextLong();
                if (!probe.suitableBiome(cx, cz)) {
                    // Later tiers revisit the same places, so a biome refusal is logged only the
                    // first time.
                    if (why != null && tier == tiers.get(0)) why.add(k + " at " + cx + " " + cz + ": the biome");
                    continue;
                }
                // The wind's axis first, every length on it before the other axis.
                StringBuilder reasons = new StringBuilder();
                for (Runway.Axis axis : new Runway.Axis[] {preferred, other}) {
                    for (int length : spec.lengths()) {
                        int start = (axis == Runway.Axis.X ? cx : cz) - length / 2;
                        int cross = (axis == Runway.Axis.X ? cz : cx) - spec.widthM() / 2;
                        Plan p =
                                new Plan(VERSION, rx, rz, axis, start, cross, length, 0, side, courses, detail, tier);
                        Object y = level(p, probe);
                        if (y instanceof Integer level) {
                            if (why != null) why.add(tier + " " + k + " at " + cx + " " + cz + ": " + reasons
                                    + length + " m along " + axis + " fits at y " + level);
                            return new Plan(
                                    VERSION, rx, rz, axis, start, cross, length, level, side, courses, detail, tier);
                        }
                        reasons.append(axis).append(' ').append(length).append(" m ").append(y).append("; ");
                    }
                }
                if (why != null) why.add(tier + " " + k + " at " + cx + " " + cz + ": " + reasons);
            }
        }
        return null;
    }

    /**
     * @param p the candidate; its tier sets the cut and fill bands.
     * @return the level surface Y, or a string naming the refusal.
     */
    static Object level(Plan p, TerrainProbe probe) {
        // Returns an Integer level on success or a String reason, told apart with instanceof.
        // Checks run cheapest first: a rough screen of five points, then the sampled grid, then
        // old chunks and settlements.
        AirportLayout.Bounds b = AirportLayout.levelled(p);
        Runway r = p.runway();
        int cut = p.tier().spec.cutM();
        int fill = p.tier().spec.fillM();
        AirportLayout.TowerSite tower = AirportLayout.tower(p);
        AirportLayout.Rect apron = AirportLayout.parts(p).apron();
        int am = (apron.a0() + apron.a1()) / 2, ac = (apron.c0() + apron.c1()) / 2;
        AirportLayout.HangarSite hangar = AirportLayout.hangar(p);
        int[] last = tower != null
                ? new int[] {tower.x(), tower.z()}
                : new int[] {(hangar.minX() + hangar.maxX()) / 2, (hangar.minZ() + hangar.maxZ()) / 2};
        // A quick first screening at a few points: both runway ends, its middle, the apron and
        // the tower (or the hangar when there is no tower).
        int cc = (int) Math.floor(r.cross());
        int[][] ends = {at(p, p.start() + 10, cc), at(p, p.start() + p.lengthM() - 10, cc),
                at(p, p.start() + p.lengthM() / 2, cc), at(p, am, ac), last};
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        // Each point is the median of three rough reads twelve blocks apart along the runway.
        int[] along = (p.axis() == Runway.Axis.X) ? new int[] {12, 0} : new int[] {0, 12};
        // A median of three lets one odd read pass without refusing the site. With cut 24 and fill
        // 18, the five medians may spread up to 52 m and water may stand up to 28 m deep.
        for (int[] c : ends) {
            int[] gs = new int[3];
            int[] depth = new int[3];
            for (int k = -1; k <= 1; k++) {
                int x = c[0] + k * along[0], z = c[1] + k * along[1];
                gs[k + 1] = probe.roughGroundY(x, z);
                depth[k + 1] = probe.roughSurfaceY(x, z) - gs[k + 1];
            }
            Arrays.sort(gs);
            Arrays.sort(depth);
            if (depth[1] > fill + 10) return "deep water";
            lo = Math.min(lo, gs[1]);
            hi = Math.max(hi, gs[1]);
        }
        if (hi - lo > cut + fill + 10) return "uneven (" + (hi - lo) + " m)";
        // Sample the levelled area every STEP blocks and sort the cells by what they are under.
        List<int[]> main = new ArrayList<>();
        List<int[]> approach = new ArrayList<>();
        List<int[]> strip = new ArrayList<>();
        // The grid is aligned to multiples of STEP in world coordinates, not to the bounds, so
        // overlapping candidates sample the same cells.
        for (int x = Math.floorDiv(b.minX(), STEP) * STEP; x <= b.maxX(); x += STEP)
            for (int z = Math.floorDiv(b.minZ(), STEP) * STEP; z <= b.maxZ(); z += STEP) {
                if (!AirportLayout.levelledAt(p, x, z)) continue;
                if (AirportLayout.approachOnly(p, x, z)) approach.add(new int[] {x, z});
                else if (r.over(x + 0.5, z + 0.5, 20.0)) strip.add(new int[] {x, z});
                else main.add(new int[] {x, z});
            }
        if (strip.isEmpty()) return "no runway";

        // Approach cells count toward neither share. Casts truncate: 200 cells allow 30 wet and 8
        // outliers, and fewer than 25 cells allow no outlier at all.
        int count = strip.size() + main.size();
        int allowedWet = (int) (WATER_SHARE * count);
        int allowedOut = (int) (OUTLIERS * count);
        int wet = 0, other = 0;
        // Dry runway cells in an unsuitable biome are tolerated up to this many.
        int allowedOther = (int) (OTHER_BIOMES * strip.size());
        int[] stripHeights = new int[strip.size()];
        for (int i = 0; i < strip.size(); i++) {
            int x = strip.get(i)[0], z = strip.get(i)[1];
            int sy = probe.surfaceY(x, z), g = probe.groundY(x, z);
            // Only dry cells are judged by biome; wet ones count against the water share instead.
            if (sy == g && !probe.suitableBiome(x, z) && ++other > allowedOther) return "the runway's biome";
            if (sy != g && ++wet > allowedWet) return "water";
            stripHeights[i] = g;
        }
        // The runway's level: the median ground height under the strip.
        int[] sorted = stripHeights.clone();
        Arrays.sort(sorted);
        // For an even count this is the upper of the two middle heights.
        int y = sorted[sorted.length / 2];
        // outside and wet carry on from the strip into the main area, so both areas share one
        // allowance.
        int outside = 0;
        for (int i = 0; i < strip.size(); i++) {
            int x = strip.get(i)[0], z = strip.get(i)[1], g = stripHeights[i];
            // Out of band means water over the cell deeper than fill, or ground more than cut
            // above or more than fill below the level.
            if (((probe.surfaceY(x, z) - g > fill || g - y > cut || y - g > fill) && ++outside > allowedOut))
                return "cut and fill on the runway";
        }
        for (int[] c : main) {
            int sy = probe.surfaceY(c[0], c[1]), g = probe.groundY(c[0], c[1]);
            if (sy != g && ++wet > allowedWet) return "water";
            if ((sy - g > fill || g - y > cut || y - g > fill) && ++outside > allowedOut) return "cut and fill";
        }
        // The approach gets twice the bands.
        int allowedApproach = (int) (0.08 * approach.size());
        int outsideApproach = 0;
        for (int[] c : approach) {
            int sy = probe.surfaceY(c[0], c[1]), g = probe.groundY(c[0], c[1]);
            if ((sy - g > 2 * fill || g - y > 2 * cut || y - g > 2 * fill) && ++outsideApproach > allowedApproach)
                return "the approach's cut and fill";
        }

        AirportLayout.Bounds f = AirportLayout.footprint(p);
        // The extra 16 blocks is one chunk's width around the footprint.
        if (probe.blocked(f.minX() - 16, f.minZ() - 16, f.maxX() + 16, f.maxZ() + 16)) return "old chunks";
        // The query box is widened by SETTLEMENT_M; the exact distance to the levelled area then
        // decides.
        for (int[] s : probe.settlements(b.minX() - SETTLEMENT_M, b.minZ() - SETTLEMENT_M, b.maxX() + SETTLEMENT_M,
                b.maxZ() + SETTLEMENT_M))
            if (AirportLayout.distanceToLevelled(p, s[0], s[1]) < SETTLEMENT_M) return "a settlement at " + s[0]
                    + " " + s[1];
        return y;
    }

    /**
     * Along the axis, across the axis, as block x and z.
     */
    private static int[] at(Plan p, int along, int across) {
        return (p.axis() == Runway.Axis.X) ? new int[] {along, across} : new int[] {across, along};
    }
}

package dev.mcmod.hdfv.look;

import java.util.Map;

/**
 * What a rolling or spinning wheel throws up and leaves behind on each kind of
 * ground: tyre smoke on dry paving, dust off dry earth and sand, mud and ruts from
 * soft or wet earth, snow puffs and tracks in snow, road spray off wet paving, and
 * the marks a tyre leaves.
 * <p>
 * Amounts are particles per second; they grow with the slip speed at the contact,
 * the speed rolled over the ground and the load on the wheel. Pure appearance: the
 * ground is named by block id, nothing here touches the game.
 */
public final class GroundEffects {
    private GroundEffects() {}

    /** The kinds of ground a wheel can run on. */
    public enum Ground {
        /** Stone, concrete, asphalt, planks: anything hard and sealed. */
        PAVED,
        /** Gravel: loose stones. */
        GRAVEL,
        /** Bare earth: dirt, paths, farmland. */
        DIRT,
        /** Turf over earth. */
        GRASS,
        /** Sand. */
        SAND,
        /** Mud and clay: soft whatever the weather. */
        MUD,
        /** Snow. */
        SNOW,
        /** Ice: smooth, throws nothing up. */
        ICE
    }

    /**
     * What one wheel gives off this moment: particles per second of each kind, and the
     * mark it leaves ({@code markArgb} 0 when none) with how long that mark lasts.
     */
    public record Effect(double smoke, double dust, double mud, double snow, double spray,
                         int markArgb, double markLifeS) {
        /** Whether any particles are given off. */
        public boolean any() {
            return smoke > 0 || dust > 0 || mud > 0 || snow > 0 || spray > 0;
        }
    }

    /** Nothing given off and no mark. */
    private static final Effect NONE = new Effect(0, 0, 0, 0, 0, 0, 0);

    /** Below this load (N) the wheel is off the ground or barely touching it. */
    private static final double TOUCH_N = 50.0;

    /** The load (N) at which the amounts are as given; they go with its square root. */
    private static final double REFERENCE_N = 3000.0;

    /** Slip speed (m/s) past which a tyre smokes on dry paving and leaves a black mark. */
    private static final double SMOKE_SLIP_MPS = 3.0;

    /** Slip speed (m/s) past which a tyre marks dry paving. */
    private static final double MARK_SLIP_MPS = 1.5;

    /** Speed (m/s) past which a tyre on wet paving throws spray. */
    private static final double SPRAY_MPS = 4.0;

    /** Block ids whose name says nothing of their ground, mapped by hand. */
    private static final Map<String, Ground> BY_ID = Map.ofEntries(
        Map.entry("minecraft:grass_block", Ground.GRASS),
        Map.entry("minecraft:moss_block", Ground.GRASS),
        Map.entry("minecraft:mycelium", Ground.GRASS),
        Map.entry("minecraft:podzol", Ground.DIRT),
        Map.entry("minecraft:farmland", Ground.DIRT),
        Map.entry("minecraft:dirt_path", Ground.DIRT),
        Map.entry("minecraft:soul_soil", Ground.DIRT),
        Map.entry("minecraft:soul_sand", Ground.SAND),
        Map.entry("minecraft:clay", Ground.MUD),
        Map.entry("minecraft:powder_snow", Ground.SNOW));

    /**
     * The ground a block gives, from its id ({@code minecraft:sand}): matched by hand
     * first, then by what its name contains; paved when nothing matches.
     */
    public static Ground ground(String blockId) {
        if (blockId == null) return Ground.PAVED;
        Ground g = BY_ID.get(blockId);
        if (g != null) return g;
        String name = blockId.substring(blockId.indexOf(':') + 1);
        if (name.contains("ice")) return Ground.ICE;
        if (name.contains("snow")) return Ground.SNOW;
        if (name.contains("mud")) return name.contains("brick") ? Ground.PAVED : Ground.MUD;
        if (name.contains("sand")) return name.contains("sandstone") ? Ground.PAVED : Ground.SAND;
        if (name.contains("gravel")) return Ground.GRAVEL;
        if (name.contains("grass") || name.contains("moss")) return Ground.GRASS;
        if (name.contains("dirt") || name.contains("soil")) return Ground.DIRT;
        return Ground.PAVED;
    }

    /**
     * What a wheel gives off.
     *
     * @param ground  the ground under the tyre
     * @param wet     whether it is raining there
     * @param slipMps how fast the tread slides over the ground, m/s
     * @param loadN   the load on the wheel, N
     * @param speedMps how fast the wheel rolls over the ground, m/s
     */
    public static Effect of(Ground ground, boolean wet, double slipMps, double loadN, double speedMps) {
        if (!(loadN >= TOUCH_N)) return NONE;
        double slip = Math.max(0.0, Math.abs(slipMps));
        double speed = Math.max(0.0, Math.abs(speedMps));
        double k = Math.sqrt(Math.min(loadN / REFERENCE_N, 4.0));
        return switch (ground) {
            case PAVED -> wet
                // Wet: no smoke, spray off the tread; a sliding tyre still scrubs a faint mark.
                ? new Effect(0, 0, 0, 0, k * (Math.max(0, speed - SPRAY_MPS) * 1.5 + slip),
                        slip > 2 * MARK_SLIP_MPS ? argb(0.25, 0x202020) : 0, 20)
                : new Effect(k * Math.max(0, slip - SMOKE_SLIP_MPS) * 4.0, 0, 0, 0, 0,
                        slip > MARK_SLIP_MPS ? argb(Math.min(0.8, 0.2 + 0.05 * slip), 0x161616) : 0, 60);
            case GRAVEL -> new Effect(0, wet ? 0 : k * (0.6 * speed + 4 * slip), 0, 0, 0,
                    argb(0.35, 0x5A5650), 40);
            case DIRT -> wet
                ? new Effect(0, 0, k * (0.5 * speed + 5 * slip), 0, 0, argb(0.55, 0x3B2A1A), 90)
                : new Effect(0, k * (0.8 * speed + 4 * slip), 0, 0, 0, argb(0.4, 0x5C4630), 60);
            case GRASS -> wet
                ? new Effect(0, 0, k * 4 * slip, 0, 0,
                        slip > MARK_SLIP_MPS ? argb(0.45, 0x3B2A1A) : argb(0.2, 0x2F4A1E), 60)
                // Dry turf only tears up under a sliding tyre.
                : new Effect(0, k * 2 * slip, 0, 0, 0,
                        slip > MARK_SLIP_MPS ? argb(0.35, 0x4A3A24) : argb(0.15, 0x2F4A1E), 30);
            case SAND -> new Effect(0, wet ? k * slip : k * (1.0 * speed + 6 * slip), 0, 0, 0,
                    argb(0.45, 0x8C7A52), 60);
            case MUD -> new Effect(0, 0, k * (0.8 * speed + 6 * slip), 0, 0, argb(0.65, 0x2E2014), 120);
            case SNOW -> new Effect(0, 0, 0, k * (0.8 * speed + 5 * slip), 0, argb(0.5, 0x9AA3AD), 120);
            case ICE -> new Effect(0, 0, 0, slip > SMOKE_SLIP_MPS ? k * slip : 0, 0,
                    slip > SMOKE_SLIP_MPS ? argb(0.2, 0xD8E4EE) : 0, 30);
        };
    }

    /** An ARGB colour of opacity {@code alpha} (0..1). */
    private static int argb(double alpha, int rgb) {
        int a = (int) Math.round(255 * Math.clamp(alpha, 0.0, 1.0));
        return a << 24 | (rgb & 0xFFFFFF);
    }
}

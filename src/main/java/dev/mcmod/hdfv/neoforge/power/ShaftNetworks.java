package dev.mcmod.hdfv.neoforge.power;

import dev.mcmod.hdfv.power.ShaftLine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Discovery, caching and ticking of shaft networks.
 *
 * <p>Scanning is a flood fill (BFS) over connected shaft blocks. Every end
 * found maps to its {@link Network} while the level's epoch matches;
 * {@link #changed} bumps the epoch so the cache is dropped at the next lookup.
 *
 * <p>Each network is solved once per game tick (guarded by the network's
 * last-solved tick), so every end on it reads the same result that tick.
 */
public final class ShaftNetworks {

    /** Safety bound against a runaway flood fill. */
    public static final int MAX_BLOCKS = 4096;

    /**
     * Time step handed to ShaftLine.step: one game tick of 50 ms at 20 ticks per second.
     */
    public static final double TICK_S = 0.05;

    private ShaftNetworks() {}

    /** One epoch's lookup: position → network, plus kept speeds. */
    private static final class Cache {
        int epoch;
        final Map<Long, Network> byPos = new HashMap<>();
        /** Speeds of networks the cache replaced, keyed by {@link Network#id}. */
        final Map<Long, Double> speeds = new HashMap<>();
    }

    /**
     * Weak keys, so a level that is dropped takes its cache and epoch with it.
     */
    private static final Map<Level, Cache> CACHE = new WeakHashMap<>();
    /**
     * Epochs are kept apart from caches so changed() only bumps a counter; the cache compares
     * against it at its next lookup.
     */
    private static final Map<Level, Integer> EPOCH = new WeakHashMap<>();

    /**
     * The world's shaft shape moved: a block entered or left the network.
     * Lazy — caches drop themselves at their next lookup.
     */
    public static synchronized void changed(Level level) {
        // The first change stores 1; levels never changed read 0, which is the epoch a new Cache
        // starts with.
        EPOCH.merge(level, 1, Integer::sum);
    }

    /** One solved shaft network. */
    public static final class Network {
        /** Every connection point. */
        public final List<BlockPos> ends;
        /** Number of shaft blocks in the network. */
        public final int shafts;
        /** Stable id for speed carry-over: min position on the line. */
        final long id;

        double rpm;
        /**
         * MIN_VALUE never equals a game time, so the first tick() always solves.
         */
        long ticked = Long.MIN_VALUE;
        ShaftLine.Result last;

        Network(List<BlockPos> ends, int shafts, long id) {
            this.ends = ends;
            this.shafts = shafts;
            this.id = id;
        }

        /** ω now. */
        public double rpm() { return rpm; }

        public ShaftLine.Result last() { return last; }

        /** Solve: one line speed, standalone demand shared by rating. */
        void tick(Level level) {
            // Ends whose block entity is gone or off the shaft are skipped; parts, line and the
            // result arrays share the same index order.
            List<ShaftEnd> parts = new ArrayList<>();
            for (BlockPos p : ends) {
                if (level.getBlockEntity(p) instanceof ShaftEnd e && e.onShaft()) parts.add(e);
            }
            List<ShaftLine.End> line = new ArrayList<>();
            double stand = 0;
            double standRated = 0;
            int stands = 0;
            for (ShaftEnd e : parts) {
                line.add(e.lineEnd(rpm));
                double s = e.standRpm();
                if (!Double.isNaN(s)) {
                    stand += s;
                    stands++;
                    standRated += Math.max(e.standRatedW(), 1);
                }
            }
            ShaftLine.Result r = ShaftLine.step(rpm, line, shafts, TICK_S,
                stands > 0 ? stand / stands : Double.NaN);
            for (int i = 0; i < parts.size(); i++) {
                ShaftEnd e = parts.get(i);
                // Share by rating: ratings 100 and 300 with standsW 800 give 200 and 600.
                double share = Double.isNaN(e.standRpm())
                    ? 0
                    : r.standsW() * Math.max(e.standRatedW(), 1) / standRated;
                e.settle(r.rpm(), r.givenW()[i], r.gotW()[i], share);
            }
            rpm = r.rpm();
            last = r;
        }
    }

    /** The network at {@code end}, discovering and caching it if needed. */
    public static synchronized Network of(Level level, BlockPos end) {
        int epoch = EPOCH.getOrDefault(level, 0);
        Cache c = CACHE.computeIfAbsent(level, l -> new Cache());
        if (c.epoch != epoch) {
            // Many ends map to one network, so dedupe before saving each network's speed under its
            // id.
            for (Network n : new HashSet<>(c.byPos.values())) c.speeds.put(n.id, n.rpm);
            c.byPos.clear();
            c.epoch = epoch;
        }
        Network n = c.byPos.get(end.asLong());
        if (n == null) {
            n = scan(level, end);
            // a re-scan after a merge/split keeps the line spinning at its speed
            Double kept = c.speeds.get(n.id);
            if (kept != null) n.rpm = kept;
            // Every end maps to this network, so the other ends hit the cache without scanning
            // again.
            for (BlockPos p : n.ends) c.byPos.put(p.asLong(), n);
        }
        return n;
    }

    /** One solve for this network at this tick, shared by every end on it. */
    public static void tick(Level level, BlockPos end) {
        Network n = of(level, end);
        long now = level.getGameTime();
        // Only the first end ticked in a game tick solves; later ends on the same network reuse
        // that result.
        if (n.ticked != now) {
            n.ticked = now;
            n.tick(level);
        }
    }

    static boolean isShaft(Level level, BlockPos p) {
        return level.getBlockState(p).getBlock() instanceof ShaftBlock;
    }

    static boolean isEnd(Level level, BlockPos p) {
        return level.getBlockEntity(p) instanceof ShaftEnd e && e.onShaft();
    }

    /** BFS over the shaft block graph from {@code start}. */
    static Network scan(Level level, BlockPos start) {
        List<BlockPos> ends = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start.immutable());
        seen.add(start.immutable());
        int shafts = 0;
        long id = start.asLong();
        // Stops once seen passes MAX_BLOCKS; the network is then cut short and its id and counts
        // cover only what was reached.
        while (!queue.isEmpty() && seen.size() <= MAX_BLOCKS) {
            BlockPos p = queue.poll();
            // A position that is a shaft block counts only as a shaft, never as an end.
            if (isShaft(level, p)) shafts++;
            else if (isEnd(level, p)) ends.add(p);
            // The smallest packed position reached; a full scan gives the same id from any start,
            // which lets speeds carry over.
            id = Math.min(id, p.asLong());
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d).immutable();
                if (!seen.contains(n) && (isShaft(level, n) || isEnd(level, n))) {
                    seen.add(n);
                    queue.add(n);
                }
            }
        }
        // the starting end is always part of its own network
        if (!ends.contains(start)) ends.add(0, start.immutable());
        return new Network(ends, shafts, id);
    }
}

package dev.mcmod.hdfv.neoforge.power;

import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.power.Grid;
import dev.mcmod.hdfv.power.PowerPlant;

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
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * Discovery and per-tick operation of cable–machine energy networks. Nothing is stored or
 * registered: discovery {@link #scan BFS}s the cables and collects the energy endpoints. The
 * result is cached per level and invalidated by a topology epoch.
 */
public final class EnergyNetworks {

    /**
     * The scan stops expanding once the cable count passes this. A single step can still add a few
     * more.
     */
    public static final int MAX_CABLES = 4096;
    /**
     * Caps any one producer's offer, so an unlimited source still gives a finite offer.
     */
    public static final int ENDLESS = 1_000_000;

    private EnergyNetworks() {
    }

    /**
     * Weak keys let an unloaded level drop its epoch and cache.
     */
    private static final Map<Level, Integer> EPOCH = new WeakHashMap<>();
    private static final Map<Level, Map<Long, Network>> CACHE = new WeakHashMap<>();
    private static final Map<Level, Integer> CACHED_EPOCH = new WeakHashMap<>();

    /** Forces every cached network to re-discover (call on any cable / machine place or break). */
    public static synchronized void changed(Level level) {
        // Any change invalidates every cached network in the level, not only the one touched.
        EPOCH.merge(level, 1, Integer::sum);
    }

    /** One endpoint: a machine/store block and the face the cable meets it on. */
    public record End(BlockPos pos, Direction side) {
        IEnergyStorage handler(Level level) {
            return level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side);
        }
    }

    /** A discovered network: its FE endpoints and the weakest ({@code CableKind}) cable on it. */
    public static final class Network {
        public final List<End> ends;
        /** Number of cables on the network. */
        public final int cables;
        /** The weakest cable on the network, or {@code null} for a cable-less adjacency. */
        public final PowerPlant.CableKind weakest;
        /** The positions of its ends and cables: two ends that find the same parts share one network. */
        final Set<Long> parts = new HashSet<>();
        /** Game time of the last tick on this network — suppresses double-draw. */
        long ticked = Long.MIN_VALUE;
        /** FE carried / lost in the last tick (readout). */
        double lastCarriedFe;
        double lastLostFe;

        Network(List<End> ends, int cables, PowerPlant.CableKind weakest) {
            this.ends = ends;
            this.cables = cables;
            this.weakest = weakest;
        }

        /** Per-tick FE transfer capacity: the weakest cable's rated power in FE/tick (∞ if none). */
        public double capacityFe() {
            // For example, 1000 W at 0.05 s per tick and 2 J/FE gives 1000 * 0.05 / 2 = 25 FE per
            // tick.
            return weakest == null ? Double.MAX_VALUE
                    : weakest.ratedW() * HdfvConfig.workSecondsPerTick() / HdfvConfig.joulesPerFE();
        }

        /** FE given by the producers in the last tick. */
        public double lastCarriedFe() {
            return lastCarriedFe;
        }

        /** FE lost on the cables in the last tick. */
        public double lastLostFe() {
            return lastLostFe;
        }

        /** Moves energy from the producers to the consumers, shared out by {@link Grid}. */
        void tick(Level level) {
            List<IEnergyStorage> producers = new ArrayList<>(), consumers = new ArrayList<>();
            List<Grid.Party> offers = new ArrayList<>(), asks = new ArrayList<>();
            // Each handler counts once, whichever face it was found on.
            Set<IEnergyStorage> seen = new HashSet<>();
            for (End end : ends) {
                IEnergyStorage h = end.handler(level);
                // A handler can be gone since the scan; it is skipped until the next re-discovery.
                if (h == null || !seen.add(h)) continue;
                // Batteries, and anything that both gives and takes, are flagged as stores for
                // Grid.
                boolean store = h instanceof BatteryBlockEntity.Store || (h.canExtract() && h.canReceive());
                if (h.canExtract()) {
                    // A simulated maximal draw learns the offer without moving energy.
                    int offer = h.extractEnergy(Integer.MAX_VALUE, true);
                    if (offer > 0) { producers.add(h); offers.add(new Grid.Party(Math.min(offer, ENDLESS), store)); }
                }
                if (h.canReceive()) {
                    int accept = h.receiveEnergy(Integer.MAX_VALUE, true);
                    if (accept > 0) { consumers.add(h); asks.add(new Grid.Party(accept, store)); }
                }
            }
            // With no one to give or take, nothing moves and the readout shows zero.
            if (producers.isEmpty() || consumers.isEmpty()) {
                // Nothing to move.
                lastCarriedFe = 0;
                lastLostFe = 0;
                return;
            }
            // Cable loss grows with the cable count; a network without cables loses nothing.
            double res = weakest == null ? 0 : weakest.lossAtRated(cables);
            Grid.Flows f = Grid.share(offers, asks, capacityFe(), res);
            for (int i = 0; i < producers.size(); i++) {
                int take = (int) Math.round(f.given()[i]);
                if (take > 0) producers.get(i).extractEnergy(take, false);
            }
            for (int i = 0; i < consumers.size(); i++) {
                // Rounded down, so no consumer receives more than its computed share.
                int put = (int) Math.floor(f.got()[i]);
                if (put > 0) consumers.get(i).receiveEnergy(put, false);
            }
            lastCarriedFe = f.totalGiven();
            lastLostFe = f.lost();
        }
    }

    /** The network touching {@code origin}, cached until the topology epoch advances. */
    public static synchronized Network of(Level level, BlockPos origin) {
        int epoch = EPOCH.getOrDefault(level, 0);
        Map<Long, Network> cache = CACHE.computeIfAbsent(level, l -> new HashMap<>());
        // The -1 default forces the first lookup in a level to fill the cache.
        if (CACHED_EPOCH.getOrDefault(level, -1) != epoch) {
            cache.clear();
            CACHED_EPOCH.put(level, epoch);
        }
        Network n = cache.get(origin.asLong());
        if (n == null) {
            Network found = scan(level, origin);
            // Origins whose scan finds the same parts share one Network object. Its tick guard
            // then stops the network from being driven twice in a tick.
            n = cache.values().stream().filter(c -> c.parts.equals(found.parts)).findFirst().orElse(found);
            cache.put(origin.asLong(), n);
        }
        return n;
    }

    /** Ticks the network containing {@code origin} once per game tick, however often it's asked. */
    public static void tick(Level level, BlockPos origin) {
        Network n = of(level, origin);
        long now = level.getGameTime();
        // However many members call this in a tick, energy moves only once.
        if (n.ticked != now) {
            n.ticked = now;
            n.tick(level);
        }
    }

    static Network scan(Level level, BlockPos origin) {
        List<End> ends = new ArrayList<>();
        Set<Long> endsSeen = new HashSet<>();
        // The origin is always an end, even if it exposes no handler.
        ends.add(new End(origin.immutable(), null)); // the origin is queried without a side
        endsSeen.add(origin.asLong());
        Set<BlockPos> cables = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        PowerPlant.CableKind weakest = null;
        queue.add(origin.immutable());
        while (!queue.isEmpty() && cables.size() <= MAX_CABLES) {
            BlockPos cur = queue.poll();
            for (Direction dir : Direction.values()) {
                BlockPos npos = cur.relative(dir).immutable();
                if (level.getBlockState(npos).getBlock() instanceof CableBlock cable) {
                    if (cables.add(npos)) {
                        queue.add(npos);
                        if (weakest == null || cable.kind.ratedW() < weakest.ratedW()) weakest = cable.kind;
                    }
                } else if (!endsSeen.contains(npos.asLong())) {
                    IEnergyStorage e = level.getCapability(Capabilities.EnergyStorage.BLOCK, npos, dir.getOpposite());
                    if (e != null) {
                        endsSeen.add(npos.asLong());
                        ends.add(new End(npos, dir.getOpposite()));
                    }
                }
            }
        }
        Network n = new Network(ends, cables.size(), weakest);
        n.parts.addAll(endsSeen);
        for (BlockPos c : cables) n.parts.add(c.asLong());
        return n;
    }

    /** Pulls FE from any adjacent energy container into {@code into}. */
    public static int pull(Level level, BlockPos pos, IEnergyStorage into) {
        int got = 0;
        for (Direction dir : Direction.values()) {
            int room = into.receiveEnergy(Integer.MAX_VALUE, true);
            if (room <= 0) break;
            IEnergyStorage src = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos.relative(dir), dir.getOpposite());
            if (src != null && src.canExtract()) {
                int pulled = src.extractEnergy(room, false);
                got += into.receiveEnergy(pulled, false);
            }
        }
        return got;
    }
}

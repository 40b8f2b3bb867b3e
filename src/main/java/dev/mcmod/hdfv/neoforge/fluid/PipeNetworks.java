package dev.mcmod.hdfv.neoforge.fluid;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Pipe-graph discovery: one BFS {@link #scan} both flood-fills the {@link FluidPipeBlock}
 * tubes reachable from a block face and finds the fluid handlers at their mouths.
 * {@link #changed} bumps a per-level epoch so callers can tell when the pipe topology changed.
 */
public final class PipeNetworks {

    /** Pipe-block budget for a single traversal — a safety cap. */
    public static final int MAX_PIPES = 4096;

    /** Periodic rescan interval in ticks. */
    public static final int RESCAN_TICKS = 100;

    private PipeNetworks() {
    }

    /** A fluid handler at an end of the network and the side it is reached from. */
    public record End(BlockPos pos, Direction side) {

        public IFluidHandler handler(Level level) {
            return level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
        }
    }

    /** One traversal's result: the pipe count and the handlers reached. */
    public record Network(int pipes, List<End> ends) {

        /** Mean Y of the handlers at the ends; 0 when there are none. */
        public double meanY() {
            // The average is taken over ends, not pipes. With no ends it falls back to 0.0.
            return ends.stream().mapToInt(e -> e.pos().getY()).average().orElse(0.0);
        }
    }

    /** Walk from {@code pump}'s neighbour on {@code facing}. A direct neighbour that is not a
        pipe makes a zero-pipe network with that neighbour as its only end, if it handles fluid. */
    public static Network scan(Level level, BlockPos pump, Direction facing) {
        BlockPos start = pump.relative(facing);
        List<End> ends = new ArrayList<>();
        // A direct neighbour that is not a pipe is reached from the side that faces back to the
        // pump.
        if (!(level.getBlockState(start).getBlock() instanceof FluidPipeBlock)) {
            IFluidHandler direct = level.getCapability(Capabilities.FluidHandler.BLOCK, start, facing.getOpposite());
            if (direct != null) {
                ends.add(new End(start, facing.getOpposite()));
            }
            return new Network(0, ends);
        }
        Set<BlockPos> pipes = new HashSet<>();
        Set<BlockPos> seenEnds = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        pipes.add(start);
        // The cap is checked only before each poll. A network that reaches it yields a partial
        // result, and the count can exceed MAX_PIPES by the pipes added in the last expansion.
        while (!queue.isEmpty() && pipes.size() <= MAX_PIPES) {
            BlockPos p = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                // The pump itself is skipped so it never appears as an end of its own network.
                if (n.equals(pump) || pipes.contains(n)) {
                    continue;
                }
                if (level.getBlockState(n).getBlock() instanceof FluidPipeBlock) {
                    pipes.add(n);
                    queue.add(n);
                } else if (!seenEnds.contains(n)) {
                    IFluidHandler h = level.getCapability(Capabilities.FluidHandler.BLOCK, n, d.getOpposite());
                    if (h != null) {
                        seenEnds.add(n);
                        // The stored position is made immutable because it outlives the scan in
                        // the record.
                        ends.add(new End(n.immutable(), d.getOpposite()));
                    }
                }
            }
        }
        return new Network(pipes.size(), ends);
    }

    // --- per-level topology epoch, bumped by changed() ----------------------------------------

    private static final Map<Level, Integer> EPOCH = new WeakHashMap<>();

    public static synchronized void changed(Level level) {
        // The first change gives 1, and each later one adds 1. Callers tell a change by an epoch
        // that differs from the one they stored.
        EPOCH.merge(level, 1, Integer::sum);
    }

    public static synchronized int epoch(Level level) {
        return EPOCH.getOrDefault(level, 0);
    }
}

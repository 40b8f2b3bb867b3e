package dev.mcmod.hdfv.neoforge.multiblock;

import dev.mcmod.hdfv.structure.Pattern;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A static registry of which controller claims each member block, kept per level.
 */
public final class Multiblocks {

    private Multiblocks() {
    }

    // Per level: member position -> controller position, both packed as longs.
    // Weak keys, so a level that is gone drops out by itself.
    private static final Map<ServerLevel, Map<Long, Long>> MEMBERS = new WeakHashMap<ServerLevel, Map<Long, Long>>();

    /**
     * Every access to MEMBERS is synchronized on this class. A later claim on the same member
     * overwrites the earlier one, so the last controller to claim it wins.
     */
    synchronized static void put(ServerLevel level, BlockPos member, BlockPos controller) {
        MEMBERS.computeIfAbsent(level, l -> new HashMap<Long, Long>()).put(member.asLong(), controller.asLong());
    }

    synchronized static void remove(ServerLevel level, BlockPos member, BlockPos controller) {
        Map<Long, Long> m = MEMBERS.get(level);

        if (m != null) {
            // The two-argument remove drops the entry only while it still points at this
            // controller. A member claimed since by another controller stays with that one.
            m.remove(member.asLong(), controller.asLong());
        }
    }

    /** The controller that member belongs to, if any. */
    public synchronized static BlockPos controllerOf(ServerLevel level, BlockPos member) {
        Map<Long, Long> m = MEMBERS.get(level);
        Long c = m == null ? null : m.get(member.asLong());

        return c == null ? null : BlockPos.of(c);
    }

    /**
     * A member block went away: the shape of the controller that claimed it is
     * dissolved.
     */
    public static void memberRemoved(ServerLevel level, BlockPos member) {
        BlockPos c = controllerOf(level, member);

        // Nothing happens unless the block entity at the controller is still a Holder.
        if (c != null && level.getBlockEntity(c) instanceof Holder h) {
            h.multiblock().dissolve(level);
        }
    }

    /** A pattern world over a level: a stateless view, cheap to make. */
    public static Pattern.World world(Level level) {
        return (x, y, z) -> {
            BlockState s = level.getBlockState(new BlockPos(x, y, z));

            // && binds tighter here. Air counts as empty, and so does a replaceable block with no
            // fluid. A replaceable block holding a fluid still counts.
            if (s.isAir() || s.canBeReplaced() && s.getFluidState().isEmpty()) {
                return null;
            }

            Block block = s.getBlock();

            if (block instanceof PatternBlock p) {
                return p.kind();
            }

            // Otherwise the block counts as its registry id, such as "minecraft:stone".
            return BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString();
        };
    }

    /** Block entities that own a multiblock. */
    public interface Holder {

        Multiblock multiblock();

    }

}

// Stand-in for aerocore's BodyWorld: the physics bodies living in a level, and the ground and water they meet.
package dev.mcmod.aerocore.neoforge.probe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class BodyWorld {
    /** How far down a ground search looks, blocks. */
    private static final int SEARCH = 512;

    private BodyWorld() {}

    /** Every live coupled body in the level. */
    public static List<CoupledBody> bodies(ServerLevel level) {
        List<CoupledBody> out = new ArrayList<>();
        for (Entity e : level.entities()) {
            if (e instanceof CoupledBody b && !e.isRemoved()) out.add(b);
        }
        return out;
    }

    /** Whether a block stops a body: not air, not a fluid, with a collision shape. */
    public static boolean solid(Level level, BlockPos pos, BlockState s) {
        return !s.isAir() && s.getFluidState().isEmpty() && !s.getCollisionShape(level, pos).isEmpty();
    }

    /** The top of the highest solid block at or below {@code fromY} in the column, or NaN if none is near. */
    public static double groundBelow(Level level, double x, double fromY, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        int top = (int) Math.floor(fromY), bottom = Math.max(level.getMinBuildHeight(), top - SEARCH);
        for (int y = top; y >= bottom; y--) {
            BlockPos p = new BlockPos(bx, y, bz);
            if (solid(level, p, level.getBlockState(p))) return y + 1.0;
        }
        return Double.NaN;
    }

    /** The water surface over the point if it is in water, else negative infinity. */
    public static double waterSurface(Level level, double x, double y, double z) {
        BlockPos p = BlockPos.containing(x, y, z);
        if (!level.getFluidState(p).is(FluidTags.WATER)) {
            p = p.below();
            if (!level.getFluidState(p).is(FluidTags.WATER)) return Double.NEGATIVE_INFINITY;
        }
        while (level.getFluidState(p.above()).is(FluidTags.WATER) && p.getY() < level.getMaxBuildHeight()) p = p.above();
        return p.getY() + 1.0;
    }
}

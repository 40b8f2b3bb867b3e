// Stand-in for Minecraft's ClipContext: a ray from one point to another and what it should stop on.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    /**
     * collisionContext is dropped; the game passes it to the shape lookup.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block == Block.COLLIDER ? state.getCollisionShape(level, pos) : state.getVisualShape(level, pos, CollisionContext.empty());
    }

    /** Whether fluids stop the ray. */
    public boolean stopsAtFluid(BlockState state) {
        return fluid != Fluid.NONE && !state.getFluidState().isEmpty();
    }

    public enum Block { COLLIDER, VISUAL }

    /**
     * Only NONE; the game also has SOURCE_ONLY, ANY and WATER.
     */
    public enum Fluid { NONE }
}

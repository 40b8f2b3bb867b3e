/*
 * Defines a placeable surface block whose state carries a paint colour, a 0–15 mark mask and a
 * horizontal facing, and builds that state from a planned RunwayMarkings.Mark in marked(). On the
 * server, placement and removal keep the AirfieldData threshold registry in step with the block.
 * onPlace handles every state written at the position, including changes within this block, while
 * onRemove handles only replacement by a different block.
 */
package dev.mcmod.hdfv.neoforge.airport;

import dev.mcmod.hdfv.airport.RunwayMarkings;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * One block of painted runway surface: a colour, a mask of the marks at its
 * position, and which way the strip runs. Threshold blocks register themselves
 * with the airfield data when placed and unregister when removed.
 */
public final class MarkedSurfaceBlock extends Block {
    /**
     * NONE exists only for the default state; of() never returns it, since its switch covers
     * exactly the three source paints.
     */
    public enum Paint implements StringRepresentable {
        NONE, WHITE, YELLOW, THRESHOLD;

        public static Paint of(RunwayMarkings.Paint p) {
            return switch (p) {
                case WHITE -> WHITE;
                case YELLOW -> YELLOW;
                case THRESHOLD -> THRESHOLD;
            };
        }

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps these lowercase names fixed whatever the server's default locale,
            // which matters because they are the property values written into block states.
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public static final EnumProperty<Paint> PAINT = EnumProperty.create("paint", Paint.class);
    /** A 4-bit mask of the marks at this position. */
    public static final IntegerProperty MASK = IntegerProperty.create("mask", 0, 15);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public MarkedSurfaceBlock(BlockBehaviour.Properties p) {
        // The lambda returns false for every entity type, so no mob can spawn on this surface.
        super(p.isValidSpawn((s, l, q, e) -> false));
        registerDefaultState(stateDefinition.any()
                .setValue(PAINT, Paint.NONE)
                .setValue(MASK, 0)
                .setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(PAINT, MASK, FACING);
    }

    /** The block state for one planned mark. */
    public BlockState marked(RunwayMarkings.Mark m) {
        // dx wins over dz: dx = 1 gives EAST and dx = -1 gives WEST. Only when dx is 0 does dz
        // decide, with dz > 0 giving SOUTH and anything else, including dz = 0, giving NORTH. The
        // mark's mask must lie in 0–15 or setValue rejects it.
        Direction facing = m.dx() > 0 ? Direction.EAST : m.dx() < 0 ? Direction.WEST
                : m.dz() > 0 ? Direction.SOUTH : Direction.NORTH;
        return defaultBlockState()
                .setValue(PAINT, Paint.of(m.paint()))
                .setValue(MASK, m.mask())
                .setValue(FACING, facing);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        // Threshold bookkeeping lives in server-side data, so the client's copy of the level does
        // nothing here.
        if (!(level instanceof ServerLevel server)) return;
        // The is(this) check guards getValue, since another block's old state has no PAINT
        // property.
        boolean hadThreshold = old.is(this) && old.getValue(PAINT) == Paint.THRESHOLD;
        boolean hasThreshold = state.getValue(PAINT) == Paint.THRESHOLD;
        if (hasThreshold) {
            Direction facing = state.getValue(FACING);
            // The registered direction is the facing's unit step, e.g. NORTH gives (0, -1) and
            // EAST gives (1, 0).
            AirfieldData.of(server).addThreshold(pos, facing.getStepX(), facing.getStepZ());
        } else if (hadThreshold) {
            AirfieldData.of(server).removeThreshold(pos);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A state change that keeps this block is left to onPlace, which removes the entry if the
        // new paint is not THRESHOLD.
        if (!newState.is(this) && level instanceof ServerLevel server && state.getValue(PAINT) == Paint.THRESHOLD) {
            AirfieldData.of(server).removeThreshold(pos);
        }
        super.onRemove(state, level, pos, newState, moving);
    }
}

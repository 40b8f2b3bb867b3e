package dev.mcmod.hdfv.neoforge.assembly;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A work light, mounted on the face it was placed against. It lights the workshop (its light
 * level is set where it is registered) and counts toward a room's lighting when the paint booth
 * or the refit shop scans the room.
 */
public final class WorkLightBlock extends Block {

    public static final MapCodec<WorkLightBlock> CODEC = simpleCodec(WorkLightBlock::new);
    /** The way the lamp faces: away from the face it hangs on. */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        SHAPES.put(Direction.DOWN, box(4, 12, 4, 12, 16, 12));
        SHAPES.put(Direction.UP, box(4, 0, 4, 12, 4, 12));
        SHAPES.put(Direction.NORTH, box(4, 4, 12, 12, 12, 16));
        SHAPES.put(Direction.SOUTH, box(4, 4, 0, 12, 12, 4));
        SHAPES.put(Direction.WEST, box(12, 4, 4, 16, 12, 12));
        SHAPES.put(Direction.EAST, box(0, 4, 4, 4, 12, 12));
    }

    public WorkLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.DOWN));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }
}

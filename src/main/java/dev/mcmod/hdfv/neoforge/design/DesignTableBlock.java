/*
 * A horizontally facing table block with one fixed outline: placing it turns its front towards the
 * placer, and using it with an empty hand opens the design screen through ClientAccess on the
 * client only. The facing is stored in the block state but changes neither shape nor behaviour.
 */
package dev.mcmod.hdfv.neoforge.design;

import com.mojang.serialization.MapCodec;

import dev.mcmod.hdfv.neoforge.client.ClientAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The drafting table. Right-clicking it opens the design screen on the blueprint the player holds,
 * or on an empty design; the screen saves through {@link DesignNetwork}.
 */
public final class DesignTableBlock extends Block {

    /**
     * Built by simpleCodec from the Properties constructor and handed back by codec().
     */
    public static final MapCodec<DesignTableBlock> CODEC = simpleCodec(DesignTableBlock::new);
    /**
     * Takes only the four horizontal directions.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** A table top on four legs. */
    private static final VoxelShape SHAPE = Shapes.or(
            box(0, 12, 0, 16, 16, 16),
            box(1, 0, 1, 4, 12, 4),
            box(12, 0, 1, 15, 12, 4),
            box(1, 0, 12, 4, 12, 15),
            box(12, 0, 12, 15, 12, 15));

    public DesignTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING must be added in createBlockStateDefinition before this runs, or setValue fails
        // because the state has no such property.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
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
        // A player looking north gets FACING south, so the table's front faces them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // One shape serves every facing: the legs mirror about the block centre (1–4 and 12–15 on
        // each axis), so turning the table changes nothing.
        return SHAPE;
    }

    /** The design screen is client-side only; the server just confirms the click. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The screen opens only on the client; sidedSuccess gives SUCCESS there (the arm swings)
        // and CONSUME on the server.
        if (level.isClientSide) {
            ClientAccess.openDesignScreen(player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}

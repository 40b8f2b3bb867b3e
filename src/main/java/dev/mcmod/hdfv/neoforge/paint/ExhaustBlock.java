package dev.mcmod.hdfv.neoforge.paint;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * A paint booth's exhaust fan, set in the booth's walls or roof. It does nothing by itself: the
 * booth counts the exhausts around its room when it scans ({@link PaintBoothBlockEntity#scan}).
 * It faces the way it was placed, its grille toward the placer.
 */
public final class ExhaustBlock extends Block {

    public static final MapCodec<ExhaustBlock> CODEC = simpleCodec(ExhaustBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public ExhaustBlock(BlockBehaviour.Properties properties) {
        super(properties);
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
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
    }
}

/*
 * Defines the horizontally facing fluid valve block of the storage tank multiblock and routes
 * player, ticking and placement events to its StorageValveBlockEntity. The ticker exists only on
 * the server and calls the entity's tick, which keeps the pattern and tank capacity up to date. A
 * held fluid container exchanges fluid through FluidUtil with whatever fluid capability this
 * position exposes. An empty hand re-checks the structure and shows either the tank contents or a
 * "not formed" line. Placing or removing the block reports a pipe-network change, and removal also
 * dissolves the tank.
 */
package dev.mcmod.hdfv.neoforge.fluid;

import com.mojang.serialization.MapCodec;

import dev.mcmod.hdfv.neoforge.multiblock.PatternBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

/**
 * The fluid-IO valve of {@link dev.mcmod.hdfv.structure.Structures#STORAGE_TANK}:
 * pipes, pumps and fluid containers attach here once the tank is formed.
 * It is a {@link PatternBlock} of the kind "storage_tank_valve".
 */
public final class StorageValveBlock extends BaseEntityBlock implements PatternBlock {
    /**
     * The codec rebuilds the block from its properties only; FACING lives in the block state, not
     * in the codec.
     */
    public static final MapCodec<StorageValveBlock> CODEC = simpleCodec(StorageValveBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public StorageValveBlock(BlockBehaviour.Properties props) {
        super(props);
        // North is only the default; getStateForPlacement replaces it whenever a player places the
        // block.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public String kind() {
        return "storage_tank_valve";
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // The front points back at the placer: a player looking east gets FACING west.
        return defaultBlockState().setValue(FACING, c.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState s) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState s) {
        return new StorageValveBlockEntity(pos, s);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState s, BlockEntityType<T> type) {
        // No ticker on the client; createTickerHelper also yields null unless the type is
        // VALVE_ENTITY.
        return level.isClientSide ? null : createTickerHelper(type, HdfvFluidRegistry.VALVE_ENTITY.get(),
                (l, p, st, be) -> be.tick());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState s, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Items with no fluid handler fall through to the default block interaction.
        if (FluidUtil.getFluidHandler(stack).isEmpty())
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // A failed exchange still returns CONSUME, so the click is used up and the item's own use
        // does not run.
        return FluidUtil.interactWithFluidHandler(player, hand, level, pos, hit.getDirection())
                ? ItemInteractionResult.sidedSuccess(level.isClientSide())
                : ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState s, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The structure is checked on demand here, not on the next tick; the message goes to the
        // action bar because of the true flag.
        if (level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof StorageValveBlockEntity be) {
            boolean formed = be.multiblock().check(server);
            player.displayClientMessage(formed
                    ? TankBlock.contents(be.handler())
                    : Component.translatable("hdfv.fluid.not_formed"), true);
        }
        // Both sides report the click as handled, even though only the server sends a message.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    protected void onPlace(BlockState s, Level level, BlockPos pos, BlockState old, boolean moved) {
        // A state change of this same block is not a new valve, so only a real replacement
        // triggers the network change.
        if (!old.is(this)) PipeNetworks.changed(level);
    }

    @Override
    protected void onRemove(BlockState s, Level level, BlockPos pos, BlockState now, boolean moved) {
        // Same-block state changes keep the tank formed; only replacement by another block
        // dissolves it.
        if (!now.is(this)) {
            PipeNetworks.changed(level);
            // Removing the valve dissolves the tank.
            if (level instanceof ServerLevel server
                    && level.getBlockEntity(pos) instanceof StorageValveBlockEntity be)
                be.multiblock().dissolve(server);
        }
        // Called last, so the block entity can still be looked up for the dissolve above.
        super.onRemove(s, level, pos, now, moved);
    }
}

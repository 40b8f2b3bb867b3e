/*
 * Defines the pump block. It stores a facing taken from where the placer looks, creates a
 * PumpBlockEntity and ticks it only on the server. Placing or removing the pump notifies
 * EnergyNetworks of a topology change. A click with an empty hand on the server sends the pump's
 * state, flow and power to the player's action bar.
 */
package dev.mcmod.hdfv.neoforge.fluid;

import com.mojang.serialization.MapCodec;

import dev.mcmod.hdfv.neoforge.power.EnergyNetworks;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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

/**
 * The pipe pump. It faces the direction the placer was looking; right-clicking it shows its
 * state, flow in L/s and power in kW. See {@link PumpBlockEntity} for the pumping itself.
 */
public final class PumpBlock extends BaseEntityBlock {

    /**
     * Codec built from the properties constructor and returned by codec().
     */
    public static final MapCodec<PumpBlock> CODEC = simpleCodec(PumpBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public PumpBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is the facing used whenever no placement context sets one.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the nearest of all six directions the placer is looking, so up and down are
        // possible.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PumpBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Clients get no ticker, so pump work runs only on the server.
        return level.isClientSide ? null
                : createTickerHelper(type, HdfvFluidRegistry.PUMP_ENTITY.get(),
                (l, pos, s, be) -> be.tick());
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // Skipped when the old state was already this block, so a change of facing or other state
        // does not count as a network change.
        if (!old.is(this)) EnergyNetworks.changed(level);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved) {
        // Removal uses the same check, and super still runs so the block entity is removed.
        if (!now.is(this)) EnergyNetworks.changed(level);
        super.onRemove(state, level, pos, now, moved);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Flow comes in m³/s and is shown times 1000 as L/s to two decimals. Power comes in W and
        // is shown divided by 1000 as kW to one decimal, so 0.0125 m³/s and 2500 W read 12.50 and
        // 2.5. Locale.ROOT keeps the decimal point a dot, and true puts the message on the action
        // bar.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof PumpBlockEntity pump) {
            player.displayClientMessage(Component.translatable(
                            "hdfv.pump.status",
                            Component.translatable("hdfv.pump.state."
                                    + pump.state().name().toLowerCase(Locale.ROOT)),
                            String.format(Locale.ROOT, "%.2f", pump.lastFlowM3PerS() * 1000.0),
                            String.format(Locale.ROOT, "%.1f", pump.lastPowerW() / 1000.0)),
                    true);
        }
        // Returns SUCCESS on the client and CONSUME on the server, whether or not a message was
        // sent.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}

/*
 * Defines the hydrogen liquefier as a block that faces horizontally and owns a
 * HydrogenLiquefierBlockEntity, which does the work on the server tick. The block sets its facing
 * when placed and installs a ticker that runs on the server only. On right-click it reports the
 * entity's status to the player. When the block first appears or finally goes, it tells both
 * PipeNetworks and EnergyNetworks, so each network can take the machine in or let it go.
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
 * The hydrogen liquefier's block. Pipes feed gaseous hydrogen in and draw liquid hydrogen out;
 * right-clicking it shows its state, its two tanks and what it has made. See
 * {@link HydrogenLiquefierBlockEntity} for the work itself.
 */
public final class HydrogenLiquefierBlock extends BaseEntityBlock {

    /**
     * simpleCodec rebuilds the block from its properties alone, and codec() returns this instance.
     */
    public static final MapCodec<HydrogenLiquefierBlock> CODEC = simpleCodec(HydrogenLiquefierBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public HydrogenLiquefierBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only a default, because getStateForPlacement overrides FACING whenever a player
        // places the block.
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
        // The block faces the placer: a player looking east places it with FACING set to west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HydrogenLiquefierBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Clients get no ticker at all. createTickerHelper also returns null unless the type asked
        // for is LIQUEFIER_ENTITY, so be is always a liquefier entity.
        return level.isClientSide ? null
                : createTickerHelper(type, HdfvFluidRegistry.LIQUEFIER_ENTITY.get(), (l, pos, s, be) -> be.tick());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // The message is built only on the server, and only when the block entity at pos really is
        // a liquefier. The final true puts it on the action bar instead of in chat.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof HydrogenLiquefierBlockEntity l) {
            // Locale.ROOT keeps the key stable on any system locale, so a state named IDLE always
            // maps to hdfv.liquefier.state.idle. The made amount is shown with two decimals, so
            // 1.5 becomes "1.50".
            player.displayClientMessage(Component.translatable("hdfv.liquefier.status",
                    Component.translatable("hdfv.liquefier.state." + l.state().name().toLowerCase(Locale.ROOT)),
                    l.gas().getAmount(), l.liquid().getAmount(),
                    String.format(Locale.ROOT, "%.2f", l.madeKg())), true);
        }
        // This returns SUCCESS on the client and CONSUME on the server, and it does so even when
        // no matching block entity was found.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // This skips the case where one state of this block replaces another, so the networks are
        // only told when the block is new at pos.
        if (!old.is(this)) {
            PipeNetworks.changed(level);
            EnergyNetworks.changed(level);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved) {
        // The networks are told only when a different block takes its place. super.onRemove still
        // runs in every case so that the base class can finish its own removal.
        if (!now.is(this)) {
            PipeNetworks.changed(level);
            EnergyNetworks.changed(level);
        }
        super.onRemove(state, level, pos, now, moved);
    }
}

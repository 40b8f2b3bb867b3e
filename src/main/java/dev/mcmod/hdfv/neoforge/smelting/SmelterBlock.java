/*
 * Defines a single block class for two electric smelters, and which one an instance is comes from
 * the ElectricRecipe.Machine given to its constructor. Every instance is backed by a
 * SmelterBlockEntity, which ticks on the server only. Right-clicking on the server opens that
 * entity as a menu, sending the position along. When the block first appears or finally goes,
 * EnergyNetworks is told. When a different block replaces it, the contents of its items() are
 * dropped first.
 */
package dev.mcmod.hdfv.neoforge.smelting;

import com.mojang.serialization.MapCodec;

import dev.mcmod.hdfv.neoforge.material.ElectricRecipe;
import dev.mcmod.hdfv.neoforge.power.EnergyNetworks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * An electric smelter — the arc furnace or the electrolysis cell, told apart by {@link #machine}.
 * It is LIT while its {@link SmelterBlockEntity} works; right-click opens the {@link SmelterMenu}.
 */
public final class SmelterBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /** Which recipes this smelter runs. */
    public final ElectricRecipe.Machine machine;
    /**
     * The codec is kept per instance rather than as a static, because simpleCodec passes only the
     * properties and the machine has to come from somewhere else.
     */
    private final MapCodec<SmelterBlock> codec;

    public SmelterBlock(ElectricRecipe.Machine machine, BlockBehaviour.Properties properties) {
        super(properties);
        this.machine = machine;
        // The lambda captures this block's machine, so decoding gives a smelter for the same
        // machine. No block is built here; the lambda only runs when something is decoded.
        this.codec = simpleCodec(p -> new SmelterBlock(machine, p));
        // A new smelter state faces north and is unlit until placement or the entity changes it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The smelter is set to face the placer, and LIT stays false.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Both machines create the same entity type; the block tells them apart only through its
        // machine field.
        return new SmelterBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker exists on clients, and none exists for any type other than SMELTER_ENTITY.
        return level.isClientSide ? null : createTickerHelper(type, HdfvSmelting.SMELTER_ENTITY.get(),
                (l, p, s, be) -> be.tick());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu opens only for a server player when the entity at pos is a smelter. The result
        // is success either way.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof SmelterBlockEntity be) {
            // The block position is sent as extra data when the menu opens on the client.
            serverPlayer.openMenu(be, buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // The energy network is told only when the block is new here, not when one of its own
        // states replaces another.
        if (!old.is(this)) EnergyNetworks.changed(level);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved) {
        // This compares blocks, so changing LIT or FACING neither drops items nor disturbs the
        // network.
        if (!state.is(now.getBlock())) {
            if (level.getBlockEntity(pos) instanceof SmelterBlockEntity be) {
                // The items are dropped before super.onRemove runs, while the entity is still in
                // place.
                Containers.dropContents(level, pos, be.items());
            }
            // The energy network is told even when no smelter entity was found at pos.
            EnergyNetworks.changed(level);
        }
        // The base removal runs last, in every case.
        super.onRemove(state, level, pos, now, moved);
    }
}

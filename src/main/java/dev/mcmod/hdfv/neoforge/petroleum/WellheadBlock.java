/*
 * Defines the wellhead block, a short cube-like block backed by a WellheadBlockEntity. The entity
 * ticks only on the server. Using the block without sneaking opens the petroleum menu for the
 * wellhead entity, while sneaking shows the entity's status line instead. Placing a new wellhead
 * or removing one signals the pipe networks that the level changed.
 */
package dev.mcmod.hdfv.neoforge.petroleum;

import com.mojang.serialization.MapCodec;

import dev.mcmod.hdfv.neoforge.fluid.PipeNetworks;
import dev.mcmod.hdfv.neoforge.multiblock.PatternBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The wellhead that caps a well: using it opens its GUI, sneak-using it shows
 * a status line.
 */
public final class WellheadBlock extends BaseEntityBlock implements PatternBlock {

    /**
     * The codec rebuilds the block from its properties alone through the constructor, so the block
     * carries no extra serialized fields.
     */
    public static final MapCodec<WellheadBlock> CODEC = simpleCodec(WellheadBlock::new);

    /**
     * Block.box works in sixteenths of a block, so this is a 10 by 10 footprint, centred, and 14
     * of 16 tall.
     */
    private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 14, 13);

    public WellheadBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public String kind() {
        return "wellhead";
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WellheadBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker, so tick() runs only server-side; createTickerHelper also
        // yields null when the type is not the wellhead entity type.
        return level.isClientSide ? null
                : createTickerHelper(type, HdfvPetroleum.WELLHEAD_ENTITY.get(),
                        (lvl, pos, st, be) -> be.tick());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // On the client, or with no wellhead entity at this position, nothing happens apart from
        // returning the usual sided success.
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof WellheadBlockEntity tree)) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (player instanceof ServerPlayer serverPlayer && !player.isSecondaryUseActive()) {
            // The menu is titled with the block's display name.
            PetroleumMenu.open(serverPlayer, tree, state.getBlock().getName());
        } else {
            // Passing true shows the status above the hotbar rather than in chat.
            player.displayClientMessage(tree.status(), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    // Placing or removing the wellhead re-evaluates the pipe networks.
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Skipping same-block state changes means only a real placement triggers the network
        // update.
        if (!oldState.is(this)) {
            dev.mcmod.hdfv.neoforge.fluid.PipeNetworks.changed(level);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Likewise only a real removal updates networks, but super.onRemove runs either way.
        if (!newState.is(this)) {
            dev.mcmod.hdfv.neoforge.fluid.PipeNetworks.changed(level);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}

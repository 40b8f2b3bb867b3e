/*
 * Defines the fuel-fired alloy furnace as a block that faces horizontally and carries a LIT flag,
 * backed by an AlloyFurnaceBlockEntity. AlloyFurnaceBlockEntity::tick drives the server side each
 * tick. On the client, animateTick reads LIT and FACING to emit furnace particles. Right-clicking
 * on the server opens the block entity as a menu, sending the position along with it. When a
 * different block replaces the furnace, the contents of its items are spilled into the world
 * before the base removal runs.
 */
package dev.mcmod.hdfv.neoforge.material;

import com.mojang.serialization.MapCodec;

import dev.mcmod.hdfv.neoforge.machine.MachineParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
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
 * The fuel-fired alloy furnace. LIT while it burns (it glows then, see the registrar's light
 * level); right-click opens the {@link AlloyFurnaceMenu}.
 */
public final class AlloyFurnaceBlock extends BaseEntityBlock {

    /**
     * The block needs nothing beyond its properties to be rebuilt, so simpleCodec is enough.
     */
    public static final MapCodec<AlloyFurnaceBlock> CODEC = simpleCodec(AlloyFurnaceBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The furnace starts unlit. animateTick reads this flag to decide whether to show particles.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public AlloyFurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both properties get defaults here, so a state built without placement is a north-facing,
        // unlit furnace.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only FACING is set here, turned toward the placer. LIT keeps the false it got from the
        // default state.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AlloyFurnaceBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The static method reference fits the ticker's (level, pos, state, entity) shape. No
        // ticker is made on clients or for any other entity type.
        return level.isClientSide ? null
                : createTickerHelper(type, HdfvMaterials.ALLOY_FURNACE_ENTITY.get(), AlloyFurnaceBlockEntity::tick);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // This runs on the client side. When the furnace is unlit it does nothing; when lit, the
        // facing and random source go to MachineParticles.furnace.
        if (state.getValue(LIT)) MachineParticles.furnace(level, pos, state.getValue(FACING), random);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A menu opens only for a server player and only when the block entity at pos is an alloy
        // furnace. Otherwise nothing opens, yet the interaction still reports success.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof AlloyFurnaceBlockEntity be) {
            // The block position is written as extra data that goes with the menu opening to the
            // client.
            serverPlayer.openMenu(be, buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved) {
        // This compares blocks, not states, so a change of LIT or FACING drops nothing. The drop
        // happens before super.onRemove, while the block entity can still be reached at pos.
        if (!state.is(now.getBlock()) && level.getBlockEntity(pos) instanceof AlloyFurnaceBlockEntity be) {
            Containers.dropContents(level, pos, be.items);
        }
        super.onRemove(state, level, pos, now, moved);
    }
}

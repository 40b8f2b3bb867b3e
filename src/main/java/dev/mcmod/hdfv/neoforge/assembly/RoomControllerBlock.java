/*
 * Runs one kind of assembly room per block instance: each placed controller gets its own block
 * entity, which ticks only on the server. Right-clicking on the server first rescans the room and
 * then opens the controller's menu. Replacing the block with another block spills the entity's
 * drawings into the world before the block entity goes.
 */
package dev.mcmod.hdfv.neoforge.assembly;

import com.mojang.serialization.MapCodec;

import dev.mcmod.hdfv.assembly.Room;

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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The controller of one assembly {@link Room} — car factory, hangar or shipyard — set in a wall
 * of the room; its {@link #FACING} tells {@link RoomControllerBlockEntity#scan} which way the room
 * lies. Right-click scans the room and opens the {@link RoomMenu}.
 */
public final class RoomControllerBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** The kind of room this controller runs. */
    public final Room room;
    /**
     * Kept per instance because the room kind is a constructor argument rather than a block state
     * property.
     */
    private final MapCodec<RoomControllerBlock> codec;

    public RoomControllerBlock(BlockBehaviour.Properties properties, Room room) {
        super(properties);
        this.room = room;
        // The codec rebuilds the block from its properties alone, so the lambda captures this
        // controller's room to give the copy the same kind.
        this.codec = simpleCodec(p -> new RoomControllerBlock(p, room));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The controller faces back toward the player who places it. For example, a player looking
        // north places it facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RoomControllerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker. createTickerHelper returns one only when the asked type is the
        // room controller's own block entity type.
        return level.isClientSide ? null
                : createTickerHelper(type, HdfvAssembly.ROOM_CONTROLLER.get(), RoomControllerBlockEntity::tick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof RoomControllerBlockEntity be) {
            // The screen opens on a fresh scan of the room.
            be.scan();
            // The controller's position travels in the menu-opening buffer, so the menu on the
            // other side can be tied to this block.
            serverPlayer.openMenu(be, buf -> buf.writeBlockPos(pos));
        }
        // This is returned whether or not a block entity was found: success on the client and
        // consume on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved) {
        // The drawings drop only when the block becomes a different block, not on a FACING change.
        // They must drop before super.onRemove takes the block entity away.
        if (!state.is(now.getBlock()) && level.getBlockEntity(pos) instanceof RoomControllerBlockEntity be) {
            Containers.dropContents(level, pos, be.drawings);
        }
        super.onRemove(state, level, pos, now, moved);
    }
}

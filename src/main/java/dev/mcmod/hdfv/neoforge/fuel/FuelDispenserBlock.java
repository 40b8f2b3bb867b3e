/*
 * Defines the dispenser block: a horizontally facing block with a fixed centred box and a
 * FuelDispenserBlockEntity that ticks only on the server. On the server, an empty-hand use either
 * toggles fuelling through the entity (sneaking) and records a milestone, or opens the panel. A
 * fluid container moves fluid between the item and the entity's intake tank, then shows the
 * status. Placing or removing a dispenser, but not a state change within the same block, notifies
 * PipeNetworks.
 */
package dev.mcmod.hdfv.neoforge.fuel;

import com.mojang.serialization.MapCodec;

import dev.mcmod.hdfv.neoforge.fluid.PipeNetworks;
import dev.mcmod.hdfv.neoforge.petroleum.PetroleumMenu;
import dev.mcmod.hdfv.neoforge.tutorial.Milestones;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.fluids.FluidUtil;

/**
 * The fuel dispenser: it puts fuel from its intake tank into a vehicle standing nearby.
 *
 * <p>It is a {@link BaseEntityBlock} carrying a {@link FuelDispenserBlockEntity}, because fuelling
 * runs over many ticks and stops on its own, leaving a state that says why.</p>
 *
 * <p>Shift-right-click starts or stops fuelling. A fluid container empties into its intake tank.
 * Right-click opens the panel. Placing or removing it updates the pipe networks.</p>
 */
public final class FuelDispenserBlock extends BaseEntityBlock {

    /**
     * BaseEntityBlock requires a codec, and simpleCodec builds one from the properties
     * constructor.
     */
    public static final MapCodec<FuelDispenserBlock> CODEC = simpleCodec(FuelDispenserBlock::new);

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** One solid footprint, a block tall and 12 of the 16 pixels across. */
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 16, 14);

    public FuelDispenserBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // The block starts facing north, and placement overrides this.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // Faces opposite the placer's horizontal direction, so the front turns toward the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) { return RenderShape.MODEL; }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos,
                                  final CollisionContext context) {
        // The box is centred and square, so one shape serves every facing.
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new FuelDispenserBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                  final BlockEntityType<T> type) {
        // The client gets no ticker, and createTickerHelper yields null when the type is not the
        // dispenser entity.
        return level.isClientSide ? null
                : createTickerHelper(type, HdfvFuel.DISPENSER_ENTITY.get(), (lvl, pos, st, be) -> be.tick());
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        // Only the server acts, and a missing entity does nothing yet still reports success.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof FuelDispenserBlockEntity be) {
            if (player.isSecondaryUseActive()) {
                // Shift-click starts or stops fuelling without opening the screen.
                player.displayClientMessage(be.use(), true);
                // The milestone is reached on every sneak-use, whether or not fuelling started.
                Milestones.reach(player, "fuelled", "dispenser");
            } else if (player instanceof ServerPlayer sp) {
                // The panel takes the block's name as its title.
                PetroleumMenu.open(sp, be, state.getBlock().getName());
            }
        }
        // Returns SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(final ItemStack held, final BlockState state, final Level level,
                                              final BlockPos pos, final Player player, final InteractionHand hand,
                                              final BlockHitResult hit) {
        // An item with no fluid handler passes on to useWithoutItem, so holding one still toggles
        // fuelling or opens the panel.
        if (FluidUtil.getFluidHandler(held).isEmpty()
                || !(level.getBlockEntity(pos) instanceof FuelDispenserBlockEntity be)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide) {
            // Fills the item from the tank or empties it in; the tank's filter limits what is
            // accepted.
            FluidUtil.interactWithFluidHandler(player, hand, be.handler());
            // The status shows even when no fluid moved.
            player.displayClientMessage(be.status(), true);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onPlace(final BlockState state, final Level level, final BlockPos pos,
                           final BlockState oldState, final boolean moved) {
        // Only a newly placed dispenser changes the networks, not a facing change of an existing
        // one.
        if (!oldState.is(this)) PipeNetworks.changed(level);
    }

    @Override
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos,
                            final BlockState now, final boolean moved) {
        if (!now.is(this)) PipeNetworks.changed(level);
        // The super call runs after the notice and keeps the default block-entity removal.
        super.onRemove(state, level, pos, now, moved);
    }
}

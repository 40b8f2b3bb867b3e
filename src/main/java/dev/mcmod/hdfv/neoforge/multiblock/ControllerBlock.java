package dev.mcmod.hdfv.neoforge.multiblock;

import com.mojang.serialization.MapCodec;

import dev.mcmod.hdfv.neoforge.petroleum.Configurable;
import dev.mcmod.hdfv.neoforge.petroleum.PetroleumMenu;
import dev.mcmod.hdfv.neoforge.power.EnergyNetworks;
import dev.mcmod.hdfv.neoforge.tutorial.Milestones;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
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
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The one block behind every machine's controller. It only routes to its {@link ControllerBlockEntity}:
 * ticks it server-side, and on right-click checks the pattern and reports the result. The
 * machine-specific behavior lives on the entity, so this one block serves them all.
 */
public final class ControllerBlock extends BaseEntityBlock implements PatternBlock {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** The pattern kind of this controller. */
    private final String kind;
    /** The block entity factory, tied to the controller's machine-specific entity type. */
    private final Supplier<? extends BlockEntityType<? extends ControllerBlockEntity>> type;
    private final MapCodec<ControllerBlock> codec;

    public ControllerBlock(
            BlockBehaviour.Properties properties,
            String kind,
            Supplier<? extends BlockEntityType<? extends ControllerBlockEntity>> type) {
        super(properties);
        this.kind = kind;
        this.type = type;
        // The codec is built per instance because kind and entity type are not block properties;
        // rebuilding from props alone would lose them.
        this.codec = simpleCodec(props -> new ControllerBlock(props, kind, type));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public String kind() {
        return kind;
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
        // The player's horizontal direction points away from them, so its opposite makes the
        // controller face the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return type.get().create(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker at all on the client; the server ticker still skips entities that are not
        // controllers.
        return level.isClientSide ? null : (lvl, pos, st, be) -> {
            if (be instanceof ControllerBlockEntity c) {
                c.tick();
            }
        };
    }

    /**
     * Right-click with an item: let the entity use it and, if it did, show the status. Otherwise the
     * default block interaction runs.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state,
                                              Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // The client answers success without asking the entity; only the server decides whether
        // the item was used.
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        // An empty hand is never offered to use() here; it passes to the default interaction,
        // which ends in useWithoutItem.
        if (!stack.isEmpty() && level.getBlockEntity(pos) instanceof ControllerBlockEntity be && be.use(player, hand, stack)) {
            player.displayClientMessage(be.status(), true);
            return ItemInteractionResult.CONSUME;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level instanceof ServerLevel server)) {
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (level.getBlockEntity(pos) instanceof ControllerBlockEntity be) {
            // Every right-click re-checks the structure before any screen or status, so what
            // follows sees the current formed state.
            be.multiblock().check(server);
            // The form is complete the moment this check passes; anything after may return early.
            if (be.multiblock().formed() && player instanceof ServerPlayer sp) {
                Milestones.reach(sp, "formed", BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());
            }
            // The structure is always checked first; sneaking skips the screen to act on the controller itself.
            if (be instanceof Screened screened
                    && (!player.isSecondaryUseActive() && player instanceof ServerPlayer sp)) {
                screened.openScreen(sp);
                return InteractionResult.CONSUME;
            }
            // No screen but configurable: open the petroleum menu.
            if (be instanceof Configurable && !player.isSecondaryUseActive()
                    && player instanceof ServerPlayer sp) {
                PetroleumMenu.open(sp, be, state.getBlock().getName());
                return InteractionResult.CONSUME;
            }
            // Reached when sneaking, or when the entity has neither a screen nor configuration;
            // the result of use() is ignored and the status is always shown.
            be.use(player, InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.displayClientMessage(be.status(), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * A controller breaking is the whole machine coming apart: its items are dropped into the world,
     * the multiblock is dissolved and the entity is notified one last time.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change to another state of this same block, such as a new facing, is not a removal:
        // nothing drops and the multiblock stays.
        if (!newState.is(this) && level.getBlockEntity(pos) instanceof ControllerBlockEntity be) {
            for (ItemStack drop : be.drops()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), drop);
            }
            if (level instanceof ServerLevel server) {
                be.multiblock().dissolve(server);
                be.broken(server);
            }
            EnergyNetworks.changed(level);
        }
        // The parent removes the block entity once the block changes, so drops, dissolve and
        // broken() must run before it.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /** Placing a controller changes the energy networks around it. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Only a newly arrived controller counts; a state change of the same block leaves the
        // networks alone.
        if (!oldState.is(this)) {
            EnergyNetworks.changed(level);
        }
    }

    /** The controller's energy storage. */
    public static IEnergyStorage energy(ControllerBlockEntity be) {
        return be.energy();
    }
}

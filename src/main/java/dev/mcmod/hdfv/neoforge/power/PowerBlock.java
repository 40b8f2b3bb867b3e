/*
 * Defines the single block class shared by all machine housings. The kind chosen at construction
 * picks which block entity newBlockEntity creates, while facing, ticking, right-click and break
 * handling are the same for every kind. Server ticks and interactions are forwarded to the
 * PowerBlockEntity at the position. Placing or removing a block tells the energy and shaft
 * networks that they changed.
 */
package dev.mcmod.hdfv.neoforge.power;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

/**
 * One block class for every power machine housing; the block entity it creates and its behaviour
 * hang off {@link #kind}.
 */
public final class PowerBlock extends BaseEntityBlock {
    /** Machine kinds. */
    public enum Kind {
        /**
         * Declaration order is the registration and creative-tab order, and each lower-cased name
         * becomes a registry id, so renaming a constant changes its id.
         */
        BATTERY, GENERATOR,
        ELECTRIC_MOTOR,
        STEAM_ENGINE,
        TREADLE,
        ENGINE_STAND,
        /** FE source for creative play. */
        CREATIVE_POWER
    }

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public final Kind kind;

    /** Built per instance so decoded blocks keep this block's kind. */
    private final MapCodec<PowerBlock> codec;

    public PowerBlock(BlockBehaviour.Properties properties, Kind kind) {
        super(properties);
        this.kind = kind;
        this.codec = simpleCodec(p -> new PowerBlock(p, kind));
        // Default facing is NORTH; placement overrides it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // The block faces back toward the placer: a player looking north places a block facing
        // south.
        return defaultBlockState().setValue(FACING, c.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape, so without this override the
        // block would not be drawn.
        return RenderShape.MODEL; // the JSON model draws it
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The switch is exhaustive over Kind, so adding a kind fails to compile until it gets a
        // case here.
        return switch (kind) {
            case BATTERY -> new BatteryBlockEntity(pos, state);
            case GENERATOR -> new GeneratorBlockEntity(pos, state);
            case ELECTRIC_MOTOR -> new MotorBlockEntity(pos, state);
            case STEAM_ENGINE -> new SteamEngineBlockEntity(pos, state);
            case TREADLE -> new TreadleBlockEntity(pos, state);
            case ENGINE_STAND -> new EngineStandBlockEntity(pos, state);
            case CREATIVE_POWER -> new CreativePowerBlockEntity(pos, state);
        };
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
        Level level, BlockState state, BlockEntityType<T> type
    ) {
        // Only the server ticks; one ticker serves every type and calls tick on any
        // PowerBlockEntity.
        return level.isClientSide ? null : (l, p, s, be) -> {
            if (be instanceof PowerBlockEntity m) m.tick();
        };
    }

    @Override
    protected ItemInteractionResult useItemOn(
        ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
        InteractionHand hand, BlockHitResult hit
    ) {
        // The client reports success so the hand swings, and the server makes the real decision.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        // When use consumes the interaction, the status is shown and vanilla stops. Otherwise,
        // passing to the default lets vanilla call useWithoutItem for the main hand, which calls
        // use again with an empty stack.
        if (level.getBlockEntity(pos) instanceof PowerBlockEntity machine && machine.use(player, hand, stack)) {
            player.displayClientMessage(machine.status(), true);
            return ItemInteractionResult.CONSUME;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof PowerBlockEntity machine) {
            machine.use(player, InteractionHand.MAIN_HAND, ItemStack.EMPTY); // empty-handed use still reaches the machine
            // The status is shown whatever use returned.
            player.displayClientMessage(machine.status(), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // Skipped when the old state was this same block, such as a facing change, so only a real
        // placement marks the networks changed.
        if (!old.is(this)) {
            EnergyNetworks.changed(level);
            ShaftNetworks.changed(level);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved) {
        // The same rule applies on removal; contents are dropped here, before super.onRemove
        // removes the block entity.
        if (!now.is(this)) {
            EnergyNetworks.changed(level);
            ShaftNetworks.changed(level);
            var be = level.getBlockEntity(pos);
            // The stand drops its engine only when it holds one, while the steam engine always
            // passes slot 0.
            if (be instanceof EngineStandBlockEntity stand && !stand.engine().isEmpty()) {
                Containers.dropItemStack(
                    level, pos.getX(), pos.getY(), pos.getZ(), stand.engine());
            }
            if (be instanceof SteamEngineBlockEntity steam) {
                Containers.dropItemStack(
                    level, pos.getX(), pos.getY(), pos.getZ(), steam.items().getStackInSlot(0));
            }
        }
        super.onRemove(state, level, pos, now, moved);
    }
}

/*
 * Defines the controller block of one station's multiblock, with a horizontal facing and a formed
 * flag shared with member blocks. On the server its ticker drives the machine entity; on the
 * client animateTick shows particles while the entity reports itself working. Using the block
 * re-checks the multiblock, records a milestone when it is formed, and opens the machine menu with
 * the position and station ordinal written to the buffer. Breaking it drops the entity's items and
 * dissolves the multiblock before the base removal discards the entity.
 */
package dev.mcmod.hdfv.neoforge.machine;

import com.mojang.serialization.MapCodec;

import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.neoforge.multiblock.MemberBlock;
import dev.mcmod.hdfv.neoforge.multiblock.PatternBlock;
import dev.mcmod.hdfv.neoforge.tutorial.Milestones;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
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
 * A machine block for one {@link Station}, and the controller of its
 * multiblock.
 */
public final class MachineBlock extends BaseEntityBlock implements PatternBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public final Station station;
    /**
     * Each instance keeps its own codec built around its station, since a codec made from
     * properties alone could not recover which station the block serves.
     */
    private final MapCodec<MachineBlock> codec;

    @Override
    public String kind() {
        return id(station);
    }

    /**
     * The id serves as both the registry path and the pattern kind; CNC maps to
     * cnc_machining_centre, and any other station maps to its lower-case enum name, so a station
     * LATHE would give lathe.
     */
    public static String id(Station station) {
        return switch (station) {
            case CNC -> "cnc_machining_centre";
            default -> station.name().toLowerCase(Locale.ROOT);
        };
    }

    public MachineBlock(BlockBehaviour.Properties properties, Station station) {
        super(properties);
        this.station = station;
        this.codec = simpleCodec(p -> new MachineBlock(p, station));
        // New blocks start facing north and unformed until the multiblock check sets FORMED.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(FORMED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return codec;
    }

    /** Whether the multiblock is formed; shared with the member blocks. */
    public static final BooleanProperty FORMED = MemberBlock.FORMED;

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here, or setting them on the default state in the
        // constructor would throw.
        builder.add(FACING, FORMED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placing player, so a player looking south places a machine facing
        // north.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Particles only while the machine shows itself working.
        if (level.getBlockEntity(pos) instanceof MachineBlockEntity machine && machine.shownWorking()) {
            // FACING orients the particles to the machine's front, and the station picks their
            // style.
            MachineParticles.working(level, pos, station, state.getValue(FACING), random);
        }
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MachineBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks the entity; createTickerHelper returns null when the requested
        // type is not the machine entity type.
        return level.isClientSide ? null : createTickerHelper(type, HdfvMachines.MACHINE_ENTITY.get(), MachineBlockEntity::tick);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The check, milestone and menu run only on the server for a real server player, while the
        // client simply reports success.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof MachineBlockEntity be) {
            // Re-check the multiblock before opening the menu.
            if (be.multiblock() != null) {
                be.multiblock().check(serverPlayer.serverLevel());
                // A formed machine is a milestone.
                if (be.multiblock().formed()) {
                    // The milestone is tagged with the block's registry path, such as
                    // cnc_machining_centre.
                    Milestones.reach(serverPlayer, "formed",
                            BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());
                }
            }
            // The buffer order, position then station ordinal, must match what the menu
            // constructor registered through IMenuTypeExtension reads back.
            serverPlayer.openMenu(be, buf -> {
                buf.writeBlockPos(pos);
                buf.writeVarInt(station.ordinal());
            });
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Items drop only when the block is replaced by a different block, not when only its state
        // changes, such as FORMED toggling.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof MachineBlockEntity be) {
            Containers.dropContents(level, pos, be.items);
            // Removing the controller dissolves its multiblock.
            if (be.multiblock() != null && level instanceof ServerLevel server) {
                be.multiblock().dissolve(server);
            }
        }
        // The base call then removes the block entity, so the items and multiblock have to be
        // handled before it.
        super.onRemove(state, level, pos, newState, moved);
    }
}

package dev.mcmod.hdfv.neoforge.multiblock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A plain multiblock member or body block with no interaction of its own — the {@code Multiblock}
 * on the machine's controller decides whether it belongs. Its block/item models come straight from the
 * resource pack; the controller is the special {@link ControllerBlock}.
 *
 * <p>The {@code formed} blockstate marks a member of a formed machine.
 */
public class MemberBlock extends Block implements PatternBlock {

    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    private final String kind;
    private final boolean drawnWhenFormed;

    public MemberBlock(BlockBehaviour.Properties properties, String kind) {
        // Members built this way keep occluding even while formed.
        this(properties, kind, false);
    }

    /**
     * @param drawnWhenFormed whether the block stops occluding its neighbours while formed
     */
    public MemberBlock(BlockBehaviour.Properties properties, String kind, boolean drawnWhenFormed) {
        super(properties);
        this.kind = kind;
        this.drawnWhenFormed = drawnWhenFormed;
        // Members start unformed; only the multiblock sets FORMED.
        registerDefaultState(stateDefinition.any().setValue(FORMED, Boolean.FALSE));
    }

    @Override
    public String kind() {
        return kind;
    }

    /** Opted-in members have no occlusion shape while formed; otherwise the default applies. */
    @Override
    protected VoxelShape getOcclusionShape(
            BlockState state, BlockGetter level, BlockPos pos) {
        // With no occlusion shape, neighbouring faces stay rendered while the formed machine is
        // shown.
        return drawnWhenFormed && state.getValue(FORMED)
                ? Shapes.empty()
                : super.getOcclusionShape(state, level, pos);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED);
    }

    /** Breaking a member reports it to the multiblocks as removed. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Compares blocks, not states, so toggling FORMED never reports a removal; only the server
        // reports.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server) {
            Multiblocks.memberRemoved(server, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}

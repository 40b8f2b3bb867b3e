/*
 * A pipe records in six boolean state properties whether each side joins another pipe, a pump
 * lying on that side's axis, or a block offering a fluid handler to that face. All six are worked
 * out at placement, then each one is re-tested when the neighbour on that side changes. The
 * outline is the core box joined with one arm per true side, built once per state and cached.
 * Adding or removing a pipe, but not a mere state change, reports the level to PipeNetworks.
 */
package dev.mcmod.hdfv.neoforge.fluid;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * A fluid pipe. It holds nothing itself: {@link PipeNetworks#scan} walks the pipes from a pump to
 * the fluid handlers at their mouths. Its shape is a centre core with an arm per joined side
 * (re-derived in {@link #updateShape}); a pipe joins pipes, a pump on its intake and outlet, and any
 * block that handles fluid.
 */
public final class FluidPipeBlock extends Block {

    private static final Map<Direction, BooleanProperty> SIDES = PipeBlock.PROPERTY_BY_DIRECTION;
    /**
     * In pixels of a 16-pixel block, so the core is 6 pixels across and each arm runs from a core
     * face out to the block edge; the north arm, for example, spans z from 0 to 5.
     */
    private static final double LO = 5, HI = 11;
    private static final VoxelShape CORE = box(LO, LO, LO, HI, HI, HI);
    /**
     * Filled for all six directions in the static block below, so getShape finds an arm for every
     * true side.
     */
    private static final Map<Direction, VoxelShape> ARMS = new HashMap<>();

    static {
        ARMS.put(Direction.NORTH, box(LO, LO, 0, HI, HI, LO));
        ARMS.put(Direction.SOUTH, box(LO, LO, HI, HI, HI, 16));
        ARMS.put(Direction.WEST, box(0, LO, LO, LO, HI, HI));
        ARMS.put(Direction.EAST, box(HI, LO, LO, 16, HI, HI));
        ARMS.put(Direction.DOWN, box(LO, 0, LO, HI, LO, HI));
        ARMS.put(Direction.UP, box(LO, HI, LO, HI, 16, HI));
    }

    /**
     * Keyed by full state, so it holds at most 64 outlines, one for each combination of the six
     * sides.
     */
    private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();

    public FluidPipeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every side starts false, so the default state is a bare core until placement sets the
        // real joins.
        BlockState def = stateDefinition.any();
        for (BooleanProperty b : SIDES.values()) def = def.setValue(b, false);
        registerDefaultState(def);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        SIDES.values().forEach(builder::add);
    }

    /** True if the pipe at {@code pos} joins its neighbour on {@code dir}. */
    static boolean joins(LevelAccessor level, BlockPos pos, Direction dir) {
        BlockPos n = pos.relative(dir);
        BlockState s = level.getBlockState(n);
        if (s.getBlock() instanceof FluidPipeBlock) return true;
        // A pump joins only along the axis it faces, at either end; a pump facing east joins pipes
        // to its east or west but not to its north.
        if (s.getBlock() instanceof PumpBlock) return s.getValue(PumpBlock.FACING).getAxis() == dir.getAxis();
        // The capability lookup needs a Level, so in any other accessor only pipes and pumps join;
        // the side asked for is the neighbour's face that points back at this pipe.
        return level instanceof Level l
                && l.getCapability(Capabilities.FluidHandler.BLOCK, n, dir.getOpposite()) != null;
    }

    private BlockState connected(LevelAccessor level, BlockPos pos, BlockState state) {
        for (Direction d : Direction.values()) state = state.setValue(SIDES.get(d), joins(level, pos, d));
        return state;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return connected(context.getLevel(), context.getClickedPos(), defaultBlockState());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos npos) {
        // Only the side towards the changed neighbour is re-tested, and joins reads that neighbour
        // back from the level.
        return state.setValue(SIDES.get(dir), joins(level, pos, dir));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.computeIfAbsent(state, st -> {
            VoxelShape v = CORE;
            for (Direction d : Direction.values()) if (st.getValue(SIDES.get(d))) v = Shapes.or(v, ARMS.get(d));
            return v;
        });
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // Skipped when the old state was already this block, so updating a side property does not
        // report a change.
        if (!old.is(this)) PipeNetworks.changed(level);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved) {
        // Likewise skipped when the new state is still a pipe; the network is reported only when
        // the pipe is actually gone.
        if (!now.is(this)) PipeNetworks.changed(level);
        super.onRemove(state, level, pos, now, moved);
    }
}

/*
 * Defines a power cable block whose state has one boolean per side. A side is true where the
 * neighbour is another cable or exposes an energy capability on the facing side. Placement
 * computes all six sides, and each neighbour update recomputes only the side it came from. The
 * outline joins the core box with the arms of the true sides, built once per state and cached;
 * ducts use a full cube instead. Placing or removing the block bumps EnergyNetworks' topology
 * epoch so networks are discovered again.
 */
package dev.mcmod.hdfv.neoforge.power;

import dev.mcmod.hdfv.power.PowerPlant;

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
 * A power cable. Its shape is a slim centre core with an arm per connected side (the joins are
 * re-derived in {@link #updateShape}), or a full cube for a duct.
 */
public final class CableBlock extends Block {

    private static final Map<Direction, BooleanProperty> SIDES = PipeBlock.PROPERTY_BY_DIRECTION;
    public final PowerPlant.CableKind kind;
    public final boolean duct;
    private final VoxelShape core;
    private final Map<Direction, VoxelShape> arms = new HashMap<>();
    private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();

    public CableBlock(BlockBehaviour.Properties p, PowerPlant.CableKind kind) {
        this(p, kind, false);
    }

    public CableBlock(BlockBehaviour.Properties p, PowerPlant.CableKind kind, boolean duct) {
        super(p);
        this.kind = kind;
        this.duct = duct;
        // Bounds in pixels: HEAVY spans 5.5 to 10.5 (5 px thick), other kinds span 6.5 to 9.5 (3
        // px).
        double lo = kind == PowerPlant.CableKind.HEAVY ? 5.5 : 6.5, hi = 16 - lo;
        this.core = box(lo, lo, lo, hi, hi, hi);
        // Each arm runs from the core's face to the block edge on its side; north, for example,
        // covers z 0 to lo.
        arms.put(Direction.NORTH, box(lo, lo, 0, hi, hi, lo));
        arms.put(Direction.SOUTH, box(lo, lo, hi, hi, hi, 16));
        arms.put(Direction.WEST, box(0, lo, lo, lo, hi, hi));
        arms.put(Direction.EAST, box(hi, lo, lo, 16, hi, hi));
        arms.put(Direction.DOWN, box(lo, 0, lo, hi, lo, hi));
        arms.put(Direction.UP, box(lo, hi, lo, hi, 16, hi));
        // Every side starts unjoined.
        BlockState def = stateDefinition.any();
        for (BooleanProperty b : SIDES.values()) def = def.setValue(b, false);
        registerDefaultState(def);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        SIDES.values().forEach(builder::add);
    }

    /** True if this cable connects toward {@code dir} neighbour of {@code pos}. */
    static boolean joins(LevelAccessor level, BlockPos pos, Direction dir) {
        BlockPos n = pos.relative(dir);
        if (level.getBlockState(n).getBlock() instanceof CableBlock) return true;
        // Only a full Level can be asked for capabilities, so for other accessors only cable
        // neighbours count. The neighbour is queried on the face pointing back at this cable.
        return level instanceof Level l
                && l.getCapability(Capabilities.EnergyStorage.BLOCK, n, dir.getOpposite()) != null;
    }

    private BlockState connected(LevelAccessor level, BlockPos pos, BlockState state) {
        for (Direction d : Direction.values()) state = state.setValue(SIDES.get(d), joins(level, pos, d));
        return state;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        return connected(c.getLevel(), c.getClickedPos(), defaultBlockState());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos npos) {
        // Only the side the update came from is recomputed; the other sides keep their values.
        return state.setValue(SIDES.get(dir), joins(level, pos, dir));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext ctx) {
        if (duct) return Shapes.block();
        // Six booleans allow at most 64 side combinations, so the cache stays small; the
        // concurrent map lets lookups run from more than one thread.
        return shapes.computeIfAbsent(state, st -> {
            VoxelShape v = core;
            for (Direction d : Direction.values()) if (st.getValue(SIDES.get(d))) v = Shapes.or(v, arms.get(d));
            return v;
        });
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // Only a real change of block counts, so a state change such as a side flipping leaves the
        // cached networks in place.
        if (!old.is(this)) EnergyNetworks.changed(level);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved) {
        // Same check as onPlace: a state change that keeps this block is not a removal.
        if (!now.is(this)) EnergyNetworks.changed(level);
        super.onRemove(state, level, pos, now, moved);
    }
}

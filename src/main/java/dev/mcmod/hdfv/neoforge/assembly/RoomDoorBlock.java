package dev.mcmod.hdfv.neoforge.assembly;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A roll-up door panel.  Stacked panels form a column whose curtain
 * rises in five phases; all touching panels open and close together.
 */
public final class RoomDoorBlock extends Block {

    /** Where the door is heading: open or shut. */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty OPEN =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN;
    /** Travel, 0 shut … 4 fully open. */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty PHASE =
            net.minecraft.world.level.block.state.properties.IntegerProperty.create("phase", 0, 4);
    /** Topmost panel of its column, which carries the head. */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty TOP =
            net.minecraft.world.level.block.state.properties.BooleanProperty.create("top");
    /** Curtain edge relative to this panel: 0 below it, 1–4 within it
     *  by quarters, 5 above it.  Resolved by {@link #looks}. */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty EDGE =
            net.minecraft.world.level.block.state.properties.IntegerProperty.create("edge", 0, 5);
    /** Horizontal axis the curtain runs along. */
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<Direction.Axis> AXIS =
            net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_AXIS;

    /** Ticks per phase step. */
    public static final int STEP_TICKS = 8;
    /** Most pieces one door is followed to. */
    public static final int MAX = 256;
    /** Height in pixels where the top panel's head begins. */
    public static final int HEAD = 10;

    /** Lowest curtain pixel per EDGE in a lower panel; -1 when none of
     *  the curtain shows. */
    private static final int[] FOOT = {0, 0, 4, 8, 12, -1};

    /** The same for the top panel, where the curtain ends under the head. */
    private static final int[] TOP_FOOT = {0, 0, 4, 9, 9, 9};

    /** Farthest a column is followed up or down. */
    private static final int COLUMN = 32;

    /**
     * 2 axes × 2 parts (lower or top) × 6 EDGE values = 24 shapes, indexed as (axis * 2 + part) *
     * 6 + edge.
     */
    private final net.minecraft.world.phys.shapes.VoxelShape[] shapes =
            new net.minecraft.world.phys.shapes.VoxelShape[2 * 2 * 6];

    /**
     * @param curtainPx curtain depth perpendicular to the axis
     * @param headPx    head depth perpendicular to the axis
     */
    public RoomDoorBlock(BlockBehaviour.Properties properties, int curtainPx, int headPx) {
        super(properties);
        // The default state is a lone shut panel: it is the top of its column, and the curtain
        // fills it from the floor (EDGE 1).
        registerDefaultState(stateDefinition.any()
                .setValue(OPEN, false).setValue(PHASE, 0).setValue(TOP, true)
                .setValue(EDGE, 1)
                .setValue(AXIS, Direction.Axis.X));

        // Precomputed shapes, indexed by axis, top flag and edge.
        for (int axis = 0; axis < 2; axis++) {
            for (int part = 0; part < 2; part++) {
                for (int edge = 0; edge <= 5; edge++) {
                    // Example: EDGE 5 gives -1 for a lower panel (no curtain). For the top panel
                    // it gives 9, leaving a curtain strip from 9 to 10 under the head.
                    int foot = part == 1 ? TOP_FOOT[edge] : FOOT[edge];
                    int top = part == 1 ? HEAD : 16;
                    // An empty curtain shape arises when the foot is -1 or reaches the top of the
                    // available space.
                    VoxelShape shape = foot >= 0 && foot < top
                            ? box(axis, curtainPx, foot, top)
                            : Shapes.empty();
                    // The top panel always gets its head box from HEAD to 16, even when no curtain
                    // is visible.
                    shapes[(axis * 2 + part) * 6 + edge] = part == 1
                            ? Shapes.or(shape, box(axis, headPx, HEAD, 16))
                            : shape;
                }
            }
        }
    }

    private static VoxelShape box(int axis, int depth, int y0, int y1) {
        // The box is centred across the block. Example: depth 4 spans 6 to 10.
        double z0 = 8.0 - depth / 2.0;
        double z1 = 8.0 + depth / 2.0;
        // Axis 0 is X: the curtain spans the full x range and is thin in z.
        return axis == 0
                ? Block.box(0, y0, z0, 16, y1, z1)
                : Block.box(z0, y0, 0, z1, y1, 16);
    }

    @Override
    protected void createBlockStateDefinition(
            net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OPEN, PHASE, TOP, EDGE, AXIS);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
            net.minecraft.world.phys.shapes.CollisionContext context) {
        // This must use the same indexing as the constructor, with X as 0 and the TOP flag as 1.
        return shapes[((state.getValue(AXIS) == Direction.Axis.X ? 0 : 1) * 2
                + (state.getValue(TOP) ? 1 : 0)) * 6 + state.getValue(EDGE)];
    }

    /** A full block until the door is fully open. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
            net.minecraft.world.phys.shapes.CollisionContext context) {
        // Collision ignores the visual curtain: every phase below 4 blocks like a full cube.
        return state.getValue(PHASE) == 4 ? Shapes.empty() : Shapes.block();
    }

    // Skylight passes only through a fully open door.
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getValue(PHASE) == 4;
    }

    @Override
    public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        // The curtain runs across the player's view, then fits its column.
        BlockState state = defaultBlockState().setValue(AXIS,
                context.getHorizontalDirection().getClockWise().getAxis());
        return looks(state, context.getLevel(), context.getClickedPos());
    }

    /** A newly placed panel fits itself to its column. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old,
            boolean moved) {
        // Later state changes of this same panel are skipped, so the setBlock below does not
        // trigger another refit. Flag 3 also updates neighbours and clients.
        if (!old.is(this)) {
            var looks = looks(state, level, pos);
            if (looks != state) level.setBlock(pos, looks, 3);
        }
    }

    /** A neighbour changed: refit to the column. */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
            net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockPos from) {
        // Only adjacent positions trigger this call. A panel whose state changes here notifies its
        // own neighbours in turn.
        return looks(state, level, pos);
    }

    @Override
    protected boolean isRandomlyTicking(BlockState state) {
        return true;
    }

    /** Occasionally refits the panel in case its column changed unnoticed. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        var looks = looks(state, level, pos);
        // Flag 2 sends the change to clients without neighbour updates.
        if (looks != state) level.setBlock(pos, looks, 2);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // The whole connected door takes the opposite of the clicked panel's OPEN, whatever the
        // other panels hold.
        if (!level.isClientSide) setOpen(level, pos, !state.getValue(OPEN));
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Steps the phase one towards the target and reschedules until there. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int phase = state.getValue(PHASE);
        int target = state.getValue(OPEN) ? 4 : 0;
        // Already at the target, so no further tick is scheduled.
        if (phase == target) return;
        // Moves one phase per tick toward 4 (open) or 0 (shut).
        int next = phase + Integer.signum(target - phase);
        // EDGE is recomputed for the new phase, and the column's other panels refit on their own
        // ticks.
        level.setBlock(pos, looks(state.setValue(PHASE, next), level, pos), 3);
        // Four steps of STEP_TICKS make a full travel of 32 ticks.
        if (next != target) level.scheduleTick(pos, this, STEP_TICKS);
    }

    /** Fits a state to its column: top flag, curtain edge for the
     *  current phase, and axis. */
    static BlockState looks(BlockState state, BlockGetter level, BlockPos pos) {
        // Counts door panels directly below and above this one, at most COLUMN in each direction.
        int lows = 0;
        int heights = 0;
        while (lows < COLUMN && posIsDoor(level, pos.below(lows + 1))) lows++;
        while (heights < COLUMN && posIsDoor(level, pos.above(heights + 1))) heights++;
        // Curtain edge height in quarter blocks above this panel's floor.
        int quarters = 4 * (lows + heights) + 2;
        // The column is lows + heights + 1 blocks tall. The curtain foot is phase/4 of quarters,
        // rounded, minus this panel's offset. Example: in a two-panel column at phase 4, quarters
        // = 6 and the foot is 6. The lower panel gets 6 (EDGE 5, empty); the upper panel gets 2
        // (EDGE 3, curtain from 9).
        int foot = (state.getValue(PHASE) * quarters + 2) / 4 - 4 * lows;
        // A negative foot means the edge is below this panel, so the panel is fully covered. Feet
        // 0 to 3 map to EDGE 1 to 4, and 4 or more means the edge is above the panel.
        int edge = foot < 0 ? 0 : foot <= 3 ? foot + 1 : 5;
        // A panel is the top only when no door panel sits directly above it.
        return state.setValue(TOP, heights == 0).setValue(EDGE, edge)
                .setValue(AXIS, axis(level, pos, state.getValue(AXIS)));
    }

    /** Follows neighbouring doors first, then solid walls; otherwise keeps the axis. */
    static Direction.Axis axis(BlockGetter level, BlockPos pos,
            Direction.Axis was) {
        // Horizontal neighbours are counted per axis, separately for doors and for sturdy walls.
        int doorsX = 0;
        int doorsZ = 0;
        int wallsX = 0;
        int wallsZ = 0;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(side);
            boolean door = posIsDoor(level, next);
            // A neighbouring door never also counts as a wall. A wall must present a sturdy face
            // toward this panel.
            boolean wall = !door
                    && level.getBlockState(next).isFaceSturdy(level, next, side.getOpposite());
            if (side.getAxis() == Direction.Axis.X) {
                doorsX += door ? 1 : 0;
                wallsX += wall ? 1 : 0;
            } else {
                doorsZ += door ? 1 : 0;
                wallsZ += wall ? 1 : 0;
            }
        }
        // Doors decide first and walls second. On a tie in both, the current axis stays, so an
        // isolated panel keeps its placement axis.
        return doorsX != doorsZ
                ? (doorsX > doorsZ ? Direction.Axis.X : Direction.Axis.Z)
                : (wallsX != wallsZ
                        ? (wallsX > wallsZ ? Direction.Axis.X : Direction.Axis.Z)
                        : was);
    }

    private static boolean posIsDoor(BlockGetter level, BlockPos pos) {
        // Any RoomDoorBlock counts, so panels of different styles join one column and one door.
        return level.getBlockState(pos).getBlock() instanceof RoomDoorBlock;
    }

    /** All door panels connected to the start, up to {@link #MAX}. */
    public static Set<BlockPos> door(Level level, BlockPos start) {
        // Breadth-first search over all six directions, so stacked and side-by-side panels form
        // one door.
        Set<BlockPos> door = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // A start that is not a door gives an empty set.
        if (posIsDoor(level, start)) {
            door.add(start);
            queue.add(start);
        }
        // The size check runs once per polled panel, so the set can end up to five panels above
        // MAX.
        while (!queue.isEmpty() && door.size() < MAX) {
            BlockPos pos = queue.poll();
            for (Direction side : Direction.values()) {
                BlockPos next = pos.relative(side);
                if (!door.contains(next) && posIsDoor(level, next)) {
                    door.add(next);
                    queue.add(next);
                }
            }
        }
        return door;
    }

    /** Sets the target of every connected panel and starts their motion;
     *  returns the panels found. */
    public static Set<BlockPos> setOpen(net.minecraft.world.level.Level level,
            BlockPos pos, boolean open) {
        Set<BlockPos> pieces = door(level, pos);
        for (BlockPos piece : pieces) {
            BlockState state = level.getBlockState(piece);
            // Panels already heading to the target are skipped, so their motion is not restarted.
            if (state.getValue(OPEN) != open) {
                // The phase is unchanged, so only TOP and AXIS may change here; the movement
                // starts on the scheduled tick.
                level.setBlock(piece, looks(state.setValue(OPEN, open), level, piece), 3);
                // Ticks are scheduled on each panel's own block, because a door may mix styles.
                level.scheduleTick(piece, state.getBlock(), STEP_TICKS);
            }
        }
        // Plays one sound per call at the clicked position, even when every panel already had the
        // target.
        if (!pieces.isEmpty()) {
            dev.mcmod.hdfv.neoforge.sound.SoundSync.event(level,
                    net.minecraft.world.phys.Vec3.atCenterOf(pos),
                    dev.mcmod.hdfv.sound.MachineSound.Event.DOOR, 1.6);
        }
        return pieces;
    }

    /** True when every connected panel has finished opening. */
    public static boolean fullyOpen(net.minecraft.world.level.Level level, BlockPos pos) {
        Set<BlockPos> pieces = door(level, pos);
        // Where there is no door, the result is false.
        if (pieces.isEmpty()) return false;
        for (BlockPos piece : pieces) {
            // Only PHASE is checked: a panel at phase 4 counts as open even if its target is
            // already shut.
            if (level.getBlockState(piece).getValue(PHASE) != 4) return false;
        }
        return true;
    }
}

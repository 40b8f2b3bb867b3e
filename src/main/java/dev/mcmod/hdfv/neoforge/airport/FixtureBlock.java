/*
 * A lighting fixture block that nothing collides with. Its kind is set in the constructor and
 * decides both its selection box and whether it needs support below. When placed, it faces the
 * player. When the block below changes, an unsupported fixture turns into air. On the server,
 * onPlace adds the position and kind to the level's AirfieldData when a different block is
 * replaced, and onRemove drops the position when the block becomes something else. A change to
 * FACING alone does neither.
 */
package dev.mcmod.hdfv.neoforge.airport;

import dev.mcmod.hdfv.airport.Fixture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One runway, taxiway or tower-lighting fixture. Its
 * {@link Fixture.Kind} is fixed per block.
 *
 * <p>Placement registers the fixture with the level's
 * {@link AirfieldData}; removal unregisters it.
 */
public final class FixtureBlock extends Block {

    /**
     * This is the only state property. createBlockStateDefinition adds it and the constructor
     * defaults it to NORTH.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    private final Fixture.Kind kind;
    /**
     * Built once from kind and returned for every state, so FACING never rotates the box.
     */
    private final VoxelShape shape;

    public FixtureBlock(BlockBehaviour.Properties properties, Fixture.Kind kind) {
        super(properties);
        this.kind = kind;
        // Selection box per kind; fixtures have no collision.
        this.shape = switch (kind) {
            // Block.box takes sixteenths of a block, so 1..15 spans 0.0625 to 0.9375 horizontally
            // and 10 is 0.625 of a block high.
            case PAPI -> Block.box(1, 0, 1, 15, 10, 15);
            case APPROACH, APPROACH_FLASHER -> Block.box(4, 0, 4, 12, 14, 12);
            case BEACON -> Block.box(2, 0, 2, 14, 15, 14);
            // Centre-line lights are one pixel tall, so they sit almost flush with the surface.
            case RUNWAY_CENTRE, TAXI_CENTRE -> Block.box(5, 0, 5, 11, 1, 11);
            // Every other kind gets a 6 by 7 by 6 box centred on the block (5..11 horizontally,
            // 0..7 vertically).
            default -> Block.box(5, 0, 5, 11, 7, 11);
        };
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    public Fixture.Kind kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Uses the opposite of the player's horizontal direction: a player looking north places a
        // fixture facing south, back toward them.
        return defaultBlockState().setValue(FACING,
                context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level,
                                           BlockPos pos, CollisionContext context) {
        // The empty shape lets entities pass through whatever the selection box is.
        return Shapes.empty();
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Fixtures sit on a sturdy surface, except obstruction lights
        // and the beacon.
        if (kind == Fixture.Kind.BEACON || kind == Fixture.Kind.OBSTRUCTION) return true;
        // Support means a sturdy top face on the block directly below.
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only an update from below re-checks support. Because BEACON and OBSTRUCTION always pass
        // canSurvive, they are never turned into air here.
        return direction == Direction.DOWN && !canSurvive(state, level, pos)
                ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
        // Skips client levels. oldState.is(this) filters out state-only changes so the same
        // position is not added again.
        if (!oldState.is(this) && level instanceof ServerLevel server) {
            AirfieldData.of(server).addFixture(pos, kind);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (!newState.is(this) && level instanceof ServerLevel server) {
            AirfieldData.of(server).removeFixture(pos);
        }
        // Runs after unregistering, so the inherited removal handling still happens.
        super.onRemove(state, level, pos, newState, moved);
    }
}

/*
 * Defines the line shaft as a block with a single AXIS property, which picks one of three slim bar
 * shapes. Placement takes the axis of the face that was clicked. When a shaft block is first
 * placed or finally removed, ShaftNetworks.changed is called so the shaft line can be worked out
 * again.
 */
package dev.mcmod.hdfv.neoforge.power;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A length of line shaft. It carries mechanical power between the {@link ShaftEnd} machines it
 * touches; {@link ShaftNetworks} flood-fills the shaft blocks into one line. The axis is placed
 * along the face clicked and only orients the model and the slim shape.
 */
public final class ShaftBlock extends Block {

    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    /**
     * The EnumMap is filled once, with one bar per axis. Each bar is four pixels thick, from 6 to
     * 10, on the two other axes and runs the whole block along its own axis.
     */
    private static final Map<Direction.Axis, VoxelShape> SHAPES = new EnumMap<>(Direction.Axis.class);

    static {
        SHAPES.put(Direction.Axis.X, box(0, 6, 6, 16, 10, 10));
        SHAPES.put(Direction.Axis.Y, box(6, 0, 6, 10, 16, 10));
        SHAPES.put(Direction.Axis.Z, box(6, 6, 0, 10, 10, 16));
    }

    public ShaftBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Y is only the default, because placement always sets AXIS from the clicked face.
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Y));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the top or bottom face gives Y, and clicking an east or west face gives X.
        return defaultBlockState().setValue(AXIS, context.getClickedFace().getAxis());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // This lookup never returns null, because the static block puts all three axes.
        return SHAPES.get(state.getValue(AXIS));
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // A change of AXIS within the same block is ignored, so only a shaft block that is new
        // here changes the network.
        if (!old.is(this)) ShaftNetworks.changed(level);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved) {
        // The network is told only when a different block takes over. super.onRemove runs in every
        // case.
        if (!now.is(this)) ShaftNetworks.changed(level);
        super.onRemove(state, level, pos, now, moved);
    }
}

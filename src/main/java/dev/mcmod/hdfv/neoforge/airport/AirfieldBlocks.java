/*
 * Defines the airfield's blocks: a multiblock console that opens its tower's screen, a windsock
 * that carries a block entity, decorative signs and columns, wall, floor or ceiling lamps, and
 * floodlights. The console works on the server only: it resolves its multiblock controller and
 * hands the player to that controller's TowerBlockEntity. Sign and Floodlight face the placing
 * player, while the lamp's facing is the face it was clicked against, and each block's outline is
 * chosen from that facing. Floodlight is the only block here that writes shared state, registering
 * its position in the per-dimension AirfieldData when placed and dropping it when removed.
 */
package dev.mcmod.hdfv.neoforge.airport;

import com.mojang.serialization.MapCodec;

import dev.mcmod.hdfv.neoforge.multiblock.MemberBlock;
import dev.mcmod.hdfv.neoforge.multiblock.Multiblocks;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Airfield street furniture. Signs and columns are decoration.
 */
public final class AirfieldBlocks {
    /**
     * A holder for the nested block classes, never instantiated.
     */
    private AirfieldBlocks() {
    }

    /** {@link MemberBlock} + opens the multiblock's atc screen. */
    public static final class Console extends MemberBlock {
        public Console(Properties p, String role) {
            super(p, role, true);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState s, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            // Only the server resolves the controller and opens the screen, because it needs a
            // ServerLevel and a ServerPlayer; on the client the method just reports success.
            if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
                // A null controller, or a controller whose block entity is not a TowerBlockEntity,
                // means nothing opens, but the click is still consumed.
                BlockPos tower = Multiblocks.controllerOf(server, pos);
                if (tower != null && server.getBlockEntity(tower) instanceof TowerBlockEntity be) {
                    be.openScreen(sp);
                }
            }
            // In vanilla this is SUCCESS on the client, which swings the arm, and CONSUME on the
            // server, so the use never falls through to other handling.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
    }

    /** Wind indicator. */
    public static final class Windsock extends net.minecraft.world.level.block.BaseEntityBlock {
        /**
         * A 4×16×4 pixel post centred in the cell, from 6 to 10 on both X and Z.
         */
        private static final VoxelShape SHAPE = Block.box(6.0, 0.0, 6.0, 10.0, 16.0, 10.0);
        /**
         * BaseEntityBlock requires a codec, and simpleCodec rebuilds the block from its Properties
         * through this constructor.
         */
        private static final com.mojang.serialization.MapCodec<Windsock> CODEC =
                simpleCodec(Windsock::new);

        public Windsock(Properties p) {
            super(p);
        }

        @Override
        protected com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.block.BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected net.minecraft.world.level.block.RenderShape getRenderShape(BlockState s) {
            // BaseEntityBlock renders nothing by default, so without MODEL the windsock's block
            // model would not draw.
            return net.minecraft.world.level.block.RenderShape.MODEL;
        }

        @Override
        public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(BlockPos pos, BlockState s) {
            // Every windsock cell gets its own WindsockBlockEntity.
            return new WindsockBlockEntity(pos, s);
        }

        @Override
        protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
            return SHAPE;
        }
    }

    /**
     * A 12-pixel-high panel that is one block wide and 4 pixels thick, turned to follow its
     * facing.
     */
    public static final class Sign extends Block {
        public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
        /**
         * NS spans the full X width and is thin in Z, from 6 to 10; EW is the same panel turned 90
         * degrees.
         */
        private static final VoxelShape NS = Block.box(0, 0, 6, 16, 12, 10);
        private static final VoxelShape EW = Block.box(6, 0, 0, 10, 12, 16);

        public Sign(Properties p) {
            super(p);
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext c) {
            // The sign turns to face the player: a player looking north places a sign with FACING
            // south.
            return defaultBlockState().setValue(FACING, c.getHorizontalDirection().getOpposite());
        }

        @Override
        protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
            // NORTH and SOUTH lie on the Z axis, so they take the panel that is thin in Z; EAST
            // and WEST take EW.
            return s.getValue(FACING).getAxis() == Direction.Axis.Z ? NS : EW;
        }
    }

    public static final class Column extends Block {
        /**
         * A 5×16×5 pixel post centred in the cell, from 5.5 to 10.5.
         */
        private static final VoxelShape SHAPE = Block.box(5.5, 0, 5.5, 10.5, 16, 10.5);

        public Column(Properties p) {
            super(p);
        }

        @Override
        protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
            return SHAPE;
        }
    }

    /**
     * A switchable light fixture mounted on the face it was placed against.
     */
    public static final class InteriorLamp extends Block {
        /**
         * All six directions are allowed here, unlike the horizontal-only facing of Sign and
         * Floodlight, so the lamp can hang from a ceiling or sit on a floor.
         */
        public static final DirectionProperty FACING = BlockStateProperties.FACING;
        public static final BooleanProperty LIT = BlockStateProperties.LIT;
        private static final java.util.Map<Direction, VoxelShape> SHAPES;

        static {
            // tw insets the ceiling and floor plates from each edge, and td is how far the fixture
            // stands out from its mounting face.
            final double tw = 2, td = 1.5; // tile width / depth, px
            java.util.EnumMap<Direction, VoxelShape> m = new java.util.EnumMap<>(Direction.class);
            // DOWN comes from clicking the underside of a block, so the plate hangs at the top of
            // the lamp's cell, from y 14.5 to 16; UP is its mirror on the floor.
            m.put(Direction.DOWN, Block.box(tw, 16 - td, tw, 16 - tw, 16, 16 - tw));
            m.put(Direction.UP, Block.box(tw, 0, tw, 16 - tw, td, 16 - tw));
            // A NORTH-facing lamp sits north of the block it was clicked on, so its 10×8 fixture
            // lies against the cell's south side, from z 14.5 to 16.
            m.put(Direction.NORTH, Block.box(3, 4, 16 - td, 13, 12, 16));
            m.put(Direction.SOUTH, Block.box(3, 4, 0, 13, 12, td));
            m.put(Direction.WEST, Block.box(16 - td, 4, 3, 16, 12, 13));
            m.put(Direction.EAST, Block.box(0, 4, 3, td, 12, 13));
            // Each Direction gets an entry, so the lookup in getShape never returns null, and the
            // copied map is immutable.
            SHAPES = java.util.Map.copyOf(m);
        }

        public InteriorLamp(Properties p) {
            super(p);
            // New lamps start hanging from a ceiling and unlit; placement overrides only the
            // facing.
            registerDefaultState(stateDefinition.any()
                    .setValue(FACING, Direction.DOWN).setValue(LIT, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING, LIT);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext c) {
            // The clicked face becomes the facing, and LIT keeps its false default: clicking the
            // top of a floor block gives UP and the 12×12 plate lying on the floor.
            return defaultBlockState().setValue(FACING, c.getClickedFace());
        }

        @Override
        protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
            return SHAPES.get(s.getValue(FACING));
        }
    }

    /**
     * Floodlight with a plain LIT state. Placement and removal are tracked in
     * {@link AirfieldData} so the floodlights near a position can be found.
     */
    public static final class Floodlight extends Block {
        public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
        public static final BooleanProperty LIT = BlockStateProperties.LIT;
        /**
         * A 6×16×6 pixel post centred in the cell.
         */
        private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 16, 11);

        public Floodlight(Properties p) {
            super(p);
            registerDefaultState(stateDefinition.any()
                    .setValue(FACING, Direction.NORTH).setValue(LIT, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING, LIT);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext c) {
            // Faces the placing player in the same way as Sign.
            return defaultBlockState().setValue(FACING, c.getHorizontalDirection().getOpposite());
        }

        @Override
        protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
            return SHAPE;
        }

        @Override
        protected void onPlace(BlockState s, Level level, BlockPos pos, BlockState old, boolean moved) {
            // A change between two of this block's own states, such as toggling LIT, arrives with
            // old being this block, so only a real placement registers; the saved data exists on
            // the server only.
            if (!old.is(this) && level instanceof ServerLevel server) AirfieldData.of(server).addFloodlight(pos);
        }

        @Override
        protected void onRemove(BlockState s, Level level, BlockPos pos, BlockState now, boolean moved) {
            // A state change that keeps a Floodlight in place does not unregister it, and default
            // removal handling runs afterwards in every case.
            if (!now.is(this) && level instanceof ServerLevel server) AirfieldData.of(server).removeFloodlight(pos);
            super.onRemove(s, level, pos, now, moved);
        }

    }
}

/*
 * The outlet block of a unit multiblock: it owns a UnitOutletBlockEntity and reports the pattern
 * kind "unit_outlet" so structure matching can recognise it. Placing or removing the block marks
 * pipe networks as changed, and removal also reports the lost member to the multiblock tracker on
 * the server. Right-clicking on the server shows the outlet tank's contents in the action bar.
 */
package dev.mcmod.hdfv.neoforge.petroleum;

import com.mojang.serialization.MapCodec;

import dev.mcmod.hdfv.neoforge.fluid.PipeNetworks;
import dev.mcmod.hdfv.neoforge.fluid.TankBlock;
import dev.mcmod.hdfv.neoforge.multiblock.Multiblocks;
import dev.mcmod.hdfv.neoforge.multiblock.PatternBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The outlet on the unit's discharge face: its block entity holds the unit's output for pipes to
 * drain, and right-clicking shows the outlet's contents. */
public final class UnitOutletBlock extends BaseEntityBlock implements PatternBlock {
    public static final MapCodec<UnitOutletBlock> CODEC = simpleCodec(UnitOutletBlock::new);

    public UnitOutletBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public String kind() {
        // This string is what structure patterns compare against a cell's kind.
        return "unit_outlet";
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape; MODEL makes the block's model
        // render.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new UnitOutletBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The message is built only on the server, so the player sees it once.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof UnitOutletBlockEntity o) {
            player.displayClientMessage(TankBlock.contents(o.handler()), true);
        }
        // sidedSuccess returns SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // A state change within this same block is skipped; only a real placement invalidates the
        // pipe networks.
        if (!old.is(this)) PipeNetworks.changed(level);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState to, boolean moved) {
        // Only a real removal counts; super runs last, after the pipe and structure notifications.
        if (!to.is(this)) {
            PipeNetworks.changed(level);
            // Tell the structure it lost a member.
            if (level instanceof ServerLevel server) {
                Multiblocks.memberRemoved(server, pos);
            }
        }
        super.onRemove(state, level, pos, to, moved);
    }
}

/*
 * Defines the drive block of a multiblock. Its entity reports to the player which machine it
 * couples and how, and placing or removing it tells the shaft and energy networks to recompute.
 * The two boolean fields select one of three kinds: pulley, motor or numerical control. That
 * choice feeds both the pattern kind string and the chat message. On a server, removal also
 * reports the lost member to the multiblock registry before the base block cleanup runs.
 */
package dev.mcmod.hdfv.neoforge.machine;

import com.mojang.serialization.MapCodec;

import dev.mcmod.hdfv.neoforge.multiblock.Multiblocks;
import dev.mcmod.hdfv.neoforge.multiblock.PatternBlock;
import dev.mcmod.hdfv.neoforge.power.EnergyNetworks;
import dev.mcmod.hdfv.neoforge.power.ShaftNetworks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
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

/**
 * A drive: a multiblock member that couples its machine either to a shaft
 * line or, in the electric variant, to the energy network.
 */
public final class DriveBlock extends BaseEntityBlock implements PatternBlock {
    /**
     * Decoding through this codec yields an electric drive that is not numerical, since the lambda
     * passes true for electric and the two-argument constructor sets numerical to false.
     */
    public static final MapCodec<DriveBlock> CODEC =
            simpleCodec(p -> new DriveBlock(p, true));

    /**
     * True for the motor drive and for any numerical drive; false only for the pulley drive that
     * sits on a shaft line.
     */
    public final boolean electric;
    /** A numerical-control drive: always electric as well. */
    public final boolean numerical;

    /**
     * Builds a drive without numerical control, so electric alone decides between motor and
     * pulley.
     */
    public DriveBlock(BlockBehaviour.Properties properties, boolean electric) {
        this(properties, electric, false);
    }

    public DriveBlock(BlockBehaviour.Properties properties, boolean electric, boolean numerical) {
        super(properties);
        // Forcing electric on when numerical is set keeps every numerical drive electric; for
        // example, (false, true) yields electric true.
        this.electric = electric || numerical;
        this.numerical = numerical;
    }

    @Override
    public String kind() {
        // Numerical is checked first, so an NC drive reports nc_drive even though its electric
        // flag is also true; these strings match the registry ids used in HdfvMachines.
        return numerical ? "nc_drive" : electric ? "motor_drive" : "pulley_drive";
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DriveBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Only the server reads the entity and sends a message; machine() returns null off the
        // server, or when this drive is not the drive position of a formed machine.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof DriveBlockEntity be) {
            var machine = be.machine();
            // The status names the driven machine and the coupling kind, or says the drive stands
            // alone; the true flag sends it to the action bar rather than chat.
            player.displayClientMessage(machine == null
                    ? Component.translatable("hdfv.drive.alone")
                    : Component.translatable("hdfv.drive.drives", machine.getDisplayName(),
                            Component.translatable(numerical ? "hdfv.drive.numerical"
                                    : electric ? "hdfv.drive.electric" : "hdfv.drive.shaft")), true);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        // A change of state within this same block skips the network rebuild; a newly placed drive
        // can join either network, so both are marked changed.
        if (!old.is(this)) {
            ShaftNetworks.changed(level);
            EnergyNetworks.changed(level);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState now, boolean moved) {
        if (!now.is(this)) {
            ShaftNetworks.changed(level);
            EnergyNetworks.changed(level);
            // Tell the multiblock one of its members is gone.
            if (level instanceof ServerLevel server) {
                Multiblocks.memberRemoved(server, pos);
            }
        }
        // The base call removes the block entity when the block changes, so it runs after the
        // network and multiblock notifications.
        super.onRemove(state, level, pos, now, moved);
    }
}

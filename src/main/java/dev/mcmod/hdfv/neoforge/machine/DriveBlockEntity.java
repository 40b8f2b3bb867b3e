package dev.mcmod.hdfv.neoforge.machine;

import dev.mcmod.hdfv.neoforge.multiblock.Multiblocks;
import dev.mcmod.hdfv.neoforge.power.ShaftEnd;
import dev.mcmod.hdfv.power.ShaftLine;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * A drive couples its machine to the power network: on the shaft variant it
 * is an endpoint of the shaft line, offering its machine's demand when it is
 * formed and nothing when it is not. On the electric variant it is an energy
 * endpoint, forwarding what it receives to the machine.
 */
public final class DriveBlockEntity extends BlockEntity implements ShaftEnd {
    public DriveBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvMachines.DRIVE_ENTITY.get(), pos, state);
    }

    private boolean electric() {
        // Read from the current block, so an NC drive counts as electric too.
        return getBlockState().getBlock() instanceof DriveBlock drive && drive.electric;
    }

    /** The formed machine this drive couples, if it is part of one. */
    public MachineBlockEntity machine() {
        // On the client there is no multiblock lookup, so this is always null there.
        if (!(level instanceof ServerLevel server)) return null;
        var controller = Multiblocks.controllerOf(server, worldPosition);
        // Belonging to the multiblock is not enough: the machine must be formed and name this
        // exact position as its drive. Any other drive in the same structure couples nothing.
        return controller != null && server.getBlockEntity(controller) instanceof MachineBlockEntity machine
                && machine.formed() && worldPosition.equals(machine.drivePos()) ? machine : null;
    }

    // Shaft endpoint

    @Override
    public boolean onShaft() {
        return !electric();
    }

    @Override
    public ShaftLine.End lineEnd(double speed) {
        var machine = machine();
        // Unformed, the drive still offers a fixed idle end rather than null.
        return machine == null ? new ShaftLine.End(0, 0, 0.5) : machine.lineEnd(speed);
    }

    @Override
    public void settle(double speed, double driveWatts, double machineWatts, double standLoadWatts) {
        var machine = machine();
        // When not coupled, the settled values are dropped.
        if (machine != null) machine.settle(speed, driveWatts, machineWatts, standLoadWatts);
    }

    // Energy endpoint

    public IEnergyStorage energy() {
        // A fresh wrapper per call. The target is resolved on every access, so forming or
        // dissolving takes effect without re-registering the capability.
        return new IEnergyStorage() {
            private IEnergyStorage target() {
                var machine = electric() ? machine() : null;
                return machine == null ? null : machine.energy();
            }
            @Override public int receiveEnergy(int maxReceive, boolean simulate) {
                var target = target();
                return target == null ? 0 : target.receiveEnergy(maxReceive, simulate);
            }
            // Receive only: a drive never hands energy back out.
            @Override public int extractEnergy(int maxExtract, boolean simulate) { return 0; }
            @Override public int getEnergyStored() {
                var target = target();
                return target == null ? 0 : target.getEnergyStored();
            }
            @Override public int getMaxEnergyStored() {
                var target = target();
                return target == null ? 0 : target.getMaxEnergyStored();
            }
            @Override public boolean canExtract() { return false; }
            // An electric drive reports it can receive even when unformed, but receiveEnergy then
            // takes 0.
            @Override public boolean canReceive() { return electric(); }
        };
    }

}

/*
 * Provides a creative power source whose FE handler hands out any non-negative amount asked of it,
 * simulated or not. It refuses all input and reports a fixed ENDLESS level. Each tick it runs the
 * attached network through EnergyNetworks.
 */
package dev.mcmod.hdfv.neoforge.power;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The creative source: an FE supply whose extract side gives whatever is asked, so the network
 * pulls as much as its cables carry. Cannot be inserted into.
 */
public final class CreativePowerBlockEntity extends PowerBlockEntity {

    public CreativePowerBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvPower.CREATIVE_ENTITY.get(), pos, state);
    }

    private final IEnergyStorage endless = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int toi, boolean simulate) {
            return 0;
        }

        @Override
        public int extractEnergy(int toi, boolean simulate) {
            // No charge is tracked, so a network's simulated Integer.MAX_VALUE request returns
            // that full value, which EnergyNetworks trims to ENDLESS (1,000,000) in its offer.
            return Math.max(toi, 0);
        }

        @Override
        public int getEnergyStored() {
            return EnergyNetworks.ENDLESS;
        }

        @Override
        public int getMaxEnergyStored() {
            return EnergyNetworks.ENDLESS;
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            // Not receiving keeps it out of the network's consumer list.
            return false;
        }
    };

    public IEnergyStorage energy() {
        return endless;
    }

    @Override
    public void tick() {
        if (level != null) EnergyNetworks.tick(level, worldPosition);
    }

    @Override
    public Component status() {
        return Component.translatable("hdfv.power.creative");
    }
}

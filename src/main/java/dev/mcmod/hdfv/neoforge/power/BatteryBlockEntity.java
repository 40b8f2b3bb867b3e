/*
 * Holds a battery's charge as a joule count and exposes it as FE through one inner handler.
 * Inserts turn FE into joules using the charge efficiency, and extracts turn joules into FE using
 * the discharge efficiency. Both directions are capped by a per-tick FE limit, tracked by separate
 * counters that roll() clears when the game time moves on. Each tick asks EnergyNetworks to run
 * the attached network, which calls back into the handler.
 */
package dev.mcmod.hdfv.neoforge.power;

import dev.mcmod.aerocore.api.power.Battery;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.power.PowerPlant;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.IEnergyStorage;

/**
 * The stored-charge battery: keeps its charge in joules, with charge/discharge efficiency and a
 * per-tick power limit, and exposes it as an FE face.
 */
public final class BatteryBlockEntity extends PowerBlockEntity {

    private final Battery battery = PowerPlant.BATTERY;
    /**
     * Charge in joules, kept within 0..capacity by setStoredJ and by the room check on insert;
     * every FE figure the handler reports is derived from it on demand.
     */
    private double storedJ;
    // Game tick the per-tick in/out counters belong to.
    private long tickOf = Long.MIN_VALUE;
    /**
     * Separate in and out counters let the battery take up to perTick() FE and also give up to
     * perTick() FE within the same game tick.
     */
    private int inThisTick;
    private int outThisTick;

    public BatteryBlockEntity(BlockPos pos, BlockState state) {
        super(HdfvPower.BATTERY_ENTITY.get(), pos, state);
    }

    private int perTick() {
        return (int) Math.floor(fePerTick(battery.maxPowerW()));
    }

    /**
     * Clears the counters on the first call in a new game tick; with no level the time reads as 0,
     * so after that first call they never clear.
     */
    private void roll() {
        long now = level == null ? 0 : level.getGameTime();
        if (now != tickOf) { tickOf = now; inThisTick = 0; outThisTick = 0; }
    }

    /** Marks a battery's energy handler so networks treat it as storage. */
    public interface Store {
    }

    private final class Handler implements IEnergyStorage, Store {
        @Override
        public int receiveEnergy(int toi, boolean simulate) {
            roll();
            double j = HdfvConfig.joulesPerFE();
            // FE that still fits: capacity 1000 J, 400 J stored, 2 J per FE and charge efficiency
            // 0.5 give floor(600 / 1.0) = 600 FE.
            int room = (int) Math.floor((battery.capacityJ() - storedJ) / (j * battery.chargeEfficiency()));
            // Takes the smallest of the request, the room and what is left of this tick's limit;
            // max(0, …) turns a negative request into 0.
            int n = Math.max(0, Math.min(toi, Math.min(room, perTick() - inThisTick)));
            if (!simulate && n > 0) {
                storedJ += n * j * battery.chargeEfficiency();
                inThisTick += n;
                setChanged();
            }
            return n;
        }

        @Override
        public int extractEnergy(int toi, boolean simulate) {
            roll();
            double j = HdfvConfig.joulesPerFE();
            // Deliverable FE after losses: 1000 J stored, efficiency 0.8 and 2 J per FE give
            // floor(800 / 2) = 400 FE.
            int has = (int) Math.floor(storedJ * battery.dischargeEfficiency() / j);
            int n = Math.max(0, Math.min(toi, Math.min(has, perTick() - outThisTick)));
            if (!simulate && n > 0) {
                // Each FE costs j / efficiency joules, so more charge leaves than the FE
                // delivered; the floor at 0 absorbs rounding.
                storedJ = Math.max(0, storedJ - n * j / battery.dischargeEfficiency());
                outThisTick += n;
                setChanged();
            }
            return n;
        }

        @Override
        public int getEnergyStored() {
            return (int) Math.floor(storedJ * battery.dischargeEfficiency() / HdfvConfig.joulesPerFE());
        }

        @Override
        public int getMaxEnergyStored() {
            return (int) Math.floor(battery.capacityJ() * battery.dischargeEfficiency() / HdfvConfig.joulesPerFE());
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    }

    /**
     * energy() returns this one instance every time, so its per-tick counters cover all callers
     * and repeated lookups compare equal in a set.
     */
    private final Handler store = new Handler();

    public IEnergyStorage energy() {
        return store;
    }

    public double storedJ() {
        return storedJ;
    }

    /** Sets the stored charge, clamped to the capacity. */
    public void setStoredJ(double joules) {
        this.storedJ = Math.clamp(joules, 0, battery.capacityJ());
        setChanged();
    }

    public double capacityJ() {
        return battery.capacityJ();
    }

    @Override
    public void tick() {
        if (level != null) EnergyNetworks.tick(level, worldPosition);
    }

    @Override
    public Component status() {
        return Component.translatable("hdfv.power.battery",
                String.format(Locale.ROOT, "%.1f", storedJ / 3.6e6),
                String.format(Locale.ROOT, "%.0f", battery.capacityJ() / 3.6e6));
    }

    @Override
    protected void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putDouble("storedJ", storedJ);
    }

    @Override
    protected void load(CompoundTag tag, HolderLookup.Provider registries) {
        storedJ = tag.getDouble("storedJ");
    }
}

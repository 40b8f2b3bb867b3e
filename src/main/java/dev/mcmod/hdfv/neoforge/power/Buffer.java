package dev.mcmod.hdfv.neoforge.power;

import net.neoforged.neoforge.energy.EnergyStorage;

/** An {@link EnergyStorage} that reports mutations through a callback. */
public class Buffer extends EnergyStorage {

    private final Runnable changed;

    /** @param changed invoked when the stored amount moves. */
    public Buffer(int capacityFe, int maxReceive, int maxExtract, Runnable changed) {
        // Capacity is at least 1 FE, so a zero or negative setting still gives a working store.
        super(Math.max(capacityFe, 1), maxReceive, maxExtract);
        this.changed = changed;
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        int r = super.receiveEnergy(toReceive, simulate);
        // Only real, nonzero transfers run the callback; simulations never do.
        if (r > 0 && !simulate) changed.run();
        return r;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        int r = super.extractEnergy(toExtract, simulate);
        if (r > 0 && !simulate) changed.run();
        return r;
    }

    /** Forced draw, bypassing the transfer limits. */
    public int use(int fe) {
        // Takes at most what is held; a negative request moves nothing.
        int n = Math.clamp(fe, 0, energy);
        energy -= n;
        if (n > 0) changed.run();
        return n;
    }

    /** Forced add, bypassing the transfer limits. */
    public int add(int fe) {
        int n = Math.clamp(fe, 0, capacity - energy);
        energy += n;
        if (n > 0) changed.run();
        return n;
    }

    /** Room left, in FE. */
    public int room() {
        return capacity - energy;
    }

    /** Sets the stored FE, clamped, without reporting a change. */
    public void set(int fe) {
        // Unlike add and use, this never runs the callback.
        this.energy = Math.clamp(fe, 0, capacity);
    }
}

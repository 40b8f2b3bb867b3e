/*
 * Keeps one block's hydrogen tank, lets liquid hydrogen boil away on server ticks, and joins
 * vertically adjacent tanks of the same store into one fluid handler. The block's store picks both
 * the capacity and the fluid filter. tick() banks fractional boil-off in a double and drains only
 * whole litres. stack() walks down to the lowest matching tank and then collects upward, and
 * Column relies on that bottom-up order: it fills from the first entry, drains from the last, and
 * checks validity against the first tank's filter and the lowest non-empty tank's fluid.
 */
package dev.mcmod.hdfv.neoforge.fluid;

import dev.mcmod.hdfv.fluid.HdfvFluids;
import dev.mcmod.hdfv.fluid.HydrogenStorage;
import dev.mcmod.hdfv.neoforge.HdfvConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * A stored hydrogen tank, holding its contents in its own {@link FluidTank}. Liquid hydrogen in it
 * boils off slowly.
 *
 * <p>A column of the same tank type is one reservoir: {@link #column()} aggregates it, filling from
 * the bottom up and draining from the top down. Which fluids it accepts is decided by the lowest
 * tank.</p>
 */
public final class TankBlockEntity extends BlockEntity {

    private final HydrogenStorage.Store store;
    final FluidTank tank;

    /** Boil-off accrued below one whole litre — boil-off is slow, so ticks bank it fractionally. */
    private double boiled;

    public TankBlockEntity(final BlockPos pos, final BlockState state) {
        super(HdfvFluidRegistry.TANK_ENTITY.get(), pos, state);
        // A state whose block is not a TankBlock falls back to the TANK store.
        store = state.getBlock() instanceof TankBlock b ? b.store() : HydrogenStorage.Store.TANK;
        // Capacity by store: cylinders 500, cryogenic tank 800, anything else 1000.
        final int litres = switch (store) {
            case CYLINDERS -> 500;
            case CRYOGENIC_TANK -> 800;
            default -> 1_000;
        };
        // The filter asks HydrogenStorage whether this store takes the fluid's id, and every
        // content change marks the entity dirty so the tank is saved.
        tank = new FluidTank(litres, f -> HydrogenStorage.takes(store, HdfvFluidRegistry.id(f.getFluid()))) {
            @Override protected void onContentsChanged() { setChanged(); }
        };
    }

    public FluidStack fluid() { return tank.getFluid(); }

    public HydrogenStorage.Store store() { return store; }

    /** Server tick — only liquid hydrogen boils. */
    void tick() {
        if (tank.isEmpty() || tank.getFluid().getFluid() != HdfvFluidRegistry.fluid("liquid_hydrogen")) return;
        // Capacity goes in as cubic metres (1000 L is 1.0), so rate times seconds per tick is the
        // mass lost this tick.
        final double kg = HydrogenStorage.boilOffKgPerS(store, tank.getCapacity() / 1000.0)
                * HdfvConfig.workSecondsPerTick();
        // Mass over density gives cubic metres, and times 1000 gives litres.
        boiled += kg / HdfvFluids.of("liquid_hydrogen").densityKgPerM3() * 1_000;
        final int whole = (int) Math.floor(boiled);
        if (whole > 0) {
            // Subtracts what was actually drained, not `whole`, so a shortfall stays banked.
            boiled -= tank.drain(whole, IFluidHandler.FluidAction.EXECUTE).getAmount();
            // Clears the bank once dry, so fresh fluid does not lose a backlog at once.
            if (tank.isEmpty()) boiled = 0;
        }
    }

    /** Same-store tanks stacked with this one, bottom-up. */
    List<TankBlockEntity> stack() {
        final List<TankBlockEntity> out = new ArrayList<>();
        // With no level, the column is just this tank.
        if (level == null) { out.add(this); return out; }
        BlockPos p = worldPosition;
        while (level.getBlockEntity(p.below()) instanceof TankBlockEntity lower && lower.store == store) p = p.below();
        // Collects upward, including this tank, until the first gap or different store.
        while (level.getBlockEntity(p) instanceof TankBlockEntity upper && upper.store == store) {
            out.add(upper);
            p = p.above();
        }
        return out;
    }

    /** The whole column as one handler, seen as a single tank. */
    public IFluidHandler column() { return new Column(stack()); }

    private static final class Column implements IFluidHandler {
        private final List<TankBlockEntity> tanks;

        Column(final List<TankBlockEntity> tanks) { this.tanks = tanks; }

        /**
         * Returns the lowest non-empty tank's own stack, not a copy.
         */
        private FluidStack held() {
            for (final TankBlockEntity t : tanks) if (!t.tank.isEmpty()) return t.tank.getFluid();
            return FluidStack.EMPTY;
        }

        /**
         * Reports a single tank, so the index argument below is ignored.
         */
        @Override public int getTanks() { return 1; }

        @Override public FluidStack getFluidInTank(final int i) {
            final FluidStack h = held();
            if (h.isEmpty()) return FluidStack.EMPTY;
            int n = 0;
            // Example: tanks holding 800 and 300 give 1100 of the held fluid.
            for (final TankBlockEntity t : tanks) n += t.tank.getFluidAmount();
            return h.copyWithAmount(n);
        }

        @Override public int getTankCapacity(final int i) {
            int n = 0;
            for (final TankBlockEntity t : tanks) n += t.tank.getCapacity();
            return n;
        }

        @Override public boolean isFluidValid(final int i, final FluidStack s) {
            final FluidStack h = held();
            // The bottom tank's filter decides, and a stack must match what is held, so the column
            // never mixes fluids.
            return tanks.getFirst().tank.isFluidValid(s)
                    && (h.isEmpty() || FluidStack.isSameFluidSameComponents(h, s));
        }

        @Override public int fill(final FluidStack s, final FluidAction action) {
            if (s.isEmpty() || !isFluidValid(0, s)) return 0;
            int left = s.getAmount();
            for (final TankBlockEntity t : tanks) {
                if (left <= 0) break;
                // Example: two 1000 tanks, the bottom holding 800, filled with 500: the bottom
                // takes 200, the next 300, and 500 is returned.
                left -= t.tank.fill(s.copyWithAmount(left), action);
            }
            return s.getAmount() - left;
        }

        @Override public FluidStack drain(final FluidStack s, final FluidAction action) {
            final FluidStack h = held();
            // Drains only when the requested fluid matches the held one, then by amount.
            if (s.isEmpty() || h.isEmpty() || !FluidStack.isSameFluidSameComponents(h, s)) return FluidStack.EMPTY;
            return drain(s.getAmount(), action);
        }

        @Override public FluidStack drain(final int amount, final FluidAction action) {
            final FluidStack h = held().copy(); // held() is the lowest non-empty tank's own stack, which the drain below may shrink
            if (amount <= 0 || h.isEmpty()) return FluidStack.EMPTY;
            int left = amount;
            // Top-down. Example: bottom 1000 and top 300, draining 500: the top gives 300, the
            // bottom 200.
            for (int i = tanks.size() - 1; i >= 0 && left > 0; i--) left -= tanks.get(i).tank.drain(left, action).getAmount();
            return h.copyWithAmount(amount - left);
        }
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The tank and the banked boil-off are saved together, so a fractional litre survives
        // reloading.
        tank.writeToNBT(registries, tag);
        tag.putDouble("boiled", boiled);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        tank.readFromNBT(registries, tag);
        // A missing key reads as 0.
        boiled = tag.getDouble("boiled");
    }
}

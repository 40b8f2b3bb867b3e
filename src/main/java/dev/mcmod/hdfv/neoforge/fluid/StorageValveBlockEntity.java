package dev.mcmod.hdfv.neoforge.fluid;

import dev.mcmod.hdfv.fluid.HdfvFluids;
import dev.mcmod.hdfv.fluid.HydrogenStorage;
import dev.mcmod.hdfv.neoforge.HdfvConfig;
import dev.mcmod.hdfv.neoforge.multiblock.Multiblock;
import dev.mcmod.hdfv.neoforge.multiblock.Multiblocks;
import dev.mcmod.hdfv.structure.Structures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/**
 * The block entity of one {@link StorageValveBlock}: it owns the {@link Multiblock}
 * and, once the tank pattern is formed, holds the whole tank's fluid.
 *
 * The capacity comes from the matched pattern ({@link Structures#storageLitres});
 * the tank accepts only what {@link HydrogenStorage} allows for the storage tank.
 * Stored liquid hydrogen boils off at the storage tank's rate.
 */
public final class StorageValveBlockEntity extends BlockEntity implements Multiblocks.Holder {

    private final Multiblock multiblock;
    /**
     * Starts at capacity 0, so it holds nothing until a formed pattern sets a size. The validator
     * applies to every fill.
     */
    final FluidTank tank = new FluidTank(0,
            f -> HydrogenStorage.takes(HydrogenStorage.Store.STORAGE_TANK,
                    HdfvFluidRegistry.id(f.getFluid()))) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };
    /**
     * Not saved, so a fraction below 1 mB is dropped on reload.
     */
    private double boiled; // carried fractional mB of boil-off

    public StorageValveBlockEntity(BlockPos pos, BlockState s) {
        super(HdfvFluidRegistry.VALVE_ENTITY.get(), pos, s);
        this.multiblock = new Multiblock(Structures.STORAGE_TANK, pos);
    }

    @Override
    public Multiblock multiblock() {
        return multiblock;
    }

    public void tick() {
        if (!(level instanceof ServerLevel server)) return;
        // Formation before the multiblock tick, compared after it to detect a change in either
        // direction.
        boolean was = multiblock.formed();
        multiblock.tick(server);
        if (multiblock.formed()) {
            // Capacity follows the matched pattern; contents above it are cut.
            int litres = Structures.storageLitres(multiblock.match());
            // Updated only on change, so an unchanged pattern does not mark the entity changed
            // every tick.
            if (tank.getCapacity() != litres) {
                tank.setCapacity(litres);
                // Shrinking the pattern discards the surplus fluid.
                if (tank.getFluidAmount() > litres)
                    tank.setFluid(tank.getFluid().copyWithAmount(litres));
                setChanged();
            }
        }
        // A new epoch makes pumps rescan, so a tank that forms or breaks joins or leaves their
        // networks.
        if (was != multiblock.formed()) PipeNetworks.changed(level);

        // Stored liquid hydrogen boils off; fractions carry over and reset once empty.
        if (!tank.isEmpty() && tank.getFluid().getFluid() == HdfvFluidRegistry.fluid("liquid_hydrogen")) {
            // Capacity is in mB, so /1000 gives m³: 64000 mB is 64 m³.
            double kg = HydrogenStorage.boilOffKgPerS(HydrogenStorage.Store.STORAGE_TANK,
                    tank.getCapacity() / 1000.0)
                    * HdfvConfig.workSecondsPerTick();
            // kg divided by density gives m³, and ×1000 gives mB. For example, 0.007 kg at 70
            // kg/m³ is 0.1 mB, so about ten ticks pass before 1 mB drains.
            boiled += kg / HdfvFluids.of("liquid_hydrogen").densityKgPerM3() * 1000;
            int whole = (int) Math.floor(boiled);
            if (whole > 0) {
                // Subtracting what was actually drained keeps any shortfall as carry. Emptying the
                // tank clears it.
                boiled -= tank.drain(whole, IFluidHandler.FluidAction.EXECUTE).getAmount();
                if (tank.isEmpty()) boiled = 0;
            }
        }
    }

    /**
     * The tank as seen by pipes, pumps and containers. Closed unless the
     * multiblock is formed and has capacity.
     */
    public IFluidHandler handler() {
        // A new view on each call, backed by the same tank.
        return new IFluidHandler() {
            private boolean open() {
                return multiblock.formed() && tank.getCapacity() > 0;
            }

            @Override
            public int getTanks() {
                return 1;
            }

            // Reads stay visible while closed, so an unformed tank still reports contents. Only
            // fills and drains are gated.
            @Override
            public FluidStack getFluidInTank(int i) {
                return tank.getFluid();
            }

            @Override
            public int getTankCapacity(int i) {
                return tank.getCapacity();
            }

            @Override
            public boolean isFluidValid(int i, FluidStack s) {
                return open() && tank.isFluidValid(s);
            }

            @Override
            public int fill(FluidStack s, FluidAction a) {
                return open() ? tank.fill(s, a) : 0;
            }

            @Override
            public FluidStack drain(FluidStack s, FluidAction a) {
                return open() ? tank.drain(s, a) : FluidStack.EMPTY;
            }

            @Override
            public FluidStack drain(int n, FluidAction a) {
                return open() ? tank.drain(n, a) : FluidStack.EMPTY;
            }
        };
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tank.writeToNBT(registries, tag);
        tag.putInt("capacity", tank.getCapacity());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Capacity is restored before the fluid is read. A missing or negative saved value gives
        // 0.
        tank.setCapacity(java.lang.Math.max(tag.getInt("capacity"), 0));
        tank.readFromNBT(registries, tag);
    }
}

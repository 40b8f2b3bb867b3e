package dev.mcmod.hdfv.neoforge.petroleum;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

/** The unit's output buffer: a tank of {@link #LITRES} that the unit fills directly; pipes drain
 * it through {@link #handler()}. */
public final class UnitOutletBlockEntity extends BlockEntity {
    public static final int LITRES = 4000;
    /**
     * Marking dirty on every change keeps the tank contents in the saved data.
     */
    final FluidTank tank = new FluidTank(LITRES) {
        @Override
        protected void onContentsChanged() {
            UnitOutletBlockEntity.this.setChanged();
        }
    };

    public UnitOutletBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) HdfvRefinery.OUTLET_ENTITY.get(), pos, state);
    }

    public FluidStack fluid() {
        return tank.getFluid();
    }

    /** How much of this fluid the tank could still take. */
    public int room(FluidStack resource) {
        // Simulates filling a full LITRES of this fluid, so the answer is the free space for it.
        // It is 0 while a different fluid is inside; with 1500 of the same fluid it is 2500.
        return tank.fill(resource.copyWithAmount(LITRES), IFluidHandler.FluidAction.SIMULATE);
    }

    /** Fills the tank with the unit's output; returns the amount taken. */
    public int put(FluidStack resource) {
        // May take less than offered; the caller keeps the rest.
        return tank.fill(resource, IFluidHandler.FluidAction.EXECUTE);
    }

    /** Drains only: pipes can take from the outlet but not push into it. */
    public IFluidHandler handler() {
        // A new wrapper over the same tank on each call. fill always returns 0 and isFluidValid is
        // false, so nothing can be pushed in; drains go straight to the tank.
        return new IFluidHandler() {
            public int getTanks() { return 1; }
            public FluidStack getFluidInTank(int i) { return tank.getFluid(); }
            public int getTankCapacity(int i) { return LITRES; }
            public boolean isFluidValid(int i, FluidStack stack) { return false; }
            public int fill(FluidStack resource, FluidAction action) { return 0; }
            public FluidStack drain(FluidStack resource, FluidAction action) {
                return tank.drain(resource, action);
            }
            public FluidStack drain(int maxDrain, FluidAction action) { return tank.drain(maxDrain, action); }
        };
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The tank is written into the entity's own tag, and loadAdditional reads it back from
        // there.
        tank.writeToNBT(registries, tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        tank.readFromNBT(registries, tag);
    }
}

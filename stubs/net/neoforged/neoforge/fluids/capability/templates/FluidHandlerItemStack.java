// Stand-in for NeoForge's FluidHandlerItemStack: an item's single tank, kept in a data component of the stack.
package net.neoforged.neoforge.fluids.capability.templates;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/**
 * Keeps one tank in a data component of the stack, reading a copy on each call and writing the
 * whole content back on change. Only a stack of exactly one item fills or drains, and draining
 * everything removes the component rather than storing an empty value.
 */
public class FluidHandlerItemStack implements IFluidHandlerItem {
    protected final Supplier<DataComponentType<SimpleFluidContent>> componentType;
    protected ItemStack container;
    protected int capacity;

    public FluidHandlerItemStack(Supplier<DataComponentType<SimpleFluidContent>> componentType, ItemStack container, int capacity) {
        this.componentType = componentType;
        this.container = container;
        this.capacity = capacity;
    }

    @Override public ItemStack getContainer() { return container; }

    public FluidStack getFluid() { return container.getOrDefault(componentType, SimpleFluidContent.EMPTY).copy(); }

    protected void setFluid(FluidStack fluid) { container.set(componentType, SimpleFluidContent.copyOf(fluid)); }

    protected void setContainerToEmpty() { container.remove(componentType); }

    public boolean canFillFluidType(FluidStack fluid) { return true; }

    public boolean canDrainFluidType(FluidStack fluid) { return true; }

    @Override public int getTanks() { return 1; }
    @Override public FluidStack getFluidInTank(int tank) { return getFluid(); }
    @Override public int getTankCapacity(int tank) { return capacity; }
    @Override public boolean isFluidValid(int tank, FluidStack stack) { return canFillFluidType(stack); }

    /** Only a single item holds fluid; the amount is limited by the free capacity. */
    @Override
    public int fill(FluidStack resource, FluidAction action) {
        if (container.getCount() != 1 || resource.isEmpty() || !canFillFluidType(resource)) return 0;
        FluidStack here = getFluid();
        if (!here.isEmpty() && !FluidStack.isSameFluidSameComponents(here, resource)) return 0;
        int n = Math.min(capacity - here.getAmount(), resource.getAmount());
        if (n > 0 && action.execute()) setFluid(resource.copyWithAmount(here.getAmount() + n));
        return Math.max(0, n);
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        if (resource.isEmpty() || !FluidStack.isSameFluidSameComponents(resource, getFluid())) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        if (container.getCount() != 1 || maxDrain <= 0) return FluidStack.EMPTY;
        FluidStack here = getFluid();
        if (here.isEmpty() || !canDrainFluidType(here)) return FluidStack.EMPTY;
        int n = Math.min(here.getAmount(), maxDrain);
        if (action.execute()) {
            if (n == here.getAmount()) setContainerToEmpty();
            else setFluid(here.copyWithAmount(here.getAmount() - n));
        }
        return here.copyWithAmount(n);
    }
}

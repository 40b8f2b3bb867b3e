// Stand-in for NeoForge's RangedWrapper: a window onto slots min..max-1 of another handler.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * Shifts each slot by min onto the inner handler, with slots outside the window acting empty;
 * unlike NeoForge, this stub's constructor accepts a max not above min.
 */
public class RangedWrapper implements IItemHandlerModifiable {
    private final IItemHandlerModifiable inner;
    private final int min;
    private final int max;

    public RangedWrapper(IItemHandlerModifiable inner, int min, int maxExclusive) {
        this.inner = inner;
        this.min = min;
        this.max = maxExclusive;
    }

    private boolean in(int slot) { return slot >= 0 && slot < max - min; }

    @Override public int getSlots() { return max - min; }
    @Override public ItemStack getStackInSlot(int slot) { return in(slot) ? inner.getStackInSlot(slot + min) : ItemStack.EMPTY; }
    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return in(slot) ? inner.insertItem(slot + min, stack, simulate) : stack; }
    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return in(slot) ? inner.extractItem(slot + min, amount, simulate) : ItemStack.EMPTY; }
    @Override public void setStackInSlot(int slot, ItemStack stack) { if (in(slot)) inner.setStackInSlot(slot + min, stack); }
    @Override public int getSlotLimit(int slot) { return in(slot) ? inner.getSlotLimit(slot + min) : 0; }
    @Override public boolean isItemValid(int slot, ItemStack stack) { return in(slot) && inner.isItemValid(slot + min, stack); }
}

// Stand-in for NeoForge's ItemHandlerHelper: inserting into a handler, stacking onto equal stacks first.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {}

    /** Inserts into slots holding the same item first, then anywhere; returns what is left. */
    public static ItemStack insertItemStacked(IItemHandler h, ItemStack stack, boolean simulate) {
        if (h == null || stack.isEmpty()) return stack;
        if (!stack.isStackable()) return insertItem(h, stack, simulate);
        for (int i = 0; i < h.getSlots() && !stack.isEmpty(); i++) {
            if (ItemStack.isSameItemSameComponents(h.getStackInSlot(i), stack)) stack = h.insertItem(i, stack, simulate);
        }
        for (int i = 0; i < h.getSlots() && !stack.isEmpty(); i++) {
            if (h.getStackInSlot(i).isEmpty()) stack = h.insertItem(i, stack, simulate);
        }
        return stack;
    }

    /** Inserts slot by slot; returns what is left. */
    public static ItemStack insertItem(IItemHandler h, ItemStack stack, boolean simulate) {
        for (int i = 0; i < h.getSlots() && !stack.isEmpty(); i++) stack = h.insertItem(i, stack, simulate);
        return stack;
    }
}

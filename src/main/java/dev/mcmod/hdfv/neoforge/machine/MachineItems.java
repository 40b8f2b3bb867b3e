/*
 * Exposes a machine's container to automation as one flat slot list: consumables, then inputs,
 * then outputs. Inserts pass isItemValid and merge up to a full stack, while only outputs give
 * items back. In-place changes call setChanged on the block entity.
 */
package dev.mcmod.hdfv.neoforge.machine;

import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.neoforge.HdfvRegistry;
import dev.mcmod.hdfv.neoforge.machining.HdfvMachining;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** Item handler over a machine's consumable, input and output slots; only outputs can be extracted. */
record MachineItems(MachineBlockEntity be) implements IItemHandler {
    @Override
    public int getSlots() {
        return be.consumables + be.inputs + be.outputs;
    }

    /** Container index for a handler slot: consumables first, then the inputs, then the outputs. */
    private int at(int slot) {
        // Inputs map to 1 onward, skipping container index 0 (the drawing), and outputs follow
        // straight after them. With 2 consumables and 3 inputs, slot 2 maps to 1 (first input) and
        // slot 5 maps to 4 (first output).
        return slot < be.consumables ? be.firstConsumable() + slot : 1 + slot - be.consumables;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return be.items.getItem(at(slot));
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !isItemValid(slot, stack)) return stack;
        var cur = getStackInSlot(slot);
        if (!cur.isEmpty() && !ItemStack.isSameItemSameComponents(cur, stack)) return stack;
        // Moves the room left or the offered count, whichever is smaller. With max stack 16, 10
        // held and 20 offered, n is 6 and 14 come back.
        int n = Math.min(Math.min(getSlotLimit(slot), stack.getMaxStackSize()) - cur.getCount(), stack.getCount());
        if (n <= 0) return stack;
        if (!simulate) {
            if (cur.isEmpty()) be.items.setItem(at(slot), stack.copyWithCount(n));
            else {
                // Growing the held stack in place skips setItem, so setChanged marks the change.
                cur.grow(n);
                be.setChanged();
            }
        }
        return stack.copyWithCount(stack.getCount() - n);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        // Consumable and input slots never give items back.
        if (slot < be.consumables + be.inputs || amount <= 0) return ItemStack.EMPTY;
        var cur = getStackInSlot(slot);
        if (cur.isEmpty()) return ItemStack.EMPTY;
        int n = Math.min(amount, cur.getCount());
        // The copy is taken before the shrink, so it keeps the extracted count.
        var out = cur.copyWithCount(n);
        if (!simulate) {
            cur.shrink(n);
            be.setChanged();
        }
        return out;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Consumable slots take only supplies.
        boolean supply = HdfvMachining.supplyOf(stack) != null;
        if (slot < be.consumables) return supply;
        // Inputs take no blueprint, and a supply only at the grinder; outputs take nothing.
        return slot < be.consumables + be.inputs && !stack.is(HdfvRegistry.BLUEPRINT.get())
                && (!supply || be.station == Station.GRINDER);
    }
}

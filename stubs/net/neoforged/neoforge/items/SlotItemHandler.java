// Stand-in for NeoForge's SlotItemHandler: a menu slot over one slot of an item handler.
package net.neoforged.neoforge.items;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SlotItemHandler extends Slot {
    private final IItemHandler itemHandler;
    private final int index;

    public SlotItemHandler(IItemHandler itemHandler, int index, int x, int y) {
        super(new SimpleContainer(0), index, x, y);
        this.itemHandler = itemHandler;
        this.index = index;
    }


    @Override public boolean mayPlace(ItemStack stack) { return !stack.isEmpty() && itemHandler.isItemValid(index, stack); }

    @Override public ItemStack getItem() { return itemHandler.getStackInSlot(index); }

    @Override
    public void set(ItemStack stack) {
        // NeoForge casts the handler to IItemHandlerModifiable without checking, which throws for
        // other handlers; this stub instead empties the slot by extraction and then inserts the
        // new stack.
        if (itemHandler instanceof IItemHandlerModifiable m) m.setStackInSlot(index, stack);
        else {
            itemHandler.extractItem(index, Integer.MAX_VALUE, false);
            itemHandler.insertItem(index, stack, false);
        }
        setChanged();
    }

    @Override public void setChanged() {}

    @Override public int getMaxStackSize() { return itemHandler.getSlotLimit(index); }

    /** How many of this stack the slot would hold in all. */
    @Override
    public int getMaxStackSize(ItemStack stack) {
        ItemStack probe = stack.copyWithCount(stack.getMaxStackSize());
        ItemStack here = getItem();
        if (itemHandler instanceof IItemHandlerModifiable m) {
            m.setStackInSlot(index, ItemStack.EMPTY);
            ItemStack rest = m.insertItem(index, probe, true);
            m.setStackInSlot(index, here);
            return probe.getCount() - rest.getCount();
        }
        ItemStack rest = itemHandler.insertItem(index, probe, true);
        return here.getCount() + probe.getCount() - rest.getCount();
    }

    @Override public boolean mayPickup(Player player) { return !itemHandler.extractItem(index, 1, true).isEmpty(); }

    @Override public ItemStack remove(int amount) { return itemHandler.extractItem(index, amount, false); }
}

// Stand-in for Minecraft's Slot: one slot of a container as a menu shows it, with its rules for placing and taking.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    /** The slot's index in its menu. */
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() { return container.getItem(slot); }
    public boolean hasItem() { return !getItem().isEmpty(); }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setByPlayer(ItemStack stack) { set(stack); }

    public void setChanged() { container.setChanged(); }

    public boolean mayPlace(ItemStack stack) { return true; }

    public boolean mayPickup(Player player) { return true; }

    public int getMaxStackSize() { return container.getMaxStackSize(); }

    public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

    public ItemStack remove(int count) { return container.removeItem(slot, count); }

    public void onTake(Player player, ItemStack stack) { setChanged(); }

    /** Puts as much of the stack in as the slot takes; returns the rest. */
    public ItemStack safeInsert(ItemStack stack, int count) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack here = getItem();
        int n = Math.min(Math.min(count, stack.getCount()), getMaxStackSize(stack) - here.getCount());
        if (n <= 0) return stack;
        if (here.isEmpty()) set(stack.split(n));
        else if (ItemStack.isSameItemSameComponents(here, stack)) {
            stack.shrink(n);
            here.grow(n);
            set(here);
        }
        return stack;
    }

    /** Takes up to count items out if the player may; fires onTake. */
    public ItemStack safeTake(int count, Player player) {
        // Minecraft's version also takes a separate removal limit and checks allowModification;
        // this one checks only mayPickup.
        if (!mayPickup(player)) return ItemStack.EMPTY;
        ItemStack out = remove(Math.min(count, getItem().getCount()));
        if (!out.isEmpty()) onTake(player, out);
        return out;
    }
}

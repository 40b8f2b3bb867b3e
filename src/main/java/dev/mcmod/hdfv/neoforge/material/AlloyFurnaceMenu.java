/*
 * Defines the alloy furnace's container menu: seven machine slots placed on screen, the player's
 * 27 inventory and 9 hotbar slots, and four synced counters. On the server it wraps the block
 * entity's live container and data. On the client it builds empty local copies that sync fills,
 * reading the block position from the open packet. Shift-clicking moves output and machine stacks
 * to the player, burnable non-coal items to fuel, and anything else to the inputs.
 */
package dev.mcmod.hdfv.neoforge.material;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Alloy furnace menu: four inputs in a two-by-two grid, fuel beneath, and a
 * result and a byproduct slot to the right.
 */
public final class AlloyFurnaceMenu extends AbstractContainerMenu {

    // Slot positions on screen.
    public static final int INPUT_X = 26, INPUT_Y = 17;
    public static final int FUEL_X = 35, FUEL_Y = 59;
    public static final int RESULT_X = 116, RESULT_Y = 26, BYPRODUCT_X = 116, BYPRODUCT_Y = 52;

    /** Client-side: local stand-ins filled by server sync. */
    public AlloyFurnaceMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The sizes 7 and 4 must match the block entity's SLOTS and data count. The buffer must
        // carry the block position first, so the opener has to write it.
        this(id, inventory, new SimpleContainer(7), new SimpleContainerData(4), buf.readBlockPos());
    }

    final Container container;
    final ContainerData data;
    private final ContainerLevelAccess access;

    AlloyFurnaceMenu(int id, Inventory inventory, Container container, ContainerData data, BlockPos pos) {
        super(HdfvMaterials.ALLOY_FURNACE_MENU.get(), id);
        this.container = container;
        this.data = data;
        // Only the server checks distance and block, because NULL has no level to evaluate on the
        // client.
        this.access = inventory.player.level().isClientSide
                ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(inventory.player.level(), pos);

        for (int i = 0; i < 4; i++) {
            // i%2 picks the column and i/2 the row, so slots 0 to 3 sit at (26,17), (44,17),
            // (26,35) and (44,35).
            addSlot(new Slot(container, i, INPUT_X + 18 * (i % 2), INPUT_Y + 18 * (i / 2)));
        }
        addSlot(new Slot(container, 4, FUEL_X, FUEL_Y) {
            @Override public boolean mayPlace(ItemStack s) { return s.getBurnTime(RecipeType.SMELTING) > 0; }
        });
        addSlot(new Slot(container, 5, RESULT_X, RESULT_Y) {
            @Override public boolean mayPlace(ItemStack s) { return false; }
        });
        addSlot(new Slot(container, 6, BYPRODUCT_X, BYPRODUCT_Y) {
            @Override public boolean mayPlace(ItemStack s) { return false; }
        });

        playerSlots(this, inventory, 84);
        addDataSlots(data);
    }

    /** The player's inventory and hotbar. */
    static void playerSlots(AbstractContainerMenu menu, Inventory inventory, int top) {
        // Adds the main inventory, which is inventory indices 9 to 35, as menu slots 7 to 33. The
        // hotbar, indices 0 to 8, becomes menu slots 34 to 42.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                ((AlloyFurnaceMenu) menu).addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, top + r * 18));
        // The hotbar sits at top + 58: three rows take 54 pixels, plus a 4-pixel gap.
        for (int c = 0; c < 9; c++)
            ((AlloyFurnaceMenu) menu).addSlot(new Slot(inventory, c, 8 + c * 18, top + 58));
    }

    public int burn() { return data.get(0); }
    public int burnMax() { return data.get(1); }
    public int progress() { return data.get(2); }
    public int total() { return data.get(3); }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, HdfvMaterials.ALLOY_FURNACE.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returning the copy tells the caller something moved, while EMPTY stops the repeated
        // shift-click loop.
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack s = slot.getItem();
        ItemStack copy = s.copy();
        int machine = 7;
        if (index < machine) {
            // Moving from the machine to the player fills from the last slot backwards, so the
            // hotbar is tried first.
            if (!moveItemStackTo(s, machine, slots.size(), true)) return ItemStack.EMPTY;
        } else if (s.getBurnTime(RecipeType.SMELTING) > 0 && !s.is(Items.COAL)) {
            if (!moveItemStackTo(s, 4, 5, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(s, 0, 4, false)) {
            return ItemStack.EMPTY;
        }
        if (s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}

/*
 * Lays out the shop terminal as two shop slots followed by the player's main inventory and hotbar,
 * and mirrors four integers from the block entity through data slots. On the server, the slots and
 * data are the block entity's own objects. On the client, they are blank placeholders of the same
 * sizes that menu sync fills, and the position is read from the open packet. Shift-clicking moves
 * stacks between the two groups.
 */
package dev.mcmod.hdfv.neoforge.refit;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The refit shop terminal: the shop's two slots over the player inventory, plus four
 * server-synced values (working, progress, starved, energy). No mutation method exists here;
 * every write goes through the validating payload ({@code RefitNetwork}).
 */
public final class RefitShopMenu extends AbstractContainerMenu {
    public static final int WIDTH = 400;
    public static final int HEIGHT = 238;
    public static final int SLOT_X = 8;
    public static final int SLOT_Y = 30;
    public static final int PLAYER_Y = 156;

    public final BlockPos pos;
    private final ContainerData data;

    /** Client side: read the position the server wrote into the open packet. */
    public RefitShopMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, null, buf.readBlockPos());
    }

    /** Server side: bind to the real block entity. */
    RefitShopMenu(int id, Inventory inv, RefitShopBlockEntity be) {
        this(id, inv, be, be.getBlockPos());
    }

    private RefitShopMenu(int id, Inventory inv, RefitShopBlockEntity be, BlockPos pos) {
        super(HdfvRefit.MENU.get(), id);
        this.pos = pos;
        // Data index order is 0 working flag, 1 progress in permille, 2 starved flag, 3 energy;
        // the accessors below depend on it.
        this.data = be != null ? be.data : new SimpleContainerData(4);
        addDataSlots(data);
        Container items = be != null ? be.items : new SimpleContainer(2);
        for (int i = 0; i < 2; i++) {
            final int slot = i;
            addSlot(
                    new Slot(items, i, SLOT_X, SLOT_Y + i * 22) {
                        @Override
                        public boolean mayPlace(ItemStack stack) {
                            // Shift-click also goes through fits, so an item refused here is
                            // refused there too; slot 1 holds a single item.
                            return RefitShopBlockEntity.fits(slot, stack);
                        }

                        @Override
                        public int getMaxStackSize() {
                            return slot == 1 ? 1 : 64;
                        }
                    });
        }
        // Menu slots 2 to 28 map to inventory indices 9 to 35 in three rows of nine. Slots 29 to
        // 37 map to hotbar indices 0 to 8, drawn 58 pixels below the first row at y 214.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                addSlot(new Slot(inv, c + r * 9 + 9, SLOT_X + c * 18, PLAYER_Y + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, SLOT_X + c * 18, PLAYER_Y + 58));
    }

    public boolean working() {
        return data.get(0) == 1;
    }

    public int permille() {
        return data.get(1);
    }

    public boolean starved() {
        return data.get(2) == 1;
    }

    /** Synced charge in energy units. */
    public int energy() {
        return data.get(3);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack s = slot.getItem();
        ItemStack copy = s.copy();
        int own = 2;
        // A stack from a shop slot goes to the player slots, filled from the last slot backwards.
        // A player stack tries shop slot 0, then slot 1, and stops at the first slot that takes
        // any of it.
        if (index < own) {
            if (!moveItemStackTo(s, own, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            boolean moved = false;
            for (int i = 0; i < own && !moved; i++) {
                if (RefitShopBlockEntity.fits(i, s)) moved = moveItemStackTo(s, i, i + 1, false);
            }
            if (!moved) return ItemStack.EMPTY;
        }
        if (s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning the copy signals that something moved, while ItemStack.EMPTY signals that
        // nothing did.
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is a squared distance, so the player must be within 8 blocks of the block's centre.
        return player.level().getBlockEntity(pos) instanceof RefitShopBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                        <= 64.0;
    }
}

/*
 * Builds the paint booth's container menu: three machine slots, then the player's 27 main
 * inventory slots and 9 hotbar slots, plus four synced integers. The server constructor takes the
 * block entity and uses its own item container and data. The client constructor gets only the
 * position from the open packet, so it backs the slots and data with local empty holders that the
 * menu sync fills in. Slot indices are therefore 0..2 for the machine, 3..29 for the inventory and
 * 30..38 for the hotbar. `quickMoveStack` shuttles stacks between those two groups, and
 * `stillValid` keeps the menu open only near a live booth.
 */
package dev.mcmod.hdfv.neoforge.paint;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Paint booth menu: the booth's three machine slots plus the player's
 * inventory, with the booth's {@link PaintBoothBlockEntity#data} synced to the
 * client.
 */
public final class PaintBoothMenu extends AbstractContainerMenu {
    public static final int WIDTH = 400;
    public static final int HEIGHT = 238;

    public static final int SLOT_X = 8;
    public static final int SLOT_Y = 30;
    public static final int PLAYER_Y = 156;

    public final BlockPos pos;
    /**
     * Null on the client, where no block entity exists to pass in.
     */
    private final PaintBoothBlockEntity booth;
    private final ContainerData data;

    /** Client side: only the booth position arrives with the open packet. */
    public PaintBoothMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(id, inventory, null, buf.readBlockPos());
    }

    PaintBoothMenu(int id, Inventory inventory, PaintBoothBlockEntity be) {
        this(id, inventory, be, be.getBlockPos());
    }

    private PaintBoothMenu(int id, Inventory inventory, PaintBoothBlockEntity be, BlockPos pos) {
        super(HdfvPaint.MENU.get(), id);
        booth = be;
        this.pos = pos;
        // Registering the data slots makes the server's four values copy into the client's plain
        // four-slot holder each sync.
        data = be != null ? be.data : new SimpleContainerData(4);
        addDataSlots(data);

        Container items = be != null ? be.items : new SimpleContainer(3);
        for (int i = 0; i < 3; i++) {
            // A final copy of the loop index, captured by the anonymous slot below.
            int slot = i;
            // Machine slots stack 22 pixels apart, at y 30, 52 and 74.
            addSlot(new Slot(items, i, SLOT_X, SLOT_Y + 22 * i) {
                @Override
                public boolean mayPlace(ItemStack s) {
                    // Which item each slot accepts is decided by `PaintBoothBlockEntity.fits` for
                    // that slot's index.
                    return PaintBoothBlockEntity.fits(slot, s);
                }

                @Override
                public int getMaxStackSize() {
                    return slot == 2 ? 1 : 64; // the third slot holds a single item
                }
            });
        }
        // Player inventory rows, then the hotbar.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inventory, c + r * 9 + 9, SLOT_X + c * 18, PLAYER_Y + r * 18));
        // Hotbar is inventory indices 0..8, drawn 4 pixels below the three rows; a main-row slot
        // is c + r * 9 + 9, so row 1 column 2 is inventory slot 20 at x 44, y 174.
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(inventory, c, SLOT_X + c * 18, PLAYER_Y + 3 * 18 + 4));
    }

    /**
     * The four data values are, by index: 0 working flag, 1 progress in thousandths, 2 starved
     * flag, 3 energy.
     */
    public boolean working() {
        return data.get(0) == 1;
    }

    public int permille() {
        return data.get(1);
    }

    public boolean starved() {
        return data.get(2) == 1;
    }

    public int energy() {
        return data.get(3);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem())
            return ItemStack.EMPTY;
        ItemStack s = slot.getItem();
        ItemStack copy = s.copy();
        int own = 3; // machine slots occupy indices 0..2
        if (index < own) {
            // Reverse order fills the player slots from the hotbar end first.
            if (!moveItemStackTo(s, own, slots.size(), true))
                return ItemStack.EMPTY;
        } else {
            // Into the first machine slot that accepts the item, in slot order.
            boolean moved = false;
            // Stops at the first slot that takes any of the stack, even partly; a fitting slot
            // that is full is passed over.
            for (int i = 0; i < own && !moved; i++)
                if (PaintBoothBlockEntity.fits(i, s))
                    moved = moveItemStackTo(s, i, i + 1, false);
            if (!moved)
                return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared through the player path; a partly moved one is only
        // marked changed.
        if (s.isEmpty())
            slot.setByPlayer(ItemStack.EMPTY);
        else
            slot.setChanged();
        // The copy is the stack as it was before the move; returning EMPTY elsewhere means nothing
        // moved.
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is 8 blocks squared, measured from the block's centre.
        return player.level().getBlockEntity(pos) instanceof PaintBoothBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}

/*
 * Builds the shared container for the petroleum machines: the server constructs it with the
 * machine's item handler and its Configurable, and the client rebuilds it from the block position
 * and Kind ordinal that open writes. Kind decides how many machine slots appear, whether they
 * accept items and where the panel ends, and the player inventory is laid out below only when the
 * machine has slots. While the menu is open, broadcastChanges asks the target to resend its view
 * every tenth call. stillValid requires the block to still be Configurable and the player to be
 * within eight blocks of its centre, and PetroleumNetwork uses the same check for settings
 * packets.
 */
package dev.mcmod.hdfv.neoforge.petroleum;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/** Container shared by the petroleum machines. The open packet carries the position and kind;
 * the machine's view is resent periodically, so the screens show live values. */
public final class PetroleumMenu extends AbstractContainerMenu {
    /** Width of the screen. */
    public static final int WIDTH = 256;
    public final BlockPos pos;
    public final Kind kind;
    public final int playerTop;
    public final int height;
    /**
     * Set only on the server; the client constructor passes null, so every use checks for null
     * first.
     */
    private final Configurable target;
    /**
     * Counts broadcastChanges calls so view resends can be throttled.
     */
    private int clock;

    /**
     * The ordinal is what open writes and the client constructor reads back, so both sides rely on
     * this order.
     */
    public enum Kind {
        // slot count, whether the slots accept items, y of the panel's lower edge
        COLUMN(4, false, 140),
        UNIT(4, false, 140),
        RIG(3, true, 112),
        JACK(0, false, 132),
        WELLHEAD(0, false, 100),
        DISPENSER(0, false, 104);

        public final int slots;
        /**
         * When false, mayPlace rejects every stack, and shift-clicking from the player inventory
         * moves nothing in.
         */
        public final boolean fill;
        public final int top;

        Kind(int slots, boolean fill, int top) {
            this.slots = slots;
            this.fill = fill;
            this.top = top;
        }
    }

    PetroleumMenu(int id, Inventory inventory, BlockPos pos, Kind kind, IItemHandler items,
                  Configurable target) {
        super((MenuType<?>) HdfvPetroleum.MENU.get(), id);
        this.pos = pos;
        this.kind = kind;
        this.target = target;
        // On the client items is null, so a local handler is built; Math.max gives it at least one
        // slot even for kinds with zero slots.
        IItemHandler h = items != null ? items : new ItemStackHandler(Math.max(kind.slots, 1));
        for (int i = 0; i < kind.slots; i++) {
            // Slots step 18 px from x = 8 and sit 22 px above top; for COLUMN that puts four slots
            // at x 8, 26, 44 and 62, y 118.
            addSlot(new SlotItemHandler(h, i, 8 + 18 * i, kind.top - 22) {
                @Override
                public boolean mayPlace(ItemStack s) {
                    return kind.fill && super.mayPlace(s);
                }
            });
        }
        // Player slots exist only when the machine has slots; otherwise playerTop is -1 to mark
        // that there are none.
        if (kind.slots > 0) {
            // For RIG, top 112 gives playerTop 126, the hotbar at 184 and a height of 208.
            playerTop = kind.top + 14;
            int x = 48;
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 9; c++)
                    addSlot(new Slot(inventory, c + r * 9 + 9, x + c * 18, playerTop + r * 18));
            // Inventory indices 0 to 8 are the hotbar, placed 58 px below the grid top: three 18
            // px rows plus a 4 px gap.
            for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, x + c * 18, playerTop + 58));
            height = playerTop + 82;
        } else {
            playerTop = -1;
            // Slotless kinds end just below their panel; WELLHEAD, for example, gets a height of
            // 104.
            height = kind.top + 4;
        }
    }

    /** Client side. */
    public PetroleumMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // floorMod keeps any received number inside the Kind range, so a bad value maps to some
        // kind instead of throwing.
        this(id, inventory, buf.readBlockPos(),
                Kind.values()[Math.floorMod(buf.readVarInt(), Kind.values().length)], null, null);
    }

    public static void open(ServerPlayer player, BlockEntity be, Component title) {
        // Block entities that are not Configurable open nothing.
        if (!(be instanceof Configurable c)) return;
        BlockPos pos = be.getBlockPos();
        // Only the server-side menu gets the real handler and target; the buffer lambda writes
        // exactly what the client constructor reads, in the same order.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new PetroleumMenu(id, inv, pos, c.kind(), c.menuItems(), c), title),
                buf -> {
                    buf.writeBlockPos(pos);
                    buf.writeVarInt(c.kind().ordinal());
                });
        // Sends a first view at once, so the screen has values before the first periodic resend.
        c.sendView();
    }

    Configurable target() {
        return target;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // clock++ % 10 == 0 is true on the first call and on every tenth call after it.
        if (target != null && clock++ % 10 == 0) target.sendView();
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is eight blocks squared, measured from the block's centre.
        return player.level().getBlockEntity(pos) instanceof Configurable
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Machine slots take indices 0 to own-1 and player slots follow. A machine stack moves
        // into the player slots, filling from the end; a player stack moves into the machine only
        // when fill is set. Returning EMPTY ends the shift-click.
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack s = slot.getItem();
        ItemStack copy = s.copy();
        int own = kind.slots;
        if (index < own) {
            if (!moveItemStackTo(s, own, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!kind.fill || !moveItemStackTo(s, 0, own, false)) {
            return ItemStack.EMPTY;
        }
        // A fully moved stack leaves the source slot explicitly emptied; a partial move only marks
        // it changed.
        if (s.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}

package dev.mcmod.hdfv.neoforge.assembly;

import dev.mcmod.hdfv.neoforge.tutorial.HdfvTutorial;
import dev.mcmod.hdfv.neoforge.tutorial.Milestones;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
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
 * The controller's desk. Nine drawing slots (eight part drawings and one vehicle blueprint), the
 * player inventory below, and five buttons. The readout (build state, progress, crew) is
 * {@link ContainerData}, synced to the client.
 */
public final class RoomMenu extends AbstractContainerMenu {
    /**
     * Button ids the client sends to clickMenuButton; any other id falls to the default case and
     * does nothing.
     */
    public static final int SCAN = 0, DOOR = 1, START = 2, LAUNCH = 3, DISMANTLE = 4;

    public static final int WIDTH = 400, HEIGHT = 238;
    public static final int DRAWING_X = 8, DRAWING_Y = 30;
    public static final int VEHICLE_Y = 116;
    public static final int PLAYER_Y = 156;

    /** Where the desk was opened; the server checks the player is still beside it. */
    public final BlockPos pos;
    private final RoomControllerBlockEntity controller;
    private final ContainerData data;

    /** Client side: the controller's position arrives in the buffer. */
    public RoomMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(id, inventory, null, buf.readBlockPos());
    }

    /** Server side, where the controller is sitting in the level. */
    RoomMenu(int id, Inventory inventory, RoomControllerBlockEntity be) {
        this(id, inventory, be, be.getBlockPos());
    }

    private RoomMenu(int id, Inventory inventory, RoomControllerBlockEntity be, BlockPos pos) {
        super(HdfvAssembly.ROOM_MENU.get(), id);
        this.controller = be;
        this.pos = pos;
        // Three values, read back by index: 0 build state, 1 progress in permille, 2 crew.
        this.data = be != null ? be.data : new SimpleContainerData(3);
        addDataSlots(data);

        // On the client this is an empty nine-slot mirror. Slot indices 0 to 8 must match the
        // controller's drawings container.
        Container drawings = be != null ? be.drawings : new SimpleContainer(9);
        for (int i = 0; i < 8; i++) {
            final int slot = i;
            // Two drawings per row, so slot 5 sits at x 8 + 18 = 26, y 30 + 2 * 18 = 66.
            addSlot(new Slot(drawings, i, DRAWING_X + 18 * (i % 2), DRAWING_Y + 18 * (i / 2)) {
                @Override public boolean mayPlace(ItemStack s) {
                    return RoomControllerBlockEntity.fits(slot, s);
                }
                @Override public int getMaxStackSize() { return 1; }
            });
        }
        addSlot(new Slot(drawings, 8, DRAWING_X, VEHICLE_Y) {
            @Override public boolean mayPlace(ItemStack s) {
                return RoomControllerBlockEntity.fits(8, s);
            }
            @Override public int getMaxStackSize() { return 1; }
        });

        // Inventory slots 9 to 35 are the main inventory and 0 to 8 the hotbar. In this menu that
        // gives indices 9 to 35 for the main rows and 36 to 44 for the hotbar.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, PLAYER_Y + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 214));
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server has the controller, so the client's call always returns false.
        if (controller == null) return false;
        // A button either does its thing or says why it could not, and the player asked, so the
        // player hears about it.
        Component refused = switch (id) {
            case SCAN -> { controller.scan(); yield null; }
            case DOOR -> controller.toggleDoor() ? null : Component.translatable("hdfv.room.problem.no_door");
            case START -> controller.start();
            case LAUNCH -> controller.launch();
            case DISMANTLE -> controller.dismantle();
            default -> null;
        };
        if (refused != null) player.displayClientMessage(refused, false);
        else if (id == LAUNCH)
            Milestones.reach(player, "rolled_out", HdfvTutorial.kind(controller.room));
        // True even when the action was refused, because the press itself was handled.
        return true;
    }

    // --- The readout -----------------------------------------------------------------------------
    public int buildState() { return data.get(0); }
    public int permille() { return data.get(1); }
    public int crew() { return data.get(2); }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();

        // Menu indices 0 to 8 are the drawing slots; everything above them is the player's
        // inventory.
        int drawingSlots = 9;
        if (index < drawingSlots) {
            // Reverse fill puts drawings into the hotbar first, then the main rows.
            if (!moveItemStackTo(stack, drawingSlots, slots.size(), true)) return ItemStack.EMPTY;
        } else if (RoomControllerBlockEntity.fits(8, stack)) {
            // Shift-clicking a vehicle blueprint out of the player's inventory puts it in the vehicle slot.
            if (!moveItemStackTo(stack, 8, drawingSlots, false)) return ItemStack.EMPTY;
        } else if (RoomControllerBlockEntity.fits(0, stack)) {
            // The rule for slot 0 stands for all eight part slots.
            if (!moveItemStackTo(stack, 0, 8, false)) return ItemStack.EMPTY;
        } else {
            return ItemStack.EMPTY;
        }
        // setByPlayer is called only when the whole stack moved; a partial move just marks the
        // slot changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }

    @Override public boolean stillValid(Player player) {
        // The limit is 8 blocks (64 is 8 squared), measured to the block's centre. The menu also
        // closes once the controller is gone.
        return player.level().getBlockEntity(pos) instanceof RoomControllerBlockEntity
            && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }
}

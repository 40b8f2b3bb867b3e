package dev.mcmod.hdfv.neoforge.smelting;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The smelter GUI container — an "inputs → result(s)" machine with <i>no fuel slot</i>: the arc
 * furnace / electrolysis cell run from the network. Shared by both machines (they share the block
 * entity): four inputs, the result and byproduct slots, synced progress, state, draw and batch
 * energy — plus the player's own inventory + hotbar.
 *
 * <p>The {@link MenuType} is registered with a
 * {@link net.neoforged.neoforge.common.extensions.IMenuTypeExtension} decoder that carries the
 * {@link BlockPos}.
 */
public final class SmelterMenu extends AbstractContainerMenu {
    // Layout: four inputs (2×2, top-left), result + two byproducts (right), 3×9 + hotbar.
    public static final int INPUT_X = 26, INPUT_Y = 22, OUT_X = 116, OUT_Y = 17;

    final Container container;   // the machine's 7 slots (0–6)
    final ContainerData data;    // synced progress, state, draw and batch energy
    public final BlockPos pos;

    private final ContainerLevelAccess access;

    /** Client constructor, via the registered {@code IMenuTypeExtension} — reads the machine pos. */
    public SmelterMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The client starts with an empty container and four zeroed data values, which are filled
        // by server sync.
        this(id, inventory, new SimpleContainer(SmelterBlockEntity.SLOTS),
                new SimpleContainerData(4), buf.readBlockPos());
    }

    /** Server constructor — wraps the block entity's inventory + data. */
    SmelterMenu(int id, Inventory inventory, Container container, ContainerData data, BlockPos pos) {
        super(HdfvSmelting.SMELTER_MENU.get(), id);
        this.container = container;
        this.data = data;
        this.pos = pos;
        // Only the server side checks the block and distance; on the client the menu stays valid.
        this.access = inventory.player.level().isClientSide
                ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(inventory.player.level(), pos);

        // Four inputs (top-left 2×2).
        for (int k = 0; k < 4; k++)
            addSlot(new Slot(container, k, INPUT_X + 18 * (k % 2), INPUT_Y + 18 * (k / 2)));
        // Result slot + byproduct outputs (not placeable by the player).
        for (int k = 0; k < 3; k++) {
            final int s = SmelterBlockEntity.RESULT + k;
            // The result sits at (116,17), and the byproducts at (116,43) and (134,43).
            addSlot(new Slot(container, s, OUT_X + (k == 0 ? 0 : 18 * (k - 1) + 0), OUT_Y + (k == 0 ? 0 : 26)) {
                // Only placement is blocked; players can still take items out.
                @Override public boolean mayPlace(ItemStack s) { return false; }
            });
        }
        // Player inventory (3×9) + hotbar, at the vanilla y=84 / 142.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
        // Menu indices are 0–6 for the machine, 7–33 for the inventory and 34–42 for the hotbar.
        // quickMoveStack depends on the machine slots coming first.
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 142));

        // This syncs progress, state, draw and batch energy to the client each time they change.
        addDataSlots(data);
    }

    // --- synced getters for the screen ---------------------------------------------------------

    /** Progress 0–1000‰. */
    public int progress() { return data.get(0); }

    public SmelterBlockEntity.State state() {
        // Clamped so an out-of-range value shows a valid state instead of throwing.
        return SmelterBlockEntity.State.values()[Math.clamp(data.get(1), 0, SmelterBlockEntity.State.values().length - 1)];
    }

    /** Last tick's power draw, 0–1000‰ of its rated power. */
    public int drawn() { return data.get(2); }

    /** The current batch's total energy (the recipe's kWh). */
    public double batchKwh() { return data.get(3) / 10.0; }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is 8 blocks squared. On the client, NULL access returns the default true.
        return access.evaluate((level, p) -> level.getBlockState(p).getBlock() instanceof SmelterBlock
                && player.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) <= 64.0D, true);
    }

    /** Shift-click: machine slots move to the player, player stacks move into the inputs. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        final int machine = SmelterBlockEntity.SLOTS;
        if (index < machine) {
            // Machine slots empty into the player slots, filling from the hotbar end.
            if (!moveItemStackTo(stack, machine, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, SmelterBlockEntity.INPUTS, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}

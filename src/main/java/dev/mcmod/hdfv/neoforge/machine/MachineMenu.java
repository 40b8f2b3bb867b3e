package dev.mcmod.hdfv.neoforge.machine;

import dev.mcmod.hdfv.manufacture.Consumable;
import dev.mcmod.hdfv.manufacture.Head;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.manufacture.ToolConfig;
import dev.mcmod.hdfv.neoforge.HdfvRegistry;
import dev.mcmod.hdfv.neoforge.machining.HdfvMachining;
import dev.mcmod.hdfv.neoforge.material.HdfvComponents;
import dev.mcmod.hdfv.neoforge.tutorial.Milestones;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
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

/**
 * The face of a machine: the drawing, what goes in, what came out, and the numbers.
 *
 * <p>Built in two shapes. Against a live block entity on the server it reads the machine's own
 * items and data. On the client it gets an empty container and data synced over the network.
 */
public final class MachineMenu extends AbstractContainerMenu {
    public static final int WIDTH = 176;
    public static final int DRAWING_X = 8;
    public static final int DRAWING_Y = 18;
    public static final int INPUT_X = 44;
    public static final int INPUT_Y = 18;
    public static final int OUTPUT_X = 134;
    public static final int OUTPUT_Y = 18;

    public final Station station;
    public final BlockPos pos;
    final MachineBlockEntity machine;
    final Container container;
    final ContainerData data;
    private final ContainerLevelAccess access;

    /** Number of input slots, decided by the station. */
    public final int inputs;
    /** Number of consumable slots, decided by the station. */
    public final int consumables;
    /** Where the consumable row sits, so the screen can label it where it lands. */
    public final int consumableY;
    /** Where the player's inventory starts. */
    public final int playerTop;
    /** Panel height, read from {@link #playerTop}. */
    public final int height;

    /** Network constructor. */
    public MachineMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // Reads must follow the order the opener wrote them: block pos, then the station ordinal
        // as a varint. An unknown ordinal throws.
        this(id, inventory, null, buf.readBlockPos(), Station.values()[buf.readVarInt()]);
    }

    /** Server side, backed by the live block entity. */
    MachineMenu(int id, Inventory inventory, MachineBlockEntity be) {
        this(id, inventory, be, be.getBlockPos(), be.station);
    }

    private MachineMenu(int id, Inventory inventory, MachineBlockEntity be, BlockPos pos, Station station) {
        super(HdfvMachines.MACHINE_MENU.get(), id);
        this.station = station;
        this.pos = pos;
        this.machine = be;
        this.inputs = MachineBlockEntity.inputsOf(station);
        this.consumables = MachineBlockEntity.consumablesOf(station);

        // Same layout as the server's items: drawing, inputs, two outputs, then consumables. The
        // slot indices below depend on this order.
        this.container = be != null ? be.items : new SimpleContainer(1 + inputs + 2 + consumables);
        // Ten values, matching data indices 0 to 9 read by the getters below.
        this.data = be != null ? be.data : new SimpleContainerData(10);
        this.access = be != null ? ContainerLevelAccess.create(be.getLevel(), pos) : ContainerLevelAccess.NULL;

        // Drawing slot: blueprints only, one at a time.
        addSlot(new Slot(container, 0, DRAWING_X, DRAWING_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(HdfvRegistry.BLUEPRINT.get());
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        // The assembly bench lays its inputs nine to a row; other stations use three. For example,
        // input 4 elsewhere sits at x 44 + 18 = 62, y 18 + 18 = 36.
        int perRow = station == Station.ASSEMBLY_BENCH ? 9 : 3;
        int inX = station == Station.ASSEMBLY_BENCH ? 8 : INPUT_X;
        int inY = station == Station.ASSEMBLY_BENCH ? 40 : INPUT_Y;
        for (int i = 0; i < inputs; i++)
            addSlot(new Slot(container, 1 + i, inX + 18 * (i % perRow), inY + 18 * (i / perRow)));
        // Outputs start right after the inputs in the container.
        int out = 1 + inputs;
        for (int i = 0; i < 2; i++) {
            int idx = out + i;
            addSlot(new Slot(container, idx, OUTPUT_X + 18 * i, OUTPUT_Y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }

                // Reports the kind of item taken to the tutorial milestones.
                @Override
                public void onTake(Player player, ItemStack stack) {
                    super.onTake(player, stack);
                    String kind = stack.is(HdfvMachines.PART.get()) ? "part"
                            : stack.is(HdfvMachines.WORKPIECE.get()) ? "workpiece"
                            : HdfvComponents.COMPONENTS.values().stream()
                            .anyMatch(c -> stack.is(c.get())) ? "component" : "other";
                    Milestones.reach(player, "machined", kind);
                }
            });
        }
        // The consumable row sits below the other slots; the assembly bench, CNC and
        // ToolConfig stations put it lower.
        int top = station == Station.ASSEMBLY_BENCH ? 108
                : station == Station.CNC || ToolConfig.STATIONS.contains(station) ? 110 : 84;
        consumableY = top;
        for (int i = 0; i < consumables; i++) {
            // Consumables come after the two outputs, at out + 2 onwards.
            addSlot(new Slot(container, out + 2 + i, INPUT_X + 18 * i, consumableY) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return HdfvMachining.supplyOf(stack) != null;
                }
            });
        }

        // The player's inventory moves down a row when there are consumables.
        playerTop = consumables > 0 ? top + 24 : top;
        this.height = playerTop + 82;
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, playerTop + r * 18));
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(inventory, c, 8 + c * 18, playerTop + 58));

        // Keeps these values synced to the client copy of the menu.
        addDataSlots(data);
    }

    public int progress() {
        // Each data slot syncs only 16 bits, so the value is split across two slots with the low
        // half first. Masking undoes sign extension. For example, 70000 arrives as 4464 in slot 0
        // and 1 in slot 1.
        return data.get(0) & 0xFFFF | (data.get(1) & 0xFFFF) << 16;
    }

    public int total() {
        return data.get(2) & 0xFFFF | (data.get(3) & 0xFFFF) << 16;
    }

    public MachineBlockEntity.State state() {
        // Clamped so that any out-of-range value still names a state instead of throwing.
        return MachineBlockEntity.State.values()[Math.clamp(data.get(4), 0, MachineBlockEntity.State.values().length - 1)];
    }

    public int operators() {
        return data.get(5);
    }

    /** The machine's current selection. */
    public int selected() {
        return data.get(6);
    }

    /** The missing accessory, or {@code null}. */
    public ToolConfig.Accessory missing() {
        // Stored one higher so that 0 means none. For example, 3 reads as values()[2].
        int i = data.get(7) - 1;
        var all = ToolConfig.Accessory.values();
        return i >= 0 && i < all.length ? all[i] : null;
    }

    /** The missing consumable, or {@code null}. */
    public Consumable missingConsumable() {
        int i = data.get(8) - 1;
        var all = Consumable.values();
        return i >= 0 && i < all.length ? all[i] : null;
    }

    /** The current head, or {@code null}. */
    public Head head() {
        int i = data.get(9) - 1;
        var all = Head.values();
        return i >= 0 && i < all.length ? all[i] : null;
    }

    /** The drawing in its slot. */
    public ItemStack drawing() {
        return getSlot(0).getItem();
    }

    /** Button 0 steps the selection back, any other button steps it forward. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // A client-side menu has no machine and ignores buttons.
        if (machine == null) return false;
        machine.select(id == 0 ? -1 : 1);
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Closing the menu drops the player from the machine's operators.
        if (machine != null && player instanceof ServerPlayer sp)
            machine.operators.remove(sp);
    }

    @Override
    public boolean stillValid(Player player) {
        // Without a level, as on the client, this defaults to true.
        return access.evaluate((level, p) -> {
            var found = level.getBlockEntity(p);
            return found instanceof MachineBlockEntity m
                    && (player.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5) <= 64.0 || m.near(player));
        }, true);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack s = slot.getItem();
        ItemStack copy = s.copy();
        // Machine slots come first in menu order, as added above; the player's slots follow.
        int machineSlots = 1 + inputs + 2 + consumables;
        if (index < machineSlots) {
            // Machine slots go back to the player's inventory.
            if (!moveItemStackTo(s, machineSlots, slots.size(), true)) return ItemStack.EMPTY;
            // Calls onTake so that shift-clicking an output still reports the milestone.
            slot.onTake(player, copy);
        } else if (consumables > 0
                && HdfvMachining.supplyOf(s) != null
                && station != Station.GRINDER) {
            // The consumable row runs from just after the two outputs to the end of the machine
            // slots.
            if (!moveItemStackTo(s, 1 + inputs + 2, machineSlots, false)) return ItemStack.EMPTY;
        } else if (s.is(HdfvRegistry.BLUEPRINT.get())) {
            // The drawing slot holds one, so at most one blueprint moves.
            if (!moveItemStackTo(s, 0, 1, false)) return ItemStack.EMPTY;
        } else {
            if (!moveItemStackTo(s, 1, 1 + inputs, false)) return ItemStack.EMPTY;
        }
        // An emptied slot is cleared through setByPlayer; otherwise it is only marked changed.
        if (s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}

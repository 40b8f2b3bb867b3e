/*
 * Registers the blocks, block items, block entity types, workpiece data component and menu of the
 * machine module. A static initializer fills deferred registers by walking the stations and drive
 * variants when the class loads, so they are complete by the time register(bus) attaches them to
 * the mod bus. The stored suppliers run only when the registries fire, which is why the block
 * entity types can resolve the already-declared blocks through get(). The class also fills the
 * creative tab, lists item ids, and exposes item and energy capabilities on the block entities. It
 * defines the two item classes, which read their names and tooltips from data stored on the stack.
 */
package dev.mcmod.hdfv.neoforge.machine;

import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.manufacture.Feature;
import dev.mcmod.hdfv.manufacture.Operation;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.manufacture.Workpiece;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The machines, drives, workpieces and parts. */
public final class HdfvMachines {
    /**
     * All five registers share the hdfv namespace, so each id registered below becomes hdfv:<id>.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("hdfv");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hdfv");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "hdfv");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "hdfv");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "hdfv");

    /**
     * Workpiece state travels on the stack as a component: the codec keeps it in saves, and the
     * stream codec syncs it to clients, where the item name and tooltip read it.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Workpieces.Data>> WORKPIECE_DATA =
            COMPONENTS.registerComponentType("workpiece",
                    b -> b.persistent(Workpieces.Data.CODEC).networkSynchronized(Workpieces.Data.STREAM_CODEC));

    /** One machine block per station, except the assembly room. */
    public static final Map<Station, DeferredBlock<MachineBlock>> MACHINES = new LinkedHashMap<>();
    /** The motor (electric) and pulley (shaft) drives, keyed by whether they are electric. */
    public static final Map<Boolean, DeferredBlock<DriveBlock>> DRIVES = new LinkedHashMap<>();
    /** The numerical-control drive. */
    public static final DeferredBlock<DriveBlock> NC_DRIVE;

    /**
     * These finals are assigned exactly once in the static block below, after the blocks they
     * depend on have been declared.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DriveBlockEntity>> DRIVE_ENTITY;
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MachineBlockEntity>> MACHINE_ENTITY;
    public static final DeferredHolder<MenuType<?>, MenuType<MachineMenu>> MACHINE_MENU;

    public static final DeferredItem<WorkpieceItem> WORKPIECE;
    public static final DeferredItem<PartItem> PART;

    static {
        // Each station except the assembly room gets one block, one block item and one MACHINES
        // entry in enum order, which the LinkedHashMap preserves for the tab and for ids().
        for (var s : Station.values()) {
            if (s == Station.ASSEMBLY_ROOM) continue;
            // The assembly bench is the only wooden machine; it gets wood colour and sound, and
            // below it is spared the tool requirement.
            boolean wooden = s == Station.ASSEMBLY_BENCH;
            var p = BlockBehaviour.Properties.of()
                    .mapColor(wooden ? MapColor.WOOD : MapColor.METAL)
                    .strength(3.5f)
                    .sound(wooden ? SoundType.WOOD : SoundType.METAL)
                    .noOcclusion();
            // Only the metal machines need the right tool to drop.
            if (!wooden) {
                p = p.requiresCorrectToolForDrops();
            }
            // The supplier lambda needs an effectively final copy, because p may be reassigned
            // above.
            BlockBehaviour.Properties props = p;
            // The supplier captures this pass's s and props, so each deferred block is built for
            // its own station when the registry runs it.
            var b = BLOCKS.register(MachineBlock.id(s), () -> new MachineBlock(props, s));
            MACHINES.put(s, b);
            ITEMS.registerSimpleBlockItem(MachineBlock.id(s), b);
        }
        // Motor first, then pulley, so DRIVES iterates in that order wherever its values are
        // walked.
        for (var electric : new boolean[] { true, false }) {
            String id = electric ? "motor_drive" : "pulley_drive";
            var b = BLOCKS.register(id, () -> new DriveBlock(
                    BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                            .strength(3.5f).sound(SoundType.METAL).requiresCorrectToolForDrops(),
                    electric));
            DRIVES.put(electric, b);
            ITEMS.registerSimpleBlockItem(id, b);
        }
        // Passing true, true makes this drive numerical and, through the DriveBlock constructor,
        // electric as well.
        NC_DRIVE = BLOCKS.register("nc_drive", () -> new DriveBlock(
                BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                        .strength(3.5f).sound(SoundType.METAL).requiresCorrectToolForDrops(),
                true, true));
        ITEMS.registerSimpleBlockItem("nc_drive", NC_DRIVE);
        // One block entity type serves all three drive blocks; the drive holders are resolved only
        // when the registry builds the type, after the blocks exist, and null passes no data-fixer
        // type.
        DRIVE_ENTITY = BLOCK_ENTITIES.register("drive",
                () -> BlockEntityType.Builder.of(DriveBlockEntity::new,
                        DRIVES.get(true).get(), DRIVES.get(false).get(), NC_DRIVE.get()).build(null));
        // The machine entity type is valid for every block in MACHINES, collected into an array
        // when the type is built.
        MACHINE_ENTITY = BLOCK_ENTITIES.register("machine",
                () -> BlockEntityType.Builder.of(MachineBlockEntity::new,
                        MACHINES.values().stream().map(DeferredHolder::get).toArray(MachineBlock[]::new))
                        .build(null));
        // IMenuTypeExtension.create gives the menu constructor the extra data buffer that
        // MachineBlock writes when it opens the menu.
        MACHINE_MENU = MENUS.register("machine", () -> IMenuTypeExtension.create(MachineMenu::new));
        WORKPIECE = ITEMS.registerItem("workpiece", WorkpieceItem::new, new Item.Properties());
        PART = ITEMS.registerItem("part", PartItem::new, new Item.Properties().stacksTo(1));
    }

    private HdfvMachines() {}

    /** A process name, refined by its feature when it has one. */
    public static Component process(Operation op) {
        // For example, a process TURN with feature NONE gives hdfv.process.turn, while the same
        // process with a feature THREAD gives hdfv.process.turn.thread.
        var key = "hdfv.process." + op.process().name().toLowerCase(Locale.ROOT);
        return op.feature() == Feature.NONE ? Component.translatable(key)
                : Component.translatable(key + "." + op.feature().name().toLowerCase(Locale.ROOT));
    }

    /** The creative tab: machines, drives, and a sample workpiece and part. */
    public static void tab(CreativeModeTab.Output output) {
        // Output order follows map insertion: machines in station order, then motor and pulley,
        // then the NC drive, then the two samples.
        for (var b : MACHINES.values()) output.accept(b.get());
        for (var b : DRIVES.values()) output.accept(b.get());
        output.accept(NC_DRIVE.get());
        // The sample stacks come from the inline_four sample design: the first workpiece of its
        // plan, started with 1 as the last argument, and a finished part of that design.
        var sample = Designs.sample("inline_four");
        var plan = Workpieces.plan(sample);
        output.accept(Workpieces.start(sample, plan.workpieces().get(0), 1));
        output.accept(Workpieces.part(sample));
    }

    /** Every item id of this module. */
    public static List<String> ids() {
        // The fixed item ids come first, then machine ids in station order, then the three drive
        // ids, which must match the strings passed at registration.
        var ids = new ArrayList<String>();
        ids.add("workpiece");
        ids.add("part");
        for (var s : MACHINES.keySet()) ids.add(MachineBlock.id(s));
        ids.add("motor_drive");
        ids.add("pulley_drive");
        ids.add("nc_drive");
        return ids;
    }

    /**
     * Each deferred register must be attached to the mod bus so its entries are created when the
     * registry events fire; the capability listener goes on the same bus.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        COMPONENTS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        bus.addListener(HdfvMachines::capabilities);
    }

    /**
     * Every provider ignores the side argument, so all faces expose the same handler; a drive's
     * energy() returns a wrapper that forwards to its machine only while the drive is electric and
     * coupled.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, MACHINE_ENTITY.get(),
                (be, side) -> be.handler());
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, MACHINE_ENTITY.get(),
                (be, side) -> be.energyHandler());
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, DRIVE_ENTITY.get(),
                (be, side) -> be.energy());
    }

    /** A workpiece in progress: named after its design and shape, with its step in the tooltip. */
    public static final class WorkpieceItem extends Item {
        public WorkpieceItem(Properties properties) {
            super(properties);
        }

        @Override
        public Component getName(ItemStack stack) {
            // A stack without workpiece data falls back to the plain item name; with data, the
            // name combines the design with the translated shape key.
            var data = stack.get(WORKPIECE_DATA.get());
            return data == null ? super.getName(stack)
                    : Component.translatable("item.hdfv.workpiece.named",
                            data.design(), Component.translatable(Workpiece.nameKey(data.key())));
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                List<Component> tooltip, TooltipFlag flag) {
            var data = stack.get(WORKPIECE_DATA.get());
            // Without data no lines are added; otherwise a gray line shows step and steps under
            // the finished or in-progress key, and an older workpiece adds a yellow line.
            if (data == null) return;
            tooltip.add(Component.translatable(data.finished() ? "hdfv.workpiece.finished" : "hdfv.workpiece.step",
                    data.step(), data.steps()).withStyle(ChatFormatting.GRAY));
            if (data.older()) {
                tooltip.add(Component.translatable("hdfv.workpiece.older").withStyle(ChatFormatting.YELLOW));
            }
        }
    }

    /** A finished part, named after its design. */
    public static final class PartItem extends Item {
        public PartItem(Properties properties) {
            super(properties);
        }

        @Override
        public Component getName(ItemStack stack) {
            // A null design leaves the default item name; otherwise the name is built from the
            // design's name.
            var design = Workpieces.partDesign(stack);
            return design == null ? super.getName(stack)
                    : Component.translatable("item.hdfv.part.named", design.name());
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                List<Component> tooltip, TooltipFlag flag) {
            var design = Workpieces.partDesign(stack);
            if (design != null) {
                // The gray tooltip line is the translated kind of the design, keyed by its id,
                // such as hdfv.kind.<id>.
                tooltip.add(Component.translatable("hdfv.kind." + Designs.kindOf(design).id())
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }
}

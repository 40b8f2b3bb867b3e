/*
 * Registers the refinery blocks, their block items, three block entity types and three product
 * items under "hdfv". product(name) maps a product name to an item: the three items registered
 * here, or the shared material item of the same name. Frame members come from four fixed ids plus
 * the reactor list, and every one is built through block() so it also gets a block item.
 * register(modBus) attaches the three registers and a capability listener; unlike the petroleum
 * registry, there are no features or menus here.
 */
package dev.mcmod.hdfv.neoforge.petroleum;

import dev.mcmod.hdfv.neoforge.airport.MarkedSurfaceBlock;
import dev.mcmod.hdfv.neoforge.multiblock.ControllerBlock;
import dev.mcmod.hdfv.neoforge.multiblock.MemberBlock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The refining domain: a distillation column + process unit (controllers), an
 * outlet node, frame members, asphalt and the three derived product items
 * (bitumen, polyethylene, polypropylene). Other products resolve to the shared
 * material items.
 */
public final class HdfvRefinery {
    private HdfvRefinery() {}

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("hdfv");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hdfv");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "hdfv");

    /** Structural frame: tower/unit bodies plus the reactor parts listed in
     * {@code Structures.REACTORS}. */
    public static final Map<String, DeferredBlock<MemberBlock>> MEMBERS = new LinkedHashMap<>();

    static {
        // The list is copied into an ArrayList because List.of is immutable and the reactor ids
        // are appended to it.
        List<String> kinds = new ArrayList<>(List.of("fired_heater", "column_section",
                "column_top", "vacuum_column"));
        kinds.addAll(dev.mcmod.hdfv.structure.Structures.REACTORS);
        for (String k : kinds) {
            // steel() is called inside the supplier, so each member gets fresh properties when the
            // blocks register. This two-argument MemberBlock constructor takes no jack flag.
            MEMBERS.put(k, block(k, () -> new MemberBlock(steel(), k)));
        }
    }

    public static final DeferredBlock<UnitOutletBlock> OUTLET =
            block("unit_outlet", () -> new UnitOutletBlock(steel()));
    /**
     * The method references defer reading COLUMN_ENTITY and UNIT_ENTITY, which are declared below,
     * until each controller asks for its type.
     */
    public static final DeferredBlock<ControllerBlock> COLUMN =
            block("distillation_column", () -> new ControllerBlock(steel(),
                    "distillation_column", HdfvRefinery::columnType));
    public static final DeferredBlock<ControllerBlock> UNIT =
            block("process_unit", () -> new ControllerBlock(steel(),
                    "process_unit", HdfvRefinery::unitType));

    /** Asphalt road surface. */
    public static final DeferredBlock<MarkedSurfaceBlock> ASPHALT =
            block("asphalt", () -> new MarkedSurfaceBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK).strength(1.5F, 6.0F)
                    .sound(SoundType.STONE).requiresCorrectToolForDrops()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<UnitOutletBlockEntity>> OUTLET_ENTITY =
            BLOCK_ENTITIES.register("unit_outlet", () -> BlockEntityType.Builder.of(
                    UnitOutletBlockEntity::new, OUTLET.get()).build(null));
    /**
     * The column and the process unit share the RefineryUnitBlockEntity class but are separate
     * types. Each one is built by its own factory (column or unit) and is valid only on its own
     * controller block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RefineryUnitBlockEntity>> COLUMN_ENTITY =
            BLOCK_ENTITIES.register("distillation_column", () -> BlockEntityType.Builder.of(
                    RefineryUnitBlockEntity::column, COLUMN.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RefineryUnitBlockEntity>> UNIT_ENTITY =
            BLOCK_ENTITIES.register("process_unit", () -> BlockEntityType.Builder.of(
                    RefineryUnitBlockEntity::unit, UNIT.get()).build(null));

    /** Refinery product items. */
    public static final DeferredItem<Item> BITUMEN = ITEMS.registerSimpleItem("bitumen");
    public static final DeferredItem<Item> POLYETHYLENE = ITEMS.registerSimpleItem("polyethylene");
    public static final DeferredItem<Item> POLYPROPYLENE = ITEMS.registerSimpleItem("polypropylene");

    private static BlockBehaviour.Properties steel() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                .strength(4.0F, 6.0F).sound(SoundType.METAL).requiresCorrectToolForDrops();
    }

    private static <B extends Block> DeferredBlock<B> block(String id, Supplier<B> make) {
        DeferredBlock<B> b = BLOCKS.register(id, make);
        ITEMS.registerSimpleBlockItem(id, b);
        return b;
    }

    private static BlockEntityType<RefineryUnitBlockEntity> columnType() {
        return COLUMN_ENTITY.get();
    }

    private static BlockEntityType<RefineryUnitBlockEntity> unitType() {
        return UNIT_ENTITY.get();
    }

    /** Item for a product name: refinery derivations or a shared material. */
    public static Item product(String name) {
        // For example, "polyethylene" returns the item registered in this class. Any name other
        // than the three listed is looked up by the same string in the shared material items.
        return switch (name) {
            case "bitumen" -> BITUMEN.get();
            case "polyethylene" -> POLYETHYLENE.get();
            case "polypropylene" -> POLYPROPYLENE.get();
            default -> dev.mcmod.hdfv.neoforge.material.HdfvMaterials.MATERIAL_ITEMS.get(name).get();
        };
    }

    /**
     * Tab order: the two controllers, the outlet, every frame member in map order, the three
     * products, and then asphalt.
     */
    public static void tab(CreativeModeTab.Output out) {
        out.accept(COLUMN.get());
        out.accept(UNIT.get());
        out.accept(OUTLET.get());
        for (DeferredBlock<MemberBlock> b : MEMBERS.values()) out.accept(b.get());
        out.accept(BITUMEN.get());
        out.accept(POLYETHYLENE.get());
        out.accept(POLYPROPYLENE.get());
        out.accept(ASPHALT.get());
    }

    /** Every block id this domain registers. */
    public static java.util.List<String> ids() {
        // Four fixed block ids followed by every member id. The product items are not blocks, so
        // they are not listed.
        List<String> out = new ArrayList<>(List.of("distillation_column",
                "process_unit", "unit_outlet", "asphalt"));
        out.addAll(MEMBERS.keySet());
        return out;
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // The outlet exposes a fluid handler. The side argument is ignored on every capability
        // here.
        modBus.addListener((RegisterCapabilitiesEvent e) -> {
            e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, OUTLET_ENTITY.get(),
                    (be, side) -> be.handler());
            // Both controller types get the same three capabilities: fluid input through
            // feedHandler, energy, and item output through outputHandler.
            for (var type : List.of(COLUMN_ENTITY.get(), UNIT_ENTITY.get())) {
                e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, type,
                        (be, side) -> be.feedHandler());
                e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, type,
                        (be, side) -> be.energy());
                e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, type,
                        (be, side) -> be.outputHandler());
            }
        });
    }
}

/*
 * Registers, under the "hdfv" namespace, a fuel dispenser block with its block item and block
 * entity type, plus four plain material items, and hooks the vehicle service handlers onto the
 * game event bus. The static fields only queue suppliers in the deferred registers; nothing is
 * built until register(modBus) attaches those registers to the mod bus. The block entity supplier
 * reads DISPENSER.get(), so it relies on blocks being registered before block entity types. The
 * tab, ids and items methods report the same ids for other code to list.
 */
package dev.mcmod.hdfv.neoforge.fuel;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The fuelling station and its materials, with their registration. */
public final class HdfvFuel {
    private HdfvFuel() {}

    /**
     * All three registers share one namespace, so ids like "fuel_dispenser" become
     * hdfv:fuel_dispenser in each registry.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("hdfv");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hdfv");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "hdfv");

    public static final DeferredBlock<FuelDispenserBlock> DISPENSER = BLOCKS.register(
            "fuel_dispenser",
            () -> new FuelDispenserBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .strength(3.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));
    static {
        // Static initialisers run in textual order, so DISPENSER is already assigned here; placed
        // above the field, this would pass null.
        ITEMS.registerSimpleBlockItem("fuel_dispenser", DISPENSER);
    }

    /**
     * The supplier runs only when the registry fires, after the block exists; build(null) supplies
     * no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FuelDispenserBlockEntity>>
            DISPENSER_ENTITY = BLOCK_ENTITIES.register("fuel_dispenser",
                    () -> BlockEntityType.Builder.of(FuelDispenserBlockEntity::new, DISPENSER.get())
                            .build(null));

    // -- materials -----------------------------------------------------------

    /** NH4ClO4 — the oxidiser. */
    public static final DeferredItem<Item> AMMONIUM_PERCHLORATE =
            ITEMS.registerSimpleItem("ammonium_perchlorate");

    /** KNSB propellant grain. */
    public static final DeferredItem<Item> KNSB_GRAIN = ITEMS.registerSimpleItem("knsb_grain");
    /** APCP propellant grain. */
    public static final DeferredItem<Item> APCP_GRAIN = ITEMS.registerSimpleItem("apcp_grain");
    /** Reed stock for the pulsejet valve. */
    public static final DeferredItem<Item> REED_SET = ITEMS.registerSimpleItem("reed_set");

    /** Creative-tab fill. */
    public static void tab(CreativeModeTab.Output out) {
        out.accept(DISPENSER.get());
        // The order of this list sets the order the items show in the tab, after the dispenser.
        for (var i : List.of(AMMONIUM_PERCHLORATE, KNSB_GRAIN, APCP_GRAIN, REED_SET))
            out.accept(i.get());
    }

    /** Block ids. */
    public static List<String> ids() { return List.of("fuel_dispenser"); }

    /** Item id → recipe path. */
    public static Map<String, String> items() {
        // Map.of gives an immutable map whose iteration order is unspecified, so callers must not
        // rely on entry order.
        return Map.of(
                "ammonium_perchlorate", "electrolysis/ammonium_perchlorate",
                "knsb_grain", "alloying/knsb_grain",
                "apcp_grain", "alloying/apcp_grain",
                "reed_set", "reed_set");
    }

    /** Wire everything onto the mod bus and the game event bus. */
    public static void register(IEventBus modBus) {
        // Each register must be attached here, during mod construction, or its entries are never
        // created.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        // The side argument is ignored, so every face of a dispenser exposes the same fluid
        // handler.
        modBus.addListener((RegisterCapabilitiesEvent e) ->
                e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, DISPENSER_ENTITY.get(),
                        (be, side) -> be.handler()));
        // Fuel is poured at the vehicle (see Fuelling).
        NeoForge.EVENT_BUS.addListener(Fuelling::interact);
        // Solid loading and reed swap are service jobs at the vehicle too.
        NeoForge.EVENT_BUS.addListener(Servicing::interact);
        // A jettisoned part drops as an item.
        NeoForge.EVENT_BUS.addListener(Servicing::jettisoned);
    }
}

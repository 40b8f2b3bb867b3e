/*
 * Declares the paint booth's blocks, items, block entity type and menu type through NeoForge
 * deferred registers under the "hdfv" namespace. The static fields fill the registers when the
 * class loads. Then register hooks the four registers onto the mod event bus, which performs the
 * actual registration, and adds listeners for the booth's network setup and its energy capability.
 * tab and ids list the same four ids afterwards.
 */
package dev.mcmod.hdfv.neoforge.paint;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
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

public final class HdfvPaint {
    private HdfvPaint() {}

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("hdfv");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hdfv");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "hdfv");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "hdfv");

    /**
     * Shared by both blocks: hardness 4 and blast resistance 6, drops only with the correct tool,
     * and noOcclusion so neighbouring faces are still drawn.
     */
    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(4.0f, 6.0f)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion();
    }

    // === Blocks ===
    public static final DeferredBlock<PaintBoothBlock> CONTROLLER = BLOCKS.register("paint_booth_controller",
            () -> new PaintBoothBlock(metal()));
    public static final DeferredBlock<ExhaustBlock> EXHAUST = BLOCKS.register("paint_booth_exhaust",
            () -> new ExhaustBlock(metal()));

    static {
        // Static blocks run in textual order, so this one runs after CONTROLLER and EXHAUST are
        // assigned; each block item reuses its block's id.
        ITEMS.registerSimpleBlockItem("paint_booth_controller", CONTROLLER);
        ITEMS.registerSimpleBlockItem("paint_booth_exhaust", EXHAUST);
    }

    // === Items ===
    public static final DeferredItem<Item> PAINT_CAN = ITEMS.registerSimpleItem("paint_can",
            new Item.Properties().stacksTo(16));
    /**
     * No properties are passed, so this item stacks to the default 64.
     */
    public static final DeferredItem<Item> STICKER_FILM = ITEMS.registerSimpleItem("sticker_film");

    // === Block entities / Menus ===
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PaintBoothBlockEntity>> BOOTH =
            BLOCK_ENTITIES.register("paint_booth",
                    () -> BlockEntityType.Builder.of(PaintBoothBlockEntity::new, CONTROLLER.get()).build(null));

    /**
     * IMenuTypeExtension.create builds a menu type whose client-side constructor also receives a
     * buffer of extra data sent when the menu opens.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<PaintBoothMenu>> MENU =
            MENUS.register("paint_booth",
                    () -> IMenuTypeExtension.create(PaintBoothMenu::new));

    /**
     * Each get() resolves a registered entry, so this works only after registration has completed.
     */
    public static void tab(CreativeModeTab.Output out) {
        out.accept(CONTROLLER.get());
        out.accept(EXHAUST.get());
        out.accept(PAINT_CAN.get());
        out.accept(STICKER_FILM.get());
    }

    /**
     * Hard-coded rather than read from the registers, so it must be edited whenever an entry is
     * added, removed or renamed.
     */
    public static List<String> ids() {
        return List.of("paint_booth_controller", "paint_booth_exhaust", "paint_can", "sticker_film");
    }

    /**
     * Call once while the mod is being built, before registry events fire. The capability provider
     * returns the block entity's energy field for every side queried.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(PaintBoothNetwork::register);
        // Expose the booth's energy capability.
        modBus.addListener((RegisterCapabilitiesEvent e) -> e.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK, BOOTH.get(),
                (be, side) -> be.energy));
    }
}

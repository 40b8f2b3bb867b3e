package dev.mcmod.hdfv.neoforge.refit;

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

/**
 * HDFV refit content: the refit shop block, its item, block entity and menu. Own registries
 * under {@code hdfv}.
 */
public final class HdfvRefit {
    private HdfvRefit() {}

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("hdfv");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hdfv");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "hdfv");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "hdfv");

    /**
     * Shared by the shop blocks: hardness 4, blast resistance 6, drops only with the correct tool,
     * and no occlusion so neighbouring faces are not culled against it.
     */
    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(4.0f, 6.0f)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops()
                .noOcclusion();
    }

    // ── Blocks ─────────────────────────────────────────────────────────────

    /** The refit shop controller block. */
    public static final DeferredBlock<RefitShopBlock> CONTROLLER =
            BLOCKS.register("refit_shop_controller", () -> new RefitShopBlock(metal()));

    // ── Items ──────────────────────────────────────────────────────────────

    // The block item is registered ahead of the lamp unit.
    static {
        // Static fields and this block run in text order. CONTROLLER is already assigned here, and
        // moving this block above it would pass null.
        ITEMS.registerSimpleBlockItem("refit_shop_controller", CONTROLLER);
    }

    /** The lamp unit item. */
    public static final DeferredItem<Item> LAMP_UNIT = ITEMS.registerSimpleItem("lamp_unit");

    // ── Entity / menu types ────────────────────────────────────────────────

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RefitShopBlockEntity>>
            SHOP =
            BLOCK_ENTITIES.register(
                    "refit_shop",
                    () ->
                            BlockEntityType.Builder.of(RefitShopBlockEntity::new, CONTROLLER.get())
                                    .build(null));

    /**
     * The factory is the buffer constructor, so the server must write the block position into the
     * open packet when it opens this menu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<RefitShopMenu>> MENU =
            MENUS.register(
                    "refit_shop", () -> IMenuTypeExtension.create(RefitShopMenu::new));

    /** Adds the refit content to the given creative tab. */
    public static void tab(CreativeModeTab.Output out) {
        // get() resolves only after registration, so call this while building tab contents, not
        // during class loading.
        out.accept(CONTROLLER.get());
        out.accept(LAMP_UNIT.get());
    }

    /** Every id this content registers. */
    public static List<String> ids() {
        // Lists the block item and item ids only; the block entity and menu id "refit_shop" is not
        // included. Keep this in step with the ITEMS registrations.
        return List.of("refit_shop_controller", "lamp_unit");
    }

    /**
     * Wires every registry, the energy capability and the dashboard payloads into the mod bus.
     */
    public static void register(IEventBus modBus) {
        // The registers must be attached to the mod bus before registry events fire, or none of
        // their entries will exist.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        modBus.addListener(RefitNetwork::register);
        // The shop exposes its `energy` buffer on every side.
        modBus.addListener(
                (RegisterCapabilitiesEvent e) ->
                        e.registerBlockEntity(
                                Capabilities.EnergyStorage.BLOCK,
                                SHOP.get(),
                                (be, side) -> be.energy));
    }
}

/*
 * Registers the two electric smelters, the arc furnace and the electrolysis cell, under the "hdfv"
 * namespace as blocks, block items, one shared block entity type and one shared menu type. Both
 * blocks build a SmelterBlock that differs only in its ElectricRecipe.Machine value, so a single
 * SmelterBlockEntity type and a single SmelterMenu serve both. Nothing is registered until
 * register(IEventBus) attaches the four deferred registers to the mod bus, and the holders resolve
 * only after that bus fires its registry events. register also adds a listener that exposes each
 * smelter's energy storage and item handler as block capabilities.
 */
package dev.mcmod.hdfv.neoforge.smelting;

import dev.mcmod.hdfv.neoforge.material.ElectricRecipe;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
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
 * HDFV smelters. Two electric heat processes:
 *
 * <ul>
 *   <li><b>Arc furnace</b> — 4&nbsp;item input slots.</li>
 *   <li><b>Electrolysis cell</b> — 4&nbsp;item input slots.</li>
 * </ul>
 *
 * Both are data-driven ({@link ElectricRecipe}) and <b>draw all their power</b> from the network.
 * Their working noise scales with the power they actually draw.
 */
public final class HdfvSmelting {
    private HdfvSmelting() {}

    /**
     * Each register only queues entries, and nothing reaches the game registries until
     * register(IEventBus) hands them to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("hdfv");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hdfv");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "hdfv");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "hdfv");

    /**
     * Both blocks take the same props(), and the lambda fixes which recipe family the block entity
     * will later look up.
     */
    public static final DeferredBlock<SmelterBlock> ARC_FURNACE = BLOCKS.registerBlock("arc_furnace",
            p -> new SmelterBlock(ElectricRecipe.Machine.ARC_FURNACE, p), props());
    public static final DeferredBlock<SmelterBlock> ELECTROLYSIS_CELL = BLOCKS.registerBlock("electrolysis_cell",
            p -> new SmelterBlock(ElectricRecipe.Machine.ELECTROLYSIS, p), props());

    /**
     * The item ids match the block ids, which ids() also returns as plain strings.
     */
    public static final DeferredItem<BlockItem> ARC_FURNACE_ITEM =
            ITEMS.registerSimpleBlockItem("arc_furnace", ARC_FURNACE);
    public static final DeferredItem<BlockItem> ELECTROLYSIS_CELL_ITEM =
            ITEMS.registerSimpleBlockItem("electrolysis_cell", ELECTROLYSIS_CELL);

    /**
     * One type is valid for both blocks. The supplier calls ARC_FURNACE.get() lazily, which works
     * because blocks are registered before block entity types. build(null) passes no data-fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmelterBlockEntity>> SMELTER_ENTITY =
            BLOCK_ENTITIES.register("smelter", () -> BlockEntityType.Builder
                    .of(SmelterBlockEntity::new, ARC_FURNACE.get(), ELECTROLYSIS_CELL.get()).build(null));

    /**
     * IMenuTypeExtension.create lets the client constructor read extra data from the open packet.
     * SmelterMenu reads a BlockPos there, so whoever opens the menu has to write the position.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SmelterMenu>> SMELTER_MENU =
            MENUS.register("smelter", () -> IMenuTypeExtension.create(SmelterMenu::new));

    /**
     * Metal blocks with hardness 4 and blast resistance 6 that need the proper tool to drop and do
     * not occlude. The light level is 12 while the LIT property is true and 0 otherwise, and
     * SmelterBlockEntity.tick toggles LIT.
     */
    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL).requiresCorrectToolForDrops()
                .strength(4.0F, 6.0F).sound(SoundType.METAL).noOcclusion()
                .lightLevel(s -> s.getValue(SmelterBlock.LIT) ? 12 : 0);
    }

    /** Adds both machines to a creative tab output. */
    public static void tab(CreativeModeTab.Output out) {
        out.accept(ARC_FURNACE_ITEM.get());
        out.accept(ELECTROLYSIS_CELL_ITEM.get());
    }

    /**
     * Path names of both machines, in the same order that tab() adds them.
     */
    public static List<String> ids() {
        return List.of("arc_furnace", "electrolysis_cell");
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);

        // Both capability lambdas ignore the side argument, so every face exposes the same energy
        // storage and items. handler() builds a new wrapper on each query.
        modBus.addListener((RegisterCapabilitiesEvent e) -> {
            e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, SMELTER_ENTITY.get(),
                    (be, s) -> be.energy());
            e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, SMELTER_ENTITY.get(),
                    (be, s) -> be.handler());
        });
    }
}

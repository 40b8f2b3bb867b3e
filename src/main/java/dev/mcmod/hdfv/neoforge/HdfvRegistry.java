/*
 * Declares the mod's deferred registers for blocks, items, data components and creative tabs, all
 * in the "hdfv" namespace, and the design component, design table, tablet, blueprint items and one
 * tab built from them. The tab's contents are gathered by calling each game module's tab method in
 * turn, so a module's items appear only if its call is made there. register attaches the four
 * registers to the mod bus, and every holder here resolves only after that.
 */
package dev.mcmod.hdfv.neoforge;

import com.mojang.serialization.Codec;

import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.neoforge.airport.HdfvAirports;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.design.BlueprintItem;
import dev.mcmod.hdfv.neoforge.design.Blueprints;
import dev.mcmod.hdfv.neoforge.design.DesignTableBlock;
import dev.mcmod.hdfv.neoforge.design.DesignTabletItem;
import dev.mcmod.hdfv.neoforge.fluid.HdfvFluidRegistry;
import dev.mcmod.hdfv.neoforge.fuel.HdfvFuel;
import dev.mcmod.hdfv.neoforge.machine.HdfvMachines;
import dev.mcmod.hdfv.neoforge.machining.HdfvMachining;
import dev.mcmod.hdfv.neoforge.material.HdfvComponents;
import dev.mcmod.hdfv.neoforge.material.HdfvMaterials;
import dev.mcmod.hdfv.neoforge.multiblock.HdfvMultiblocks;
import dev.mcmod.hdfv.neoforge.paint.HdfvPaint;
import dev.mcmod.hdfv.neoforge.petroleum.HdfvPetroleum;
import dev.mcmod.hdfv.neoforge.petroleum.HdfvRefinery;
import dev.mcmod.hdfv.neoforge.power.HdfvPower;
import dev.mcmod.hdfv.neoforge.refit.HdfvRefit;
import dev.mcmod.hdfv.neoforge.smelting.HdfvSmelting;
import dev.mcmod.hdfv.neoforge.tutorial.HdfvTutorial;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Every registered object — blocks, items, components, and their one creative tab. */
public final class HdfvRegistry {

    private HdfvRegistry() {
    }

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("hdfv");

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hdfv");

    /**
     * Holds DESIGN; a component type must be registered here before any stack can carry it.
     */
    public static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE,
            "hdfv");

    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "hdfv");

    /**
     * The {@link PartDesign} a stack carries, as encoded text. Saved with the world and synchronised to clients.
     *
     * <p>The 32768-character cap stops a corrupt stack exhausting memory.</p>
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> DESIGN =
        HdfvRegistry.COMPONENTS.registerComponentType("design",
            b -> b.persistent(Codec.string(0, Designs.MAX_JSON))
                .networkSynchronized(ByteBufCodecs.stringUtf8(Designs.MAX_JSON))
                .cacheEncoding());

    /**
     * noOcclusion stops the table hiding neighbouring faces, which a block whose shape is not a
     * full cube needs; strength 2.5 sets both hardness and blast resistance.
     */
    public static final DeferredBlock<DesignTableBlock> DESIGN_TABLE =
        HdfvRegistry.BLOCKS.registerBlock("design_table", DesignTableBlock::new, BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD)
            .strength(2.5F)
            .sound(SoundType.WOOD)
            .noOcclusion());

    /**
     * Shares the "design_table" id with the block and places DESIGN_TABLE, so BLOCKS must be
     * registered alongside ITEMS.
     */
    public static final DeferredItem<BlockItem> DESIGN_TABLE_ITEM =
        HdfvRegistry.ITEMS.registerSimpleBlockItem("design_table", HdfvRegistry.DESIGN_TABLE);

    /**
     * Limited to one per stack, like BLUEPRINT.
     */
    public static final DeferredItem<DesignTabletItem> DESIGN_TABLET =
        HdfvRegistry.ITEMS.registerItem("design_tablet", DesignTabletItem::new, new Item.Properties()
            .stacksTo(1));

    public static final DeferredItem<Item> BLANK_BLUEPRINT =
        HdfvRegistry.ITEMS.registerSimpleItem("blank_blueprint");

    public static final DeferredItem<BlueprintItem> BLUEPRINT =
        HdfvRegistry.ITEMS.registerItem("blueprint", BlueprintItem::new, new Item.Properties()
            .stacksTo(1));

    /**
     * The icon is a supplier so the item is looked up only when the tab is drawn, after
     * registration has bound DESIGN_TABLE_ITEM.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
        HdfvRegistry.TABS.register("hdfv", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.hdfv"))
            .icon(() -> new ItemStack(HdfvRegistry.DESIGN_TABLE_ITEM.get()))
            .displayItems((parameters, output) -> {
                // Entries appear in the order accepted here: tutorial entries first, then the
                // mod's own design items.
                HdfvTutorial.tab(output);
                output.accept(HdfvRegistry.DESIGN_TABLE_ITEM.get());
                output.accept(HdfvRegistry.DESIGN_TABLET.get());
                output.accept(HdfvRegistry.BLANK_BLUEPRINT.get());
                // Adds one filled blueprint per sample design, rebuilding each design from its
                // supplier every time the tab's contents are regenerated.
                for (Designs.Sample s : Designs.SAMPLES)
                    output.accept(Blueprints.of(s.design().get()));
                // Each module's tab appends its own entries; moving a call reorders the tab, and
                // omitting one hides that module's items from it.
                HdfvMaterials.tab(output);
                HdfvComponents.tab(output);
                HdfvSmelting.tab(output);
                HdfvMachines.tab(output);
                HdfvMultiblocks.tab(output);
                HdfvFluidRegistry.tab(output);
                HdfvPower.tab(output);
                HdfvPetroleum.tab(output);
                HdfvRefinery.tab(output);
                HdfvFuel.tab(output);
                HdfvAssembly.tab(output);
                HdfvPaint.tab(output);
                HdfvRefit.tab(output);
                HdfvMachining.tab(output);
                HdfvAirports.tab(output);
            })
        .build());

    /** Wires the registers into the mod bus. */
    static void register(IEventBus modBus) {
        // All four registers must be attached, once each; a register left out keeps its holders
        // unbound, and package-private access limits this call to this package.
        HdfvRegistry.BLOCKS.register(modBus);
        HdfvRegistry.ITEMS.register(modBus);
        HdfvRegistry.COMPONENTS.register(modBus);
        HdfvRegistry.TABS.register(modBus);
    }
}

/*
 * Declares the mod's deferred registers under the "hdfv" namespace and fills them with ores, raw
 * and refined material items, the stock items, the alloy furnace block with its block entity and
 * menu, and the recipe types and serializers. Static fields and the static block run in textual
 * order when the class loads, so ores and material items are queued before stock and the furnace.
 * Those queued entries only reach the game once register has attached every register to the mod
 * bus. tab and ids both read the two ordered maps filled during class load, so they list entries
 * in registration order.
 */
package dev.mcmod.hdfv.neoforge.material;

import com.mojang.serialization.Codec;

import dev.mcmod.hdfv.manufacture.Alloy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HdfvMaterials {

    private HdfvMaterials() {
    }

    /**
     * Each register only queues entries; suppliers run when the registry events fire after
     * register attaches it to the bus.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("hdfv");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hdfv");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "hdfv");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "hdfv");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "hdfv");
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES =
            DeferredRegister.create(Registries.RECIPE_TYPE, "hdfv");
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "hdfv");

    /** An alloy-kind item carries the {@link Alloy#id()} it is of. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> ALLOY =
            COMPONENTS.registerComponentType("alloy",
                    builder -> builder.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /**
     * id forms the block ids "<id>_ore" and, when deepslate is set, "deepslate_<id>_ore"; raw is
     * the id registered for the drop item.
     */
    public record Ore(String id, String raw, boolean deepslate, boolean iron) {
    }

    /** The minable ores, each with its raw drop item and whether it has a deepslate variant. */
    public static final List<Ore> ORES = List.of(
            new Ore("bauxite", "bauxite", false, false),
            new Ore("ilmenite", "raw_ilmenite", true, true),
            new Ore("nickel", "raw_nickel", true, true),
            new Ore("chromite", "chromite", true, true),
            new Ore("magnesite", "magnesite", false, false),
            new Ore("tin", "raw_tin", true, false),
            new Ore("zinc", "raw_zinc", true, false),
            new Ore("garnet", "raw_garnet", true, false));

    /** The plain ingot items. */
    public static final List<String> INGOTS = List.of("aluminium_ingot", "titanium_ingot",
            "nickel_ingot", "chromium_ingot", "magnesium_ingot", "tin_ingot", "zinc_ingot");

    /** Simple chemical and fibre items. */
    public static final List<String> CHEMICALS = List.of("coke", "coal_tar",
            "epoxy_resin", "synthetic_rubber", "carbon_fibre", "glass_fibre");

    /**
     * Insertion-ordered and keyed by full block id, for example "deepslate_nickel_ore", so tab and
     * ids keep registration order.
     */
    public static final Map<String, DeferredBlock<Block>> ORE_BLOCKS = new LinkedHashMap<>();
    /**
     * Keyed by item id and holding raw drops, then ingots, then chemicals, in that order, because
     * the static block fills it in that sequence.
     */
    public static final Map<String, DeferredItem<Item>> MATERIAL_ITEMS = new LinkedHashMap<>();

    static {
        // Each ore yields one or two blocks: bauxite gives only bauxite_ore, while ilmenite gives
        // ilmenite_ore and deepslate_ilmenite_ore.
        for (Ore ore : ORES) {
            ore(ore.id() + "_ore", false);
            if (ore.deepslate()) {
                ore("deepslate_" + ore.id() + "_ore", true);
            }
            // The check registers a drop id only once even if several ores share it; the listed
            // raw ids are all distinct.
            if (!MATERIAL_ITEMS.containsKey(ore.raw())) {
                MATERIAL_ITEMS.put(ore.raw(), ITEMS.registerSimpleItem(ore.raw()));
            }
        }
        // Ingots and chemicals are put without the duplicate check used for raw drops.
        for (String ingot : INGOTS) {
            MATERIAL_ITEMS.put(ingot, ITEMS.registerSimpleItem(ingot));
        }
        for (String chem : CHEMICALS) {
            MATERIAL_ITEMS.put(chem, ITEMS.registerSimpleItem(chem));
        }
    }

    /**
     * One item type serves every alloy; STOCK and STOCK_BIT differ only in the bit flag, and the
     * alloy comes from the ALLOY component on each stack.
     */
    public static final DeferredItem<Stock.StockItem> STOCK =
            ITEMS.registerItem("stock", properties -> new Stock.StockItem(properties, false), new Item.Properties());

    public static final DeferredItem<Stock.StockItem> STOCK_BIT =
            ITEMS.registerItem("stock_bit", properties -> new Stock.StockItem(properties, true), new Item.Properties());

    /**
     * The light level reads the LIT property, so the furnace emits 13 light while lit and none
     * otherwise; strength(3.5F) sets both hardness and blast resistance.
     */
    public static final DeferredBlock<AlloyFurnaceBlock> ALLOY_FURNACE =
            BLOCKS.registerBlock("alloy_furnace", AlloyFurnaceBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.STONE)
                            .requiresCorrectToolForDrops()
                            .strength(3.5F)
                            .sound(SoundType.STONE)
                            .lightLevel(state -> state.getValue(AlloyFurnaceBlock.LIT) ? 13 : 0)
                            .noOcclusion());

    /**
     * The block item reuses the block's id and places ALLOY_FURNACE.
     */
    public static final DeferredItem<BlockItem> ALLOY_FURNACE_ITEM =
            ITEMS.registerSimpleBlockItem("alloy_furnace", ALLOY_FURNACE);

    /**
     * ALLOY_FURNACE.get() is called inside the supplier so it resolves only when block entity
     * types are registered, after blocks; the type is valid only on that block, and build(null)
     * passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AlloyFurnaceBlockEntity>>
            ALLOY_FURNACE_ENTITY = BLOCK_ENTITIES.register("alloy_furnace",
            () -> BlockEntityType.Builder.of(AlloyFurnaceBlockEntity::new, ALLOY_FURNACE.get()).build(null));

    /**
     * IMenuTypeExtension.create lets the client-side AlloyFurnaceMenu constructor read extra data
     * written by the server when the menu opens.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<AlloyFurnaceMenu>> ALLOY_FURNACE_MENU =
            MENUS.register("alloy_furnace", () -> IMenuTypeExtension.create(AlloyFurnaceMenu::new));

    /**
     * Each recipe type is registered under the same path as its serializer, so "alloying" names
     * both the type and the serializer.
     */
    public static final DeferredHolder<RecipeType<?>, RecipeType<AlloyingRecipe>> ALLOYING =
            RECIPE_TYPES.register("alloying",
                    () -> RecipeType.simple(ResourceLocation.fromNamespaceAndPath("hdfv", "alloying")));

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<AlloyingRecipe>>
            ALLOYING_SERIALIZER = RECIPE_SERIALIZERS.register("alloying", AlloyingRecipe.Serializer::new);

    /** One stock into ten bits. */
    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<StockRecipes.Split>>
            STOCK_SPLIT = RECIPE_SERIALIZERS.register("stock_split",
            () -> new SimpleCraftingRecipeSerializer<>(StockRecipes.Split::new));

    public static final DeferredHolder<RecipeType<?>, RecipeType<AssemblingRecipe>> ASSEMBLING =
            RECIPE_TYPES.register("assembling",
                    () -> RecipeType.simple(ResourceLocation.fromNamespaceAndPath("hdfv", "assembling")));

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<AssemblingRecipe>>
            ASSEMBLING_SERIALIZER = RECIPE_SERIALIZERS.register("assembling", AssemblingRecipe.Serializer::new);

    /**
     * ARC_FURNACE is registered under "electric_furnace"; it and ELECTROLYSIS both use
     * ElectricRecipe, told apart only by the Machine handed to each serializer.
     */
    public static final DeferredHolder<RecipeType<?>, RecipeType<ElectricRecipe>> ARC_FURNACE =
            RECIPE_TYPES.register("electric_furnace",
                    () -> RecipeType.simple(ResourceLocation.fromNamespaceAndPath("hdfv", "electric_furnace")));

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<ElectricRecipe>>
            ARC_FURNACE_SERIALIZER = RECIPE_SERIALIZERS.register("electric_furnace",
            () -> new ElectricRecipe.Serializer(ElectricRecipe.Machine.ARC_FURNACE));

    public static final DeferredHolder<RecipeType<?>, RecipeType<ElectricRecipe>> ELECTROLYSIS =
            RECIPE_TYPES.register("electrolysis",
                    () -> RecipeType.simple(ResourceLocation.fromNamespaceAndPath("hdfv", "electrolysis")));

    public static final DeferredHolder<RecipeSerializer<?>, RecipeSerializer<ElectricRecipe>>
            ELECTROLYSIS_SERIALIZER = RECIPE_SERIALIZERS.register("electrolysis",
            () -> new ElectricRecipe.Serializer(ElectricRecipe.Machine.ELECTROLYSIS));

    /**
     * Registers an ore block that drops no experience, together with its block item.
     */
    private static void ore(String id, boolean deepslate) {
        // Deepslate variants are harder (4.5 against 3.0), but every ore keeps blast resistance
        // 3.0; the properties object is captured by the block supplier below.
        BlockBehaviour.Properties properties = BlockBehaviour.Properties.of()
                .mapColor(deepslate ? MapColor.DEEPSLATE : MapColor.STONE)
                .instrument(NoteBlockInstrument.BASEDRUM)
                .requiresCorrectToolForDrops()
                .strength(deepslate ? 4.5F : 3.0F, 3.0F)
                .sound(deepslate ? SoundType.DEEPSLATE : SoundType.STONE);
        DeferredBlock<Block> block = BLOCKS.register(id, () -> new DropExperienceBlock(UniformInt.of(0, 0), properties));
        // Recorded under the block id so tab and ids can list it; the block item gets the same id.
        ORE_BLOCKS.put(id, block);
        ITEMS.registerSimpleBlockItem(id, block);
    }

    /**
     * Fills a creative tab in a fixed order: the furnace, ore blocks, material items, then one
     * stock and one bit of each alloy in Alloy.values() order. Every get() here needs registration
     * finished, so this runs only when the tab is built.
     */
    public static void tab(CreativeModeTab.Output out) {
        out.accept(ALLOY_FURNACE_ITEM.get());
        for (DeferredBlock<Block> block : ORE_BLOCKS.values()) {
            out.accept(block.get());
        }
        for (DeferredItem<Item> item : MATERIAL_ITEMS.values()) {
            out.accept(item.get());
        }
        for (Alloy alloy : Alloy.values()) {
            out.accept(Stock.of(alloy, 1));
        }
        for (Alloy alloy : Alloy.values()) {
            out.accept(Stock.bits(alloy, 1));
        }
    }

    /**
     * The mod's own registry ids.
     */
    public static List<String> ids() {
        // The three entries kept outside the maps are listed by hand; each ore id appears once,
        // standing for both the block and its block item, and the returned list is a fresh mutable
        // copy.
        List<String> out = new ArrayList<>(List.of("alloy_furnace", "stock", "stock_bit"));
        out.addAll(ORE_BLOCKS.keySet());
        out.addAll(MATERIAL_ITEMS.keySet());
        return out;
    }

    /**
     * Every register must be attached before the bus fires registry events. The capability is
     * added in a listener because ALLOY_FURNACE_ENTITY can be resolved only once
     * RegisterCapabilitiesEvent fires, and be.handler(side) picks what each side exposes.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        RECIPE_TYPES.register(modBus);
        RECIPE_SERIALIZERS.register(modBus);
        modBus.addListener((RegisterCapabilitiesEvent event) -> event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ALLOY_FURNACE_ENTITY.get(),
                (be, side) -> be.handler(side)));
    }
}

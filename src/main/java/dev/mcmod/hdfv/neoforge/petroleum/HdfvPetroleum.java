/*
 * Registers the petroleum blocks, items, block entity types, world feature and menu under the
 * "hdfv" namespace, then wires them into the mod event bus. Each block goes through block(), which
 * also registers a plain block item with the same id. Block entity types and controllers look each
 * other up through deferred holders, so nothing is resolved until the registry events run.
 * register(modBus) must be called during mod construction so that the five deferred registers fire
 * and so that the network and capability listeners are attached.
 */
package dev.mcmod.hdfv.neoforge.petroleum;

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
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry for the petroleum domain: the oil seep, the geophone, the drilling
 * rig and pump jack controllers with their {@link MemberBlock} parts, the
 * wellhead, their block entities, the oil seep feature and the petroleum menu.
 */
public final class HdfvPetroleum {
    private HdfvPetroleum() {}

    /**
     * The deferred registers only collect entries here. The game sees them once register(modBus)
     * hands each register to the bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("hdfv");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hdfv");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "hdfv");
    public static final DeferredRegister<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "hdfv");
    public static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "hdfv");
    /**
     * IMenuTypeExtension.create makes the client build PetroleumMenu from the extra data buffer
     * that is sent when the menu opens.
     */
    public static final DeferredHolder<net.minecraft.world.inventory.MenuType<?>, net.minecraft.world.inventory.MenuType<PetroleumMenu>> MENU =
            MENUS.register("petroleum", () -> IMenuTypeExtension.create(PetroleumMenu::new));

    /**
     * A soft block (hardness 0.6) that needs no tool to drop. block() also gives it a block item.
     */
    public static final DeferredBlock<Block> OIL_SEEP = block("oil_seep", () -> new Block(BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BLACK).strength(0.6F).sound(SoundType.MUD)));

    /**
     * A plain item rather than a block, so it is registered straight on ITEMS and is left out of
     * ids(). It stacks to one.
     */
    public static final DeferredItem<GeophoneItem> GEOPHONE =
            ITEMS.registerItem("geophone", GeophoneItem::new, new Item.Properties().stacksTo(1));

    // ---------------------------------------------------------- multiblocks
    /** Part blocks of the drilling rig and the pump jack, by id. */
    public static final Map<String, DeferredBlock<MemberBlock>> MEMBERS = new LinkedHashMap<>();

    static {
        // For example, "derrick" gets steel with noOcclusion and jack=false, while "horsehead"
        // gets plain steel and jack=true.
        for (String k : List.of("rig_floor", "derrick", "crown_block", "rig_rotary",
                "jack_base", "samson_post", "jack_crank", "walking_beam", "horsehead")) {
            // The properties are built now, outside the supplier. Each iteration gets its own p
            // and k, and the lambda captures them, so every part keeps its own settings.
            BlockBehaviour.Properties p = k.equals("derrick") ? steel().noOcclusion() : steel();
            // jack is true for exactly the five pump jack part ids and false for the four rig ids.
            boolean jack = List.of("jack_base", "samson_post", "jack_crank",
                    "walking_beam", "horsehead").contains(k);
            MEMBERS.put(k, block(k, () -> new MemberBlock(p, k, jack)));
        }
    }
    public static final DeferredBlock<WellheadBlock> WELLHEAD =
            block("wellhead", () -> new WellheadBlock(steel().noOcclusion()));
    /**
     * Passing the method reference rigType defers reading RIG_ENTITY, which is declared further
     * down, until the controller actually asks for its block entity type.
     */
    public static final DeferredBlock<ControllerBlock> RIG =
            block("drilling_rig", () -> new ControllerBlock(steel(), "drilling_rig",
                    HdfvPetroleum::rigType));
    public static final DeferredBlock<ControllerBlock> JACK =
            block("pump_jack", () -> new ControllerBlock(steel(), "pump_jack",
                    HdfvPetroleum::jackType));

    /**
     * WELLHEAD.get() sits inside the supplier, so it runs only when the block entity registry
     * fires, after the blocks exist. Each type is valid only on its single block. build(null)
     * gives it no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WellheadBlockEntity>> WELLHEAD_ENTITY =
            BLOCK_ENTITIES.register("wellhead", () -> BlockEntityType.Builder.of(
                    WellheadBlockEntity::new, WELLHEAD.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DrillingRigBlockEntity>> RIG_ENTITY =
            BLOCK_ENTITIES.register("drilling_rig", () -> BlockEntityType.Builder.of(
                    DrillingRigBlockEntity::new, RIG.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PumpJackBlockEntity>> JACK_ENTITY =
            BLOCK_ENTITIES.register("pump_jack", () -> BlockEntityType.Builder.of(
                    PumpJackBlockEntity::new, JACK.get()).build(null));
    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.level.levelgen.feature.Feature<?>, OilSeepFeature> OIL_SEEP_FEATURE =
            FEATURES.register("oil_seep", OilSeepFeature::new);

    /**
     * Returns a fresh Properties on every call, so a caller that chains noOcclusion() changes no
     * other block. Hardness is 4, blast resistance is 6, and a proper tool is needed for drops.
     */
    private static BlockBehaviour.Properties steel() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                .strength(4.0F, 6.0F).sound(SoundType.METAL).requiresCorrectToolForDrops();
    }

    /**
     * Registers the block and then a simple block item under the same id, and returns the block
     * holder so callers can store it.
     */
    private static <B extends Block> DeferredBlock<B> block(String id, Supplier<B> make) {
        DeferredBlock<B> b = BLOCKS.register(id, make);
        ITEMS.registerSimpleBlockItem(id, b);
        return b;
    }

    /**
     * Valid only after block entity registration has run, because it reads the bound holder.
     */
    private static BlockEntityType<DrillingRigBlockEntity> rigType() {
        return RIG_ENTITY.get();
    }

    private static BlockEntityType<PumpJackBlockEntity> jackType() {
        return JACK_ENTITY.get();
    }

    /**
     * Creative tab order: geophone, seep, rig controller, all nine member parts in map order,
     * wellhead, and then the jack controller.
     */
    public static void tab(CreativeModeTab.Output out) {
        out.accept(GEOPHONE.get());
        out.accept(OIL_SEEP.get());
        out.accept(RIG.get());
        for (DeferredBlock<MemberBlock> b : MEMBERS.values()) out.accept(b.get());
        out.accept(WELLHEAD.get());
        out.accept(JACK.get());
    }

    /** Every block id this domain registers. */
    public static java.util.List<String> ids() {
        // Starts with four fixed block ids and adds the nine member ids, 13 in total. The geophone
        // is an item, so it is not listed.
        List<String> out = new ArrayList<>(List.of("oil_seep", "drilling_rig",
                "wellhead", "pump_jack"));
        out.addAll(MEMBERS.keySet());
        return out;
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        FEATURES.register(modBus);
        MENUS.register(modBus);
        // The event type is taken from PetroleumNetwork.register's parameter.
        modBus.addListener(PetroleumNetwork::register);
        // The side argument is ignored, so every face exposes the same handler. The rig exposes
        // both energy and its casing item handler, while the jack exposes energy only.
        modBus.addListener((RegisterCapabilitiesEvent e) -> {
            e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, WELLHEAD_ENTITY.get(),
                    (be, side) -> be.handler());
            e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, RIG_ENTITY.get(),
                    (be, side) -> be.energy());
            e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, JACK_ENTITY.get(),
                    (be, side) -> be.energy());
            e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, RIG_ENTITY.get(),
                    (be, side) -> be.casing());
        });
    }
}

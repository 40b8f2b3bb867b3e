/*
 * Declares the airport blocks, items, block entity types, menu type and worldgen feature through
 * five deferred registers in the hdfv namespace, and attaches them to the mod bus in register.
 * Every block goes through the block helper, so each block id also gets a plain block item with
 * the same id. Static fields initialise in source order. TOWER comes before TOWER_ENTITY, but its
 * type supplier, towerType, only reads TOWER_ENTITY lazily, which breaks the cycle between the
 * controller block and its block entity type. tab and ids walk the same insertion-ordered maps and
 * the INSIDE list, so the creative tab and the id list share one order.
 */
package dev.mcmod.hdfv.neoforge.airport;

import dev.mcmod.hdfv.airport.Fixture;
import dev.mcmod.hdfv.neoforge.multiblock.ControllerBlock;
import dev.mcmod.hdfv.neoforge.multiblock.MemberBlock;
import dev.mcmod.hdfv.neoforge.petroleum.HdfvRefinery;
import dev.mcmod.hdfv.neoforge.power.CableBlock;
import dev.mcmod.hdfv.power.PowerPlant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All of HDFV's airport registry contents: the control-tower member
 * set around one {@link ControllerBlock}, the runway/taxiway
 * {@linkplain Fixture fixture} types, the surface and structure
 * blocks, and the line-paint items.
 */
public final class HdfvAirports {
    /**
     * Only holds static registrations and is never instantiated.
     */
    private HdfvAirports() {
    }

    /**
     * None of these registers does anything until register(IEventBus) attaches it to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("hdfv");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hdfv");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "hdfv");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "hdfv");
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.FEATURE, "hdfv");

    /**
     * IMenuTypeExtension.create builds TowerMenu through a factory that also receives a network
     * buffer, so extra data can be sent when the menu opens on the client.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TowerMenu>> TOWER_MENU =
            MENUS.register("control_tower", () -> IMenuTypeExtension.create(TowerMenu::new));

    /**
     * Each call returns fresh Properties, so callers can chain strength, noOcclusion or lightLevel
     * without affecting other blocks.
     */
    private static BlockBehaviour.Properties concrete() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY)
                .strength(2.0f, 6.0f).sound(SoundType.STONE).requiresCorrectToolForDrops();
    }

    /**
     * Same pattern as concrete. Callers override strength, for example 1.0/3.0 for fixtures
     * instead of 3.0/6.0.
     */
    private static BlockBehaviour.Properties steel() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                .strength(3.0f, 6.0f).sound(SoundType.METAL).requiresCorrectToolForDrops();
    }

    /**
     * Registers the block and a simple block item under the same id and returns the block holder.
     * Both registrations happen at class initialisation, before the registers are attached to the
     * bus.
     */
    private static <B extends Block> DeferredBlock<B> block(String id, Supplier<B> make) {
        DeferredBlock<B> b = BLOCKS.register(id, make);
        ITEMS.registerSimpleBlockItem(id, b);
        return b;
    }

    // ---- control tower: member blocks + controller ----

    public static final DeferredBlock<ControllerBlock> TOWER =
            block("control_tower", () -> new ControllerBlock(concrete(), "control_tower",
                    HdfvAirports::towerType));

    /**
     * A LinkedHashMap keeps insertion order, so tab and ids list members in the order they are put
     * below. Each key equals the id given to block.
     */
    public static final Map<String, DeferredBlock<? extends MemberBlock>> MEMBERS = new LinkedHashMap<>();

    static {
        MEMBERS.put("tower_base", block("tower_base", () -> new MemberBlock(concrete(), "tower_base", true)));
        MEMBERS.put("tower_shaft", block("tower_shaft", () -> new MemberBlock(concrete(), "tower_shaft", true)));
        MEMBERS.put("tower_cab_floor", block("tower_cab_floor", () -> new MemberBlock(concrete(), "tower_cab_floor", true)));
        // Glass: no occlusion and never blocks the view.
        MEMBERS.put("tower_glass", block("tower_glass", () -> new MemberBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.NONE).strength(1.0f, 6.0f).sound(SoundType.GLASS).noOcclusion()
                .isViewBlocking((s, l, p) -> false), "tower_glass", true) {
            // An empty visual shape, together with isViewBlocking returning false, treats tower
            // glass as see-through, as vanilla glass is.
            @Override
            protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
                return Shapes.empty();
            }
        }));
        MEMBERS.put("tower_roof", block("tower_roof", () -> new MemberBlock(steel(), "tower_roof", true)));
        // The console is the only member that uses AirfieldBlocks.Console rather than a plain
        // MemberBlock.
        MEMBERS.put("tower_console", block("tower_console", () -> new AirfieldBlocks.Console(steel().noOcclusion(), "tower_console")));
        MEMBERS.put("tower_radar", block("tower_radar", () -> new MemberBlock(steel().noOcclusion(), "tower_radar", true)));
        MEMBERS.put("tower_mast", block("tower_mast", () -> new MemberBlock(steel().noOcclusion(), "tower_mast", true)));
    }

    /**
     * TOWER.get() is only called when the block entity type registry fires, and by then blocks are
     * already registered. Passing null to build attaches no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TowerBlockEntity>> TOWER_ENTITY =
            BLOCK_ENTITIES.register("control_tower",
                    () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(
                            TowerBlockEntity::new, TOWER.get()).build(null));

    @SuppressWarnings("unchecked")
    private static BlockEntityType<TowerBlockEntity> towerType() {
        // Handed to ControllerBlock as a method reference, so TOWER_ENTITY is read only when the
        // controller asks for its type, not while TOWER is being built.
        return (BlockEntityType<TowerBlockEntity>) (BlockEntityType<?>) TOWER_ENTITY.get();
    }

    // ---- typed fixtures, one block per kind ----

    public static final Map<Fixture.Kind, DeferredBlock<FixtureBlock>> FIXTURES = new LinkedHashMap<>();

    static {
        // Registers one FixtureBlock per Fixture.Kind in enum order under k.id(). Each lambda
        // captures that iteration's k. strength(1.0f, 3.0f) overrides steel's values, and
        // noCollission matches the empty collision shape in FixtureBlock.
        for (Fixture.Kind k : Fixture.Kind.values()) {
            FIXTURES.put(k, block(k.id(), () -> new FixtureBlock(
                    steel().strength(1.0f, 3.0f).noOcclusion().noCollission()
                            .sound(SoundType.LANTERN), k)));
        }
    }

    // ---- surface markings ----

    public static final DeferredBlock<MarkedSurfaceBlock> ASPHALT = HdfvRefinery.ASPHALT;

    /**
     * ASPHALT above is HdfvRefinery's holder reused, not registered again, and it appears in
     * neither tab nor ids. This concrete is registered here and appears in both.
     */
    public static final DeferredBlock<MarkedSurfaceBlock> CONCRETE =
            block("apron_concrete", () -> new MarkedSurfaceBlock(concrete()));

    /**
     * A plain block that needs no correct tool for drops, unlike the concrete and steel helpers.
     */
    public static final DeferredBlock<net.minecraft.world.level.block.Block> TURF =
            block("airfield_turf", () -> new net.minecraft.world.level.block.Block(
                    BlockBehaviour.Properties.of().mapColor(MapColor.GRASS)
                            .strength(0.6f).sound(SoundType.GRASS)));

    // ---- airfield structures ----

    public static final DeferredBlock<AirfieldBlocks.Windsock> WINDSOCK =
            block("windsock", () -> new AirfieldBlocks.Windsock(steel().noOcclusion()));
    /**
     * Overrides steel strength down to 1.0/3.0, the same as the fixtures.
     */
    public static final DeferredBlock<AirfieldBlocks.Sign> HOLD_SIGN =
            block("holding_sign", () -> new AirfieldBlocks.Sign(steel().strength(1.0f, 3.0f).noOcclusion()));
    /**
     * Light level follows the LIT state property: 15 when lit, 0 otherwise. The lambda reads
     * Floodlight.LIT from every state, so Floodlight must declare that property.
     */
    public static final DeferredBlock<AirfieldBlocks.Floodlight> FLOODLIGHT =
            block("apron_floodlight", () -> new AirfieldBlocks.Floodlight(
                    steel().noOcclusion().lightLevel(state ->
                            state.getValue(AirfieldBlocks.Floodlight.LIT) ? 15 : 0)));
    /**
     * The iron block's default state is the stair's base state. strength(2.0f, 6.0f) replaces
     * steel's 3.0/6.0.
     */
    public static final DeferredBlock<StairBlock> STEEL_STAIRS =
            block("steel_stairs", () -> new StairBlock(Blocks.IRON_BLOCK.defaultBlockState(),
                    steel().strength(2.0f, 6.0f).noOcclusion()));
    public static final DeferredBlock<AirfieldBlocks.Column> STEEL_COLUMN =
            block("steel_column", () -> new AirfieldBlocks.Column(steel().strength(2.0f, 6.0f).noOcclusion()));
    public static final DeferredBlock<net.minecraft.world.level.block.Block> STEEL_GRATING =
            block("steel_grating", () -> new net.minecraft.world.level.block.Block(
                    steel().strength(2.0f, 6.0f).noOcclusion()));
    /**
     * Lit lamps give light level 13, dimmer than the floodlight's 15, and like fixtures they have
     * no collision.
     */
    public static final DeferredBlock<AirfieldBlocks.InteriorLamp> INTERIOR_LAMP =
            block("interior_lamp", () -> new AirfieldBlocks.InteriorLamp(
                    steel().strength(0.6f, 3.0f).noOcclusion().noCollission()
                            .sound(SoundType.LANTERN).lightLevel(state ->
                                    state.getValue(AirfieldBlocks.InteriorLamp.LIT) ? 13 : 0)));
    /**
     * The duct is a CableBlock of the HEAVY cable kind, built on concrete properties rather than
     * steel.
     */
    public static final DeferredBlock<CableBlock> CABLE_DUCT =
            block("cable_duct", () -> new CableBlock(concrete(), PowerPlant.CableKind.HEAVY, true));
    public static final DeferredBlock<net.minecraft.world.level.block.Block> TOWER_FLOOR =
            block("tower_floor", () -> new net.minecraft.world.level.block.Block(concrete()));

    // ---- windsock block entity ----

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WindsockBlockEntity>> WINDSOCK_ENTITY =
            BLOCK_ENTITIES.register("windsock",
                    () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(
                            WindsockBlockEntity::new, WINDSOCK.get()).build(null));

    // ---- items: line paint ----

    public static final DeferredItem<LinePaintItem> WHITE_PAINT =
            ITEMS.registerItem("white_line_paint",
                    props -> new LinePaintItem(props, MarkedSurfaceBlock.Paint.WHITE),
                    new Item.Properties().durability(256));
    /**
     * Each paint item has 256 durability. LinePaintItem spends one use per changed surface, so a
     * survival player gets 256 changes before it breaks.
     */
    public static final DeferredItem<LinePaintItem> YELLOW_PAINT =
            ITEMS.registerItem("yellow_line_paint",
                    props -> new LinePaintItem(props, MarkedSurfaceBlock.Paint.YELLOW),
                    new Item.Properties().durability(256));
    public static final DeferredItem<LinePaintItem> THRESHOLD_PAINT =
            ITEMS.registerItem("threshold_paint",
                    props -> new LinePaintItem(props, MarkedSurfaceBlock.Paint.THRESHOLD),
                    new Item.Properties().durability(256));

    // ---- worldgen ----

    public static final DeferredHolder<Feature<?>, AirportFeature> AIRPORT_FEATURE =
            FEATURES.register("airport", AirportFeature::new);

    /** Ids of the interior blocks, listed in the creative tab and in {@link #ids()}. */
    public static final List<String> INSIDE = List.of(
            "steel_stairs", "steel_column", "steel_grating", "interior_lamp",
            "cable_duct", "tower_floor");

    // ---- creative tab and id lists ----

    public static void tab(CreativeModeTab.Output out) {
        // Order here is controller, members, fixtures, surfaces, structures, interior blocks, then
        // paint items.
        out.accept(TOWER.get());
        for (DeferredBlock<? extends MemberBlock> b : MEMBERS.values()) out.accept(b.get());
        for (DeferredBlock<FixtureBlock> b : FIXTURES.values()) out.accept(b.get());
        // ASPHALT is not added here.
        out.accept(CONCRETE.get());
        out.accept(TURF.get());
        out.accept(WINDSOCK.get());
        out.accept(HOLD_SIGN.get());
        out.accept(FLOODLIGHT.get());
        // Interior blocks are looked up by id in the block registry, so every INSIDE entry must
        // exactly match an id given to block above.
        for (String id : INSIDE)
            out.accept(BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("hdfv", id)));
        out.accept(WHITE_PAINT.get());
        out.accept(YELLOW_PAINT.get());
        out.accept(THRESHOLD_PAINT.get());
    }

    /**
     * Returns a new mutable list on each call. Block ids come in the same order as the blocks in
     * tab; paint items are kept separate in itemIds.
     */
    public static List<String> ids() {
        List<String> out = new ArrayList<>(List.of("control_tower"));
        out.addAll(MEMBERS.keySet());
        // Fixture ids come from Kind.id() in enum order, the same ids the fixture loop registered.
        for (Fixture.Kind k : Fixture.Kind.values()) out.add(k.id());
        // These literals repeat the ids used in the block calls above and must be changed together
        // with them.
        out.addAll(List.of("apron_concrete", "airfield_turf", "windsock",
                "holding_sign", "apron_floodlight"));
        out.addAll(INSIDE);
        return out;
    }

    public static List<String> itemIds() {
        return List.of("white_line_paint", "yellow_line_paint", "threshold_paint");
    }

    /**
     * Must run during mod construction, before the registry events fire, so each deferred register
     * receives its event. Calling it twice would attach the registers twice.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        FEATURES.register(modBus);
        // The method reference's parameter type decides which mod-bus event
        // AirportNetwork::register listens to.
        modBus.addListener(AirportNetwork::register);
        // Exposes each tower block entity's energy() as its energy capability. The side argument
        // is ignored, so every face and the null side return the same storage.
        modBus.addListener((RegisterCapabilitiesEvent event) ->
                event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, TOWER_ENTITY.get(),
                        (be, side) -> be.energy()));
    }
}

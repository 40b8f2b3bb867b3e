/*
 * Declares the "hdfv" deferred registers and fills them in static initialization: blocks, each
 * paired with a same-id block item through block(), the blueprint item, the layout data component,
 * a block entity type built from every controller block, a menu and a vehicle entity. Door and
 * controller holders are kept in insertion-ordered maps, which tab() and ids() read back in that
 * order. Nothing is live until register(modBus) attaches each register to the mod bus.
 */
package dev.mcmod.hdfv.neoforge.assembly;

import dev.mcmod.hdfv.assembly.Room;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the assembly's blocks and their items, the room controller's
 * block entity and menu, the vehicle entity and the blueprint's data
 * component.
 */
public final class HdfvAssembly {

    private HdfvAssembly() {}

    /**
     * BLOCKS and ITEMS share the namespace, and block() writes the same id into both, so every
     * block id here is also an item id.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("hdfv");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("hdfv");
    public static final DeferredRegister<net.minecraft.world.level.block.entity.BlockEntityType<?>>
            BLOCK_ENTITIES = DeferredRegister.create(
                    net.minecraft.core.registries.Registries.BLOCK_ENTITY_TYPE, "hdfv");
    public static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>>
            MENUS = DeferredRegister.create(
                    net.minecraft.core.registries.Registries.MENU, "hdfv");
    public static final DeferredRegister<net.minecraft.world.entity.EntityType<?>>
            ENTITIES = DeferredRegister.create(
                    net.minecraft.core.registries.Registries.ENTITY_TYPE, "hdfv");
    public static final DeferredRegister.DataComponents
            COMPONENTS = DeferredRegister.createDataComponents(
                    net.minecraft.core.registries.Registries.DATA_COMPONENT_TYPE, "hdfv");

    /**
     * The drawn vehicle as JSON on the stack, stored and synced in
     * deflated form.
     */
    public static final DeferredHolder<
            net.minecraft.core.component.DataComponentType<?>,
            net.minecraft.core.component.DataComponentType<String>> VEHICLE_LAYOUT =
            COMPONENTS.registerComponentType("vehicle", builder -> builder
                    .persistent(Packed.CODEC)
                    .networkSynchronized(Packed.STREAM_CODEC)
                    .cacheEncoding());

    /**
     * Registered straight on ITEMS rather than through block(), so ids() must list it by hand. One
     * per stack; tab() fills copies of it with a layout.
     */
    public static final DeferredItem<VehicleBlueprintItem> VEHICLE_BLUEPRINT =
            ITEMS.registerItem("vehicle_blueprint", VehicleBlueprintItem::new,
                    new Item.Properties().stacksTo(1));

    /**
     * Returns a fresh Properties on every call, so a caller such as a door can add noOcclusion()
     * without changing the other metal blocks. Strength is destroy time 4 and blast resistance 6;
     * without the right tool the block drops nothing.
     */
    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.of()
                .mapColor(net.minecraft.world.level.material.MapColor.METAL)
                .strength(4f, 6f)
                .sound(net.minecraft.world.level.block.SoundType.METAL)
                .requiresCorrectToolForDrops();
    }

    /**
     * Static fields initialize in textual order, and block() writes into BLOCKS and ITEMS, so
     * these declarations must stay below those registers or they would hit null.
     */
    public static final DeferredBlock<Block> ASSEMBLY_FLOOR = block("assembly_floor",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.STONE)
                    .strength(2f, 6f).requiresCorrectToolForDrops()));

    public static final DeferredBlock<Block> SLIPWAY = block("slipway",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.WOOD)
                    .strength(2f, 3f)
                    .sound(net.minecraft.world.level.block.SoundType.WOOD)));

    public static final DeferredBlock<Block> CRANE_RAIL = block("crane_rail",
            () -> new Block(metal()));
    /**
     * Emits light level 15 in every state, and noOcclusion keeps it from hiding neighbouring
     * faces.
     */
    public static final DeferredBlock<WorkLightBlock> WORK_LIGHT = block("work_light",
            () -> new WorkLightBlock(BlockBehaviour.Properties.of()
                    .mapColor(net.minecraft.world.level.material.MapColor.METAL)
                    .strength(1.5f).sound(net.minecraft.world.level.block.SoundType.LANTERN)
                    .lightLevel(state -> 15).noOcclusion()));

    /**
     * One door per style, keyed by registry id; the two numbers are the
     * curtain depth and head depth in pixels.
     */
    public static final java.util.Map<String, DeferredBlock<RoomDoorBlock>> DOORS =
            new java.util.LinkedHashMap<>();
    static {
        // The map key repeats the registry id because ids() lists the doors from DOORS.keySet().
        // With a curtain depth of 4, RoomDoorBlock.box spans 8 − 2 = 6 to 8 + 2 = 10 pixels across
        // the axis.
        DOORS.put("hangar_door", block("hangar_door",
                () -> new RoomDoorBlock(metal().noOcclusion(), 4, 10)));
        DOORS.put("roller_shutter", block("roller_shutter",
                () -> new RoomDoorBlock(metal().noOcclusion(), 2, 6)));
        DOORS.put("dock_gate", block("dock_gate",
                () -> new RoomDoorBlock(metal().noOcclusion(), 6, 12)));
    }

    /** One controller block per room. */
    public static final java.util.Map<Room, DeferredBlock<RoomControllerBlock>> CONTROLLERS =
            new java.util.LinkedHashMap<>();
    static {
        // Room.values() gives declaration order, and the LinkedHashMap keeps it for the creative
        // tab and ids(). Locale.ROOT keeps the lowercased id the same whatever the default locale
        // is.
        for (Room r : Room.values()) {
            // The id formula here must match the one in ids(), or that list drifts from what was
            // registered. Each lambda captures its own loop variable, so every controller gets its
            // own room.
            CONTROLLERS.put(r, block(r.name().toLowerCase(java.util.Locale.ROOT)
                    + "_controller", () -> new RoomControllerBlock(metal(), r)));
        }
    }

    /** One block-entity type shared by every room controller. */
    public static final DeferredHolder<net.minecraft.world.level.block.entity.BlockEntityType<?>,
            net.minecraft.world.level.block.entity.BlockEntityType<RoomControllerBlockEntity>>
            ROOM_CONTROLLER = BLOCK_ENTITIES.register("room_controller",
                    () -> net.minecraft.world.level.block.entity.BlockEntityType.Builder.of(
                            RoomControllerBlockEntity::new,
                            CONTROLLERS.values().stream()
                                    .map(DeferredHolder::get)
                                    .toArray(Block[]::new)).build(null));

    /** The room controller's menu. */
    public static final DeferredHolder<net.minecraft.world.inventory.MenuType<?>,
            net.minecraft.world.inventory.MenuType<dev.mcmod.hdfv.neoforge.assembly.RoomMenu>>
            ROOM_MENU = MENUS.register("room",
                    () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension.create(
                            dev.mcmod.hdfv.neoforge.assembly.RoomMenu::new));

    /** The vehicle entity built from a blueprint. */
    public static final DeferredHolder<net.minecraft.world.entity.EntityType<?>,
            net.minecraft.world.entity.EntityType<dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle>>
            VEHICLE = ENTITIES.register("vehicle",
                    () -> net.minecraft.world.entity.EntityType.Builder.of(
                            dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle::new,
                            net.minecraft.world.entity.MobCategory.MISC)
                            .sized(1f, 1f).clientTrackingRange(10).updateInterval(1)
                            .fireImmune().build("hdfv:vehicle"));

    /**
     * Registers the block, then a plain BlockItem under the same id that points at the deferred
     * block, and returns the block holder.
     */
    private static <B extends Block> DeferredBlock<B> block(String id, Supplier<B> make) {
        DeferredBlock<B> deferred = BLOCKS.register(id, make);
        ITEMS.registerSimpleBlockItem(id, deferred);
        return deferred;
    }

    /** Fills the creative tab: the blank blueprint, one filled blueprint
     *  per sample layout, then the blocks. */
    public static void tab(net.minecraft.world.item.CreativeModeTab.Output out) {
        out.accept(VEHICLE_BLUEPRINT.get());
        for (java.util.Map.Entry<String, dev.mcmod.aerocore.api.vehicle.VehicleBlueprint> entry
                : dev.mcmod.hdfv.assembly.SampleLayouts.all().entrySet()) {
            // Uses a new stack for each sample, so each filled blueprint carries only its own
            // layout.
            var stack = new net.minecraft.world.item.ItemStack(VEHICLE_BLUEPRINT.get());
            // The JSON text is stored as is; Packed deflates it when the stack is saved or synced,
            // and a layout longer than Packed.MAX characters makes pack throw at that point.
            stack.set(VEHICLE_LAYOUT.get(), entry.getValue().toJsonText());
            out.accept(stack);
        }
        out.accept(ASSEMBLY_FLOOR.get());
        out.accept(SLIPWAY.get());
        out.accept(CRANE_RAIL.get());
        out.accept(WORK_LIGHT.get());
        // Iterating the LinkedHashMap values gives the order in which the doors were put in.
        for (DeferredBlock<RoomDoorBlock> door : DOORS.values()) out.accept(door.get());
        for (DeferredBlock<RoomControllerBlock> controller : CONTROLLERS.values()) {
            out.accept(controller.get());
        }
    }

    /** Every item id the assembly registers, derived from the maps so it
     *  cannot drift from them. */
    public static java.util.List<String> ids() {
        // These five fixed ids match names registered above by hand; the doors and controllers
        // that follow are read from the maps.
        java.util.List<String> out = new java.util.ArrayList<>(
                java.util.List.of("vehicle_blueprint", "assembly_floor", "slipway",
                        "crane_rail", "work_light"));
        out.addAll(DOORS.keySet());
        for (Room r : CONTROLLERS.keySet()) {
            // Same formula as the controller registration loop, so the two must change together.
            out.add(r.name().toLowerCase(java.util.Locale.ROOT) + "_controller");
        }
        return out;
    }

    /** Hooks the registers and the assembly network onto the mod bus. */
    public static void register(IEventBus modBus) {
        // Each register must be attached before the mod bus fires its registration events; until
        // then the holders above are not bound.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        ENTITIES.register(modBus);
        COMPONENTS.register(modBus);
        modBus.addListener(AssemblyNetwork::register);
    }
}

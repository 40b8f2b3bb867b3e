package dev.mcmod.hdfv.neoforge.fluid;

import dev.mcmod.hdfv.fluid.HdfvFluids;
import dev.mcmod.hdfv.fluid.HydrogenStorage;
import dev.mcmod.hdfv.neoforge.multiblock.MemberBlock;
import dev.mcmod.hdfv.structure.Structures;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.templates.FluidHandlerItemStack;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The fluid branch in one place: a fluid type and its source and flowing fluids for every fluid
 * of {@link HdfvFluids}, the pipes, pumps, tanks, storage-tank blocks and the liquefier with their
 * block entities, the jerry can and the data component it keeps its fluid in, plus the
 * capabilities they expose. Fluids are named by their catalogue id: {@link #id}, {@link #fluid}
 * and {@link #spec} translate between the two.
 */
public final class HdfvFluidRegistry {
    public static final DeferredRegister<FluidType> TYPES =
        DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "hdfv");
    public static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(Registries.FLUID, "hdfv");
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("hdfv");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hdfv");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "hdfv");
    public static final DeferredRegister.DataComponents COMPONENTS =
        DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "hdfv");

    private HdfvFluidRegistry() {}

    // ---------------------------------------------------------------- fluids

    /** Catalogue id → fluid type, in catalogue order. */
    public static final Map<String, DeferredHolder<FluidType, FluidType>> FLUID_TYPES = new LinkedHashMap<>();
    /** Catalogue id → its source fluid, the one tanks and pipes hold. */
    private static final Map<String, DeferredHolder<Fluid, BaseFlowingFluid.Source>> SOURCES = new LinkedHashMap<>();

    static {
        for (HdfvFluids.Spec spec : HdfvFluids.all()) {
            String id = spec.id();
            DeferredHolder<FluidType, FluidType> type = TYPES.register(id, () -> new FluidType(
                FluidType.Properties.create()
                    .descriptionId("fluid_type.hdfv." + id)
                    .density((int) Math.round(spec.densityKgPerM3()))
                    // FluidType counts water as 1000: mPa·s × 1000.
                    .viscosity((int) Math.max(1, Math.round(spec.viscosityPaS() * 1e6)))
                    .temperature(HdfvFluids.temperatureK(id))));
            FLUID_TYPES.put(id, type);
            // Source and flowing name each other through their shared properties.
            BaseFlowingFluid.Properties[] props = new BaseFlowingFluid.Properties[1];
            DeferredHolder<Fluid, BaseFlowingFluid.Source> source =
                FLUIDS.register(id, () -> new BaseFlowingFluid.Source(props[0]));
            DeferredHolder<Fluid, BaseFlowingFluid.Flowing> flowing =
                FLUIDS.register("flowing_" + id, () -> new BaseFlowingFluid.Flowing(props[0]));
            props[0] = new BaseFlowingFluid.Properties(type, source, flowing);
            SOURCES.put(id, source);
        }
    }

    /**
     * The catalogue id of a fluid: its {@link HdfvFluids} id for the mod's own fluids (source or
     * flowing alike), otherwise its registry path ({@code water}, {@code lava}, {@code empty}).
     */
    public static String id(Fluid fluid) {
        FluidType type = fluid.getFluidType();
        for (Map.Entry<String, DeferredHolder<FluidType, FluidType>> e : FLUID_TYPES.entrySet()) {
            if (e.getValue().get() == type) return e.getKey();
        }
        ResourceLocation key = BuiltInRegistries.FLUID.getKey(fluid);
        return key == null ? "" : key.getPath();
    }

    /** The source fluid for a catalogue id; vanilla ids ({@code water}) give the vanilla fluid,
     *  unknown ones the empty fluid. */
    public static Fluid fluid(String id) {
        DeferredHolder<Fluid, BaseFlowingFluid.Source> own = SOURCES.get(id);
        if (own != null) return own.get();
        return BuiltInRegistries.FLUID.get(ResourceLocation.withDefaultNamespace(id));
    }

    /** What the piping model needs of a fluid; anything outside the catalogue moves like water. */
    public static HdfvFluids.Spec spec(Fluid fluid) {
        HdfvFluids.Spec spec = HdfvFluids.of(id(fluid));
        return spec != null ? spec : HdfvFluids.WATER;
    }

    // ------------------------------------------------------------ components

    /** The fluid a jerry can holds. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<SimpleFluidContent>> FLUID_CONTENT =
        COMPONENTS.registerComponentType("fluid_content", b -> b
            .persistent(SimpleFluidContent.CODEC)
            .networkSynchronized(SimpleFluidContent.STREAM_CODEC));

    // ---------------------------------------------------------------- blocks

    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL).strength(3.5f, 6f).sound(SoundType.METAL)
            .requiresCorrectToolForDrops();
    }

    public static final DeferredBlock<FluidPipeBlock> PIPE = block("fluid_pipe",
        () -> new FluidPipeBlock(metal().strength(1.5f, 6f).noOcclusion()));
    public static final DeferredBlock<PumpBlock> PUMP = block("pump",
        () -> new PumpBlock(metal().noOcclusion()));
    public static final DeferredBlock<TankBlock> TANK = block("fluid_tank",
        () -> new TankBlock(metal().noOcclusion()));
    public static final DeferredBlock<TankBlock> CRYOGENIC_TANK = block("cryogenic_tank",
        () -> new TankBlock(metal().noOcclusion(), HydrogenStorage.Store.CRYOGENIC_TANK));
    public static final DeferredBlock<TankBlock> HYDROGEN_CYLINDERS = block("hydrogen_cylinders",
        () -> new TankBlock(metal().noOcclusion(), HydrogenStorage.Store.CYLINDERS));
    public static final DeferredBlock<HydrogenLiquefierBlock> LIQUEFIER = block("hydrogen_liquefier",
        () -> new HydrogenLiquefierBlock(metal().noOcclusion()));

    /** The storage tank multiblock: the valve is its controller, walls and roof its members. */
    public static final DeferredBlock<StorageValveBlock> TANK_VALVE = block(Structures.TANK_VALVE,
        () -> new StorageValveBlock(metal()));
    public static final DeferredBlock<MemberBlock> TANK_WALL = block(Structures.TANK_WALL,
        () -> new MemberBlock(metal(), Structures.TANK_WALL));
    public static final DeferredBlock<MemberBlock> TANK_ROOF = block(Structures.TANK_ROOF,
        () -> new MemberBlock(metal(), Structures.TANK_ROOF));

    // ----------------------------------------------------------------- items

    public static final DeferredItem<JerryCanItem> JERRY_CAN =
        ITEMS.registerItem("jerry_can", JerryCanItem::new, new Item.Properties().stacksTo(1));

    // -------------------------------------------------------- block entities

    /** One type for every single-block tank; the store kind is read off the block. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TankBlockEntity>> TANK_ENTITY =
        BLOCK_ENTITIES.register("fluid_tank", () -> BlockEntityType.Builder.of(TankBlockEntity::new,
            TANK.get(), CRYOGENIC_TANK.get(), HYDROGEN_CYLINDERS.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PumpBlockEntity>> PUMP_ENTITY =
        BLOCK_ENTITIES.register("pump", () -> BlockEntityType.Builder.of(PumpBlockEntity::new,
            PUMP.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StorageValveBlockEntity>> VALVE_ENTITY =
        BLOCK_ENTITIES.register("storage_tank", () -> BlockEntityType.Builder.of(StorageValveBlockEntity::new,
            TANK_VALVE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HydrogenLiquefierBlockEntity>>
        LIQUEFIER_ENTITY = BLOCK_ENTITIES.register("hydrogen_liquefier", () -> BlockEntityType.Builder.of(
            HydrogenLiquefierBlockEntity::new, LIQUEFIER.get()).build(null));

    private static <B extends Block> DeferredBlock<B> block(String id, Supplier<B> make) {
        DeferredBlock<B> b = BLOCKS.register(id, make);
        ITEMS.registerSimpleBlockItem(id, b);
        return b;
    }

    public static void tab(CreativeModeTab.Output out) {
        out.accept(PIPE.get());
        out.accept(PUMP.get());
        out.accept(TANK.get());
        out.accept(CRYOGENIC_TANK.get());
        out.accept(HYDROGEN_CYLINDERS.get());
        out.accept(TANK_VALVE.get());
        out.accept(TANK_WALL.get());
        out.accept(TANK_ROOF.get());
        out.accept(LIQUEFIER.get());
        out.accept(JERRY_CAN.get());
    }

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
        FLUIDS.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        COMPONENTS.register(modBus);

        modBus.addListener((RegisterCapabilitiesEvent e) -> {
            e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, TANK_ENTITY.get(),
                (be, side) -> be.column());
            e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, VALVE_ENTITY.get(),
                (be, side) -> be.handler());
            e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, LIQUEFIER_ENTITY.get(),
                (be, side) -> be.handler());
            e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, LIQUEFIER_ENTITY.get(),
                (be, side) -> be.energy());
            e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, PUMP_ENTITY.get(),
                (be, side) -> be.energy());
            // The can keeps its fluid in FLUID_CONTENT and takes what a can may hold.
            e.registerItem(Capabilities.FluidHandler.ITEM, (stack, ctx) ->
                new FluidHandlerItemStack(FLUID_CONTENT, stack, JerryCanItem.CAPACITY) {
                    @Override
                    public boolean canFillFluidType(FluidStack fluid) {
                        return HydrogenStorage.takes(HydrogenStorage.Store.CAN, id(fluid.getFluid()));
                    }
                }, JERRY_CAN.get());
        });
    }
}

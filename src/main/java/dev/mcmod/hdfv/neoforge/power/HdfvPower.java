/*
 * Registers the power blocks, their block items and block entity types with three deferred
 * registers, then attaches capabilities to the block entities. Field initializers run in text
 * order, so the registers exist before the block fields register into them, and POWER exists
 * before the static block fills it with one block per machine kind in enum order. Each block
 * entity type looks up its block through POWER only when its supplier runs. The creative tab and
 * ids() read the same order and must be changed together.
 */
package dev.mcmod.hdfv.neoforge.power;

import dev.mcmod.hdfv.power.PowerPlant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The power branch in one place: every block, block item and block entity, plus the capabilities
 * the block entities expose.
 */
public final class HdfvPower {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("hdfv");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hdfv");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "hdfv");

    private HdfvPower() {}

    /**
     * Returns a fresh Properties on each call, so callers can override strength or sound without
     * affecting other blocks: a later strength(1f) replaces both the 3.5 hardness and the 6
     * resistance with 1.
     */
    private static BlockBehaviour.Properties metal() {
        return BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL).strength(3.5f, 6f).sound(SoundType.METAL)
            .requiresCorrectToolForDrops();
    }

    /**
     * Cables start from metal() but take a softer strength and the wool sound, and noOcclusion
     * stops them from culling neighbouring faces.
     */
    public static final DeferredBlock<CableBlock> CABLE = block("cable",
        () -> new CableBlock(metal().strength(1f).sound(SoundType.WOOL).noOcclusion(),
            PowerPlant.CableKind.LIGHT));

    public static final DeferredBlock<CableBlock> HEAVY_CABLE = block("heavy_cable",
        () -> new CableBlock(metal().strength(1.5f).sound(SoundType.WOOL).noOcclusion(),
            PowerPlant.CableKind.HEAVY));

    public static final DeferredBlock<ShaftBlock> LINE_SHAFT = block("line_shaft",
        () -> new ShaftBlock(metal().noOcclusion()));

    /** Kind → block, in registry order. */
    public static final Map<PowerBlock.Kind, DeferredBlock<PowerBlock>> POWER = new LinkedHashMap<>();

    static {
        // Enum order decides registration order, and so the creative-tab and ids() order.
        for (PowerBlock.Kind k : PowerBlock.Kind.values()) {
            // Treadle is built as wood and creative power gets its own properties; every other
            // kind uses metal().
            var p = k == PowerBlock.Kind.TREADLE
                ? BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2f).sound(SoundType.WOOD)
                : k == PowerBlock.Kind.CREATIVE_POWER
                    // Unbreakable in survival and drops nothing.
                    ? BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE)
                        .strength(-1f, 3_600_000f).noLootTable()
                    : metal();
            // Every kind except creative power gets noOcclusion; props is a final local so the
            // lambda below captures the chosen value.
            final var props = k == PowerBlock.Kind.CREATIVE_POWER ? p : p.noOcclusion();
            // Block ids come from id(k), e.g. ENGINE_STAND registers as "engine_stand".
            POWER.put(k, block(id(k), () -> new PowerBlock(props, k)));
        }
    }

    /**
     * Each type is valid only on the single block of its kind, and each id equals id(kind) of that
     * block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BatteryBlockEntity>> BATTERY_ENTITY =
        entity("battery", BatteryBlockEntity::new, PowerBlock.Kind.BATTERY);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GeneratorBlockEntity>> GENERATOR_ENTITY =
        entity("generator", GeneratorBlockEntity::new, PowerBlock.Kind.GENERATOR);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MotorBlockEntity>> MOTOR_ENTITY =
        entity("electric_motor", MotorBlockEntity::new, PowerBlock.Kind.ELECTRIC_MOTOR);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SteamEngineBlockEntity>> STEAM_ENTITY =
        entity("steam_engine", SteamEngineBlockEntity::new, PowerBlock.Kind.STEAM_ENGINE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TreadleBlockEntity>> TREADLE_ENTITY =
        entity("treadle", TreadleBlockEntity::new, PowerBlock.Kind.TREADLE);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EngineStandBlockEntity>> STAND_ENTITY =
        entity("engine_stand", EngineStandBlockEntity::new, PowerBlock.Kind.ENGINE_STAND);
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CreativePowerBlockEntity>> CREATIVE_ENTITY =
        entity("creative_power", CreativePowerBlockEntity::new, PowerBlock.Kind.CREATIVE_POWER);

    /**
     * Registers the block and a plain block item under the same id, so every block here gets an
     * item.
     */
    private static <B extends Block> DeferredBlock<B> block(String id, Supplier<B> make) {
        DeferredBlock<B> b = BLOCKS.register(id, make);
        ITEMS.registerSimpleBlockItem(id, b);
        return b;
    }

    /**
     * Lower-cases with the root locale so ids don't shift under locales such as Turkish;
     * CREATIVE_POWER gives "creative_power".
     */
    public static String id(PowerBlock.Kind k) {
        return k.name().toLowerCase(Locale.ROOT);
    }

    private static <E extends PowerBlockEntity> DeferredHolder<BlockEntityType<?>, BlockEntityType<E>> entity(
        String id, BlockEntityType.BlockEntitySupplier<E> make,
        PowerBlock.Kind k
    ) {
        // The block lookup sits inside the supplier, so it resolves when the block entity registry
        // runs, not during class initialization.
        return BLOCK_ENTITIES.register(id, () ->
            BlockEntityType.Builder.of(make, POWER.get(k).get()).build(null));
    }

    /** The block for a kind. */
    public static Block block(PowerBlock.Kind k) {
        // Only resolves after the block registry has been populated; POWER holds every kind, so
        // the map lookup itself never returns null.
        return POWER.get(k).get();
    }

    /**
     * Cables and the shaft come first, then the machines in enum order; ids() repeats this order
     * by hand.
     */
    public static void tab(CreativeModeTab.Output out) {
        out.accept(CABLE.get());
        out.accept(HEAVY_CABLE.get());
        out.accept(LINE_SHAFT.get());
        for (DeferredBlock<PowerBlock> b : POWER.values()) out.accept(b.get());
    }

    /** Every block id, in tab order. */
    public static List<String> ids() {
        // These three ids must match the block() calls above.
        List<String> out = new ArrayList<>(List.of("cable", "heavy_cable", "line_shaft"));
        for (PowerBlock.Kind k : POWER.keySet()) out.add(id(k));
        return out;
    }

    public static void register(IEventBus modBus) {
        // All three registers must be attached to the mod bus here, or their entries are never
        // registered.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);

        // Capabilities are bound per block entity type and each provider ignores side, so every
        // face exposes the same handler; the treadle type gets no capability.
        modBus.addListener((RegisterCapabilitiesEvent e) -> {
            e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, BATTERY_ENTITY.get(),
                (be, side) -> be.energy());
            e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, GENERATOR_ENTITY.get(),
                (be, side) -> be.energy());
            e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, MOTOR_ENTITY.get(),
                (be, side) -> be.energy());
            e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, CREATIVE_ENTITY.get(),
                (be, side) -> be.energy());
            e.registerBlockEntity(Capabilities.FluidHandler.BLOCK, STAND_ENTITY.get(),
                (be, side) -> be.tank());
            e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, STEAM_ENTITY.get(),
                (be, side) -> be.items());
        });
    }
}

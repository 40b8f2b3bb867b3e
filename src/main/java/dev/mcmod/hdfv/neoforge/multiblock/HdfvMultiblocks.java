package dev.mcmod.hdfv.neoforge.multiblock;

import dev.mcmod.hdfv.manufacture.Head;
import dev.mcmod.hdfv.manufacture.ToolConfig;
import dev.mcmod.hdfv.structure.Pattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The multiblock member blocks and their items, plus helpers to place machine patterns in the world.
 * Members share one extension point, {@link Multiblocks}; their appearance comes entirely from
 * resources, so they need no code.
 */
public final class HdfvMultiblocks {

    private HdfvMultiblocks() {
    }

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("hdfv");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("hdfv");

    /** Member id to its block, in registration order. */
    public static final Map<String, DeferredBlock<MemberBlock>> MEMBERS =
            new LinkedHashMap<>();

    /** A choice that leaves a slot empty. */
    public static final String AIR = "air";

    /**
     * Built lazily on first lookup, once the block registry is filled, and never rebuilt
     * afterwards.
     */
    private static Map<String, Block> kinds;

    /** The block of any registered {@link PatternBlock} with the given kind. */
    public static synchronized Block block(String kind) {
        if (kinds == null) {
            kinds = new HashMap<>();
            for (Block b : BuiltInRegistries.BLOCK) {
                if (b instanceof PatternBlock p) {
                    // When two blocks share a kind, the first in registry order wins.
                    kinds.putIfAbsent(p.kind(), b);
                }
            }
        }
        Block b = kinds.get(kind);
        if (b == null) {
            // An unknown kind throws; place() stops part way, with earlier cells already set.
            throw new IllegalArgumentException("No block for " + kind);
        }
        return b;
    }

    private static BlockBehaviour.Properties metal(MapColor colour) {
        return BlockBehaviour.Properties.of()
                .mapColor(colour)
                .strength(4.0f, 6.0f)
                .sound(SoundType.METAL)
                .requiresCorrectToolForDrops();
    }

    private static void member(String id, MapColor colour) {
        // Every member registered here stops occluding while formed.
        var block = BLOCKS.register(id, () -> new MemberBlock(metal(colour), id, true));
        ITEMS.registerSimpleBlockItem(id, block);
        // Insertion order here fixes the order of the creative tab and of ids().
        MEMBERS.put(id, block);
    }

    static {
        // Machine body
        member("machine_bed", MapColor.COLOR_GRAY);
        member("machine_guard", MapColor.SNOW);
        member("machine_frame", MapColor.COLOR_LIGHT_GRAY);

        // CNC modules
        for (String id : List.of("spindle_head", "b_axis_head", "rotary_table", "trunnion")) {
            member(id, MapColor.METAL);
        }
        for (String id : List.of("turning_spindle", "sub_spindle", "turret", "y_turret")) {
            member(id, MapColor.METAL);
        }
        for (String id : List.of("lathe_bed", "mill_table", "mill_head", "planer_bed", "planer_upright",
                "cross_rail", "boring_table", "boring_column", "boring_head",
                "drill_table", "drill_column", "drill_head", "drill_spindle")) {
            member(id, MapColor.COLOR_GREEN);
        }
        // Accessories
        for (var accessory : ToolConfig.Accessory.values()) {
            member(accessory.kind, MapColor.METAL);
        }
        for (String id : List.of("grinder_bed", "finisher_table", "finisher_column", "finisher_top",
                "gear_table", "gear_column", "gear_top", "ram_bed", "saw_bed", "edm_tank",
                "cutting_slats", "threader_base", "riveter_frame")) {
            member(id, MapColor.COLOR_BLUE);
        }
        // Heads
        for (var head : Head.values()) {
            member(head.kind, MapColor.METAL);
        }
    }

    /** Place a pattern around a controller, turned to its facing, with the chosen blocks at its slots. */
    public static void place(
            ServerLevel world,
            Pattern p, BlockPos controller, Direction facing, int repeats,
            Map<Character, String> choices) {
        // A single length of the pattern.
        place(world, p, controller, facing, repeats, 1, choices);
    }

    /** As above, with an explicit pattern length. */
    public static void place(
            ServerLevel world,
            Pattern p, BlockPos controller, Direction facing, int repeats, int length,
            Map<Character, String> choices) {
        for (Pattern.Cell c : p.cells(controller.getX(), controller.getY(), controller.getZ(),
                facing.get2DDataValue(), repeats, length)) {
            BlockPos pos = new BlockPos(c.x(), c.y(), c.z());
            // A '.' cell is always cleared, whatever the choices say; choosing "air" clears a slot
            // too.
            if (c.symbol() == '.' || AIR.equals(choices.get(c.symbol()))) {
                // Flag 3 updates neighbours and sends the change to clients.
                world.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                continue;
            }
            // Without a choice for the symbol, the cell's own kind is placed.
            BlockState state = block(choices.getOrDefault(c.symbol(), c.kind())).defaultBlockState();
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                // Facing is applied only to blocks that have it, so unrotatable members still
                // place.
                state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
            }
            world.setBlock(pos, state, 3);
        }
    }

    /** A machine's module choices, read from the words of its variant name. */
    public static Map<Character, String> machineChoices(Pattern p, String variant) {
        Map<Character, String> choices = new HashMap<>();
        // "pulley" matches anywhere in the name.
        if (variant.contains("pulley")) {
            choices.put('D', "pulley_drive");
        }
        // An "nc" word picks the NC drive
        if (Arrays.asList(variant.split("\\+")).contains("nc")) {
            // "nc" must be a whole '+'-separated word and wins over pulley: "pulley+nc" gives
            // nc_drive.
            choices.put('D', "nc_drive");
        }
        // Whatever head the pattern takes can stand in its own slot, by its full or short name
        for (var h : Head.values()) {
            // The short name drops "_head"; it only counts as a whole '+' word, while the full
            // kind matches anywhere.
            String shortName = h.kind.replace("_head", "");
            // Only heads the 'h' slot accepts count; if several match, the last in Head order
            // wins.
            if (p.slot('h') != null && p.slot('h').takes(h.kind)
                    && (variant.contains(h.kind) || Arrays.asList(variant.split("\\+")).contains(shortName))) {
                choices.put('h', h.kind);
            }
        }
        // A bare variant leaves every optional slot empty
        if (variant.contains("bare")) {
            // Placed at the origin with one repeat and length; only the symbols are read, not the
            // positions.
            for (Pattern.Cell c : p.cells(0, 0, 0, 0, 1, 1)) {
                Pattern.Slot slot = p.slot(c.symbol());
                if (slot != null && slot.optional()) {
                    choices.put(c.symbol(), AIR);
                }
            }
        }
        return choices;
    }

    /** Module choices for a CNC preset. */
    public static Map<Character, String> cncModules(String preset) {
        // Keys are pattern symbols; unknown presets throw with the list of valid names.
        return switch (preset) {
            case "vmc_3" -> Map.of();
            case "vmc_4" -> Map.of('W', "rotary_table");
            case "vmc_5" -> Map.of('W', "trunnion");
            case "mill_turn_5" -> Map.of('W', "turning_spindle", 'H', "b_axis_head");
            case "mill_turn_9" -> Map.of('W', "turning_spindle", 'H', "b_axis_head",
                    'S', "sub_spindle", 'X', "turret");
            case "mill_turn_12" -> Map.of('W', "turning_spindle", 'H', "b_axis_head",
                    'S', "sub_spindle", 'X', "turret", 'R', "y_turret");
            default -> throw new IllegalArgumentException(
                    "Presets: vmc_3, vmc_4, vmc_5, mill_turn_5, mill_turn_9, mill_turn_12");
        };
    }

    /** Populate the creative tab with every member block. */
    public static void tab(CreativeModeTab.Output out) {
        for (var block : MEMBERS.values()) {
            out.accept(block.get());
        }
    }

    /** All member ids, in registration order. */
    public static List<String> ids() {
        // A copy, so callers cannot change the registered members.
        return new ArrayList<>(MEMBERS.keySet());
    }

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }
}

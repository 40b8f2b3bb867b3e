/*
 * Defines the named block kinds and the multiblock patterns built from them: a CNC centre, storage
 * tank, control tower, drilling rig, pump jack, refinery units and the machine-tool stations. It
 * also provides helpers that turn a Pattern.Match into derived values. Cells with alternatives are
 * kind names joined with "|", and some are built from accessory and head kinds, so one slot can
 * take either a structural block or an accessory. The reader methods look only at the match's kind
 * presence, counts, repeats and length. machine picks a station's pattern; toolConfig then reads a
 * match of that pattern into accessories, head, frame size and the NC flag; ALL indexes every
 * pattern by its builder name.
 */
package dev.mcmod.hdfv.structure;

import dev.mcmod.hdfv.fluid.Piping;
import dev.mcmod.hdfv.manufacture.CncConfig;
import dev.mcmod.hdfv.manufacture.Head;
import dev.mcmod.hdfv.manufacture.MachineFrame;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.manufacture.ToolConfig;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The multiblock library: block kinds, patterns and the helpers that read a match.
 */
public final class Structures {
    /**
     * The class holds only static members and is never instantiated.
     */
    private Structures() {
    }

    // -- CNC machining centre --------------------------------------------------

    public static final String BED = "machine_bed", GUARD = "machine_guard",
            FRAME = "machine_frame", CNC_CONTROLLER = "cnc_machining_centre",
            SPINDLE_HEAD = "spindle_head", B_AXIS_HEAD = "b_axis_head",
            ROTARY_TABLE = "rotary_table", TRUNNION = "trunnion",
            TURNING_SPINDLE = "turning_spindle", SUB_SPINDLE = "sub_spindle",
            TURRET = "turret", Y_TURRET = "y_turret";

    /**
     * W, X, S, R and H each appear in exactly one cell, so their alternatives define the
     * configuration cncConfig reads. W holds bed, rotary table, trunnion or turning spindle, so at
     * most one of the last three can be present. X and R each hold bed or guard, or a turret or Y
     * turret. S holds a guard or sub spindle, and H holds a spindle head or B-axis head.
     */
    public static final Pattern CNC = Pattern.builder("cnc")
            .layer("GGGC", "BWXB", "BBBB")
            .layer("GGGG", "S..R", "FHFF")
            .layer("GGGG", "GGGG", "FFFF")
            .controller('C', CNC_CONTROLLER)
            .where('G', GUARD).where('B', BED).where('F', FRAME)
            .where('W', String.join("|", BED, ROTARY_TABLE, TRUNNION, TURNING_SPINDLE))
            .where('X', String.join("|", BED, TURRET, Y_TURRET))
            .where('S', String.join("|", GUARD, SUB_SPINDLE))
            .where('R', String.join("|", GUARD, TURRET, Y_TURRET))
            .where('H', String.join("|", SPINDLE_HEAD, B_AXIS_HEAD))
            .build();

    /** Null when the mix of parts is not a valid configuration. */
    public static CncConfig cncConfig(Pattern.Match m) {
        boolean turning = m.has(TURNING_SPINDLE), bHead = m.has(B_AXIS_HEAD);
        // Because W is a single cell, a B-axis head is rejected here whenever W holds bed, rotary
        // table or trunnion instead of the turning spindle.
        if (bHead && !turning) return null;             // a B-axis head needs a turning spindle
        // Only the X and R cells accept turret kinds, so the total is 0, 1 or 2. For example, a
        // turret in X and a Y turret in R give 2, with the Y-turret flag below also true.
        int turrets = m.count(TURRET) + m.count(Y_TURRET);
        // The CncConfig constructor may still reject a combination. Its IllegalArgumentException
        // is mapped to null, the same result as the B-axis check above, so callers only need to
        // test for null.
        try {
            // The second flag is true for either a trunnion or a B-axis head, so a B-axis head
            // sets it even when W holds the turning spindle rather than a trunnion.
            return new CncConfig(m.has(ROTARY_TABLE) || m.has(TRUNNION),
                    m.has(TRUNNION) || bHead, turning, m.has(SUB_SPINDLE),
                    turrets, m.has(Y_TURRET));
        } catch (IllegalArgumentException inconsistentPattern) {
            return null;
        }
    }

    // -- Storage tank ----------------------------------------------------------

    public static final String TANK_WALL = "storage_tank_wall",
            TANK_ROOF = "storage_tank_roof", TANK_VALVE = "storage_tank_valve";

    /**
     * A 5 by 5 tank: a solid wall base, ring layers of wall around a 3 by 3 interior, and a solid
     * roof. The valve is the controller, set in the middle of one side of the first ring layer.
     */
    public static final Pattern STORAGE_TANK = Pattern.builder("storage_tank")
            .layer("wwwww", "wwwww", "wwwww", "wwwww", "wwwww")
            .layer("wwCww", "w...w", "w...w", "w...w", "wwwww")
            .layer("wwwww", "w...w", "w...w", "w...w", "wwwww")
            .layer("rrrrr", "rrrrr", "rrrrr", "rrrrr", "rrrrr")
            .controller('C', TANK_VALVE)
            .where('w', TANK_WALL).where('r', TANK_ROOF)
            .repeat(2, 2, 1, 11).build();

    /**
     * Capacity is one course plus one per repeat the match reports. For example, 3 repeats give 4
     * × STORAGE_COURSE_LITRES.
     */
    public static int storageLitres(Pattern.Match m) {
        return Piping.STORAGE_COURSE_LITRES * (1 + m.repeats());
    }

    // -- Control tower ---------------------------------------------------------

    public static final String TOWER = "control_tower", TOWER_BASE = "tower_base",
            TOWER_SHAFT = "tower_shaft", TOWER_FLOOR = "tower_cab_floor",
            TOWER_GLASS = "tower_glass", TOWER_ROOF = "tower_roof";

    public static final String TOWER_CONSOLE = "tower_console";

    /** Interior eye height, antenna top and roof top of a tower. */
    public record TowerHeights(double eyeM, double antennaM, double roofM) {}

    /**
     * Worked example with 6 shaft repeats: floorTop = 2 + 6 + 1 = 9 and roofTop = 9 + 3 = 12. The
     * eye height is then 10.6, and the antenna top is 13 with a radar or 12 without one.
     */
    public static TowerHeights towerHeights(Pattern.Match m) {
        int shaft = m.repeats();                        // repeated shaft layers
        double floorTop = 2 + shaft + 1;                // base 2 + shaft + cab floor
        double roofTop = floorTop + 2.0 + 1.0;          // cab 2 + roof slab
        // The eye is 1.6 above the cab floor top. Only a radar raises the antenna figure, by one
        // block; a mast is not counted.
        return new TowerHeights(floorTop + 1.6, roofTop + (m.has(TOWER_RADAR) ? 1 : 0), roofTop);
    }
    /**
     * This is a constant string, so towerHeights above can refer to it even though it is declared
     * later.
     */
    public static final String TOWER_RADAR = "tower_radar";
    public static final String TOWER_MAST = "tower_mast";

    /**
     * A 9 by 9 footprint whose layers follow the order towerHeights counts them. There are two
     * base rings with the controller in the first, one shaft ring, the cab floor, two glass layers
     * with an optional console, a full roof, and a top layer where the mast and radar are
     * optional.
     */
    public static final Pattern TOWER_PATTERN = Pattern.builder(TOWER)
            .layer("         ", " BB CBBB ", " B     B ", " B     B ", " B     B ",
                    " B     B ", " B     B ", " BBBBBBB ", "         ")
            .layer("         ", " BB BBBB ", " B     B ", " B     B ", " B     B ",
                    " B     B ", " B     B ", " BBBBBBB ", "         ")
            .layer("         ", "         ", "  SSSSS  ", "  S   S  ", "  S   S  ",
                    "  S   S  ", "  SSSSS  ", "         ", "         ")
            .layer("  FFFFF  ", " FFFFFFF ", "FFFFFFFFF", "FFF   FFF", "FFF   FFF",
                    "FFF   FFF", "FFFFFFFFF", " FFFFFFF ", "  FFFFF  ")
            .layer("  GGGGG  ", " G.....G ", "G...k...G", "G.......G", "G... ...G",
                    "G.......G", "G.......G", " G.....G ", "  GGGGG  ")
            .layer("  GGGGG  ", " G.....G ", "G.......G", "G.......G", "G... ...G",
                    "G.......G", "G.......G", " G.....G ", "  GGGGG  ")
            .layer("  RRRRR  ", " RRRRRRR ", "RRRRRRRRR", "RRRRRRRRR", "RRRRRRRRR",
                    "RRRRRRRRR", "RRRRRRRRR", " RRRRRRR ", "  RRRRR  ")
            .layer("         ", "         ", "  M      ", "         ", "    A    ",
                    "         ", "         ", "         ", "         ")
            .controller('C', TOWER)
            .where('B', TOWER_BASE).where('S', TOWER_SHAFT).where('F', TOWER_FLOOR)
            .where('G', TOWER_GLASS).where('R', TOWER_ROOF)
            .optional('k', TOWER_CONSOLE).optional('A', TOWER_RADAR).optional('M', TOWER_MAST)
            .repeat(2, 2, 6, 56).build();

    // -- Drilling rig and pump jack -----------------------------------------------

    public static final String RIG = "drilling_rig";
    public static final String RIG_FLOOR = "rig_floor", DERRICK = "derrick",
            CROWN_BLOCK = "crown_block", RIG_ROTARY = "rig_rotary";

    /**
     * A 3 by 3 rig: a floor with the rotary in the centre and the controller on one edge, derrick
     * legs at the corners, and the crown block centred in the top layer of derrick.
     */
    public static final Pattern DRILLING_RIG = Pattern.builder(RIG)
            .layer("FCF", "FRF", "FFF")
            .layer("D D", " . ", "D D")
            .layer("DDD", "DKD", "DDD")
            .controller('C', RIG)
            .where('F', RIG_FLOOR).where('R', RIG_ROTARY)
            .where('D', DERRICK).where('K', CROWN_BLOCK)
            .repeat(1, 1, 3, 6).build();
    public static final String WELLHEAD = "wellhead", JACK_BASE = "jack_base",
            SAMSON_POST = "samson_post", JACK_CRANK = "jack_crank",
            WALKING_BEAM = "walking_beam", HORSEHEAD = "horsehead",
            PUMP_JACK = "pump_jack";

    /**
     * A single-row machine, built without a repeat call. The horsehead is in the same column as
     * the wellhead, the walking beam runs above the samson posts, and the crank sits beside the
     * upper post.
     */
    public static final Pattern PUMP_JACK_PATTERN = Pattern.builder(PUMP_JACK)
            .layer("WBBBC")
            .layer(". P K")
            .layer(". P  ")
            .layer("HAAA ")
            .controller('C', PUMP_JACK)
            .where('W', WELLHEAD).where('B', JACK_BASE)
            .where('P', SAMSON_POST).where('K', JACK_CRANK)
            .where('H', HORSEHEAD).where('A', WALKING_BEAM)
            .build();

    // -- Refinery ----------------------------------------------------------------

    public static final String FIRED_HEATER = "fired_heater",
            COLUMN_SECTION = "column_section", COLUMN_TOP = "column_top",
            VACUUM_COLUMN = "vacuum_column", UNIT_OUTLET = "unit_outlet",
            DISTILLATION = "distillation_column", PROCESS_UNIT = "process_unit",
            REFORMER = "reformer_reactor", FCC = "fcc_reactor",
            CRACKER = "cracking_furnace", LUBE = "lube_extractor",
            POLYMER = "polymer_reactor";
    /**
     * This list serves both as the PROCESS reactor alternatives and as the search order in
     * reactor, so a kind added here is accepted by the pattern and recognised by reactor.
     */
    public static final List<String> REACTORS =
            List.of(REFORMER, FCC, CRACKER, LUBE, POLYMER);

    /**
     * The fired heater sits beside the controller and the vacuum column is optional. Five section
     * layers, each with an outlet beside it, are capped by the column top.
     */
    public static final Pattern DISTILLATION_COLUMN = Pattern.builder(DISTILLATION)
            .layer("HCO")
            .layer("VSO")
            .layer(" SO").layer(" SO").layer(" SO").layer(" SO")
            .layer(" T ")
            .controller('C', DISTILLATION)
            .where('H', FIRED_HEATER).optional('V', VACUUM_COLUMN).where('S', COLUMN_SECTION)
            .where('O', UNIT_OUTLET).where('T', COLUMN_TOP)
            .build();

    /**
     * Three R cells stacked in the middle column, each accepting any reactor kind, with six outlet
     * cells around them.
     */
    public static final Pattern PROCESS = Pattern.builder(PROCESS_UNIT)
            .layer("OCO")
            .layer("ORO")
            .layer("ORO")
            .layer(" R ")
            .controller('C', PROCESS_UNIT)
            .where('O', UNIT_OUTLET).where('R', String.join("|", REACTORS))
            .build();

    /** The reactor kind filling all three reactor cells, or null when they are mixed. */
    public static String reactor(Pattern.Match m) {
        // A count of 3 means all three R cells hold the same kind. With mixed kinds no count
        // reaches 3, and at most one kind can, so the list order does not change the result.
        for (String r : REACTORS) if (m.count(r) == 3) return r;
        return null;
    }

    // -- Machine tools -------------------------------------------------------------

    public static final String DRIVES = "motor_drive|pulley_drive|nc_drive",
            ELECTRIC_DRIVES = "motor_drive|nc_drive";

    public static final String LATHE_BED = "lathe_bed";

    /**
     * Joins the kind strings of the given accessories into one "|" alternative, so an optional
     * cell accepts any one of them.
     */
    private static String kinds(ToolConfig.Accessory... as) {
        return String.join("|", Arrays.stream(as).map(a -> a.kind).toList());
    }

    /**
     * The 'a' cell accepts any one of four accessories and 't' only the tailstock. toolConfig
     * later keeps whichever of them fits the lathe station.
     */
    public static final Pattern LATHE = Pattern.builder("lathe")
            .layer("Dbb").layer("Cat")
            .controller('C', "lathe")
            .where('D', DRIVES)
            .where('b', LATHE_BED)
            .optional('a', kinds(ToolConfig.Accessory.STEADY_REST,
                    ToolConfig.Accessory.TOOLPOST_GRINDER,
                    ToolConfig.Accessory.DIGITAL_READOUT,
                    ToolConfig.Accessory.QUICK_CHANGE_POST))
            .optional('t', ToolConfig.Accessory.TAILSTOCK.kind)
            .repeatAcross(1, 1, 1, 6).build();

    public static final String MILL_TABLE = "mill_table", MILL_HEAD = "mill_head";

    public static final Pattern MILL = Pattern.builder("milling_machine")
            .layer("Db").layer("Ca").layer("H ")
            .controller('C', "milling_machine")
            .where('D', DRIVES)
            .where('b', MILL_TABLE)
            .where('H', MILL_HEAD)
            .optional('a', kinds(ToolConfig.Accessory.DIVIDING_HEAD,
                    ToolConfig.Accessory.MILL_ROTARY_TABLE,
                    ToolConfig.Accessory.DIGITAL_READOUT))
            .repeatAcross(1, 1, 1, 4).build();

    public static final String PLANER_BED = "planer_bed",
            PLANER_UPRIGHT = "planer_upright", CROSS_RAIL = "cross_rail";

    /**
     * The 's' and 'x' cells are required. A side head or second head is accepted in place of an
     * upright or cross rail, so these accessories replace structure rather than filling optional
     * cells. Both 'h' and 'b' take the planer bed.
     */
    public static final Pattern PLANER = Pattern.builder("planer")
            .layer(" u ", "Dhb", " u ")
            .layer(" C ", " . ", " s ")
            .layer(" r ", " x ", " r ")
            .controller('C', "planer")
            .where('D', DRIVES)
            .where('u', PLANER_UPRIGHT)
            .where('h', PLANER_BED).where('b', PLANER_BED)
            .where('s', String.join("|", PLANER_UPRIGHT, ToolConfig.Accessory.SIDE_HEAD.kind))
            .where('r', CROSS_RAIL)
            .where('x', CROSS_RAIL + "|" + ToolConfig.Accessory.SECOND_HEAD.kind)
            .repeatAcross(2, 2, 1, 7).build();

    public static final String BORING_TABLE = "boring_table",
            BORING_COLUMN = "boring_column", BORING_HEAD = "boring_head";

    /**
     * The required 't' cell takes either the plain table or the boring rotary table, while the
     * digital readout and facing head cells are optional.
     */
    public static final Pattern BORING_MILL = Pattern.builder("boring_mill")
            .layer("Ct", "D ")
            .layer("K.", "a ")
            .layer("Hf", "  ")
            .controller('C', "boring_mill")
            .where('D', DRIVES)
            .where('K', BORING_COLUMN)
            .where('H', BORING_HEAD)
            .where('t', String.join("|", BORING_TABLE, ToolConfig.Accessory.BORING_ROTARY_TABLE.kind))
            .optional('a', ToolConfig.Accessory.DIGITAL_READOUT.kind)
            .optional('f', ToolConfig.Accessory.FACING_HEAD.kind)
            .repeat(1, 1, 1, 4).build();

    public static final String DRILL_TABLE = "drill_table",
            DRILL_COLUMN = "drill_column", DRILL_HEAD = "drill_head",
            DRILL_SPINDLE = "drill_spindle";

    /**
     * Both the table and spindle cells are required, but each can be swapped for an accessory: a
     * jig plate for the table, and a multi spindle for the spindle.
     */
    public static final Pattern DRILL_PRESS = Pattern.builder("drill_press")
            .layer("Ct", "D ")
            .layer("K.", "a ")
            .layer("Hs", "  ")
            .controller('C', "drill_press")
            .where('D', DRIVES)
            .where('K', DRILL_COLUMN)
            .where('H', DRILL_HEAD)
            .where('t', String.join("|", DRILL_TABLE, ToolConfig.Accessory.JIG_PLATE.kind))
            .where('s', String.join("|", DRILL_SPINDLE, ToolConfig.Accessory.MULTI_SPINDLE.kind))
            .optional('a', ToolConfig.Accessory.POWER_FEED.kind)
            .repeat(1, 1, 1, 3).build();

    public static final String GRINDER_BED = "grinder_bed",
            FINISHER_TABLE = "finisher_table", FINISHER_COLUMN = "finisher_column",
            FINISHER_TOP = "finisher_top",
            GEAR_TABLE = "gear_table", GEAR_COLUMN = "gear_column", GEAR_TOP = "gear_top",
            RAM_BED = "ram_bed", SAW_BED = "saw_bed", EDM_TANK = "edm_tank",
            CUTTING_SLATS = "cutting_slats", THREADER_BASE = "threader_base",
            RIVETER_FRAME = "riveter_frame";

    /** The head kinds that fit a station, as pattern alternatives. */
    private static String heads(Station s) {
        // The head cells of the station patterns use this, so any head that Head.of lists for the
        // station matches. toolConfig then requires a single distinct head.
        return String.join("|", Head.of(s).stream().map(h -> h.kind).toList());
    }

    /**
     * Same layout as the lathe, but the third cell of the second layer must hold a grinder head.
     */
    public static final Pattern GRINDER = Pattern.builder("grinder")
            .layer("Dbb").layer("Cah")
            .controller('C', "grinder")
            .where('D', DRIVES)
            .where('b', GRINDER_BED)
            .where('h', heads(Station.GRINDER))
            .optional('a', kinds(ToolConfig.Accessory.DIAMOND_DRESSER,
                    ToolConfig.Accessory.MAGNETIC_CHUCK,
                    ToolConfig.Accessory.STEADY_REST,
                    ToolConfig.Accessory.DIGITAL_READOUT))
            .repeatAcross(1, 1, 1, 4).build();

    /**
     * Same shape as the boring mill and drill press, with a top block over the column and a
     * required finisher head beside it.
     */
    public static final Pattern FINISHER = Pattern.builder("finisher")
            .layer("Ct", "D ").layer("K.", "a ").layer("Th", "  ")
            .controller('C', "finisher")
            .where('D', DRIVES)
            .where('t', FINISHER_TABLE)
            .where('K', FINISHER_COLUMN)
            .where('T', FINISHER_TOP)
            .where('h', heads(Station.FINISHER))
            .optional('a', ToolConfig.Accessory.DIGITAL_READOUT.kind)
            .repeat(1, 1, 1, 3).build();

    /**
     * Same shape as the finisher, with gear table, column and top, and an optional auto loader.
     */
    public static final Pattern GEAR_CUTTER = Pattern.builder("gear_cutter")
            .layer("Ct", "D ").layer("K.", "a ").layer("Th", "  ")
            .controller('C', "gear_cutter")
            .where('D', DRIVES)
            .where('t', GEAR_TABLE)
            .where('K', GEAR_COLUMN)
            .where('T', GEAR_TOP)
            .where('h', heads(Station.GEAR_CUTTER))
            .optional('a', ToolConfig.Accessory.AUTO_LOADER.kind)
            .repeat(1, 1, 1, 3).build();

    /**
     * Lathe-like layout with a required ram-machine head and one optional dividing head slot.
     */
    public static final Pattern RAM_MACHINE = Pattern.builder("ram_machine")
            .layer("Dbb").layer("Cah")
            .controller('C', "ram_machine")
            .where('D', DRIVES)
            .where('b', RAM_BED)
            .where('h', heads(Station.RAM_MACHINE))
            .optional('a', ToolConfig.Accessory.DIVIDING_HEAD.kind)
            .repeatAcross(1, 1, 1, 3).build();

    /**
     * Lathe-like layout whose optional slot takes a bar feeder or mitre vise.
     */
    public static final Pattern SAWING_MACHINE = Pattern.builder("sawing_machine")
            .layer("Dbb").layer("Cah")
            .controller('C', "sawing_machine")
            .where('D', DRIVES)
            .where('b', SAW_BED)
            .where('h', heads(Station.SAWING_MACHINE))
            .optional('a', kinds(ToolConfig.Accessory.BAR_FEEDER, ToolConfig.Accessory.MITRE_VISE))
            .repeatAcross(1, 1, 1, 3).build();

    /** Only electric drives fit; there is no pulley drive option. */
    public static final Pattern ELECTRO_MACHINE = Pattern.builder("electro_machine")
            .layer("Dtt").layer("Cah")
            .controller('C', "electro_machine")
            .where('D', ELECTRIC_DRIVES)
            .where('t', EDM_TANK)
            .where('h', heads(Station.ELECTRO_MACHINE))
            .optional('a', ToolConfig.Accessory.ELECTRODE_CHANGER.kind)
            .repeatAcross(1, 1, 1, 3).build();

    /**
     * Two-row layers: the drive and accessory cells lie on either side of the slat area, with the
     * cutting head in the upper layer.
     */
    public static final Pattern CUTTING_TABLE = Pattern.builder("cutting_table")
            .layer("Dtt", "att")
            .layer("C h", "   ")
            .controller('C', "cutting_table")
            .where('D', DRIVES)
            .where('t', CUTTING_SLATS)
            .where('h', heads(Station.CUTTING_TABLE))
            .optional('a', kinds(ToolConfig.Accessory.FUME_EXTRACTOR,
                    ToolConfig.Accessory.BEVEL_HEAD))
            .repeatAcross(1, 1, 1, 6).build();

    /**
     * Built without a repeat call, unlike the other machine tools.
     */
    public static final Pattern THREADER = Pattern.builder("threader")
            .layer("Dba").layer("Ch ")
            .controller('C', "threader")
            .where('D', DRIVES)
            .where('b', THREADER_BASE)
            .where('h', heads(Station.THREADER))
            .optional('a', ToolConfig.Accessory.BAR_FEEDER.kind)
            .build();

    /**
     * Has no accessory cell, so toolConfig finds no accessories for a riveter match.
     */
    public static final Pattern RIVETER = Pattern.builder("riveter")
            .layer("Dbb").layer("C h")
            .controller('C', "riveter")
            .where('D', DRIVES)
            .where('b', RIVETER_FRAME)
            .where('h', heads(Station.RIVETER))
            .repeatAcross(1, 1, 1, 3).build();

    /** The grammar a station's floor is detected against, or null if it has none. */
    public static Pattern machine(Station s) {
        // Any station not listed falls to the default and gets null.
        return switch (s) {
            case LATHE -> LATHE;
            case MILLING_MACHINE -> MILL;
            case PLANER -> PLANER;
            case BORING_MILL -> BORING_MILL;
            case DRILL_PRESS -> DRILL_PRESS;
            case GRINDER -> GRINDER;
            case FINISHER -> FINISHER;
            case GEAR_CUTTER -> GEAR_CUTTER;
            case RAM_MACHINE -> RAM_MACHINE;
            case SAWING_MACHINE -> SAWING_MACHINE;
            case ELECTRO_MACHINE -> ELECTRO_MACHINE;
            case CUTTING_TABLE -> CUTTING_TABLE;
            case THREADER -> THREADER;
            case RIVETER -> RIVETER;
            default -> null;
        };
    }

    /** The accessories and head found in the match, or null when a family station
     *  has no head or two different heads. */
    public static ToolConfig toolConfig(Station s, Pattern.Match m) {
        // Duplicate accessory kinds collapse into one entry in this set.
        Set<ToolConfig.Accessory> acc = EnumSet.noneOf(ToolConfig.Accessory.class);
        Head head = null;
        // Only the kinds present in the match are inspected; their counts are ignored.
        for (String kind : m.counts().keySet()) {
            ToolConfig.Accessory a = ToolConfig.Accessory.ofKind(kind);
            // Accessory kinds that do not fit this station are skipped rather than failing the
            // match.
            if (a != null && a.fits(s)) acc.add(a);
            Head h = Head.ofKind(kind);
            // A head built for another station is ignored, so only heads of this station can cause
            // the two-head rejection.
            if (h != null && h.station == s) {
                if (head != null && head != h) return null;    // two different heads
                head = h;
            }
        }
        if (s.family && head == null) return null;     // a family station needs a head
        MachineFrame frame = MachineFrame.of(s);
        // A non-family station gets a null head even if one was found. The frame size comes from
        // the station's MachineFrame, given the match length and repeats.
        return new ToolConfig(s, s.family ? head : null, frame.size(m.length(), m.repeats()),
                acc, numerical(m));
    }

    /**
     * For a match of a pattern with a DRIVES cell, false means that cell holds the pulley drive,
     * the remaining alternative.
     */
    public static boolean electric(Pattern.Match m) {
        return m.has("motor_drive") || m.has("nc_drive");
    }

    /**
     * An NC drive makes a match both numerical and electric.
     */
    public static boolean numerical(Pattern.Match m) {
        return m.has("nc_drive");
    }

    /** Every pattern by name. */
    public static final Map<String, Pattern> ALL = Map.ofEntries(
            Map.entry("cnc", CNC),
            Map.entry("storage_tank", STORAGE_TANK),
            Map.entry(RIG, DRILLING_RIG),
            Map.entry(PUMP_JACK, PUMP_JACK_PATTERN),
            Map.entry(DISTILLATION, DISTILLATION_COLUMN),
            Map.entry(PROCESS_UNIT, PROCESS),
            Map.entry("lathe", LATHE),
            Map.entry("milling_machine", MILL),
            Map.entry("planer", PLANER),
            Map.entry("boring_mill", BORING_MILL),
            Map.entry("drill_press", DRILL_PRESS),
            Map.entry("grinder", GRINDER),
            Map.entry("finisher", FINISHER),
            Map.entry("gear_cutter", GEAR_CUTTER),
            Map.entry("ram_machine", RAM_MACHINE),
            Map.entry("sawing_machine", SAWING_MACHINE),
            Map.entry("electro_machine", ELECTRO_MACHINE),
            Map.entry("cutting_table", CUTTING_TABLE),
            Map.entry("threader", THREADER),
            Map.entry("riveter", RIVETER),
            Map.entry(TOWER, TOWER_PATTERN));

}

package dev.mcmod.hdfv.manufacture;

/**
 * Structural facts of each multiblock machine: the station it serves, how it grows, its size
 * limits, where its controller sits, and the blocks it is built from.
 */
public enum MachineFrame {
    //                     station            growth  min max   controller (col, layer, row)
    LATHE              (Station.LATHE,           Growth.ACROSS, 1,  6,  0, 1, 0, null, "b"),
    MILL               (Station.MILLING_MACHINE, Growth.ACROSS, 1,  4,  0, 1, 0, null, "b"),
    PLANER             (Station.PLANER,          Growth.ACROSS, 1,  7,  1, 1, 0, null, "u"),
    BORING_MILL        (Station.BORING_MILL,     Growth.UP,     1,  4,  0, 0, 0, null, "K"),
    DRILL_PRESS        (Station.DRILL_PRESS,     Growth.UP,     1,  3,  0, 0, 0, null, "K"),
    /**
     * From GRINDER on, every frame has a head block; the frames above have none.
     */
    GRINDER            (Station.GRINDER,         Growth.ACROSS, 1,  4,  0, 1, 0, 'h', "b"),
    FINISHER           (Station.FINISHER,        Growth.UP,     1,  3,  0, 0, 0, 'h', "K"),
    GEAR_CUTTER        (Station.GEAR_CUTTER,     Growth.UP,     1,  3,  0, 0, 0, 'h', "K"),
    RAM_MACHINE        (Station.RAM_MACHINE,     Growth.ACROSS, 1,  3,  0, 1, 0, 'h', "b"),
    SAWING_MACHINE     (Station.SAWING_MACHINE,  Growth.ACROSS, 1,  3,  0, 1, 0, 'h', "b"),
    ELECTRO_MACHINE    (Station.ELECTRO_MACHINE, Growth.ACROSS, 1,  3,  0, 1, 0, 'h', "t"),
    CUTTING_TABLE      (Station.CUTTING_TABLE,   Growth.ACROSS, 1,  6,  0, 1, 0, 'h', "t"),
    /**
     * THREADER is FIXED with a size range of 1 to 1, so size() always gives 1 for it.
     */
    THREADER           (Station.THREADER,        Growth.FIXED,  1,  1,  0, 1, 0, 'h', "b"),
    RIVETER            (Station.RIVETER,         Growth.ACROSS, 1,  3,  0, 1, 0, 'h', "b"),
    ;

    public enum Growth { ACROSS, UP, FIXED }

    public final Station station;
    public final Growth growth;
    public final int minSize, maxSize;
    /** Controller cell: column, layer and row within the frame. */
    public final int controllerCol, controllerLayer, controllerRow;
    /** The head block, or null if the frame has none. */
    public final Character head;
    /** The frame's member blocks. */
    public final String members;

    MachineFrame(Station station, Growth growth, int minSize, int maxSize,
                 int controllerCol, int controllerLayer, int controllerRow,
                 Character head, String members) {
        this.station = station;
        this.growth = growth;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.controllerCol = controllerCol;
        this.controllerLayer = controllerLayer;
        this.controllerRow = controllerRow;
        this.head = head;
        this.members = members;
    }

    /**
     * Returns the first frame in declaration order that serves the station, or null when none
     * does.
     */
    public static MachineFrame of(Station s) {
        for (MachineFrame f : values()) if (f.station == s) return f;
        return null;
    }

    /** The machine's size: its length when growing across, its repeats when growing up, else 1. */
    public int size(int length, int repeats) {
        // The switch has no default, so adding a Growth constant without a case here fails to
        // compile.
        return switch (growth) {
            case ACROSS -> length;
            case UP     -> repeats;
            case FIXED  -> 1;
        };
    }
}

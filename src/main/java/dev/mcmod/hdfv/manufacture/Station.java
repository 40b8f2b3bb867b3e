/*
 * Enumerates the shop's machines with their manual flag, power, speed factor, setup time, complex
 * flag and finest grade per process. Family constants use the second constructor, hold an empty
 * grade map and answer does, bestGrade, can and power queries by asking Head.of(this). A lower
 * grade number is finer, so a station accepts an operation when its best grade for that process is
 * at or below the operation's grade and, for complex operations, when it has the complex flag.
 * baseW and ratedW give idle and rated draw in watts.
 */
package dev.mcmod.hdfv.manufacture;

import java.util.EnumMap;
import java.util.Map;

/**
 * The equipment. Each station lists the finest grade (1–18) it reaches per process; family
 * stations answer through their heads.
 */
public enum Station {
    /**
     * Arguments are manual, power, speed factor, setup seconds, complex, then the finest grade per
     * process.
     */
    FOUNDRY(false, 0, 1.0, 1800, false, Map.ofEntries(
            Map.entry(Process.CAST, 14))),
    FORGING_PRESS(false, 0, 1.0, 900, false, Map.ofEntries(
            Map.entry(Process.FORGE, 13), Map.entry(Process.FORM, 12))),
    COMPOSITE_OVEN(false, 0, 1.0, 900, false, Map.ofEntries(
            Map.entry(Process.LAYUP, 12), Map.entry(Process.CURE, 12))),
    VULCANIZER(false, 0, 1.0, 600, false, Map.ofEntries(
            Map.entry(Process.VULCANIZE, 12))),
    /**
     * A lathe turns down to grade 7 but saws only to 13, which the grade-13 saw-off from Shop just
     * meets.
     */
    LATHE(true, 7500, 0.4, 1200, false, Map.ofEntries(
            Map.entry(Process.TURN, 7), Map.entry(Process.GRIND, 6), Map.entry(Process.DRILL, 11),
            Map.entry(Process.THREAD, 8), Map.entry(Process.TAP, 9), Map.entry(Process.SAW, 13))),
    MILLING_MACHINE(true, 7500, 0.4, 1500, false, Map.ofEntries(
            Map.entry(Process.MILL, 8), Map.entry(Process.DRILL, 10), Map.entry(Process.TAP, 9), Map.entry(Process.DEBURR, 12), Map.entry(Process.PROFILE, 10))),
    PLANER(true, 5000, 0.3, 900, false, Map.ofEntries(Map.entry(Process.PLANE, 9))),
    BORING_MILL(true, 11000, 0.4, 1800, false, Map.ofEntries(
            Map.entry(Process.BORE, 7), Map.entry(Process.GRIND, 5), Map.entry(Process.DRILL, 10), Map.entry(Process.TAP, 9))),
    DRILL_PRESS(true, 2200, 0.4, 300, false, Map.ofEntries(Map.entry(Process.DRILL, 8), Map.entry(Process.TAP, 8), Map.entry(Process.DEBURR, 12))),
    // numerically controlled: the finest grades and complex operations.
    CNC(false, 22000, 1.0, 900, true, Map.ofEntries(
            Map.entry(Process.TURN, 5), Map.entry(Process.MILL, 5), Map.entry(Process.PLANE, 6), Map.entry(Process.BORE, 5), Map.entry(Process.DRILL, 5), Map.entry(Process.GRIND, 4), Map.entry(Process.TAP, 6), Map.entry(Process.THREAD, 6), Map.entry(Process.DEBURR, 8), Map.entry(Process.PROFILE, 8))),
    /**
     * Outline and saw-off operations from Shop are grade 13, so this PROFILE entry just admits
     * outlines.
     */
    WELDING_STATION(true, 0, 1.0, 300, false, Map.ofEntries(
            Map.entry(Process.WELD, 12),
            Map.entry(Process.PROFILE, 13), Map.entry(Process.RIVET, 12))),
    ASSEMBLY_BENCH(true, 0, 1.0, 300, false, Map.ofEntries(Map.entry(Process.ASSEMBLE, 12))),
    // the assembly room: weld, layup, cure and assembly.
    ASSEMBLY_ROOM(true, 0, 1.0, 1800, false, Map.ofEntries(
            Map.entry(Process.WELD, 12), Map.entry(Process.LAYUP, 12),
            Map.entry(Process.CURE, 12), Map.entry(Process.ASSEMBLE, 12))),
    // families: their heads answer for processes and grades.
    GRINDER(true, false), FINISHER(true, false), GEAR_CUTTER(true, false),
    RAM_MACHINE(true, false), SAWING_MACHINE(true, false),
    /**
     * These two pass nc = true, which also sets complex, and are not manual.
     */
    ELECTRO_MACHINE(false, true), CUTTING_TABLE(false, true),
    THREADER(true, false), RIVETER(true, false);

    public final boolean manual;
    public final double powerW, speedFactor, setupS;
    /**
     * Both constructors copy one flag into the other, so complex and nc are always equal.
     */
    public final boolean complex;
    /** Numerically controlled. */
    public final boolean nc;
    public final boolean family;
    /**
     * The EnumMap copy constructor refuses an empty plain Map, so every non-family entry supplies
     * at least one process; families use the class-based constructor.
     */
    private final Map<Process, Integer> grades;

    Station(boolean manual, double powerW, double speedFactor, double setupS,
            boolean complex, Map<Process, Integer> grades) {
        this.manual = manual;
        this.powerW = powerW;
        this.speedFactor = speedFactor;
        this.setupS = setupS;
        this.complex = complex;
        this.grades = new EnumMap<>(grades);
        this.nc = complex;
        this.family = false;
    }

    Station(boolean manual, boolean nc) {
        this.manual = manual;
        this.powerW = 0;
        this.speedFactor = 1.0;
        this.setupS = 0;
        this.complex = nc;
        this.grades = new EnumMap<>(Process.class);
        this.nc = nc;
        this.family = true;
    }

    public boolean does(Process process) {
        return family
                ? Head.of(this).stream().anyMatch(h -> h.does(process))
                : grades.containsKey(process);
    }

    /**
     * Families take the finest grade any head offers for any feature.
     */
    public int bestGrade(Process process) {
        if (family) {
            int g = Integer.MAX_VALUE;
            for (Head h : Head.of(this))
                for (Feature f : Feature.values())
                    g = Math.min(g, h.bestGrade(process, f));
            return g;
        }
        // Integer.MAX_VALUE marks a process the station lacks, so can's grade test fails too.
        return grades.getOrDefault(process, Integer.MAX_VALUE);
    }

    public boolean can(Operation op) {
        // Passes no workpiece, so family heads judge the operation alone.
        return can(op, null);
    }

    /** Family machines answer through their heads, with the workpiece in sight. */
    public boolean can(Operation op, Workpiece w) {
        if (family) {
            for (Head h : Head.of(this)) if (h.can(op, w, false, nc)) return true;
            return false;
        }
        // A lathe with best TURN grade 7 accepts turning at grades 7–18 but not 6.
        return does(op.process()) && bestGrade(op.process()) <= op.grade()
                && (!op.complex() || complex);
    }

    /** Idle draw; family machines take the largest of their heads. */
    public double baseW() {
        // Families with no heads report 0 W.
        return switch (this) {
            case FOUNDRY -> 3_000;
            case FORGING_PRESS -> 4_000;
            case COMPOSITE_OVEN, VULCANIZER, ASSEMBLY_BENCH -> 300;
            case LATHE -> 400;
            case MILLING_MACHINE -> 500;
            case PLANER -> 300;
            case BORING_MILL -> 600;
            case DRILL_PRESS -> 150;
            case CNC -> CncConfig.VMC_3.baseW();
            case WELDING_STATION -> 200;
            case ASSEMBLY_ROOM -> 2_000;
            case GRINDER, FINISHER, GEAR_CUTTER, RAM_MACHINE, SAWING_MACHINE,
                    ELECTRO_MACHINE, CUTTING_TABLE, THREADER, RIVETER ->
                    Head.of(this).stream().mapToDouble(h -> h.baseW).max().orElse(0);
        };
    }

    /** Rated draw: working load plus idle draw; families take their largest head plus 1 kW. */
    public double ratedW() {
        return switch (this) {
            case FOUNDRY -> 230_769.23076923075 + baseW();
            case FORGING_PRESS -> 166_666.6666666667 + CncConfig.input(Shop.PRESS_W) + baseW();
            case COMPOSITE_OVEN -> Shop.OVEN_W + baseW();
            case VULCANIZER -> Shop.VULCANIZER_W + baseW();
            case CNC -> CncConfig.VMC_3.ratedW();
            // 6000 W arc plus 200 W idle gives 6200 W.
            case WELDING_STATION -> Shop.ARC_W + baseW();
            case ASSEMBLY_BENCH -> 1_000;
            case ASSEMBLY_ROOM -> 20_000;
            case GRINDER, FINISHER, GEAR_CUTTER, RAM_MACHINE, SAWING_MACHINE,
                    ELECTRO_MACHINE, CUTTING_TABLE, THREADER, RIVETER ->
                    Head.of(this).stream().mapToDouble(Head::ratedW).max().orElse(0) + 1000;
            // Reached by the lathe, milling machine, planer, boring mill and drill press, whose
            // rated draw is CncConfig.input of their power plus idle draw.
            default -> CncConfig.input(powerW) + baseW();
        };
    }

    /** The stations that do cutting work. */
    public static final Station[] CUTTING = {LATHE, MILLING_MACHINE, PLANER, BORING_MILL,
            DRILL_PRESS, CNC, GRINDER, FINISHER, GEAR_CUTTER, RAM_MACHINE, SAWING_MACHINE,
            ELECTRO_MACHINE, CUTTING_TABLE, THREADER, RIVETER};
}

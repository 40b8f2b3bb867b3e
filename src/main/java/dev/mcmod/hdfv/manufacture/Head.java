/*
 * Catalogues every machine head: each constant ties a head to its Station, an item kind string,
 * power, base and setup figures, complex and electricOnly flags, the Consumable it draws, and one
 * or more abilities, each a process, a grade and the features it covers. can decides whether a
 * head may perform an Operation on a Workpiece by combining bestGrade, the complex and nc gate,
 * and fitsShape. fits separately compares the workpiece envelope with the size-dependent box or
 * cylinder from capacity. of and ofKind scan the constants in declaration order.
 */
package dev.mcmod.hdfv.manufacture;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public enum Head {
    /**
     * Arguments run station, kind, powerW, baseW, setupS, complex, electricOnly, consumable, then
     * the abilities built by does.
     */
    CYLINDRICAL_GRINDING(Station.GRINDER, "cylindrical_grinding_head", 7500, 800, 900,
            false, false, Consumable.GRINDING_WHEEL,
            does(Process.GRIND, 5, Feature.NONE)),

    INTERNAL_GRINDING(Station.GRINDER, "internal_grinding_head", 4000, 800, 1200,
            false, false, Consumable.GRINDING_WHEEL,
            does(Process.GRIND, 5, Feature.NONE, Feature.BORE)),

    SURFACE_GRINDING(Station.GRINDER, "surface_grinding_head", 5500, 800, 600,
            false, false, Consumable.GRINDING_WHEEL,
            does(Process.GRIND, 5, Feature.NONE)),

    CENTRELESS_GRINDING(Station.GRINDER, "centreless_grinding_head", 11000, 1000, 1800,
            false, false, Consumable.GRINDING_WHEEL,
            does(Process.GRIND, 5, Feature.NONE)),

    TOOL_GRINDING(Station.GRINDER, "tool_grinding_head", 3000, 500, 600,
            true, false, Consumable.GRINDING_WHEEL,
            does(Process.GRIND, 6, Feature.AEROFOIL)),

    HONING(Station.FINISHER, "honing_head", 5500, 600, 600,
            false, false, Consumable.HONING_STONES,
            does(Process.GRIND, 4, Feature.BORE)),

    LAPPING(Station.FINISHER, "lapping_head", 2200, 300, 300,
            false, false, Consumable.LAPPING_COMPOUND,
            does(Process.LAP, 3, Feature.NONE, Feature.GEAR_TEETH)),

    POLISHING(Station.FINISHER, "polishing_head", 3000, 300, 120,
            true, false, Consumable.LAPPING_COMPOUND,
            does(Process.POLISH, 6, Feature.NONE, Feature.AEROFOIL)),

    /**
     * DEBURRING draws no consumable, so uses is null for it.
     */
    DEBURRING(Station.FINISHER, "deburring_head", 1500, 300, 120,
            false, false, null,
            does(Process.DEBURR, 12, Feature.NONE)),

    HOBBING(Station.GEAR_CUTTER, "hobbing_head", 7500, 800, 1800,
            false, false, Consumable.CUTTING_TOOLS,
            does(Process.MILL, 7, Feature.GEAR_TEETH, Feature.SPLINE)),
    GEAR_SHAPING(Station.GEAR_CUTTER, "gear_shaping_head", 5500, 800, 1800,
            false, false, Consumable.CUTTING_TOOLS,
            does(Process.MILL, 7, Feature.GEAR_TEETH, Feature.SPLINE)),
    SHAVING(Station.GEAR_CUTTER, "shaving_head", 4000, 800, 1200,
            false, false, Consumable.CUTTING_TOOLS,
            does(Process.GRIND, 6, Feature.GEAR_TEETH)),
    GEAR_GRINDING(Station.GEAR_CUTTER, "gear_grinding_head", 11000, 1200, 2400,
            false, false, Consumable.GRINDING_WHEEL,
            does(Process.GRIND, 4, Feature.GEAR_TEETH)),
    CHAMFERING(Station.GEAR_CUTTER, "chamfering_head", 2200, 400, 600,
            false, false, Consumable.CUTTING_TOOLS,
            does(Process.DEBURR, 12, Feature.GEAR_TEETH)),

    SHAPER(Station.RAM_MACHINE, "shaper_head", 4000, 300, 600,
            false, false, Consumable.CUTTING_TOOLS,
            does(Process.PLANE, 9, Feature.NONE),
            does(Process.MILL, 10, Feature.SPLINE)),
    SLOTTER(Station.RAM_MACHINE, "slotter_head", 5500, 300, 900,
            false, false, Consumable.CUTTING_TOOLS,
            does(Process.MILL, 9, Feature.SPLINE)),
    BROACHING(Station.RAM_MACHINE, "broaching_head", 15000, 800, 1200,
            false, false, Consumable.CUTTING_TOOLS,
            does(Process.MILL, 7, Feature.SPLINE, Feature.FIR_TREE),
            does(Process.BORE, 7, Feature.SPLINE)),

    BAND_SAW(Station.SAWING_MACHINE, "band_saw_head", 1500, 200, 120,
            false, false, Consumable.SAW_BLADE,
            does(Process.SAW, 13, Feature.NONE)),
    COLD_SAW(Station.SAWING_MACHINE, "cold_saw_head", 3000, 300, 120,
            false, false, Consumable.SAW_BLADE,
            does(Process.SAW, 11, Feature.NONE)),
    HACKSAW(Station.SAWING_MACHINE, "hacksaw_head", 750, 100, 60,
            false, false, Consumable.SAW_BLADE,
            does(Process.SAW, 14, Feature.NONE)),

    /**
     * The four electro-machining heads and LASER set both complex and electricOnly; PLASMA is
     * electricOnly without being complex.
     */
    SINKER_EDM(Station.ELECTRO_MACHINE, "sinker_edm_head", 6000, 1500, 1200,
            true, true, Consumable.ELECTRODES,
            does(Process.MILL, 5, Feature.FIR_TREE),
            does(Process.DRILL, 6, Feature.COOLING_HOLE, Feature.ORIFICE)),
    WIRE_EDM(Station.ELECTRO_MACHINE, "wire_edm_head", 10000, 1500, 900,
            true, true, Consumable.BRASS_WIRE,
            does(Process.MILL, 4, Feature.FIR_TREE, Feature.SPLINE, Feature.GEAR_TEETH),
            does(Process.PROFILE, 5, Feature.NONE)),
    HOLE_EDM(Station.ELECTRO_MACHINE, "hole_edm_head", 3000, 1000, 600,
            true, true, Consumable.ELECTRODES,
            does(Process.DRILL, 5, Feature.ORIFICE, Feature.COOLING_HOLE)),
    ECM(Station.ELECTRO_MACHINE, "ecm_head", 24000, 3000, 1800,
            true, true, Consumable.ELECTROLYTE,
            does(Process.MILL, 7, Feature.AEROFOIL),
            does(Process.DEBURR, 10, Feature.NONE)),

    LASER(Station.CUTTING_TABLE, "laser_head", 11400, 2500, 300,
            true, true, Consumable.ASSIST_GAS,
            does(Process.PROFILE, 10, Feature.NONE),
            does(Process.DRILL, 8, Feature.COOLING_HOLE)),
    PLASMA(Station.CUTTING_TABLE, "plasma_head", 39000, 2500, 300,
            false, true, Consumable.ELECTRODES,
            does(Process.PROFILE, 13, Feature.NONE)),
    WATERJET(Station.CUTTING_TABLE, "waterjet_head", 30000, 2000, 300,
            false, false, Consumable.GARNET,
            does(Process.PROFILE, 11, Feature.NONE)),

    THREAD_ROLLING(Station.THREADER, "thread_rolling_head", 7500, 300, 600,
            false, false, Consumable.CUTTING_TOOLS,
            does(Process.THREAD, 6, Feature.NONE)),
    FLAT_DIE_ROLLING(Station.THREADER, "flat_die_head", 5500, 300, 600,
            false, false, Consumable.CUTTING_TOOLS,
            does(Process.THREAD, 7, Feature.NONE)),
    TAPPING(Station.THREADER, "tapping_head", 1100, 100, 120,
            false, false, Consumable.CUTTING_TOOLS,
            does(Process.TAP, 7, Feature.NONE)),
    THREAD_MILLING(Station.THREADER, "thread_milling_head", 5500, 400, 900,
            false, false, Consumable.CUTTING_TOOLS,
            does(Process.THREAD, 6, Feature.NONE),
            does(Process.TAP, 6, Feature.NONE)),

    SQUEEZE_RIVETER(Station.RIVETER, "squeeze_riveter_head", 3000, 200, 300,
            false, false, Consumable.RIVETS,
            does(Process.RIVET, 12, Feature.NONE)),
    IMPACT_RIVETER(Station.RIVETER, "impact_riveter_head", 500, 100, 120,
            false, false, Consumable.RIVETS,
            does(Process.RIVET, 12, Feature.NONE)),
    DRILL_RIVETER(Station.RIVETER, "drill_riveter_head", 7500, 500, 900,
            false, false, Consumable.RIVETS,
            does(Process.RIVET, 12, Feature.NONE),
            does(Process.DRILL, 10, Feature.NONE));

    // Grade reported when no ability matches.
    private static final int UNSUPPORTED = Integer.MAX_VALUE;

    /**
     * Builds an Ability; an empty feature list becomes the set {NONE} because EnumSet.copyOf
     * throws on an empty collection, so a head listing no features still matches featureless
     * operations.
     */
    private static Ability does(Process p, int grade, Feature... features) {
        return new Ability(p, grade,
                features.length == 0 ? EnumSet.of(Feature.NONE)
                                     : EnumSet.copyOf(List.of(features)));
    }

    /**
     * Smaller grades satisfy more operations: bestGrade keeps the minimum, and can rejects a head
     * whose grade exceeds the operation's.
     */
    public record Ability(Process process, int grade, Set<Feature> features) {}

    public final Station station;
    public final String kind;
    public final double powerW;
    public final double baseW;
    public final double setupS;
    public final boolean complex;
    public final boolean electricOnly;
    public final Consumable uses;
    /**
     * Fixed at construction by List.of, which gives an unmodifiable list and rejects null
     * elements; abilities() hands out this same list.
     */
    private final List<Ability> abilities;

    Head(Station station, String kind, double powerW, double baseW, double setupS,
         boolean complex, boolean electricOnly, Consumable uses, Ability... abilities) {
        this.station = station;
        this.kind = kind;
        this.powerW = powerW;
        this.baseW = baseW;
        this.setupS = setupS;
        this.complex = complex;
        this.electricOnly = electricOnly;
        this.uses = uses;
        this.abilities = List.of(abilities);
    }

    public List<Ability> abilities() {
        return abilities;
    }

    /**
     * An electricOnly head counts powerW as is; any other head passes it through CncConfig.input
     * first, and baseW is added either way.
     */
    public double ratedW() {
        return (electricOnly ? powerW : CncConfig.input(powerW)) + baseW;
    }

    /**
     * True for any head with a GRIND ability, not only GRINDER-station heads: HONING, SHAVING and
     * GEAR_GRINDING also qualify.
     */
    public boolean grinding() {
        return abilities.stream().anyMatch(a -> a.process() == Process.GRIND);
    }

    /**
     * Returns one station's heads in declaration order; a station with no heads gives an empty
     * list.
     */
    public static List<Head> of(Station s) {
        return Arrays.stream(values()).filter(h -> h.station == s).toList();
    }

    /**
     * Matches the kind string exactly and returns null when no head has it.
     */
    public static Head ofKind(String kind) {
        for (Head h : values()) if (h.kind.equals(kind)) return h;
        return null;
    }

    /**
     * Takes the smallest grade among abilities having both the process and the feature, so SHAPER
     * gives 9 for PLANE with NONE and 10 for MILL with SPLINE; with no match the UNSUPPORTED
     * sentinel comes back.
     */
    public int bestGrade(Process p, Feature f) {
        int g = UNSUPPORTED;
        for (Ability a : abilities) {
            if (a.process() == p && a.features().contains(f))
                g = Math.min(g, a.grade());
        }
        return g;
    }

    public boolean does(Process p) {
        return abilities.stream().anyMatch(a -> a.process() == p);
    }

    /**
     * finer lets the head pass one grade above the operation's: a head at grade 5 fails a grade-4
     * operation normally but passes it with finer, since 5 − 1 ≤ 4.
     */
    public boolean can(Operation op, Workpiece w, boolean finer, boolean nc) {
        int g = bestGrade(op.process(), op.feature());
        // Testing the sentinel explicitly keeps an unsupported head out even when finer lowers the
        // grade by one.
        if (g == UNSUPPORTED || g - (finer ? 1 : 0) > op.grade()) return false;
        // Complex operations need a complex head, and TOOL_GRINDING additionally needs nc to be
        // true.
        if (op.complex()) {
            if (!complex) return false;
            if (this == TOOL_GRINDING && !nc) return false;
        }
        return fitsShape(op, w);
    }

    /**
     * Reads the operation's faces bitmask: bit 64 sets round and bits 4 or 8 set ends. With a null
     * workpiece the envelope and alloy family are null, which lets CENTRELESS_GRINDING skip its
     * size check and LASER and PLASMA accept any material.
     */
    public boolean fitsShape(Operation op, Workpiece w) {
        int f = op.faces();
        boolean round = (f & 64) != 0;
        boolean ends = (f & 12) != 0;
        Workpiece.Envelope e = w == null ? null : w.envelope();
        Alloy.Family family = w == null ? null : w.alloy().family;
        return switch (this) {
            case CYLINDRICAL_GRINDING -> op.feature() != Feature.NONE || round;
            case INTERNAL_GRINDING -> op.feature() == Feature.BORE || ends;
            case SURFACE_GRINDING -> !round;
            // Needs round with no ends, and when an envelope is known it must be turned with a
            // diameter of at most 0.15.
            case CENTRELESS_GRINDING ->
                    round && !ends
                    && (e == null || (e.turned() && e.diameterM() <= 0.15));
            case HOBBING -> round;
            case SLOTTER -> !round;
            // LASER takes metals and WOOD; PLASMA takes only metals.
            case LASER -> family == null || family.metal() || family == Alloy.Family.WOOD;
            case PLASMA -> family == null || family.metal();
            // All other heads, including every EDM and thread head, place no shape limit.
            default -> true;
        };
    }

    /**
     * A size below 1 is treated as 1, and each head scales its box or turned envelope linearly in
     * n or keeps it fixed; for example BAND_SAW at size 0 gets box(3.0, 0.3, 0.3), and at size 2
     * box(4.0, 0.3, 0.3).
     */
    public Workpiece.Envelope capacity(int size) {
        int n = Math.max(size, 1);
        return switch (this) {
            case CYLINDRICAL_GRINDING -> Workpiece.Envelope.turned(n, 0.4);
            case INTERNAL_GRINDING -> Workpiece.Envelope.box(0.5, 0.4, 0.4);
            case SURFACE_GRINDING -> Workpiece.Envelope.box(n, 0.5, 0.4);
            case CENTRELESS_GRINDING -> Workpiece.Envelope.turned(2.0 * n, 0.15);
            case TOOL_GRINDING -> Workpiece.Envelope.box(0.4, 0.3, 0.3);
            case HONING, LAPPING, POLISHING, DEBURRING ->
                    Workpiece.Envelope.box(0.6 + 0.4 * n, 0.8, 0.6 * n);
            case HOBBING, GEAR_SHAPING, SHAVING, GEAR_GRINDING, CHAMFERING ->
                    Workpiece.Envelope.box(0.3 * n, 0.3 * n + 0.3, 0.3 * n + 0.3);
            case SHAPER, BROACHING -> Workpiece.Envelope.box(0.4 * n + 0.2, 0.4, 0.4);
            case SLOTTER -> Workpiece.Envelope.box(0.5 * n, 0.5 * n, 0.3 * n);
            case BAND_SAW -> Workpiece.Envelope.box(n + 2.0, 0.3, 0.3);
            case COLD_SAW -> Workpiece.Envelope.box(n + 2.0, 0.12, 0.12);
            case HACKSAW -> Workpiece.Envelope.box(n + 2.0, 0.2, 0.2);
            case SINKER_EDM, WIRE_EDM, HOLE_EDM, ECM ->
                    Workpiece.Envelope.box(0.4 * n + 0.4, 0.6, 0.4);
            case LASER -> Workpiece.Envelope.box(n + 1.0, 2.0, 0.025);
            case PLASMA -> Workpiece.Envelope.box(n + 1.0, 2.0, 0.05);
            case WATERJET -> Workpiece.Envelope.box(n + 1.0, 2.0, 0.15);
            case THREAD_ROLLING -> Workpiece.Envelope.turned(0.6, 0.05);
            case FLAT_DIE_ROLLING -> Workpiece.Envelope.turned(0.3, 0.03);
            case TAPPING, THREAD_MILLING -> Workpiece.Envelope.box(1.0, 0.8, 0.6);
            case SQUEEZE_RIVETER, IMPACT_RIVETER, DRILL_RIVETER ->
                    Workpiece.Envelope.box(0.5 * n + 0.5, 0.4 * n, 0.4);
        };
    }

    /**
     * Every comparison allows a 1e-9 slack so values equal up to rounding still fit.
     */
    public boolean fits(Workpiece w, int size) {
        Workpiece.Envelope e = w.envelope();
        Workpiece.Envelope c = capacity(size);
        if (c.turned()) {
            // A turned workpiece in a turned capacity compares length and diameter directly.
            if (e.turned())
                return e.lengthM() <= c.lengthM() + 1e-9
                        && e.diameterM() <= c.diameterM() + 1e-9;
            // A box workpiece in a turned capacity checks its first sorted dimension against the
            // length and the Math.hypot diagonal of the other two against the diameter.
            double[] s = e.sorted();
            return s[0] <= c.lengthM() + 1e-9
                    && Math.hypot(s[1], s[2]) <= c.diameterM() + 1e-9;
        }
        // Box against box sorts both envelopes so the check holds in any orientation, comparing
        // dimension by dimension.
        double[] s = e.sorted();
        double[] m = c.sorted();
        return s[0] <= m[0] + 1e-9 && s[1] <= m[1] + 1e-9 && s[2] <= m[2] + 1e-9;
    }
}

package dev.mcmod.hdfv.manufacture;

import dev.mcmod.aerocore.api.manufacture.Gases;
import dev.mcmod.aerocore.api.manufacture.ToolLife;

import java.util.EnumMap;
import java.util.Map;

/**
 * Consumables: how much of what gets used up making something, for a run.
 */
public final class Wear {

    private Wear() {}

    /** Usable volume of a grinding wheel, m³. */
    static final double WHEEL_M3 = 0.003628539514896212;
    /** Wheel removed per dress, m³. */
    static final double DRESS_M3 = 1.2566370614359175e-06;
    /** A set of honing stones: m³. */
    static final double STONES_M3 = 3.2e-05;
    /** Material removed per unit of stone worn when honing. */
    static final double STONE_RATIO = 5;
    /** Compound dosed onto the plate, kg per m². */
    static final double COMPOUND_KG_PER_M2 = 0.02;
    /** A tub of it, kg. */
    static final double COMPOUND_KG = 0.25;
    /** Cross-section one blade cuts before it needs to go, in m², at steel. */
    static final double BLADE_M2 = 2;
    /** Volume of one electrode: m³. */
    static final double ELECTRODE_M3 = 2e-4;
    /** Electrode volume eaten per unit of work volume removed. */
    static final double SINK_WEAR = 0.05;
    /** The same for drilling: electrode tube consumed per unit of hole. */
    static final double TUBE_WEAR = 0.5;
    /** Arc seconds one plasma electrode lasts. */
    static final double ARC_S = 60 * 60;
    /** Wire-cut wire, m/s, and a spool. */
    static final double WIRE_MPS = 0.15;
    /**
     * At WIRE_MPS, one spool lasts 12000 / 0.15 = 80000 s of cutting.
     */
    static final double SPOOL_M = 12000;
    /** Electrolyte used for every kg of work removed: kg. */
    static final double ELECTROLYTE_PER_KG = 20;
    /** One charge of electrolyte: kg. */
    static final double ELECTROLYTE_KG = 10;
    /** Abrasive per second of cut: kg/s. */
    static final double GARNET_KG_PER_S = 400 / 60e3;
    /** A bag of it, kg. */
    static final double GARNET_KG = 25;
    static final double RIVETS_A_BOX = 100;

    /** Nitrogen assist-gas flow through the laser nozzle, kg/s, and the gas
     *  in one cylinder, kg. */
    static final double NITROGEN_KG_PER_S =
            Gases.chokedKgPerS(Gases.Gas.NITROGEN, 0.0015, 1.6e6, 293.15, 0.85);
    /**
     * Both gas figures are computed once, when the class is initialised.
     */
    static final double CYLINDER_KG =
            Gases.cylinderKg(Gases.Gas.NITROGEN, 0.05, 20e6, 288.15, 1.0);

    /** Cutting speed of carbon-steel tools relative to HSS. */
    public static final double CARBON_SPEED = 0.4;

    /** Cutting tool material. */
    public enum Tool { HSS, CERMET, CARBON }

    /** Multiplier on cutting time: carbon-steel tools run at
     *  {@link #CARBON_SPEED} and take that much longer. */
    public static double timeFactor(Tool tool) {
        // Carbon tools take 1 / 0.4 = 2.5 times as long. This 0.4 is a literal, separate from
        // CARBON_SPEED.
        return tool == Tool.CARBON ? 1 / 0.4 : 1;
    }

    /** Grinding ratio: volume of material ground per volume of wheel
     *  consumed, a constant per alloy. */
    static double grindingRatio(Alloy a) {
        return switch (a.family) {
            // Plain STEEL grinds at 60 and every other steel-family alloy at 30. The switch has no
            // default, so a new family does not compile until it gets a ratio.
            case STEEL -> a == Alloy.STEEL ? 60 : 30;
            case STAINLESS -> 30;
            case IRON -> 80;
            case ALUMINIUM, MAGNESIUM -> 20;
            case TITANIUM -> 5;
            case NICKEL -> 10;
            case COPPER -> 30;
            case COMPOSITE -> 50;
            case WOOD, RUBBER -> 100;
        };
    }

    /** Seconds of cutting time one edge survives, by how hard the alloy is
     *  to cut and how much faster than its rated speed it is being run,
     *  through the Taylor equation. */
    public static double edgeLifeS(Alloy a, Tool tool, double speedFactor) {
        // scale is 1 for steel and above 1 for alloys rated faster.
        double scale = a.carbideSpeed / Alloy.STEEL.carbideSpeed; // machinability relative to steel
        double v = a.carbideSpeed * speedFactor;                  // the speed it is actually run at
        return switch (tool) {
            // HSS runs at a third of the carbide speed. Carbon steel runs at a third of it times
            // CARBON_SPEED.
            case HSS -> ToolLife.lifeS(v / 3, 7.0 / 6 * scale, 1.0 / 8);
            case CERMET -> ToolLife.lifeS(v, 50.0 / 6 * scale, 1.0 / 4);
            case CARBON -> ToolLife.lifeS(v / 3 * CARBON_SPEED, 2.0 / 6 * scale, 1.0 / 10);
        };
    }

    /** Consumables eaten by one op run. {@code seconds} is the time the
     *  machine spent actually cutting. */
    public static Map<Consumable, Double> of(
            Operation op, Workpiece w, Station s, Head h,
            double speedFactor, double seconds, Tool tool) {
        var out = new EnumMap<Consumable, Double>(Consumable.class);
        var c = consumable(op, s, h);
        // nothing consumed, or no usable cutting time: nothing eaten
        if (c == null || !(seconds > 0) || !Double.isFinite(seconds)) return out;
        var a = w.alloy();
        double used = switch (c) {
            case CUTTING_TOOLS -> {
                // threading on a head wears a tenth of the tooling
                double edges = seconds / edgeLifeS(a, tool, speedFactor)
                        / 10.0 * (op.process() == Process.THREAD && h != null ? 0.1 : 1);
                yield edges;
            }
            // Every run is charged one dress on top of the ground volume, so even a grind that
            // removes nothing uses about 0.00035 of a wheel.
            case GRINDING_WHEEL -> (op.removedM3() / grindingRatio(a)
                    + DRESS_M3) / WHEEL_M3;
            case HONING_STONES -> op.removedM3() / STONE_RATIO / STONES_M3;
            case LAPPING_COMPOUND -> op.finishedM2() * COMPOUND_KG_PER_M2 / COMPOUND_KG;
            // This is charged by section, not by time. A steel bar with a 0.1 × 0.2 m section uses
            // 0.02 / 2 = 0.01 of a blade.
            case SAW_BLADE -> (section(w) * a.specificEnergy / Alloy.STEEL.specificEnergy / BLADE_M2); // harder alloys wear the blade faster
            // For plasma, 1800 s of arc uses 0.5 of an electrode. Drilling charges half the
            // drilled hole volume against the tube.
            case ELECTRODES -> h == Head.PLASMA ? seconds / ARC_S // plasma wears by arc time
                    : op.process() == Process.DRILL
                            ? Math.PI / 4 * op.holeDiameterM() * op.holeDiameterM() * op.holeDepthM()
                                    * op.holes() * TUBE_WEAR / ELECTRODE_M3
                            : op.removedM3() * SINK_WEAR / ELECTRODE_M3;
            case BRASS_WIRE -> WIRE_MPS * seconds / SPOOL_M;
            case ELECTROLYTE -> op.removedM3() * a.density * ELECTROLYTE_PER_KG
                    / ELECTROLYTE_KG;
            // 400 / 60e3 ≈ 0.0067 kg/s, so 60 s of cutting uses 0.4 kg, which is 0.016 of a bag.
            case GARNET -> GARNET_KG_PER_S * seconds / GARNET_KG; // fractions of a bag
            case ASSIST_GAS -> NITROGEN_KG_PER_S * seconds / CYLINDER_KG;
            // At least one rivet is charged even with no holes, so 0 holes give 0.01 of a box.
            case RIVETS -> Math.max(op.holes(), 1) / RIVETS_A_BOX;
        };
        // Only positive amounts are stored, so a zero or negative result leaves the map empty.
        if (used > 0) out.put(c, used);
        return out;
    }

    /** What the op eats on this station or head. Null for ops that consume
     *  nothing. */
    public static Consumable consumable(Operation op, Station s, Head h) {
        // A head's consumable applies to every process on it and takes precedence over the table
        // below.
        if (h != null) return h.uses; // a head names its own consumable
        return switch (op.process()) {
            case TURN, MILL, PLANE, BORE, DRILL, TAP, THREAD, SAW, DEBURR -> Consumable.CUTTING_TOOLS;
            // grinding on a boring mill is honing
            case GRIND -> s == Station.BORING_MILL ? Consumable.HONING_STONES : Consumable.GRINDING_WHEEL;
            case LAP, POLISH -> Consumable.LAPPING_COMPOUND;
            // profiling on a welding station uses no cutter
            case PROFILE -> s == Station.WELDING_STATION ? null : Consumable.CUTTING_TOOLS;
            case RIVET -> Consumable.RIVETS;
            // Any process not listed consumes nothing.
            default -> null;
        };
    }

    /** Stock cross-section a cut goes through, m². */
    static double section(Workpiece w) {
        var e = w.envelope();
        // For example, a 0.1 m round bar gives π/4 × 0.01 ≈ 0.0079 m².
        if (e.turned()) return Math.PI / 4 * e.diameterM() * e.diameterM();
        // For example, a 2 × 0.1 × 0.05 m bar gives 0.1 × 0.05 = 0.005 m².
        double[] s = e.sorted();
        return s[1] * s[2]; // a saw finds the two smallest sides: the short way through, not the length
    }
}

package dev.mcmod.hdfv.recipe;

import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.manufacture.CncConfig;
import dev.mcmod.hdfv.manufacture.Head;
import dev.mcmod.hdfv.manufacture.Operation;
import dev.mcmod.hdfv.manufacture.PartPlan;
import dev.mcmod.hdfv.manufacture.Plans;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.manufacture.ToolConfig;
import dev.mcmod.hdfv.manufacture.Workpiece;
import dev.mcmod.hdfv.part.component.Component;
import dev.mcmod.hdfv.part.component.ComponentDesign;
import dev.mcmod.hdfv.structure.Pattern;
import dev.mcmod.hdfv.structure.Structures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The technology tree, derived rather than drawn: the fixed point of "A takes B and the machine
 * that makes B" over the ways each item can be obtained.
 *
 * <p>Items are identified by string.
 */
public final class TechTree {

    private TechTree() {
    }

    /** Inputs nothing in the pack makes. */
    public static final Set<String> MINED = Set.of(
            "hdfv:bauxite", "hdfv:chromite", "hdfv:magnesite", "hdfv:raw_ilmenite",
            "hdfv:raw_nickel", "hdfv:raw_tin", "hdfv:raw_zinc", "hdfv:raw_garnet");

    public static final String POWER = "hdfv:power";
    public static final String CRAFTING = "crafting";
    public static final String ASSEMBLING = "assembling";
    public static final String ALLOYING = "alloying";
    public static final String ARC = "electric_furnace";
    public static final String CELL = "electrolysis";
    public static final String MACHINE = "machine";
    public static final String REFINERY = "refinery";
    public static final String SMELTING = "smelting";
    public static final String WORLD = "world";
    public static final String OTHER = "other";

    /**
     * One way of obtaining an output: any one item from each set of needs, at a given place,
     * raising the tier by {@code bump}.
     */
    public static record Way(String output, String where, List<Set<String>> needs, int bump) {
        public Way {
            // Copies each need set into an unmodifiable set, so later changes by the caller do not
            // reach the record. A null element throws.
            needs = needs.stream().map(Set::copyOf).toList();
        }
    }

    public static record Stage(int tier, String where) {
    }

    // --- naming ---

    public static String stock(Alloy a) {
        return "hdfv:stock#" + a.id();
    }

    public static String bit(Alloy a) {
        return "hdfv:stock_bit#" + a.id();
    }

    public static String block(Station s) {
        // CNC is the one station whose block id is not its lowercased name.
        return "hdfv:" + (s == Station.CNC ? "cnc_machining_centre" : s.name().toLowerCase(Locale.ROOT));
    }

    // --- the fixed point ---

    /** Tiers by iteration to a fixed point: each output keeps the lowest tier over its ways. */
    public static Map<String, Stage> stages(List<Way> ways, Set<String> world) {
        Map<String, Stage> out = new HashMap<>();
        for (String w : world) out.put(w, new Stage(0, WORLD));
        boolean changed = true;
        // The round cap ends the loop even if tiers keep falling, which a cycle with a negative
        // bump can cause.
        for (int round = 0; changed && round < ways.size() + 2; round++) {
            changed = false;
            for (Way w : ways) {
                int t = 0;
                boolean all = true;
                for (Set<String> need : w.needs()) {
                    int best = Integer.MAX_VALUE;
                    for (String n : need) {
                        Stage s = out.get(n);
                        // An unstaged "#" tag counts as tier 0 for this need, but it is never
                        // added to the result map.
                        if (s == null && unknownTag(n)) s = new Stage(0, WORLD);
                        if (s != null) best = Math.min(best, s.tier());
                    }
                    // No staged item in this set, which includes the case of an empty set. The way
                    // is skipped for this round and can fire in a later one. A way with no needs
                    // at all gets tier bump.
                    if (best == Integer.MAX_VALUE) { all = false; break; }
                    // A way's tier is set by its hardest need, and each need is met by its
                    // cheapest item.
                    t = Math.max(t, best);
                }
                if (!all) continue;
                t += w.bump();
                Stage now = out.get(w.output());
                // The comparison is strict, so on equal tiers the way staged first keeps its
                // where.
                if (now == null || t < now.tier()) {
                    out.put(w.output(), new Stage(t, w.where()));
                    changed = true;
                }
            }
        }
        return out;
    }

    /** A {@code #} tag reference; one not otherwise staged counts as a world item. */
    static boolean unknownTag(String id) {
        return id.startsWith("#");
    }

    // --- edges that are decisions rather than data ---

    public static List<Way> fixed() {
        List<Way> out = new ArrayList<>();

        // Power comes from a generator.
        out.add(new Way("hdfv:power", OTHER, List.of(Set.of("hdfv:generator")), 0));

        // -- refinery --
        Set<String> unit = Set.of("hdfv:process_unit");
        Set<String> column = Set.of("hdfv:distillation_column");
        Set<String> power = Set.of(POWER);
        for (String p : List.of("hdfv:bitumen")) {
            out.add(new Way(p, REFINERY, List.of(column, Set.of("hdfv:vacuum_column"), power), 0));
        }
        for (String p : List.of("hdfv:polyethylene", "hdfv:polypropylene", "hdfv:synthetic_rubber",
                "hdfv:epoxy_resin", "hdfv:carbon_fibre")) {
            out.add(new Way(p, REFINERY, List.of(column, unit,
                    Set.of("hdfv:polymer_reactor"), Set.of("hdfv:cracking_furnace"), power), 0));
        }

        // -- gas cylinders, filled by the air separation unit --
        for (String gas : List.of("hdfv:oxygen_cylinder", "hdfv:nitrogen_cylinder", "hdfv:argon_cylinder")) {
            out.add(new Way(gas, MACHINE,
                    List.of(Set.of("hdfv:empty_gas_cylinder"), Set.of("hdfv:air_separation_unit"), power), 0));
        }

        // -- cutting stock --
        for (Alloy a : Alloy.values()) out.add(new Way(bit(a), CRAFTING, List.of(Set.of(stock(a))), 0));

        // -- drives count as powered once there is power --
        for (String d : List.of("hdfv:motor_drive", "hdfv:nc_drive")) {
            // These nodes let a need ask for a drive that also has power.
            out.add(new Way(powered(d), OTHER, List.of(Set.of(d), power), 0));
        }

        return out;
    }

    /** A part together with the power it draws. */
    public static String powered(String block) {
        return "powered:" + block;
    }

    // --- components, from their part plans ---

    /**
     * One way per component, from the first workpiece of its plan: its stock and, for each
     * route step, any one of the requirement sets that can perform that step.
     */
    public static List<Way> components() {
        List<Way> out = new ArrayList<>();
        Map<String, List<Set<String>>> requirements = new HashMap<>();
        for (Component c : Component.values()) {
            PartPlan plan = Plans.of(ComponentDesign.of(c));
            // Only the first workpiece is used; a plan with no workpieces throws here.
            Workpiece w = plan.workpieces().get(0);
            List<Set<String>> needs = new ArrayList<>();
            needs.add(Set.of(stock(w.alloy())));
            for (int i = 0; i < w.route().size(); i++) {
                Set<String> step = new LinkedHashSet<>();
                for (List<Set<String>> req : requirements(w.route().get(i), w)) {
                    // One shared node per requirement, keyed by its hash.
                    String id = "req:" + req.hashCode();
                    if (!requirements.containsKey(id)) {
                        requirements.put(id, req);
                        out.add(new Way(id, MACHINE, req, 0));
                    }
                    step.add(id);
                }
                // If no station can do a step, the step set is empty and the component is never
                // staged.
                needs.add(step);
            }
            // Bump 1 puts a component one tier above its hardest need.
            out.add(new Way("hdfv:" + c.id(), MACHINE, needs, 1));
        }
        return out;
    }

    /**
     * Every station set-up that can perform the operation, with the kit it needs.
     *
     * <p>Assembly stations are skipped.
     */
    public static List<List<Set<String>>> requirements(Operation op, Workpiece w) {
        List<List<Set<String>>> out = new ArrayList<>();
        for (Station s : Station.values()) {
            if (s == Station.ASSEMBLY_ROOM || s == Station.ASSEMBLY_BENCH) continue;
            if (s == Station.CNC) {
                // One way per preset that can do this operation.
                for (CncConfig c : CncConfig.PRESETS) {
                    if (c.can(op)) out.add(cnc(c));
                }
                continue;
            }
            if (ToolConfig.STATIONS.contains(s)) {
                out.addAll(tools(s, op, w));
                continue;
            }
            // For a non-tool station, the station must do the process. A cutting operation must
            // also pass can(op, w).
            if (!s.does(op.process()) || op.process().cutting() && !s.can(op, w)) continue;
            // The welding station also needs power.
            List<Set<String>> r = new ArrayList<>(List.of(Set.of(block(s))));
            if (s == Station.WELDING_STATION) r.add(Set.of(POWER));
            out.add(r);
        }
        return out;
    }

    private static List<List<Set<String>>> tools(Station s, Operation op, Workpiece w) {
        List<List<Set<String>>> out = new ArrayList<>();
        Pattern p = Structures.machine(s);
        // Accessories that fit this station; every subset of them is tried.
        List<ToolConfig.Accessory> fit = new ArrayList<>();
        for (ToolConfig.Accessory a : ToolConfig.Accessory.values()) if (a.fits(s)) fit.add(a);
        // A station outside a family gets a single null head, so the loop runs once.
        List<Head> heads = s.family ? Head.of(s) : Collections.singletonList((Head) null);
        for (Head h : heads) {
            // Each mask picks a subset, with bit k selecting fit.get(k). For example, 3
            // accessories give 8 subsets, each tried with and without NC, so 16 set-ups per head.
            // The int shift needs fewer than 31 fitting accessories.
            for (int mask = 0; mask < 1 << fit.size(); mask++) {
                Set<ToolConfig.Accessory> acc = EnumSet.noneOf(ToolConfig.Accessory.class);
                for (int k = 0; k < fit.size(); k++) if ((mask >> k & 1) != 0) acc.add(fit.get(k));
                for (boolean nc : new boolean[]{false, true}) {
                    ToolConfig t = new ToolConfig(s, h, ToolConfig.maxSize(s), acc, nc);
                    boolean can = op.process().cutting() ? t.fits(w) && t.can(op, w) : s.does(op.process());
                    if (!can) continue;
                    List<Set<String>> req = new ArrayList<>();
                    req.add(Set.of(block(s)));
                    // The structure's slots, with the head and drive slots narrowed to this set-up.
                    for (Set<String> slot : slots(p)) {
                        // A slot that accepts this head's kind is narrowed to that kind alone.
                        if (h != null && slot.contains("hdfv:" + h.kind)) {
                            req.add(Set.of("hdfv:" + h.kind));
                        } else if (slot.contains("hdfv:motor_drive")) {
                            // An NC set-up needs a powered NC drive; electric-only heads and
                            // electro machines need a powered drive; otherwise a pulley drive
                            // also works.
                            boolean electric = h != null && h.electricOnly
                                    || p == Structures.ELECTRO_MACHINE;
                            req.add(nc ? Set.of(powered("hdfv:nc_drive"))
                                    : electric ? Set.of(powered("hdfv:motor_drive"),
                                    powered("hdfv:nc_drive"))
                                            : Set.of("hdfv:pulley_drive",
                                            powered("hdfv:motor_drive"),
                                            powered("hdfv:nc_drive")));
                        } else {
                            req.add(slot);
                        }
                    }
                    // Each chosen accessory adds its own item as a need.
                    for (ToolConfig.Accessory a : acc) req.add(Set.of("hdfv:" + a.kind));
                    out.add(req);
                }
            }
        }
        return out;
    }

    private static List<Set<String>> cnc(CncConfig c) {
        List<Set<String>> req = new ArrayList<>();
        req.add(Set.of(block(Station.CNC)));
        req.add(Set.of("hdfv:machine_guard"));
        req.add(Set.of("hdfv:machine_bed"));
        req.add(Set.of("hdfv:machine_frame"));
        // The b_axis_head is needed only when there is both a turning spindle and tilt. Otherwise
        // a plain spindle_head is needed.
        boolean bHead = c.turningSpindle() && c.tilt();
        req.add(Set.of("hdfv:" + (bHead ? "b_axis_head" : "spindle_head")));
        // Only one of these is required, and the turning spindle takes precedence over the
        // trunnion and the rotary table.
        if (c.turningSpindle()) req.add(Set.of("hdfv:turning_spindle"));
        else if (c.tilt()) req.add(Set.of("hdfv:trunnion"));
        else if (c.rotaryTable()) req.add(Set.of("hdfv:rotary_table"));
        if (c.subSpindle()) req.add(Set.of("hdfv:sub_spindle"));
        // Any turret count is met by either turret item, but turretY needs a y_turret
        // specifically.
        if (c.turrets() > 0) req.add(Set.of("hdfv:turret", "hdfv:y_turret"));
        if (c.turretY()) req.add(Set.of("hdfv:y_turret"));
        req.add(Set.of(POWER));
        return req;
    }

    // The required slots of a structure at its minimum size, one set of item kinds per symbol.
    static List<Set<String>> slots(Pattern p) {
        List<Set<String>> out = new ArrayList<>();
        Set<Character> seen = new HashSet<>();
        // Uses the structure's cells at the origin with its minimum repeats and length.
        for (Pattern.Cell cell : p.cells(0, 0, 0, 0, p.minRepeats(), p.minLength())) {
            // Each symbol contributes at most one need, however many cells use it.
            if (!seen.add(cell.symbol())) continue;
            Pattern.Slot slot = p.slot(cell.symbol());
            // Symbols with no slot, or with an optional slot, add no need.
            if (slot == null || slot.optional()) continue;
            Set<String> kinds = new LinkedHashSet<>();
            for (String k : slot.kinds()) kinds.add("hdfv:" + k);
            out.add(kinds);
        }
        return out;
    }
}

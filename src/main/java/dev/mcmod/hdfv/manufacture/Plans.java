package dev.mcmod.hdfv.manufacture;

import dev.mcmod.aerocore.api.manufacture.Cutting;
import dev.mcmod.aerocore.api.power.ElectricMachine;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.part.HullDesign;
import dev.mcmod.hdfv.part.PlaningHullDesign;
import dev.mcmod.hdfv.part.air.AirPropellerDesign;
import dev.mcmod.hdfv.part.air.RotorDesign;
import dev.mcmod.hdfv.part.air.WingDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.chassis.ChassisDesign;
import dev.mcmod.hdfv.part.component.ComponentDesign;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.drive.TransferCaseDesign;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.PulsejetDesign;
import dev.mcmod.hdfv.part.engine.RamjetDesign;
import dev.mcmod.hdfv.part.engine.ScramjetDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.engine.SolidRocketDesign;
import dev.mcmod.hdfv.part.engine.TurboRamjetDesign;
import dev.mcmod.hdfv.part.engine.TurbofanDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.LandingGearDesign;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Process planning. Derives a part's workpieces, routes and structure work from its design, and costs each
 *  operation in time and electrical energy at the shop's stations. Cutting time comes from {@link Cutting}'s
 *  metal-cutting physics; non-cutting steps use fixed per-part times. */
public final class Plans {
    private Plans() {
    }

    /** Assumed drive efficiency. */
    public static final double DRIVE_EFFICIENCY = 0.80;
    /** Tool nose radius, m; sets the finishing feed for a target roughness via {@link Cutting#feedFor}. */
    public static final double NOSE_RADIUS = 0.0008;
    /** Grinding area rate, m^2/s (halved at manual stations). */
    public static final double GRIND_M2_PER_S = 0.0002;
    /** Fraction of spindle power drawn on light (finishing) cuts. */
    public static final double LIGHT_LOAD = 0.30;

    /** Plans memoised by the design's serialized form. Thread-safe; access-ordered and capped at 64 entries. */
    private static final Map<String, PartPlan> CACHE = new LinkedHashMap<String, PartPlan>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PartPlan> e) {
            return size() > 64;
        }
    };

    public static PartPlan of(PartDesign d) {
        // The key is the design's serialized form, so two designs that serialize the same share
        // one plan.
        String key = Designs.write(d);
        synchronized (CACHE) {
            PartPlan p = CACHE.get(key);
            if (p != null) return p;
        }
        PartPlan p = plan(d);
        synchronized (CACHE) {
            CACHE.put(key, p);
        }
        return p;
    }

    /** Fraction of the head's power used when roughing. */
    public static final double HEAD_DUTY = 0.80;

    static PartPlan plan(PartDesign d) {
        List<Workpiece> pieces = new ArrayList<>();
        List<StructureWork> works = new ArrayList<>();
        // Only the structure cases move the final assembly off the bench.
        Station at = Station.ASSEMBLY_BENCH;
        // Cases are tried in order, so a subtype must come before any supertype case.
        switch (d) {
            // Engines
            case PistonEngineDesign e -> pieces.addAll(EnginePlanner.piston(e));
            case JetEngineDesign e -> pieces.addAll(EnginePlanner.jet(e));
            case TurbofanDesign e -> pieces.addAll(EnginePlanner.turbofan(e));
            case ShaftTurbineDesign e -> pieces.addAll(EnginePlanner.shaftTurbine(e));
            case RamjetDesign e -> pieces.addAll(EnginePlanner.ramjet(e));
            case ScramjetDesign e -> pieces.addAll(EnginePlanner.scramjet(e));
            case PulsejetDesign e -> pieces.addAll(EnginePlanner.pulsejet(e));
            case SolidRocketDesign e -> pieces.addAll(EnginePlanner.solidRocket(e));
            case TurboRamjetDesign e -> pieces.addAll(EnginePlanner.turboRamjet(e));
            // Non-engine parts: one recipe per part type (PartPlanner).
            case AxleDesign a -> pieces.addAll(PartPlanner.axle(a));
            case LandingGearDesign l -> pieces.addAll(PartPlanner.landingGear(l));
            case GearboxDesign g -> pieces.addAll(PartPlanner.gearbox(g));
            case TransferCaseDesign t -> pieces.addAll(PartPlanner.transferCase(t));
            case AirPropellerDesign a -> pieces.addAll(PartPlanner.airPropeller(a));
            case RotorDesign r -> pieces.addAll(PartPlanner.rotor(r));
            // Structures: pieces plus structure work, assembled in the assembly room.
            case BodyDesign b -> {
                StructurePlanner.body(b, pieces, works);
                at = Station.ASSEMBLY_ROOM;
            }
            case ChassisDesign c -> {
                StructurePlanner.chassis(c, pieces, works);
                at = Station.ASSEMBLY_ROOM;
            }
            case WingDesign w -> {
                StructurePlanner.wing(w, pieces, works);
                at = Station.ASSEMBLY_ROOM;
            }
            // Planing hulls are matched before the general hull case.
            case PlaningHullDesign h -> {
                StructurePlanner.planingHull(h, pieces, works);
                at = Station.ASSEMBLY_ROOM;
            }
            case HullDesign h -> {
                StructurePlanner.displacementHull(h, pieces, works);
                at = Station.ASSEMBLY_ROOM;
            }
            case ComponentDesign c -> pieces.addAll(ComponentPlanner.plan(c.kind()));
            default -> pieces.addAll(PartPlanner.simple(d));
        }
        double kg = 0;
        int count = 0;
        for (Workpiece w : pieces) {
            kg += w.count() * w.finishedKg();
            count += w.count();
        }
        // Assembly takes 300 s base, plus 60 s per piece, plus 3 s per finished kg. For example, 4
        // pieces of 2.5 kg give 300 + 240 + 30 = 570 s.
        double assemble = 300 + 60 * count + 3.0 * kg;
        return new PartPlan(d.type(), pieces, at, assemble, works);
    }

    /** Target surface roughness, m, for a {@code grade}: 0.2 µm at grade 5, doubling per grade, capped at
     *  12.5 µm. */
    public static double roughness(int grade) {
        // Grade 7 gives 0.8 µm. Grade 11 would give 12.8 µm and is capped. Grades below 5 keep
        // halving with no lower bound.
        return Math.min(2.0e-7 * Math.pow(2, grade - 5), 1.25e-5);
    }

    public static double seconds(Operation op, Station s, Alloy a) {
        if (!op.process().cutting()) return s.does(op.process()) ? op.fixedS() : Double.POSITIVE_INFINITY;
        // This overload has no workpiece to choose a head with, so a family station is always
        // infinite here.
        if (s.family || !s.can(op)) return Double.POSITIVE_INFINITY;
        double x = cuttingSeconds(op, s.powerW, s.speedFactor, s.manual, a);
        // A NaN time counts as impossible rather than spreading into totals.
        return Double.isNaN(x) ? Double.POSITIVE_INFINITY : x;
    }

    /** Per-piece seconds of {@code op} on workpiece {@code w} at station {@code s}. A family station takes the best
     *  of its heads that can do the operation; non-cutting steps take the operation's fixed time where the station
     *  does that process. Infinite when the station can't do it. */
    public static double seconds(Operation op, Station s, Workpiece w) {
        if (s.family) {
            double best = Double.POSITIVE_INFINITY;
            for (Head h : Head.of(s)) {
                ToolConfig t = ToolConfig.full(h, false);
                if (t.can(op, w)) best = Math.min(best, Machining.seconds(op, h, w) * t.timeFactor(op));
            }
            // This stays infinite when no head can do the step.
            return best;
        }
        if (!op.process().cutting()) return s.does(op.process()) ? op.fixedS() : Double.POSITIVE_INFINITY;
        if (!s.can(op)) return Double.POSITIVE_INFINITY;
        return cutSeconds(op, s, w);
    }

    /** Cutting seconds of one piece at station {@code s}: {@link Machining#stationSeconds}, falling back to
     *  {@link #cuttingSeconds} when that gives NaN. */
    static double cutSeconds(Operation op, Station s, Workpiece w) {
        double x = Machining.stationSeconds(op, s, w);
        return Double.isNaN(x) ? cuttingSeconds(op, s.powerW, s.speedFactor, s.manual, w.alloy()) : x;
    }

    /** Cutting seconds at a given {@code powerW}/{@code speedFactor}. Drilling is timed from the hole geometry;
     *  grinding from the finished area plus power-limited removal at five times the specific energy; other cuts
     *  from power-limited roughing plus feed-limited finishing at the target roughness. */
    static double cuttingSeconds(Operation op, double powerW, double speedFactor, boolean manual, Alloy a) {
        // Cutting surface speed is the alloy's carbide speed scaled by the station.
        double v = a.carbideSpeed * speedFactor;
        return switch (op.process()) {
            // Drilling runs at half the surface speed with a 118° point. The feed per revolution
            // is 1.2% of the diameter, at least 20 µm: a 10 mm hole gets 0.12 mm, and a 1 mm hole
            // gets the 20 µm floor.
            case DRILL -> Cutting.drillS(op.holes(), op.holeDiameterM(), op.holeDepthM(), 0.5 * v,
                    Math.max(0.012 * op.holeDiameterM(), 0.000020), Math.toRadians(118));
            // A manual station halves the grinding area rate, which doubles the area time.
            case GRIND -> op.finishedM2() / (GRIND_M2_PER_S * (manual ? 0.5 : 1.0)) * 3.0
                    + Cutting.roughS(op.removedM3(), powerW, HEAD_DUTY, a.specificEnergy * 5, 0);
            // The finishing pass is added only when the step leaves a finished area.
            default -> Cutting.roughS(op.removedM3(), powerW, HEAD_DUTY, a.specificEnergy, 0)
                    + (op.finishedM2() > 0
                    ? Cutting.finishS(op.finishedM2(), v, Cutting.feedFor(roughness(op.grade()), NOSE_RADIUS), 1) : 0);
        };
    }

    /** Seconds to make the whole batch at one station: the station's setup plus pieces × per-piece time. A family
     *  station takes the best of its heads, each with its own setup. */
    public static double batchSeconds(Workpiece w, Operation op, Station s) {
        if (s.family) {
            double best = Double.POSITIVE_INFINITY;
            for (Head h : Head.of(s)) {
                ToolConfig t = ToolConfig.full(h, false);
                if (t.can(op, w)) best = Math.min(best, h.setupS + w.count() * Machining.seconds(op, h, w) * t.timeFactor(op));
            }
            return best;
        }
        double one = seconds(op, s, w);
        // An impossible step stays infinite instead of having the setup added to it.
        return Double.isInfinite(one) ? one : (s.setupS + w.count() * one);
    }

    /** Running a step range: the setups it needs, the preparation and per-piece seconds, and the energy drawn for
     *  preparation and per piece. */
    public record Job(int setups, double prepareS, double pieceS, double prepareJ, double pieceJ) {
        /** Mean electrical draw per piece, W; 0 when the piece time is not positive and finite. */
        public double pieceW() {
            return pieceS > 0 && Double.isFinite(pieceS) ? pieceJ / pieceS : 0;
        }

        /** False when some step can't run on this station at all. */
        public boolean possible() {
            return Double.isFinite(pieceS);
        }
    }

    /** Job for {@code n} route steps from {@code from} at station {@code s}. The CNC station runs under config
     *  {@code c} ({@link CncConfig#MILL_TURN_12} when null), splits cutting over its parallel spindles and charges
     *  preparation and clamping per setup ({@link Setups#count}). */
    public static Job job(Workpiece w, int from, int n, Station s, CncConfig c) {
        CncConfig cnc = c == null ? CncConfig.MILL_TURN_12 : c;
        double cut = 0, energy = 0;
        for (int i = from; i < from + n && i < w.route().size(); i++) {
            Operation op = w.route().get(i);
            // At the CNC, a cutting step the chosen config can't do is impossible even if the
            // station itself could do it.
            double t = s == Station.CNC && op.process().cutting() && !cnc.can(op) ? Double.POSITIVE_INFINITY : seconds(op, s, w);
            // One impossible step makes the whole range impossible, and its energies are zero.
            if (Double.isInfinite(t)) return new Job(0, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 0, 0);
            cut += t;
            // Energy uses the unsplit time, so parallel spindles shorten the piece time but not
            // the cutting energy.
            energy += operationJ(w, op, s, cnc, null, t);
        }
        if (s == Station.CNC) {
            int setups = Setups.count(w, from, n, cnc);
            // Example: 1200 s of cutting on 2 spindles, 3 setups and 10 kg of stock give 600 + 3 ×
            // 150 = 1050 s per piece and 1800 s of preparation.
            double piece = cut / cnc.parallel() + setups * Setups.clampS(w.stockKg());
            double prepare = setups * Setups.PREPARE_S;
            return new Job(setups, prepare, piece, prepare * cnc.baseW(), energy + piece * cnc.baseW());
        }
        // Other stations count a single setup, and the station's setup time is the preparation.
        return new Job(1, s.setupS, cut, s.setupS * s.baseW(), energy + cut * s.baseW());
    }

    /** Job for {@code n} route steps from {@code from} on tool config {@code t}. Impossible when the workpiece
     *  doesn't fit the tool or a step can't be done on it. */
    public static Job jobOn(Workpiece w, int from, int n, ToolConfig t) {
        Station s = t.station();
        Job impossible = new Job(0, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 0, 0);
        if (!t.fits(w)) return impossible;
        double cut = 0, energy = 0;
        for (int i = from; i < from + n && i < w.route().size(); i++) {
            Operation op = w.route().get(i);
            double sec;
            if (t.head() != null) {
                // A fixed head does every step with its own capability.
                if (!t.can(op, w)) return impossible;
                sec = Machining.seconds(op, t.head(), w) * t.timeFactor(op);
            } else if (op.process().cutting()) {
                // No fixed head: cutting is timed at the station.
                if (!t.can(op, w)) return impossible;
                sec = cutSeconds(op, s, w) * t.timeFactor(op);
            } else {
                sec = seconds(op, s, w);
            }
            // The negated test also rejects NaN and negative times.
            if (!(sec >= 0) || Double.isInfinite(sec)) return impossible;
            cut += sec;
            energy += operationJ(w, op, s, null, t.head(), sec);
        }
        // Clamping per setup, scaled by the config's clamp factor.
        int setups = t.setups(Setups.faces(w.route(), from, n));
        // Preparation is charged once per config, while clamping is charged per setup.
        double piece = cut + setups * Setups.clampS(w.stockKg()) * t.clampFactor();
        double prepare = t.setupS() * t.prepareFactor();
        return new Job(setups, prepare, piece, prepare * t.baseW(), energy + piece * t.baseW());
    }

    /** Electrical input, J, of one operation. Non-cutting steps use per-process energies; cutting draws the
     *  spindle's input power, at full load while roughing and at a lighter load for the rest of the time, or at 40%
     *  load for drilling and tapping. */
    static double operationJ(Workpiece w, Operation op, Station s, CncConfig c, Head h, double seconds) {
        Alloy a = w.alloy();
        if (!op.process().cutting()) {
            return switch (op.process()) {
                case CAST -> Shop.meltJ(a, w.stockKg());
                case FORGE -> Shop.heatJ(a, w.stockKg())
                        + CncConfig.input(Shop.PRESS_W) * Math.min(seconds, 60.0 * (1 + w.stockKg() / 20));
                case FORM -> Shop.FORM_J_PER_KG * w.stockKg();
                case CURE -> 6_000.0 * seconds;
                case VULCANIZE -> 5_000.0 * seconds;
                case WELD -> 1_800.0 * seconds;
                // Riveting draws power only when a head does it, at 30% of the head's input.
                case RIVET -> h != null ? CncConfig.input(h.powerW) * 0.3 * seconds : 0;
                default -> 0;
            };
        }
        // Electric-only heads draw 80% of their rated power for the whole time, without the motor
        // model.
        if (h != null && h.electricOnly) return h.powerW * 0.8 * seconds;
        if (h == Head.WATERJET) return CncConfig.input(h.powerW) * seconds;
        double spindle = h != null ? h.powerW : s == Station.CNC ? c.spindleW() : s.powerW;
        // With no spindle power the step draws nothing, and no motor model is built for it.
        if (!(spindle > 0)) return 0;
        ElectricMachine m = ElectricMachine.of(spindle);
        if (op.process() == Process.DRILL || op.process() == Process.TAP) return seconds * m.inputForOutput(0.4 * spindle);
        boolean grinding = op.process() == Process.GRIND || h != null && h.grinding();
        // Roughing time is clipped to the step's time, so the light-load part is never negative.
        double rough = Math.min(seconds,
                Cutting.roughS(op.removedM3(), spindle, HEAD_DUTY, a.specificEnergy * (grinding ? 5 : 1), 0));
        // The time after roughing runs at a lighter load.
        double light = grinding ? 0.6 : LIGHT_LOAD;
        return rough * m.inputForOutput(spindle) + (seconds - rough) * m.inputForOutput(light * spindle);
    }

    /** Total hours for a plan: assembly, the fastest station per step (manual stations preferred) and structure
     *  labour. */
    public static double hours(PartPlan p) {
        double s = p.assembleS();
        for (Workpiece w : p.workpieces()) {
            for (Operation op : w.route()) {
                // A manual station is used whenever one can do the step, even if an NC station is
                // faster.
                Station st = fastest(w, op, true);
                if (st == null) st = fastest(w, op, false);
                // A step that no station can do adds no time.
                if (st != null) s += batchSeconds(w, op, st);
            }
        }
        for (StructureWork sw : p.structure()) s += sw.laborS();
        return s / 3600.0;
    }

    /** Fastest station for a step, or null if none can do it; only non-NC stations when {@code manualOnly}. */
    public static Station fastest(Workpiece w, Operation op, boolean manualOnly) {
        Station best = null;
        double t = Double.POSITIVE_INFINITY;
        for (Station s : Station.values()) {
            if (manualOnly && s.nc) continue;
            double x = batchSeconds(w, op, s);
            // The strict comparison keeps the earlier station on ties. When every time is
            // infinite, the result is null.
            if (x < t) {
                t = x;
                best = s;
            }
        }
        return best;
    }

}

/*
 * Compiles a vehicle blueprint and tallies what building it takes: parts to order, room-built
 * workpieces and structure work, alloy stock, labor and cure hours, the heaviest bought part and
 * the assembly's bounding box, plus the Fitting and ChassisRules checks, all in one record. The
 * factory `of` walks each installed part once. Room-built parts add workpieces, structure and
 * labor. Other parts are counted into the order list and add install time by mass. The instance
 * methods then derive dimensions, crane need and riveter-adjusted labor from the stored totals.
 */
package dev.mcmod.hdfv.assembly;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Clearance;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.fluid.FuelGrades;
import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.manufacture.Head;
import dev.mcmod.hdfv.manufacture.Joint;
import dev.mcmod.hdfv.manufacture.Machining;
import dev.mcmod.hdfv.manufacture.PartPlan;
import dev.mcmod.hdfv.manufacture.Plans;
import dev.mcmod.hdfv.manufacture.StructureWork;
import dev.mcmod.hdfv.manufacture.Workpiece;
import dev.mcmod.hdfv.part.PropellerDesign;
import dev.mcmod.hdfv.part.air.AirPropellerDesign;
import dev.mcmod.hdfv.part.air.RotorDesign;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a blueprint costs to turn into iron.
 */
public record AssemblyPlan(Room room, List<Need> parts,
        List<Piece> pieces, Map<Alloy, Double> stockKg, List<StructureWork> structure,
        double laborHours, double cureHours, double heaviestKg,
        Vec3d min, Vec3d max,
        /** Parts that take fuel, listed only when the vehicle has no tank at all. */
        List<String> tankless, List<Fitting.Misfit> misfits,
        List<String> seatClashes,
        List<ChassisRules.Overload> overloads,
        List<String> bodiesNeedingFrame,
        List<String> missingArches,
        Clearance.Result clearance,
        List<dev.mcmod.hdfv.assembly.ChassisRules.TruckIssue> truck
) {
    /**
     * @param heaviestKg the heaviest bought part (lifting)
     * @param min        bounding box lower corner of the whole assembly
     * @param max        bounding box upper corner
     */

    /** One entry of the parts list: a design and how many to order. */
    public record Need(PartDesign design, int count) {}

    /**
     * A workpiece made in the room, paired with the design it belongs to.
     */
    public record Piece(PartDesign design, Workpiece workpiece) {}

    /**
     * Extents of the min/max box: x is length, y height, z width. All three are zero when nothing
     * set the box.
     */
    public double lengthM() { return max.x() - min.x(); }
    public double heightM() { return max.y() - min.y(); }
    public double widthM() { return max.z() - min.z(); }

    /** More than this you need the crane over the yard. */
    public static final double LIFT_KG = 50.0;
    /**
     * Install time per bought part is 15 minutes plus 2 s per kg, so a 40 kg part adds 900 + 80 =
     * 980 s.
     */
    public static final double INSTALL_S = 15 * 60.0;
    public static final double INSTALL_S_PER_KG = 2.0;

    /**
     * The comparison is strict, so a part of exactly 50 kg does not need the crane.
     */
    public boolean needsCrane() { return heaviestKg > LIFT_KG; }

    /** Hours of hand rivet time in the structure: the share a riveting gun can buy back. */
    public double rivetingHours() {
        // Each riveted seam's fastener count times the hand rivet time (roomRivetS with a null
        // head), summed and converted from seconds to hours.
        return structure.stream()
                .filter(s -> s.joint() == Joint.RIVET)
                .mapToDouble(s -> s.fasteners() * Machining.roomRivetS(null)).sum() / 3600.0;
    }

    /** Assembly hours with the yard's riveter applied to the riveted seams. */
    public double laborHours(Head riveter) {
        // Takes off the share of riveting time the given head saves. With 10 h of labor, 4 h of it
        // riveting, and a riveter at half the hand time, the result is 10 - 4 × 0.5 = 8 h.
        double hand = Machining.roomRivetS(null);
        return laborHours - rivetingHours()
                * (1.0 - Machining.roomRivetS(riveter) / hand);
    }

    /** Whether any structure has seams or fasteners to join. */
    public boolean needsWelding() {
        // True for a fasteners-only structure with no seam length as well.
        return structure.stream().anyMatch(s -> s.seamM() > 0 || s.fasteners() > 0);
    }

    public static AssemblyPlan of(VehicleBlueprint b) {
        Vehicle v = b.compile();
        // Keyed by the design's JSON, so identical designs share one Need. Insertion order keeps
        // the list in first-installed order.
        Map<String, Need> needs = new LinkedHashMap<>();
        List<Piece> pieces = new ArrayList<>();
        Map<Alloy, Double> stock = new EnumMap<>(Alloy.class);
        List<StructureWork> structure = new ArrayList<>();
        double laborS = 0, cureS = 0, heaviest = 0;
        for (Vehicle.Installed p : v.installed()) {
            PartDesign d = p.part().design();
            PartPlan plan = Plans.of(d);
            if (plan.roomBuilt()) {
                for (Workpiece w : plan.workpieces()) pieces.add(new Piece(d, w));
                for (StructureWork s : plan.structure()) {
                    structure.add(s);
                    // Filler is counted into the alloy's stock along with the base material.
                    stock.merge(s.alloy(), s.stockKg() + s.fillerKg(), Double::sum);
                    laborS += s.laborS();
                    // Cure hours are the longest single cure, not the sum of all cures.
                    cureS = Math.max(cureS, s.cureS());
                }
                laborS += plan.assembleS();
                // Skips the order list, so room-built parts neither count toward heaviestKg nor
                // add install time.
                continue;
            }
            String json = Designs.write(d);
            Need n = needs.get(json);
            // Need is immutable, so a repeat design replaces its entry with the count plus one.
            needs.put(json, new Need(d, n == null ? 1 : n.count() + 1));
            heaviest = Math.max(heaviest, p.part().mass().massKg());
            laborS += INSTALL_S + INSTALL_S_PER_KG * p.part().mass().massKg();
        }
        // Bounds over collision spheres and rotor discs.
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (CollisionSphere c : v.collision()) {
            // A sphere contributes a cube with half-side equal to its radius.
            grow(lo, hi, c.centerLocal(), new Vec3d(c.radiusM(), c.radiusM(), c.radiusM()));
        }
        for (Vehicle.Rotor r : v.rotors()) {
            // The radius comes from the design of the part owning the rotor. Kinds without a known
            // size give 0 and are skipped below.
            double radius = switch (v.installed().get(r.part()).part().design()) {
                case RotorDesign rd -> rd.blades().radiusM();
                case AirPropellerDesign a -> 0.5 * a.blades().diameterM();
                case PropellerDesign s -> 0.5 * s.diameterM();
                default -> 0;
            };
            if (radius <= 0) continue;
            // maximum of radius * sqrt(1 - axis^2) over a unit axis gives the swept half-extent
            // along each world axis.
            Vec3d a = r.axis();
            // For an axis of (0,1,0) the half extents are (radius, 0, radius): a flat horizontal
            // disc. The max(0, …) guards against a slightly non-unit axis making the root
            // negative.
            grow(lo, hi, r.position(), new Vec3d(
                    radius * Math.sqrt(Math.max(0, 1 - a.x() * a.x())),
                    radius * Math.sqrt(Math.max(0, 1 - a.y() * a.y())),
                    radius * Math.sqrt(Math.max(0, 1 - a.z() * a.z()))));
        }
        // With no spheres or rotors, both corners become the origin rather than staying infinite.
        if (!Double.isFinite(lo[0])) { lo = new double[3]; hi = new double[3]; }
        List<String> tankless = new ArrayList<>();
        // Fuel-taking parts are listed only when there are no tanks at all. Otherwise tankless
        // stays empty.
        if (v.tanks().isEmpty()) {
            for (Vehicle.Installed p : v.installed()) {
                if (FuelGrades.takenBy(p.part().design()) != null) {
                    tankless.add(p.id());
                }
            }
        }
        // The rule checks run here against the blueprint and its compiled vehicle, so the record
        // holds their results at build time.
        return new AssemblyPlan(Room.of(b), List.copyOf(needs.values()), pieces, stock,
                structure, laborS / 3600.0, cureS / 3600.0, heaviest,
                new Vec3d(lo[0], lo[1], lo[2]), new Vec3d(hi[0], hi[1], hi[2]), List.copyOf(tankless),
                Fitting.misfits(b),
                Fitting.seatClashes(b), dev.mcmod.hdfv.assembly.ChassisRules.overloads(b, v),
                dev.mcmod.hdfv.assembly.ChassisRules.bodiesNeedingFrame(b),
                dev.mcmod.hdfv.assembly.ChassisRules.missingArches(b, v),
                dev.mcmod.hdfv.assembly.ChassisRules.clearance(b, v),
                dev.mcmod.hdfv.assembly.ChassisRules.truck(b, v));
    }

    /**
     * Widens the box per axis to cover the box of centre c ± half.
     */
    private static void grow(double[] lo, double[] hi, Vec3d c, Vec3d half) {
        lo[0] = Math.min(lo[0], c.x() - half.x()); hi[0] = Math.max(hi[0], c.x() + half.x());
        lo[1] = Math.min(lo[1], c.y() - half.y()); hi[1] = Math.max(hi[1], c.y() + half.y());
        lo[2] = Math.min(lo[2], c.z() - half.z()); hi[2] = Math.max(hi[2], c.z() + half.z());
    }
}

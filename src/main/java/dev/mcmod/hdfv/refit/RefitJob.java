package dev.mcmod.hdfv.refit;

import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.assembly.AssemblyPlan;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.look.LampSpec;
import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.manufacture.PartPlan;
import dev.mcmod.hdfv.manufacture.Plans;
import dev.mcmod.hdfv.manufacture.StructureWork;
import dev.mcmod.hdfv.manufacture.Workpiece;
import dev.mcmod.hdfv.paint.PaintJob;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * What re-specifying a vehicle means to build, costed through the same
 * {@link PartPlan} as building it.
 *
 * <p>For each changed part the new plan's workpieces and structural
 * sections are compared with the old plan's by key: what is only on the
 * new side is made, what is only on the old side is returned or refunded,
 * and what is on both sides is kept.</p>
 *
 * @param pieces      parts to fabricate, with their workpieces
 * @param stockKg     materials to order, by alloy
 * @param returned    pieces to strip
 * @param refundKg    material refunded, by alloy, at half the finished mass
 * @param repaintM2   area of reshaped bodies to repaint
 * @param cans        spray cans needed
 * @param lampUnits   lamp units to make
 * @param lampsBack   lamp units taken off
 * @param laborHours  fabrication and assembly
 * @param paintHours  paint work
 * @param cureHours   longest structural cure
 * @param welding     whether a reworked section has seams or fasteners
 * @param rebuilt     parts rebuilt, by id
 * @param adjusted    parts only re-set, by id
 */
public record RefitJob(
    List<AssemblyPlan.Piece> pieces,
    Map<Alloy, Double> stockKg,
    List<AssemblyPlan.Piece> returned,
    Map<Alloy, Double> refundKg,
    double repaintM2,
    int cans,
    int lampUnits,
    int lampsBack,
    double laborHours,
    double paintHours,
    double cureHours,
    boolean welding,
    List<String> rebuilt,
    List<String> adjusted
) {
    /** Hours to re-set a part that needs nothing made. */
    public static final double ADJUST_HOURS = 0.5;

    /** Hours to re-set and align an axle. */
    public static final double ALIGN_HOURS = 1.0;

    /** Shop power draw during labour, in kW. */
    public static final double SHOP_KW = 8.0;

    /** Shop-floor seconds per workpiece made. */
    public static final double PIECE_S = 60.0;

    /** Shop-floor seconds per kilogram of workpieces made. */
    public static final double PIECE_S_PER_KG = 3.0;

    /** A job with nothing to do. */
    public static final RefitJob NONE = new RefitJob(List.of(), Map.of(), List.of(),
        Map.of(), 0, 0, 0, 0, 0, 0, 0, false, List.of(), List.of());

    /**
     * Copies into unmodifiable collections. A null list or map, or a null element, makes
     * List.copyOf or Map.copyOf throw NullPointerException.
     */
    public RefitJob {
        pieces = List.copyOf(pieces);
        returned = List.copyOf(returned);
        rebuilt = List.copyOf(rebuilt);
        adjusted = List.copyOf(adjusted);
        stockKg = Map.copyOf(stockKg);
        refundKg = Map.copyOf(refundKg);
    }

    public boolean empty() {
        // Lamp and material counts are not checked. A job with only those would still have a
        // rebuilt or adjusted part.
        return rebuilt.isEmpty() && adjusted.isEmpty() && repaintM2 <= 0;
    }

    /** Hours the refit takes in total. */
    public double hours() {
        return laborHours + paintHours + cureHours;
    }

    /**
     * Energy used: shop draw during labour, 40 kW while spraying and
     * 120 kW for the half-hour bake of a repaint.
     */
    public double kWh() {
        // The half-hour bake is taken out of paintHours at the spray rate and charged at 120 kW
        // instead. For 12 m²: paintHours = 1.3, so paint energy is 40 × 0.8 + 120 × 0.5 = 92 kWh.
        double bake = repaintM2 > 0 ? 0.5 : 0;
        return SHOP_KW * laborHours + 40.0 * (paintHours - bake) + 120.0 * bake;
    }

    public static RefitJob of(VehicleBlueprint before, VehicleBlueprint after) {
        List<AssemblyPlan.Piece> pieces = new ArrayList<>();
        List<AssemblyPlan.Piece> returned = new ArrayList<>();
        Map<Alloy, Double> stock = new EnumMap<>(Alloy.class);
        Map<Alloy, Double> refund = new EnumMap<>(Alloy.class);
        List<String> rebuilt = new ArrayList<>();
        List<String> adjusted = new ArrayList<>();
        double laborS = 0;
        double cureS = 0;
        double repaint = 0;
        int lampUnits = 0;
        int lampsBack = 0;
        boolean welding = false;

        for (VehicleBlueprint.Entry next : after.parts()) {
            VehicleBlueprint.Entry was = before.part(next.id());
            // Parts only in the new blueprint are skipped, and parts only in the old one are never
            // visited. Neither is costed here.
            if (was == null) continue;

            PartDesign a = was.design();
            PartDesign b = next.design();
            // A design that writes the same text costs nothing, not even a re-set.
            if (Designs.write(a).equals(Designs.write(b))) continue;

            // Lamp units by style and size: more of a kind are made,
            // fewer are taken off.
            if (a instanceof BodyDesign ba && b instanceof BodyDesign bb
                    && !Objects.equals(ba.settings().lamps(), bb.settings().lamps())) {
                // Example: old 4 × "round/12", new 2 × "round/12" and 2 × "square/10". That gives
                // 2 lamp units to make and 2 taken back.
                Map<String, Integer> units = new HashMap<>();
                lampUnits(bb).forEach((k, count) -> units.merge(k, count, Integer::sum));
                lampUnits(ba).forEach((k, count) -> units.merge(k, -count, Integer::sum));
                for (int n : units.values()) {
                    if (n > 0) lampUnits += n;
                    else lampsBack -= n;
                }
            }

            PartPlan pa = Plans.of(a);
            PartPlan pb = Plans.of(b);

            // Net workpiece counts, new minus old, keyed by the workpiece
            // with its count normalised to one.
            Map<Workpiece, Integer> diff = new LinkedHashMap<>();
            // Keying by a count-one copy makes a workpiece whose count goes from 2 to 3 a net +1.
            // Keying by the full workpiece would give +3 and −2.
            for (Workpiece w : pb.workpieces()) diff.merge(one(w), w.count(), Integer::sum);
            for (Workpiece w : pa.workpieces()) diff.merge(one(w), -w.count(), Integer::sum);

            int made = 0;
            double madeKg = 0;
            for (Map.Entry<Workpiece, Integer> e : diff.entrySet()) {
                Workpiece w = e.getKey();
                if (e.getValue() > 0) {
                    // New pieces are built against the new design. Returned pieces below carry the
                    // old design.
                    pieces.add(new AssemblyPlan.Piece(b, counted(w, e.getValue())));
                    made += e.getValue();
                    madeKg += e.getValue() * w.finishedKg();
                } else if (e.getValue() < 0) {
                    // Surplus from a room-built part is refunded as half its finished mass. Any
                    // other part hands the pieces back.
                    if (pa.roomBuilt()) {
                        refund.merge(w.alloy(), -0.5 * e.getValue() * w.finishedKg(), Double::sum);
                    } else {
                        returned.add(new AssemblyPlan.Piece(a, counted(w, -e.getValue())));
                    }
                }
            }

            // Structural sections, compared by key: a new or changed
            // section is built from stock, and the one it replaces refunds
            // half its finished mass.
            Map<String, StructureWork> old = new LinkedHashMap<>();
            for (StructureWork s : pa.structure()) old.put(s.key(), s);
            boolean shaped = false;
            for (StructureWork s : pb.structure()) {
                // Removing from the map leaves only sections that are gone from the new plan for
                // the loop below.
                StructureWork o = old.remove(s.key());
                if (s.equals(o)) continue;

                shaped = true;
                stock.merge(s.alloy(), s.stockKg() + s.fillerKg(), Double::sum);
                laborS += s.laborS();
                cureS = Math.max(cureS, s.cureS());
                welding |= s.seamM() > 0 || s.fasteners() > 0;
                // A section new in the plan has no old counterpart, so it refunds nothing.
                if (o != null) refund.merge(o.alloy(), 0.5 * o.finishedKg(), Double::sum);
            }

            // Sections only on the old side are removed and refunded.
            for (StructureWork o : old.values()) {
                refund.merge(o.alloy(), 0.5 * o.finishedKg(), Double::sum);
                shaped = true;
            }
            // A part that only lost workpieces, with no structure change, also counts as just
            // re-set.
            if (made <= 0 && !shaped) {
                // Nothing made or reshaped: the part is only re-set, and
                // an axle also needs aligning.
                adjusted.add(next.id());
                laborS += 3600 * (b instanceof AxleDesign ? ALIGN_HOURS : ADJUST_HOURS);
                continue;
            }
            rebuilt.add(next.id());
            // Parts not built in the room add a quarter-hour on top.
            laborS += (pa.roomBuilt() ? PIECE_S * made + PIECE_S_PER_KG * madeKg
                : 15 * 60 + PIECE_S * made + PIECE_S_PER_KG * madeKg);

            // Only bodies whose structure changed are repainted. New workpieces alone do not
            // trigger paint.
            if (shaped && b instanceof BodyDesign) repaint += PaintJob.area(b);
        }

        // Lamp counts and refunds are dropped when no part changed. They cannot be non-zero then,
        // because a changed design always lands in rebuilt or adjusted.
        if (rebuilt.isEmpty() && adjusted.isEmpty()) return NONE;

        // One can per 4 m², and four minutes per m² plus half an hour.
        int cans = repaint > 0
            ? (int) Math.ceil(repaint / 4.0 - 1.0e-9) : 0;
        double paintH = repaint > 0
            ? repaint * 4.0 / 60.0 + 0.5
            : 0;

        return new RefitJob(pieces, stock, returned, refund, repaint, cans, lampUnits, lampsBack,
            laborS / 3600, paintH,
            cureS / 3600, welding, rebuilt, adjusted);
    }

    /** Number of lamps a body carries. */
    public static int lamps(BodyDesign d) {
        int n = 0;
        for (LampSpec l : Refit.lamps(d)) n += l.count();
        return n;
    }

    /** Lamp counts of a body, keyed by style and size in whole centimetres. */
    static Map<String, Integer> lampUnits(BodyDesign d) {
        Map<String, Integer> out = new HashMap<>();
        for (LampSpec l : Refit.lamps(d)) {
            // Size is rounded to whole centimetres, so 0.124 m and 0.118 m both key as 12 and
            // count as the same unit.
            out.merge(l.style() + "/" + Math.round(l.sizeM() * 100), l.count(), Integer::sum);
        }
        return out;
    }

    /** A workpiece with its count set to one, as the diff key. */
    private static Workpiece one(Workpiece w) {
        return counted(w, 1);
    }

    /** A copy of a workpiece with the given count. */
    private static Workpiece counted(Workpiece w, int count) {
        // Copies every field except the count, so the copy equals any other copy with the same
        // count.
        return new Workpiece(w.key(), count, w.alloy(), w.form(), w.finishedKg(),
            w.stockKg(), w.route(), w.envelope());
    }
}

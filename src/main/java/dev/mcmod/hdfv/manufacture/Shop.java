/*
 * Turns a part description into a manufacturing route and gives times and energies for each
 * primary process, computed from alloy properties and fixed shop constants through the Casting,
 * Forming, Laminating and Joining helpers. Piece collects a route fluently: cuts and drills go
 * into index-matched lists with removal shares, while on, as and then attach to whichever cut was
 * added last. Only build resolves it, in order: primary-process operations, then saw-off or
 * outline and pre-cut inserts, then each cut with its queued operations, then welds. Cut removal
 * volumes are fixed only there, by spreading stock minus finished mass over the shares.
 */
package dev.mcmod.hdfv.manufacture;

import dev.mcmod.aerocore.api.manufacture.Casting;
import dev.mcmod.aerocore.api.manufacture.Forming;
import dev.mcmod.aerocore.api.manufacture.Joining;
import dev.mcmod.aerocore.api.manufacture.Laminating;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared manufacturing arithmetic, in SI units: casting, forging, forming, layup and cure,
 * vulcanizing and welding times, plus a builder for workpiece routes. No I/O and no world types.
 */
final class Shop {

    private Shop() {}

    /**
     * castS divides the melt energy by this power, so the furnace term comes out in seconds.
     */
    static final double FURNACE_W = 150_000;
    static final double MOULDING_S = 1200;
    static final double FETTLING_S = 600;
    static final double LAYUP_M2_PER_H = 1.5;
    /**
     * laminateS turns thickness into a ply count with this, so 3 mm of laminate is 0.003 / 250e-6
     * = 12 plies.
     */
    static final double PLY_M = 250e-6;
    static final double OVEN_HOLD_S = 7200;

    /**
     * meltJ divides by this, so the furnace must draw more energy than the metal absorbs.
     */
    static final double FURNACE_EFFICIENCY = 0.65;
    static final double HEATER_W = 100_000;
    static final double HEATER_EFFICIENCY = 0.60;
    /**
     * heatJ heats forgings to this fraction of the melting point in kelvin; a 1000 K melting point
     * gives a 700 K target, a rise of 406.85 K from room temperature.
     */
    static final double FORGING_FRACTION = 0.70;
    static final double PRESS_W = 15_000;
    static final double FORM_J_PER_KG = 50_000;
    static final double OVEN_W = 15_000;
    static final double OVEN_DUTY = 0.40;
    static final double VULCANIZER_W = 10_000;
    static final double VULCANIZER_DUTY = 0.50;

    // rough thermal conductivity per alloy family, used for soak and cure times
    static double conductivity(Alloy alloy) {
        // Values are in W/(m·K). A switch expression without default must cover every family, so a
        // new family needs its own case here.
        return switch (alloy.family) {
                case IRON -> 50;
                case STEEL -> 45;
                case STAINLESS -> 16;
                case ALUMINIUM -> 150;
                case MAGNESIUM -> 72;
                case TITANIUM -> 7;
                case NICKEL -> 11;
                case COPPER -> 60;
                case COMPOSITE -> 0.5;
                case WOOD -> 0.12;
                case RUBBER -> 0.15;
            };
    }

    /**
     * Station uses this arc power in the welding station's rated draw.
     */
    static final double ARC_W = 6000;
    static final double TYRE_S = 720;
    static final double TYRE_RUBBER_M = 0.02;
    /**
     * weldS sizes every fillet from this fixed 3 mm leg, whatever the alloy or seam.
     */
    static final double WELD_LEG_M = 0.003;
    static final double HAND_FACTOR = 0.3;
    /**
     * sawOff removes the stock's cross-section times this 1.5 mm kerf.
     */
    static final double SAW_KERF_M = 0.0015;
    /**
     * rivet charges count times this, so 12 rivets take 240 s.
     */
    static final double RIVET_S = 20;

    // castS: furnace melt time plus moulding, three times the Chvorinov solidification time
    // and fettling. Pouring temperature: melting point plus 100 K.
    static double castS(Alloy alloy, double castKg, double modulusM) {
        // This pour temperature sits 100 K above melting; meltJ repeats the same rule, so the two
        // agree on the energy per melt.
        double t_melt = alloy.meltingK + 100;
        // Heating starts from room temperature, 293.15 K, and covers the solid, the latent heat
        // and the liquid up to the pour temperature.
        double furnaceJ = Casting.meltJ(castKg, alloy.solidSpecificHeat, 293.15,
                alloy.meltingK, alloy.latentHeat, alloy.liquidSpecificHeat, t_melt) / FURNACE_W;
        // Chvorinov's rule, time = mould constant × modulus²; a 0.01 m modulus gives the mould
        // constant × 1e-4 s.
        double solidS = alloy.mouldConstant * modulusM * modulusM;
        return furnaceJ + MOULDING_S + 3 * solidS + FETTLING_S;
    }

    // furnace energy for one melt, after furnace efficiency.
    static double meltJ(Alloy alloy, double castKg) {
        // Unlike castS, this divides by the furnace efficiency rather than the furnace power, so
        // it returns joules, not seconds.
        return Casting.meltJ(castKg, alloy.solidSpecificHeat, 293.15,
                alloy.meltingK, alloy.latentHeat, alloy.liquidSpecificHeat, alloy.meltingK + 100)
                / FURNACE_EFFICIENCY;
    }

    // heating to 70 % of the melting point, after heater efficiency.
    static double heatJ(Alloy alloy, double forgeKg) {
        // The max keeps the energy at zero when 70 % of the melting point is below room
        // temperature, which happens for melting points under about 418.8 K.
        return forgeKg * alloy.solidSpecificHeat
                * Math.max(FORGING_FRACTION * alloy.meltingK - 293.15, 0) / HEATER_EFFICIENCY;
    }

    // forgeS: soak time through half the cube edge plus press working that grows with mass.
    static double forgeS(Alloy alloy, double forgeKg) {
        // The edge of a cube of equal volume, halved: 7.85 kg at 7850 kg/m³ is 0.001 m³, a 0.1 m
        // edge and a 0.05 m chord.
        double chordM = 0.5 * Math.cbrt(forgeKg / alloy.density);
        double soak = Forming.soakS(chordM, conductivity(alloy), alloy.density,
                alloy.solidSpecificHeat, 1.0);
        // The press term is 120 s at zero mass and grows by 6 s per kilogram, so 20 kg adds 240 s.
        return soak + 120.0 * (1 + forgeKg / 20.0);
    }

    // press forming: a minute plus a term growing with the square root of mass.
    static double formS(double formKg) {
        // Negative mass clamps to zero, giving 60 s; 25 kg gives 60 + 20 × 5 = 160 s.
        return 60 + 20 * Math.sqrt(Math.max(formKg, 0));
    }

    // layup and cure times, in that order.
    static double[] laminateS(Alloy alloy, double formKg, double thicknessM) {
        // Area is volume over thickness, so thicknessM must be positive.
        double areaM2 = formKg / (alloy.density * thicknessM);
        // Rounds to whole plies but never below one, so 0.0001 m still counts as one ply.
        int plies = Math.max(1, (int) Math.round(thicknessM / PLY_M));
        // The shop rate is in m²/h; dividing by 3600 gives m²/s.
        double layupS = Laminating.layupS(areaM2, plies, LAYUP_M2_PER_H / 3600);
        // Cure heat must reach only half the thickness, so that is the depth passed in.
        double cureS = Laminating.cureS(thicknessM / 2, conductivity(alloy),
                alloy.density, alloy.solidSpecificHeat, OVEN_HOLD_S);
        return new double[] { layupS, cureS };
    }

    // once per tyre.
    static double vulcanizeS(double thicknessM) {
        return Laminating.vulcanizeS(thicknessM, TYRE_S, TYRE_RUBBER_M);
    }

    // weldS: deposited mass from the fillet and seam length, deposited at the alloy's rate
    // (at least 0.5 kg/h), with the manual handling factor.
    static double weldS(Alloy alloy, double weldM) {
        // Deposited mass is fillet cross-section × seam length × density.
        double depKgM = Joining.metalKg(Joining.filletAreaM2(WELD_LEG_M), weldM, alloy.density);
        // Deposition is floored at 0.5 kg/h, about 1.39e-4 kg/s, so an alloy with no rate still
        // gives a finite time.
        double kgPerS = Math.max(alloy.depositionKgPerH, 0.5) / 3600;
        return Joining.weldS(depKgM, kgPerS, HAND_FACTOR);
    }

    // starts a piece; shares split the removed stock among the cuts.
    static Piece piece(String key, int count, Alloy alloy, Form form, double finishedKg) {
        return new Piece(key, count, alloy, form, finishedKg);
    }

    /**
     * Route under construction. cuts and shares always grow together, one entry each per cut or
     * drill, so index i means the same cut in both; features and inserted are keyed by that index,
     * and after is appended at the very end.
     */
    static final class Piece {
        final String key;
        final int count;
        final Alloy alloy;
        final Form form;
        final double kg;
        /**
         * Starts at the form's default yield; build clamps it to 0.02–1 and ignores it for
         * laminate and rubber.
         */
        double yield;
        /**
         * NaN makes build estimate the casting modulus from the stock volume.
         */
        double modulus = Double.NaN;
        /**
         * Used only for laminate and rubber; 3 mm unless thickness is called.
         */
        double thickness = 0.003;
        /**
         * Null makes build estimate the envelope from stock volume and whether any cut turns.
         */
        Workpiece.Envelope envelope;
        private final java.util.List<Operation> cuts = new java.util.ArrayList<>();
        private final java.util.List<Double> shares = new java.util.ArrayList<>();
        private final java.util.List<Operation> after = new java.util.ArrayList<>();

        Piece(String key, int count, Alloy alloy, Form form, double kg) {
            this.key = key;
            // A count below one becomes one and a negative mass zero, so build never divides by a
            // negative stock.
            this.count = Math.max(count, 1);
            this.alloy = alloy;
            this.form = form;
            this.kg = Math.max(kg, 0);
            this.yield = form.yield();
        }

        Piece yield(double v) {
            this.yield = v;
            return this;
        }

        Piece modulus(double m) {
            modulus = m;
            return this;
        }

        /**
         * Each dimension is at least 1 mm, as is each in turned.
         */
        Piece size(double length, double width, double height) {
            envelope = Workpiece.Envelope.box(Math.max(length, 0.001), Math.max(width, 0.001),
                    Math.max(height, 0.001));
            return this;
        }

        Piece turned(double length, double diameter) {
            envelope = Workpiece.Envelope.turned(Math.max(length, 0.001), Math.max(diameter, 0.001));
            return this;
        }

        Piece thickness(double t) {
            thickness = t;
            return this;
        }

        Piece cut(Process process, double share, double finishedM2, double toolM, int grade) {
            return cut(process, share, finishedM2, toolM, grade, false);
        }

        Piece cut(Process process, double share, double finishedM2, double toolM, int grade,
                  boolean complex) {
            // Removal is left at zero here; build recomputes it from the shares once stock mass is
            // known.
            cuts.add(Operation.cut(process, 0, Math.max(finishedM2, 0), Math.max(toolM, 0.001),
                    Math.clamp(grade, 1, 18), complex));
            shares.add(share);
            return this;
        }

        Piece on(int faces) {
            // Replaces only the latest entry, which may be a drill; before any cut it does
            // nothing.
            if (!cuts.isEmpty()) cuts.set(cuts.size() - 1, cuts.get(cuts.size() - 1).on(faces));
            return this;
        }

        Piece drill(int count, double diameterM, double depthM, int grade) {
            return drill(count, diameterM, depthM, grade, false);
        }

        Piece drill(int count, double diameterM, double depthM, int grade, boolean complex) {
            // Zero or negative counts add nothing to either list, keeping cuts and shares the same
            // length.
            if (count > 0) {
                cuts.add(Operation.drill(count, Math.max(diameterM, 0.0001),
                        Math.max(depthM, 0.0001), Math.clamp(grade, 1, 18), complex));
                // drilled volume is accounted separately, so the holes take no share.
                shares.add(0.0);
            }
            return this;
        }

        Piece weld(double weldM) {
            // The time is computed now from this piece's alloy; build adds it after every cut and
            // insert.
            after.add(Operation.fixed(Process.WELD, Shop.weldS(alloy, weldM)));
            return this;
        }

        /**
         * A second as on the same cut replaces the first feature.
         */
        private final java.util.Map<Integer, Feature> features = new java.util.HashMap<>();
        /**
         * Operations queued after a cut, keyed by that cut's index; -1 holds those queued before
         * any cut.
         */
        private final java.util.Map<Integer, java.util.List<Operation>> inserted = new java.util.HashMap<>();
        private boolean profiled;

        // tags the last cut with a feature.
        Piece as(Feature feature) {
            if (!cuts.isEmpty()) features.put(cuts.size() - 1, feature);
            return this;
        }

        // queues an operation right after the last cut; before any cut it goes to index -1.
        Piece then(Operation after) {
            // Several calls at the same index append in call order, and build emits them right
            // after that cut.
            inserted.computeIfAbsent(cuts.size() - 1, ignored -> new java.util.ArrayList<>())
                    .add(after.inserted());
            return this;
        }

        // tap and thread surfaces follow from diameter and depth, not from the envelope.
        Piece tap(int count, double diameterM, double depthM, int grade) {
            if (count <= 0) return this;
            // Surface is count × π × diameter × depth; four 6 mm holes 10 mm deep give about
            // 7.54e-4 m². Faces stay zero, so resolve fills them in.
            return then(new Operation(Process.TAP, 0, count * Math.PI * diameterM * depthM,
                    count, diameterM, depthM, diameterM, Math.clamp(grade, 1, 18), 3, 0, 0));
        }

        Piece thread(double majorM, double lengthM, int grade) {
            // Given a nonzero faces value, so resolve keeps it instead of inheriting from the cut.
            return then(new Operation(Process.THREAD, 0, Math.PI * majorM * lengthM,
                    0, 0, 0, majorM, Math.clamp(grade, 1, 18), 3, 64, 0));
        }

        Piece lap(double finishedM2, double toolM, int grade) {
            return then(new Operation(Process.LAP, 0, finishedM2,
                    0, 0, 0, toolM, Math.clamp(grade, 1, 18), 3, 0, 0));
        }

        Piece polish(double finishedM2, double toolM) {
            // Grade is fixed at 9 whatever the caller wants.
            return then(new Operation(Process.POLISH, 0, finishedM2,
                    0, 0, 0, toolM, 9, 3, 0, 0));
        }

        // fixed tool size.
        Piece deburr(double finishedM2) {
            return then(new Operation(Process.DEBURR, 0, finishedM2,
                    0, 0, 0, 0.01, 12, 3, 0, 0));
        }

        // a deburr pass tagged as gear teeth.
        Piece chamfer(double finishedM2, double toolM) {
            // Nonzero faces here, unlike deburr, so resolve leaves them as given.
            return then(new Operation(Process.DEBURR, 0, finishedM2,
                    0, 0, 0, toolM, 12, 3, 64, 0).as(Feature.GEAR_TEETH));
        }

        // a single milled spline pass.
        Piece spline(double removedM3, double finishedM2, double toolM, int grade, boolean inside) {
            // Both choices of inside give nonzero faces, so resolve never overrides them.
            return then(new Operation(Process.MILL, removedM3, finishedM2, 1, 0, 0,
                    toolM, Math.clamp(grade, 1, 18), 3, inside ? 4 : 64, 0)
                    .as(Feature.SPLINE));
        }

        // one milled pass per slot.
        Piece firTree(int slots, double removedM3, double finishedM2, double slotWidthM,
                      double toolM, int grade) {
            // At least one slot, passed as the operation count.
            return then(new Operation(Process.MILL, removedM3, finishedM2, Math.max(slots, 1), 0,
                    slotWidthM, toolM, Math.clamp(grade, 1, 18), 3, 64, 0)
                    .as(Feature.FIR_TREE));
        }

        // the grid of fine micro-holes.
        Piece coolingHoles(int count, double diameterM, double depthM, int grade) {
            if (count <= 0) return this;
            // These holes go through then, not into cuts, so they take no share and are not
            // subtracted in build; being complex, Station.can turns them away from non-family
            // stations without the complex flag.
            return then(Operation.drill(count, diameterM, depthM, Math.clamp(grade, 1, 18), true)
                    .as(Feature.COOLING_HOLE));
        }

        // a fixed time per rivet.
        Piece rivet(int count) {
            if (count <= 0) return this;
            // The last argument carries the fixed time, count × RIVET_S.
            return then(new Operation(Process.RIVET, 0, 0, count, 0.005, 0,
                    0.005, 12, 0, 0, count * RIVET_S));
        }

        // sheet gets its outline profiled as well.
        Piece profile() {
            // Matters only for sheet; plate always gets an outline.
            profiled = true;
            return this;
        }

        Workpiece build() {
            // Finished 2 kg at yield 0.5 needs 4 kg of stock; a yield of 0.01 clamps to 0.02 and
            // asks for 100 kg.
            double stockKg = (form == Form.LAMINATE || form == Form.RUBBER)
                    ? kg / form.yield() : kg / Math.clamp(yield, 0.02, 1);
            java.util.List<Operation> ops = new java.util.ArrayList<>();
            switch (form) {
                case CASTING -> {
                    // The equal-volume sphere's radius over 3 is its volume-to-area ratio, halved;
                    // a 0.1 m radius gives about 0.0167 m.
                    double mod = Double.isNaN(modulus)
                            ? Math.cbrt(3 * stockKg / alloy.density / (4 * Math.PI)) / 3.0 * 0.5
                            : modulus;
                    // Floored at 1 mm so a tiny casting still gets a positive solidification time.
                    ops.add(Operation.fixed(Process.CAST, Shop.castS(alloy, stockKg, Math.max(mod, 0.001))));
                }
                case FORGING -> ops.add(Operation.fixed(Process.FORGE, Shop.forgeS(alloy, stockKg)));
                case BAR, PLATE, SHEET, WIRE, TUBE ->
                        ops.add(Operation.fixed(Process.FORM, Shop.formS(stockKg)));
                case LAMINATE -> {
                    // Uses finished mass, not stock, since laminate stock is set by the form's
                    // yield alone.
                    double[] ca = Shop.laminateS(alloy, kg, thickness);
                    ops.add(Operation.fixed(Process.LAYUP, ca[0]));
                    ops.add(Operation.fixed(Process.CURE, ca[1]));
                }
                case RUBBER -> ops.add(Operation.fixed(Process.VULCANIZE, Shop.vulcanizeS(thickness)));
            }
            double holeRemovedM3 = 0;
            boolean lathe = false;
            // Only drills already carry their removal, and any turning cut switches default faces
            // and envelope estimate to lathe work.
            for (Operation cut : cuts) {
                if (cut.process() == Process.DRILL) holeRemovedM3 += cut.removedM3();
                lathe |= cut.process() == Process.TURN;
            }
            // stock removed by cutting, less what the drills already took.
            double millRemovedM3 = Math.max((stockKg - kg) / alloy.density - holeRemovedM3, 0);
            double share = 0;
            // Shares need not sum to one; 3 and 1 split the removal 75 % and 25 %.
            for (double s : shares) share += s;
            Workpiece.Envelope size = envelope != null ? envelope
                    : Workpiece.Envelope.estimate(stockKg / alloy.density, lathe);
            java.util.List<Operation> inserts = new java.util.ArrayList<>();
            // Bar and tube are sawn to length before any other cutting.
            if (form == Form.BAR || form == Form.TUBE) inserts.add(sawOff(size).inserted());
            if (form == Form.PLATE || (profiled && form == Form.SHEET))
                inserts.add(outline(size).inserted());
            // operations before any cut attach to the workpiece.
            inserts.addAll(resolve(inserted.get(-1), null, lathe));
            ops.addAll(inserts);
            for (int i = 0; i < cuts.size(); i++) {
                Operation cut = cuts.get(i);
                // Non-drill cuts are rebuilt with their share of removal; if all shares are zero,
                // none removes anything.
                if (cut.process() != Process.DRILL)
                    cut = new Operation(cut.process(),
                            share > 0 ? millRemovedM3 * shares.get(i) / share : 0,
                            cut.finishedM2(), 0, 0, 0, cut.sizeM(), cut.grade(),
                            cut.axes(), cut.faces(), 0);
                // Faces set through on win; only zero faces take the process default.
                if (cut.faces() == 0) cut = cut.on(Operation.defaultFaces(cut.process(), lathe));
                if (features.containsKey(i)) cut = cut.as(features.get(i));
                ops.add(cut);
                // Queued operations follow their cut and inherit its faces through resolve.
                ops.addAll(resolve(inserted.get(i), cut, lathe));
            }
            ops.addAll(after);
            return new Workpiece(key, count, alloy, form, kg, stockKg, ops, size);
        }

        // cutting operations without faces take those of the preceding cut, else the default.
        private static java.util.List<Operation> resolve(java.util.List<Operation> ops,
                                                         Operation cut, boolean lathe) {
            // Indexes with nothing queued come back empty, so build can add the result without a
            // null check.
            if (ops == null) return java.util.List.of();
            java.util.List<Operation> out = new java.util.ArrayList<>();
            for (Operation op : ops) {
                // Only cutting processes get faces filled; others keep zero.
                if (op.faces() == 0 && op.process().cutting())
                    op = op.on(cut != null && cut.faces() != 0 ? cut.faces()
                            : Operation.defaultFaces(op.process(), lathe));
                out.add(op);
            }
            return out;
        }

        // cuts the stock to length; the kerf removes section times kerf width.
        private Operation sawOff(Workpiece.Envelope size) {
            double[] sorted = size.sorted();
            double diameter = size.turned() ? size.diameterM()
                    : Math.max(sorted[1], sorted[2]);
            // A turned stock uses the circle area π d²/4: 50 mm gives about 1.963e-3 m², so the
            // kerf removes about 2.95e-6 m³.
            double area = size.turned() ? Math.PI / 4 * diameter * diameter
                    : sorted[1] * sorted[2];
            return new Operation(Process.SAW, area * SAW_KERF_M, area, 0, 0, 0,
                    diameter, 13, 3, 4, 0);
        }

        private Operation outline(Workpiece.Envelope size) {
            double[] sorted = size.sorted();
            // Finished area is the perimeter of the first two dimensions times the third: a 1 m ×
            // 0.5 m outline of 3 mm gives 2 × 1.5 × 0.003 = 0.009 m².
            return new Operation(Process.PROFILE, 0,
                    2 * (sorted[0] + sorted[1]) * sorted[2], 1, 0, 0,
                    sorted[0], 13, 3, 1, 0);
        }
    }
}

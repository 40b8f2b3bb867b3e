/*
 * Estimates machine-seconds for a single Operation on a Workpiece, either at a tool head through
 * seconds or at a station through stationSeconds. Both switch on one enum value and combine the
 * operation's removed volume, finished area, hole count and sizes with alloy properties through
 * the aerocore manufacture formulas. The alloy's carbide speed is divided by steel's, so steel
 * gets a ratio of 1; time terms divide by this ratio and feed rates multiply by it. The constants
 * fix per-area, per-pass and per-hole rates, and the private helpers share the power-limited
 * roughing term and the derived geometry.
 */
package dev.mcmod.hdfv.manufacture;

import dev.mcmod.aerocore.api.manufacture.Broaching;
import dev.mcmod.aerocore.api.manufacture.Cutting;
import dev.mcmod.aerocore.api.manufacture.Ecm;
import dev.mcmod.aerocore.api.manufacture.Edm;
import dev.mcmod.aerocore.api.manufacture.Finishing;
import dev.mcmod.aerocore.api.manufacture.GearCutting;
import dev.mcmod.aerocore.api.manufacture.Grinding;
import dev.mcmod.aerocore.api.manufacture.Sawing;
import dev.mcmod.aerocore.api.manufacture.ThermalCutting;
import dev.mcmod.aerocore.api.manufacture.Threading;
import dev.mcmod.aerocore.api.manufacture.Waterjet;

/**
 * Per-operation machine-seconds at a tool head or at a station.
 */
public final class Machining {
    private Machining() {}

    /** Grinding seconds per finished square metre per pass, and the pass counts. */
    static final double CYL_AREA_S  = 250.0;
    /**
     * Internal and tool grinding share this rate. With INT_PASSES one square metre costs 6 ×
     * 666.67 ≈ 4000 s of passes, against 4 × 250 = 1000 s for cylindrical and 4 × 800 = 3200 s for
     * surface grinding, before roughing is added.
     */
    static final double INT_AREA_S  = 666.6666666666666;
    static final double SURF_AREA_S = 800.0;
    static final int CYL_PASSES  = 4;
    static final int INT_PASSES  = 6;
    static final int SURF_PASSES = 4;

    /** Centreless through-feed speed. */
    static final double THROUGHFEED = Grinding.throughfeedMps(0.3, 0.5, Math.toRadians(3.0));
    /** Passes through the centreless grinder. */
    static final int CENTRELESS_PASSES = 3;

    static final double CENTRELESS_CLAMP = 0.05;
    /** Finished area of the reference gear the gear-cutting times are scaled by. */
    static final double GEAR_REF_M2 = 0.0162;
    /**
     * Each reference-gear time is divided by GEAR_REF_M2, so the per-m² rates scale linearly with
     * finished area: a gear with 0.0324 m² takes twice the reference gear's time.
     */
    static final double HOB_S_PER_M2 = GearCutting.hobbingS(
            40, 0.030, GearCutting.approachM(0.080, 0.00675), 0.0050, 1, GearCutting.hobRevPerS(1.5, 0.08), 0.002)
            / GEAR_REF_M2;
    static final double SHAPE_S_PER_M2 = GearCutting.shapingS(0.12, 0.0003, 10.0, 2) / GEAR_REF_M2;
    static final double SHAVE_S_PER_M2 = GearCutting.shavingS(0.030, 0.0005, 3.0, 3) / GEAR_REF_M2;
    static final double GEAR_GRIND_S_PER_M2 = GearCutting.profileGrindingS(
            40, 0.030, 0.0050, 0.05, 6) / GEAR_REF_M2;
    static final double CHAMFER_S_PER_M2 = 4938.271604938272;

    /** Honing rate and the extra seconds per bore. */
    static final double HONE_MPS = 2e-6;
    /**
     * Added to every bore on top of the honing time that comes from stock depth.
     */
    static final double HONE_BORE_S = 15.0;
    /**
     * A fixed lapping time per operation, added before the per-area term.
     */
    static final double LAP_S = Finishing.prestonS(2e-6, 1e-13, 100_000.0, 1.0);
    static final double LAP_S_PER_M2 = 200.0;
    static final double POLISH_S_PER_M2 = 600.0;
    /**
     * Fixed deburring seconds per operation plus the per-area rate: 0.1 m² gives 60 + 30 = 90 s.
     */
    static final double DEBURR_S = 60.0;
    static final double DEBURR_S_PER_M2 = 300.0;

    /** Rivet cycle seconds per hole. */
    static final double SQUEEZE_S = 3.0;
    static final double IMPACT_S = 8.0;
    static final double DRILL_RIVET_S = 6.0;
    static final double HAND_RIVET_S = 20.0;
    static final double HAND_DRILL_S = 12.0;

    /** Seconds per rivet in the assembly room with the given head, or by hand when there is none. */
    public static double roomRivetS(Head h) {
        if (h == null) return HAND_RIVET_S;
        // Only the drill and squeeze riveters speed up room riveting. An impact riveter, timed at
        // 8 s a hole at its own head, counts here as hand riveting.
        return switch (h) {
            case DRILL_RIVETER -> DRILL_RIVET_S;
            case SQUEEZE_RIVETER -> SQUEEZE_S;
            default -> HAND_RIVET_S;
        };
    }

    /**
     * Machine-seconds for one operation at the given tool head.
     */
    public static double seconds(Operation op, Head h, Workpiece w) {
        Alloy a = w.alloy();
        // Ratio of this alloy's carbide speed to steel's. Above 1 it shortens per-area gear times
        // and raises saw, broach and thread-milling feeds.
        double speed = a.carbideSpeed / Alloy.STEEL.carbideSpeed;
        return switch (h) {
            // A DRILL operation on this head is timed as a power-limited cut. Any other operation
            // counts per-hole cycles, with a minimum of one, so an operation with no holes still
            // costs 6 s.
            case DRILL_RIVETER ->
                op.process() == Process.DRILL
                        ? Plans.cuttingSeconds(op, h.powerW, 0.8, false, a)
                        : DRILL_RIVET_S * Math.max(op.holes(), 1);
            case SQUEEZE_RIVETER -> SQUEEZE_S * Math.max(op.holes(), 1);
            case IMPACT_RIVETER -> IMPACT_S * Math.max(op.holes(), 1);
            case CYLINDRICAL_GRINDING -> grind(op, h, a, CYL_AREA_S, CYL_PASSES);
            case INTERNAL_GRINDING, TOOL_GRINDING -> grind(op, h, a, INT_AREA_S, INT_PASSES);
            case SURFACE_GRINDING -> grind(op, h, a, SURF_AREA_S, SURF_PASSES);
            case CENTRELESS_GRINDING -> {
                // Ground length is finished area over circumference: 0.0314 m² on a 10 mm bar is
                // about 1 m, traversed three times at THROUGHFEED. The 1 mm floor avoids dividing
                // by zero.
                double length = op.finishedM2() / (Math.PI * Math.max(op.sizeM(), 1e-3));
                yield rough(op, h, a, 5.0) + CENTRELESS_PASSES * length / THROUGHFEED;
            }
            case HONING -> {
                double d = Math.max(op.sizeM(), 1e-3);
                // Bore count is finished area over π·d², rounded, with a minimum of one. For d =
                // 20 mm and 0.00377 m², that is 0.00377 / 0.001257 ≈ 3 bores. Stock depth is
                // removed volume over area, and an area of zero gives a depth of zero instead of
                // NaN.
                double bores = Math.max(1, Math.round(op.finishedM2() / (Math.PI * d * d)));
                double stock = op.finishedM2() > 0 ? op.removedM3() / op.finishedM2() : 0;
                yield bores * (Finishing.honingS(stock, HONE_MPS) + HONE_BORE_S);
            }
            case LAPPING -> LAP_S + LAP_S_PER_M2 * op.finishedM2();
            case POLISHING -> POLISH_S_PER_M2 * op.finishedM2();
            case DEBURRING -> DEBURR_S + DEBURR_S_PER_M2 * op.finishedM2();
            // Gear cutting adds one roughing term at plain specific energy to the per-area cut
            // time, scaled by the alloy speed ratio.
            case HOBBING -> rough(op, h, a, 1.0) + HOB_S_PER_M2 * op.finishedM2() / speed;
            case GEAR_SHAPING -> rough(op, h, a, 1.0) + SHAPE_S_PER_M2 * op.finishedM2() / speed;
            case SHAVING -> SHAVE_S_PER_M2 * op.finishedM2() / speed;
            case GEAR_GRINDING -> rough(op, h, a, 5.0) + GEAR_GRIND_S_PER_M2 * op.finishedM2();
            case CHAMFERING -> CHAMFER_S_PER_M2 * op.finishedM2();
            case SHAPER, SLOTTER -> Plans.cuttingSeconds(op, h.powerW, 0.3, false, a);
            case BROACHING -> {
                // Without a hole depth, the stroke length falls back to the part size, at least 20
                // mm. Each hole, with a minimum of one, gets a stroke plus 15 s, and one roughing
                // term is added for the whole operation.
                double depth = op.holeDepthM() > 0 ? op.holeDepthM()
                        : Math.max(op.sizeM(), 0.02);
                yield Math.max(op.holes(), 1)
                        * (Broaching.strokeS(0.5, depth, 0.1 * speed, 0.5) + 15.0)
                        + rough(op, h, a, 1.0);
            }
            // Saw feeds scale with the alloy speed ratio. The last argument is the kerf width that
            // saw uses for its power limit.
            case COLD_SAW -> saw(w, h, Sawing.feedMps(5e-5 * speed, 0.5, 0.01), 0.0025);
            case HACKSAW -> saw(w, h, Sawing.hacksawFeedMps(1e-4 * speed, 1.5), 0.001);
            case BAND_SAW -> saw(w, h, Sawing.feedMps(3e-6 * speed, 1.0, 0.00635),
                    0.0013);
            // Drilled holes are timed by hole geometry at the lower power setting. Other
            // operations are timed by removed volume at the higher one.
            case SINKER_EDM -> op.process() == Process.DRILL
                    ? Edm.drillS(op.holes(), op.holeDiameterM(), op.holeDepthM(),
                            Edm.removalRate(20.0, a.meltingK))
                    : Edm.sinkS(op.removedM3(), Edm.removalRate(40.0, a.meltingK));
            case HOLE_EDM -> {
                // Orifice features use the lower setting, and every hole also gets 5 s.
                double rate = Edm.removalRate(op.feature() == Feature.ORIFICE ? 10.0 : 20.0,
                        a.meltingK);
                yield Edm.drillS(op.holes(), op.holeDiameterM(), op.holeDepthM(), rate)
                        + 5.0 * op.holes();
            }
            // The finished area times the kerf value is divided by the removal rate. Unlike the
            // other EDM branches, this one ignores holes and removed volume.
            case WIRE_EDM -> op.finishedM2() * Edm.kerfM(0.00025, 0.00002)
                    / Edm.removalRate(20.0, a.meltingK);
            case ECM -> Ecm.machineS(op.removedM3(),
                    Ecm.removalRate(2_000.0, ecmRemoval(a), 0.85));
            // Laser drilling costs 1 s per hole. Profiles are cut along cutLength, with at least
            // one pierce.
            case LASER -> op.process() == Process.DRILL ? 1.0 * op.holes()
                    : ThermalCutting.cutS(cutLength(op, w),
                    ThermalCutting.speedMps(4_000.0, 0.15, 3e-4, thickness(w),
                            a.density, melt(a)), Math.max(op.holes(), 1), 1.0);
            case PLASMA -> ThermalCutting.cutS(cutLength(op, w),
                    ThermalCutting.speedMps(ThermalCutting.arcW(150, 260.0), 0.2, 3e-3,
                            thickness(w), a.density, melt(a)),
                    Math.max(op.holes(), 1), 1.0);
            case WATERJET -> {
                // The jet velocity and water flow feed the abrasive velocity, which takes abr / (q
                // × 1000) as its ratio. That velocity and the alloy's erosion value give a removal
                // rate, which becomes a cut speed through the part's thickness.
                double v = Waterjet.jetMps(3.8e8, 1_000.0, 0.9);
                double q = Waterjet.waterM3PerS(0.00033, 3.8e8, 1_000.0, 0.7);
                double abr = 0.006666666666666667;
                double vw = Waterjet.abrasiveMps(v, abr / (q * 1_000.0), 0.75);
                double removal = Waterjet.removalRate(abr, vw, erosion(a));
                yield ThermalCutting.cutS(cutLength(op, w),
                        Waterjet.cutMps(removal, 0.001, thickness(w)),
                        Math.max(op.holes(), 1), 1.0);
            }
            // Both rolling methods cost fixed times that do not depend on the workpiece or the
            // alloy.
            case THREAD_ROLLING -> Threading.inFeedRollingS(15.0, 2.0) + 5.0;
            case FLAT_DIE_ROLLING -> Threading.flatDieS(0.25, 0.5) + 3.0;
            case TAPPING -> tap(op, a, 1.0);
            // With holes, each hole is milled as an internal thread three quarters of its diameter
            // deep, plus 3 s. Without holes, one external thread is milled along threadLength.
            case THREAD_MILLING -> op.holes() > 0
                    ? op.holes() * (Threading.threadMillingS(op.holeDiameterM(),
                            0.75 * op.holeDiameterM(), op.holeDepthM(),
                            pitch(op.holeDiameterM()), 0.002 * speed, true) + 3.0)
                    : Threading.threadMillingS(op.sizeM(), 0.02, threadLength(op),
                            pitch(op.sizeM()), 0.002 * speed, false);
        };
    }

    /**
     * Seconds for an operation done at a station instead of a tool head; NaN when the station
     * has no way to do it.
     */
    public static double stationSeconds(Operation op, Station s, Workpiece w) {
        Alloy a = w.alloy();
        // Unlike seconds, station threading does not scale the mill feed by alloy speed.
        return switch (op.process()) {
            case THREAD -> s == Station.LATHE
                    /* Single-point threading on the lathe. */
                    ? Threading.singlePointS(threadLength(op), pitch(op.sizeM()),
                            0.5 / (Math.PI * Math.max(op.sizeM(), 1e-3)), 8)
                    : Threading.threadMillingS(op.sizeM(), 0.02, threadLength(op),
                            pitch(op.sizeM()), 0.002, false);
            // Manual stations take 1.5 times as long to tap.
            case TAP -> tap(op, a, s.manual ? 1.5 : 1.0);
            case RIVET -> Machining.HAND_RIVET_S * Math.max(op.holes(), 1);
            // Only the welding station can cut profiles, using an oxygen-assisted thermal cut.
            // Every unsupported case returns NaN, which callers must test with Double.isNaN
            // because any comparison with NaN is false.
            case PROFILE -> s == Station.WELDING_STATION
                    ? ThermalCutting.cutS(cutLength(op, w),
                        ThermalCutting.speedMps(25_000.0, 0.1, 2e-3,
                                thickness(w), a.density,
                                ThermalCutting.withOxygenJPerKg(melt(a), 0.15)),
                        1, 30.0)
                    : Double.NaN;
            default -> Double.NaN;
        };
    }

    private static double rough(Operation op, Head h, Alloy a, double energyFactor) {
        // Power-limited roughing of the removed volume. Grinding and centreless or gear grinding
        // pass an energyFactor of 5, while hobbing, shaping and broaching pass 1.
        return Cutting.roughS(op.removedM3(), h.powerW, 0.8,
                a.specificEnergy * energyFactor, 0.0);
    }

    private static double grind(Operation op, Head h, Alloy a, double secondsPerM2, int passes) {
        return rough(op, h, a, 5.0) + passes * secondsPerM2 * op.finishedM2();
    }

    private static double saw(Workpiece w, Head h, double feed, double kerf) {
        // Turned stock uses its diameter for both height and width. Other stock takes the third
        // sorted extent as height and the second as width. The feed is capped by the head's power,
        // and each cut adds 10 s.
        double[] s = w.envelope().sorted();
        double height = w.envelope().turned() ? w.envelope().diameterM() : s[2];
        double across = w.envelope().turned() ? w.envelope().diameterM() : s[1];
        double f = Math.min(feed, Sawing.powerLimitedFeedMps(h.powerW, 0.8,
                w.alloy().specificEnergy, kerf, across));
        return Sawing.cutS(height, f) + 10.0;
    }

    private static double tap(Operation op, Alloy a, double factor) {
        double d = Math.max(op.holeDiameterM(), 1e-3);
        double v = 0.2 * a.carbideSpeed / Alloy.STEEL.carbideSpeed;
        // Spindle speed is 0.2 × the alloy ratio over the circumference, plus 3 s per hole. Unlike
        // the head branches, zero holes gives zero seconds.
        return factor * op.holes() * (Threading.tappingS(op.holeDepthM(), pitch(d),
                v / (Math.PI * d), 2.0) + 3.0);
    }

    /* ---- Derived cutting dimensions ---- */

    /** Thread pitch: 15 % of the diameter, at least 0.2 mm. */
    static double pitch(double diameterM) {
        // A 10 mm diameter gives a 1.5 mm pitch. Below about 1.33 mm the 0.2 mm floor applies.
        return Math.max(0.15 * diameterM, 0.0002);
    }

    /**
     * A thread's length: the finished area over the circumference.
     */
    static double threadLength(Operation op) {
        // For example, 0.00314 m² on a 10 mm thread gives 0.00314 / 0.0314 = 0.1 m.
        return op.finishedM2() / (Math.PI * Math.max(op.sizeM(), 1e-3));
    }

    /** The envelope's third sorted extent, taken as the cut thickness, at least 0.5 mm. */
    static double thickness(Workpiece w) {
        double[] s = w.envelope().sorted();
        return Math.max(s[2], 5e-4);
    }

    /** The cut length: the operation's finished area over the cut's thickness. */
    static double cutLength(Operation op, Workpiece w) {
        // 0.01 m² over a 5 mm thickness gives 2 m of cut.
        return op.finishedM2() / thickness(w);
    }

    /** Heat per kilogram to melt the alloy from 293.15 K; an unknown melting point counts as
     * 900 K. */
    static double melt(Alloy a) {
        // Any melting point at or below 293.15 K, including zero, is replaced by 900 K, and latent
        // heat is floored at 1e5 J/kg, so the melt energy stays positive.
        double m = a.meltingK > 293.15 ? a.meltingK : 900.0;
        return ThermalCutting.meltJPerKg(a.solidSpecificHeat, 293.15, Math.max(m, 300.0),
                Math.max(a.latentHeat, 1e5), 0, 0);
    }

    /** An abrasive jet's erosion resistance by alloy family. */
    static double erosion(Alloy a) {
        // A switch expression over an enum must cover every constant, so adding an alloy family
        // without a case here fails to compile.
        return switch (a.family) {
            case IRON -> 4e10;
            case STEEL -> 4.5e10;
            case STAINLESS -> 5.5e10;
            case ALUMINIUM -> 1.5e10;
            case MAGNESIUM -> 1.2e10;
            case TITANIUM -> 5e10;
            case NICKEL -> 7e10;
            case COPPER -> 3e10;
            case COMPOSITE -> 0.8e10;
            case WOOD -> 1e9;
            case RUBBER -> 2e9;
        };
    }

    /** The ECM specific removal from the atomic mass and valence of the family's base metal. */
    static double ecmRemoval(Alloy a) {
        return switch (a.family) {
            case IRON, STEEL, STAINLESS -> Ecm.specificRemoval(0.055845, 2, a.density);
            case ALUMINIUM -> Ecm.specificRemoval(0.026982, 3, a.density);
            case MAGNESIUM -> Ecm.specificRemoval(0.024305, 2, a.density);
            case TITANIUM -> Ecm.specificRemoval(0.047867, 4, a.density);
            case NICKEL -> Ecm.specificRemoval(0.058693, 2, a.density);
            case COPPER -> Ecm.specificRemoval(0.063546, 2, a.density);
            // Any other family uses iron's figures, with the density floored at 1000 kg/m³.
            default -> Ecm.specificRemoval(0.055845, 2, Math.max(a.density, 1_000.0));
        };
    }

}

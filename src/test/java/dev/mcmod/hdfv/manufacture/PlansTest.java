/*
 * Checks how Plans turns a design into a PartPlan and times it. A machined part becomes
 * workpieces, each with a route of operations that some station must be able to run, while a body
 * becomes structure work done in the assembly room. seconds times one operation on one station,
 * with infinity meaning the station cannot do it; batchSeconds, job and jobOn build on it by
 * adding setups, clamping and CNC parallelism, and hours totals a whole plan.
 */
package dev.mcmod.hdfv.manufacture;

import dev.mcmod.hdfv.part.body.SampleBodies;
import dev.mcmod.hdfv.part.engine.SampleEngines;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PlansTest {

    /**
     * Throws if the plan has no workpiece with that key.
     */
    static Workpiece piece(PartPlan p, String key) {
        return p.workpieces().stream().filter(w -> w.key().equals(key)).findFirst().orElseThrow();
    }

    @Test
    void aPistonEngineIsPlannedIntoRoutedWorkpiecesTheShopCanMakeAndTimed() {
        var plan = Plans.of(SampleEngines.inlineFour());
        assertSame(plan, Plans.of(SampleEngines.inlineFour()));          // memoised by the design's form
        assertEquals(Station.ASSEMBLY_BENCH, plan.assembly());
        int count = 0;
        double kg = 0;
        for (var w : plan.workpieces()) {
            count += w.count();
            kg += w.count() * w.finishedKg();
            assertFalse(w.route().isEmpty(), w.key());
            // With false any station may be chosen, so every step of every route must have at
            // least one station that can run it.
            for (var op : w.route()) assertNotNull(Plans.fastest(w, op, false), w.key() + " " + op.process());
        }
        // Assembly takes 300 s plus 60 s per piece, counting repeats, plus 3 s per finished
        // kilogram; for example 10 pieces weighing 50 kg in all give 300 + 600 + 150 = 1050 s.
        assertEquals(300 + 60 * count + 3 * kg, plan.assembleS(), 1e-6);
        // the block's finest bore is beyond every manual station, so the engine is not hand-made
        var block = piece(plan, "block");
        assertFalse(block.manual());
        assertFalse(plan.manual());
        // With true the search is limited to manual stations, which find nothing for the block's
        // CNC-only steps.
        assertTrue(block.cncOnly().stream().allMatch(op -> Plans.fastest(block, op, true) == null));
        double h = Plans.hours(plan);
        assertTrue(Double.isFinite(h) && h > plan.assembleS() / 3600.0);
    }

    @Test
    void aBodyIsBuiltInTheAssemblyRoomFromStructureWork() {
        var plan = Plans.of(SampleBodies.sedan());
        assertTrue(plan.roomBuilt());
        assertFalse(plan.structure().isEmpty());
        double kg = 0, labour = 0;
        for (var s : plan.structure()) {
            assertTrue(s.stockKg() >= s.finishedKg() && s.seamM() > 0, s.key());
            kg += s.finishedKg();
            labour += s.laborS();
        }
        assertEquals(kg, plan.finishedKg(), 1e-9);
        // A room-built plan's hours are its assembly seconds plus the structure labour seconds,
        // divided by 3600.
        assertEquals((plan.assembleS() + labour) / 3600.0, Plans.hours(plan), 1e-9);
    }

    /**
     * Only the grade varies between these turning steps, so their timings compare the grade alone.
     */
    static Operation turn(int grade) {
        return new Operation(Process.TURN, 1e-5, 0.01, 0, 0, 0, 0.1, grade, false, 0);
    }

    @Test
    void finerGradesCutSlowerAndStationsThatCannotDoAStepTakeForever() {
        // The roughness of a grade is pinned at three points here; going from grade 5 to grade 6
        // doubles it.
        assertEquals(2e-7, Plans.roughness(5), 1e-20);
        assertEquals(4e-7, Plans.roughness(6), 1e-20);
        assertEquals(1.25e-5, Plans.roughness(18));
        var crank = piece(Plans.of(SampleEngines.inlineFour()), "crank");
        assertTrue(Plans.seconds(turn(5), Station.CNC, crank) > Plans.seconds(turn(9), Station.CNC, crank));
        assertEquals(Double.POSITIVE_INFINITY, Plans.seconds(turn(5), Station.LATHE, crank)); // lathe reaches grade 7
        assertTrue(Double.isFinite(Plans.seconds(turn(7), Station.LATHE, crank)));
        // The crank's first step is a forging: the press charges only its fixed time, and the
        // foundry cannot run it at all.
        var forge = crank.route().getFirst();
        assertEquals(forge.fixedS(), Plans.seconds(forge, Station.FORGING_PRESS, crank));
        assertEquals(Double.POSITIVE_INFINITY, Plans.seconds(forge, Station.FOUNDRY, crank));
        var complex = new Operation(Process.MILL, 1e-5, 0.01, 0, 0, 0, 0.1, 9, true, 0);
        // With its flag set, this milling step cannot run on the plain milling machine.
        assertEquals(Double.POSITIVE_INFINITY, Plans.seconds(complex, Station.MILLING_MACHINE, crank)); // 3 axes
        var drill = new Operation(Process.DRILL, 0, 0, 4, 0.01, 0.02, 0.1, 12, false, 0);
        var drillMore = new Operation(Process.DRILL, 0, 0, 8, 0.01, 0.02, 0.1, 12, false, 0);
        // Raising the third value from 4 to 8 lengthens the drilling time.
        assertTrue(Plans.seconds(drillMore, Station.DRILL_PRESS, crank) > Plans.seconds(drill, Station.DRILL_PRESS, crank));
        var valve = piece(Plans.of(SampleEngines.inlineFour()), "intake_valve");
        var op = valve.route().get(1);
        // A batch pays the station's setup once and then the per-piece time for every copy.
        assertEquals(Station.LATHE.setupS + valve.count() * Plans.seconds(op, Station.LATHE, valve),
                Plans.batchSeconds(valve, op, Station.LATHE), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> Process.of('Z'));
    }

    @Test
    void jobsChargeSetupsOnTheCncAndAreImpossibleWhereAStepCannotRun() {
        var crank = piece(Plans.of(SampleEngines.inlineFour()), "crank");
        // the forging step cannot run on a lathe: the whole job is impossible
        assertFalse(Plans.job(crank, 0, crank.route().size(), Station.LATHE, null).possible());
        var lathe = Plans.job(crank, 1, 1, Station.LATHE, null);
        assertTrue(lathe.possible());
        assertEquals(1, lathe.setups());
        assertEquals(Station.LATHE.setupS, lathe.prepareS());
        var cnc = Plans.job(crank, 1, 1, Station.CNC, CncConfig.MILL_TURN_12);
        // On a CNC each setup costs the fixed preparation time, and each piece pays its cutting
        // time divided by the configuration's parallel count, plus a clamping time per setup that
        // depends on the stock mass.
        assertEquals(Setups.PREPARE_S * cnc.setups(), cnc.prepareS());
        double cut = Plans.seconds(crank.route().get(1), Station.CNC, crank);
        assertEquals(cut / CncConfig.MILL_TURN_12.parallel() + cnc.setups() * Setups.clampS(crank.stockKg()),
                cnc.pieceS(), 1e-9);
        // a plain vertical machining centre has no turning spindle
        assertFalse(Plans.job(crank, 1, 1, Station.CNC, CncConfig.VMC_3).possible());
        // a workpiece too big for a tool is refused on it
        var huge = new Workpiece("huge", 1, crank.alloy(), crank.form(), 1, 1, List.of(turn(9)),
                Workpiece.Envelope.turned(50, 5));
        // A workpiece with an envelope of turned(50, 5) is refused even by a fully equipped lathe.
        assertFalse(Plans.jobOn(huge, 0, 1, ToolConfig.full(Station.LATHE)).possible());
        assertThrows(IllegalArgumentException.class,
                () -> new Workpiece("w", 1, crank.alloy(), crank.form(), 2, 1, List.of()));
    }
}

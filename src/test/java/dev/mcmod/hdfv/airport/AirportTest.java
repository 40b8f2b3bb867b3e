package dev.mcmod.hdfv.airport;

import dev.mcmod.aerocore.api.Vec3d;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static dev.mcmod.hdfv.airport.Atc.Instruction.*;
import static dev.mcmod.hdfv.airport.WakeCategory.*;
import static org.junit.jupiter.api.Assertions.*;

class AirportTest {

    /** Ground at y 64 everywhere, dry, suitable and untouched, unless a test says otherwise. */
    record Ground(int ground, int water, boolean biome, boolean old, List<int[]> towns)
            implements AirportPlanner.TerrainProbe {
        /**
         * Water depth is added on top of the ground, so Ground(40, 40, ...) has its surface at 80
         * over 40 blocks of water.
         */
        public int surfaceY(int x, int z) { return ground + water; }
        public int groundY(int x, int z) { return ground; }
        public boolean suitableBiome(int x, int z) { return biome; }
        /**
         * Every area is blocked or free alike, as the old flag says; the coordinates are ignored.
         */
        public boolean blocked(int a, int b, int c, int d) { return old; }
        public List<int[]> settlements(int a, int b, int c, int d) { return towns; }
    }

    static final Ground FLAT = new Ground(64, 0, true, false, List.of());

    @Test
    void flatGroundGetsAnAirportWhosePaintedThresholdsReadBackAsItsRunway() {
        var plan = AirportPlanner.plan(42L, 0, 0, 0.0, FLAT);
        assertNotNull(plan);
        // Planning is deterministic: the same seed, place, wind and terrain give an equal plan.
        assertEquals(plan, AirportPlanner.plan(42L, 0, 0, 0.0, FLAT));
        assertEquals(AirportPlanner.tiers(42L, 0, 0, EnumSet.allOf(AirportTier.class)).getFirst(), plan.tier());
        // The fourth argument is the wind angle; 0.0 gives an X runway here, and Math.PI / 2 gives
        // Z further down.
        assertEquals(Runway.Axis.X, plan.axis());                       // the wind's axis first
        assertEquals(plan.tier().spec.lengths().getFirst(), plan.lengthM());  // flat ground takes the longest
        assertEquals(64, plan.surfaceY());
        Runway r = plan.runway();
        var mid = r.centre();
        assertEquals(AirportLayout.Ground.RUNWAY, AirportLayout.ground(plan, (int) mid.x(), (int) Math.floor(mid.z())));

        List<RunwayFinder.Cell> cells = new ArrayList<>();
        AirportLayout.marks(plan).forEach((k, m) -> {
            // Only threshold paint is fed to the finder, each cell with its mark's dx and dz, all
            // at ground height 64.
            if (m.paint() == RunwayMarkings.Paint.THRESHOLD)
                cells.add(new RunwayFinder.Cell(RunwayMarkings.keyX(k), 64, RunwayMarkings.keyZ(k), m.dx(), m.dz()));
        });
        var found = RunwayFinder.find(cells);
        // Exactly one runway must be rebuilt from the thresholds, under the planned runway's name.
        assertEquals(1, found.size());
        assertEquals(r.name(), found.getFirst().name());
        // A lit tier must produce fixtures and an unlit one none.
        assertEquals(plan.tier().spec.lit(), !AirportLayout.fixtures(plan).isEmpty());
    }

    @Test
    void groundThatWillNotTakeAnAirportIsRefusedWithItsReason() {
        // An unsuitable biome is refused outright.
        assertNull(AirportPlanner.plan(42L, 0, 0, 0.0, new Ground(64, 0, false, false, List.of())));
        // Ground at 40 under 40 of water is refused as deep water.
        assertNull(AirportPlanner.plan(42L, 0, 0, 0.0, new Ground(40, 40, true, false, List.of())));
        assertTrue(AirportPlanner.diagnose(42L, 0, 0, 0.0, new Ground(40, 40, true, false, List.of()))
                .stream().anyMatch(s -> s.contains("deep water")));
        // diagnose returns readable reasons, and the test matches on a word in them.
        assertTrue(AirportPlanner.diagnose(42L, 0, 0, 0.0, new Ground(64, 0, true, true, List.of()))
                .stream().anyMatch(s -> s.contains("old chunks")));
        var plan = AirportPlanner.plan(42L, 0, 0, 0.0, FLAT);
        var mid = plan.runway().centre();
        // A settlement placed on the flat plan's runway centre must block the same site.
        var town = new Ground(64, 0, true, false, List.<int[]>of(new int[] {(int) mid.x(), (int) mid.z()}));
        assertTrue(AirportPlanner.diagnose(42L, 0, 0, 0.0, town).stream().anyMatch(s -> s.contains("settlement")));
        assertEquals(Runway.Axis.Z, AirportPlanner.plan(42L, 0, 0, Math.PI / 2, FLAT).axis());
        // An empty set of allowed tiers leaves nothing to build.
        assertNull(AirportPlanner.plan(42L, 0, 0, 0.0, FLAT, EnumSet.noneOf(AirportTier.class)));
    }

    static AirportPlanner.Plan planOf(AirportTier tier, int side) {
        // Builds a plan by hand so layout can be tested per tier; only the tier and the side
        // argument vary between calls.
        return new AirportPlanner.Plan(AirportPlanner.VERSION, 0, 0, Runway.Axis.X, 1000, 2000,
                tier.spec.lengths().getFirst(), 64, side, tier.courses(12), 7L, tier);
    }

    @Test
    void smallFieldsAreUnlitWithoutTowerOrTaxiwayAndTheApronLiesOnThePlansSide() {
        var small = planOf(AirportTier.SMALL, 1);
        // SMALL reports no tower courses even though tier.courses(12) was given.
        assertEquals(0, small.towerCourses());
        assertNull(AirportLayout.tower(small));
        assertNull(AirportLayout.taxiwayAcross(small));
        assertTrue(AirportLayout.fixtures(small).isEmpty());
        var large = planOf(AirportTier.LARGE, 1);
        // LARGE keeps all twelve courses the plan asked for.
        assertEquals(12, AirportLayout.tower(large).courses());
        var kinds = EnumSet.noneOf(Fixture.Kind.class);
        AirportLayout.fixtures(large).forEach(f -> kinds.add(f.kind()));
        assertTrue(kinds.containsAll(EnumSet.of(Fixture.Kind.RUNWAY_CENTRE, Fixture.Kind.PAPI,
                Fixture.Kind.APPROACH_FLASHER, Fixture.Kind.TAXI_EDGE, Fixture.Kind.BEACON)));
        // cc is the runway's middle across its axis, from cross() plus half the width; side 1 puts
        // the apron beyond it and side -1 before it.
        int cc = large.cross() + large.widthM() / 2;
        assertTrue(AirportLayout.apronAcross(large) > cc);
        assertTrue(AirportLayout.apronAcross(planOf(AirportTier.LARGE, -1)) < cc);
    }

    @Test
    void runwaysAreNamedByHeadingAndParallelLetter() {
        var x = new Runway(Runway.Axis.X, 0, 0, 1000, 64, 23, "L");
        // An X runway is 09/27; the parallel letter L goes on the 09 end and the reciprocal end
        // takes R.
        assertEquals("09L/27R", x.name());
        assertEquals("18/36", new Runway(Runway.Axis.Z, 0, 0, 1000, 64, 23, "").name());
        assertEquals(Runway.End.HIGH, x.end("27R"));
        // A name with the wrong letter matches neither end.
        assertNull(x.end("27L"));
        // Equal third and fourth arguments are refused.
        assertThrows(IllegalArgumentException.class, () -> new Runway(Runway.Axis.X, 0, 5, 5, 64, 23, ""));
        // Third and fourth arguments only 1 apart give a runway that gets no markings at all.
        assertTrue(RunwayMarkings.of(new Runway(Runway.Axis.X, 0, 0, 1, 64, 23, "")).isEmpty());
    }

    // --- the tower ---

    static final Runway RWY = new Runway(Runway.Axis.X, 0, 0, 1000, 64, 23, "");
    /**
     * Departures and arrivals here use the LOW end, so 09, heading toward +x.
     */
    static final Runway.Use USE = new Runway.Use(RWY, Runway.End.LOW);

    static Atc.Traffic at(UUID id, WakeCategory wake, double x, double z, double vx, double h, boolean ground) {
        // Places the aircraft at 64 + h, with a speed along x only.
        return new Atc.Traffic(id, id.toString(), AircraftKind.FIXED_WING, wake, new Vec3d(x, 64 + h, z),
                new Vec3d(vx, 0, 0), h, ground, true);
    }

    static Atc.Snapshot snap(double t, boolean manned, Atc.Traffic... traffic) {
        return new Atc.Snapshot(t, USE, List.of(RWY), manned, false, Vec3d.ZERO, List.of(traffic));
    }

    static Atc.Result step(Atc atc, Atc.Snapshot s, UUID calling, Atc.Request r) {
        // A null caller means a step with no radio call, only time and positions moving on.
        return atc.step(s, calling == null ? Map.of() : Map.of(calling, r), List.of());
    }

    static Atc.Instruction said(Atc.Result r, UUID id) {
        // Keeps the last instruction sent to that aircraft, and null when none was.
        Atc.Instruction last = null;
        for (var t : r.transmissions()) if (t.id().equals(id) && t.instruction() != null) last = t.instruction();
        return last;
    }

    static final UUID A = new UUID(0, 1), B = new UUID(0, 2), C = new UUID(0, 3);
    static final Atc.Request CALL = Atc.Request.CALL;

    @Test
    void theTowerClearsADepartureThenHoldsALighterOneForTheWakeAndClearsAnArrival() {
        var atc = new Atc();
        // A is on the ground at (100, 40), off the centreline, and the empty runway gives it a
        // takeoff clearance.
        var r = step(atc, snap(0, true, at(A, HEAVY, 100, 40, 0, 0, true)), A, CALL);   // holding short
        assertEquals(CLEARED_TAKEOFF, said(r, A));
        assertEquals("09", r.transmissions().getFirst().runway());
        var holdingB = at(B, LIGHT, 100, 40, 0, 0, true);
        // At t 10, A is at x 200 on the centreline rolling at 40, so B's call is answered with a
        // hold.
        r = step(atc, snap(10, true, at(A, HEAVY, 200, 0, 40, 0, true), holdingB), B, CALL);
        assertEquals(HOLD_POSITION, said(r, B));                         // A rolls on the runway
        var goneA = at(A, HEAVY, 2500, 0, 80, 300, false);
        // A is airborne at 300 by t 40, yet B only lines up: the wake wait has not run out.
        assertEquals(LINE_UP_AND_WAIT, said(step(atc, snap(40, true, goneA, holdingB), null, null), B));
        // The test expects B's clearance at 10 + WAKE_S, counting from the step where A was last
        // seen on the runway.
        r = step(atc, snap(10 + Separation.WAKE_S, true, goneA, holdingB), null, null);
        assertEquals(CLEARED_TAKEOFF, said(r, B));                       // 2 min behind a heavy
        // A at x -3000, 300 up and flying +x, is on the approach to 09.
        r = step(atc, snap(300, true, at(A, HEAVY, -3000, 0, 60, 300, false)), A, CALL);
        assertEquals(CLEARED_LAND, said(r, A));                          // back from a circuit

        // A fresh controller puts the same position straight into FINAL phase.
        r = step(new Atc(), snap(0, true, at(C, MEDIUM, -3000, 0, 60, 300, false)), C, CALL);
        assertEquals(Atc.Phase.FINAL, r.flights().getFirst().phase());
        assertEquals(CLEARED_LAND, said(r, C));
        assertTrue(r.conflicts().isEmpty());
    }

    @Test
    void aLandingOntoAnOccupiedRunwayIsSentAroundAndUnclearedMovementsAreWarned() {
        var atc = new Atc();
        // C is 600 short of the threshold at 60 up.
        var shortFinal = at(C, MEDIUM, -600, 0, 60, 60, false);
        step(atc, snap(0, true, shortFinal), C, CALL);
        var intruder = at(A, LIGHT, 50, 0, 0, 0, true);
        // A light aircraft stopped on the runway while C is on short final triggers an incursion
        // warning and a go-around.
        var r = step(atc, snap(1, true, shortFinal, intruder), null, null);
        assertTrue(r.transmissions().stream().anyMatch(t -> t.warning() == Atc.Warning.RUNWAY_INCURSION));
        assertEquals(GO_AROUND, said(r, C));
        // a player's clearances are taken as given, and their conflicts reported once
        var human = new Atc.Snapshot(2, USE, List.of(RWY), false, true, Vec3d.ZERO,
                List.of(shortFinal, intruder, at(B, LIGHT, 100, 40, 0, 0, true)));
        // The fifth snapshot argument set with an unmanned field gives the player's commands; each
        // one is applied as sent and then checked for conflicts.
        r = atc.step(human, Map.of(), List.of(new Atc.Command(C, CLEARED_LAND),
                new Atc.Command(A, CLEARED_TAKEOFF), new Atc.Command(B, CLEARED_TAKEOFF)));
        // Sorted so the check does not depend on report order; C's landing clash is reported from
        // both sides, as the two arrival entries.
        assertEquals(List.of("arrival", "arrival", "occupied", "takeoff", "two_takeoffs"),
                r.conflicts().stream().map(Atc.Conflict::reason).sorted().toList());
        // rolling without a clearance, and against the runway's direction
        var rogue = new Atc();
        step(rogue, snap(0, true, at(B, LIGHT, 900, 0, 0, 0, true)), null, null);
        // B moves 100 toward -x on the runway without a clearance, against the 09 direction, so it
        // gets two warnings at once.
        r = step(rogue, snap(1, true, at(B, LIGHT, 800, 0, -30, 0, true)), null, null);
        assertEquals(Set.of(Atc.Warning.TAKEOFF_WITHOUT_CLEARANCE, Atc.Warning.WRONG_RUNWAY),
                r.flights().getFirst().warnings());
    }

    @Test
    void unmannedFieldsOnlyAcknowledgeAndStaleClearancesAndCallsAreWithdrawn() {
        var atc = new Atc();
        var holding = at(A, LIGHT, 100, 40, 0, 0, true);
        var r = step(atc, snap(0, false, holding), A, CALL);
        // An unmanned field only acknowledges, and no intent is recorded for the caller.
        assertEquals(SELF_ANNOUNCE, said(r, A));
        assertEquals(Atc.Intent.NONE, r.flights().getFirst().intent());
        // Empties the controller so the manned part starts with no flights.
        atc.clear();
        step(atc, snap(0, true, holding), A, CALL);
        // A's call at t 0 is cleared, but A never moves; one second past TAKEOFF_TIMEOUT_S the
        // clearance is withdrawn with a hold.
        assertEquals(HOLD_POSITION, said(step(atc, snap(Atc.TAKEOFF_TIMEOUT_S + 1, true, holding), null, null), A));
        r = step(atc, snap(Atc.TAKEOFF_TIMEOUT_S + 2, true, holding), A, Atc.Request.CANCEL);
        assertEquals(CANCELLED, said(r, A));
        assertEquals(Atc.Intent.NONE, r.flights().getFirst().intent());
        // not reported for longer than ABSENT_S: forgotten
        assertTrue(step(atc, snap(Atc.TAKEOFF_TIMEOUT_S + 3 + Atc.ABSENT_S, true), null, null).flights().isEmpty());
    }

    @Test
    void wakeSeparationAndTowerSizingFollowTheirRules() {
        // 7000 is still LIGHT and 7001 is the first MEDIUM.
        assertEquals(LIGHT, WakeCategory.of(7_000));
        assertEquals(MEDIUM, WakeCategory.of(7_001));
        assertEquals(HEAVY, WakeCategory.of(136_000));
        // A MEDIUM behind a HEAVY waits the wake interval, while a HEAVY behind a LIGHT waits only
        // the plain departure interval.
        assertEquals(Separation.WAKE_S, Separation.departureInterval(HEAVY, MEDIUM));
        assertEquals(Separation.DEPARTURE_S, Separation.departureInterval(LIGHT, HEAVY));

        // The radar range is 600 times the square root of the argument, 3000 for 25, up to
        // MAX_RADAR_M.
        assertEquals(600 * Math.sqrt(25), TowerRules.radarRangeM(25), 1e-9);
        assertEquals(TowerRules.MAX_RADAR_M, TowerRules.radarRangeM(1e6));
        // The test expects the smaller of the second argument and 1500 + 60 per unit of the first:
        // 800 against 3300, then 2700 against 100000.
        assertEquals(800, TowerRules.visualRangeM(30, 800));
        assertEquals(1500 + 60 * 20, TowerRules.visualRangeM(20, 1e5));
        var lights = List.of(new Fixture(Fixture.Kind.RUNWAY_EDGE, 0, 0, 0), new Fixture(Fixture.Kind.BEACON, 0, 0, 0));
        double[] dim = {0.125, 0, 0, 0, 0, 0};                     // runway at 1/8, beacon dark
        assertEquals(200 * 0.25, TowerRules.lightingW(lights, dim), 1e-9);
        // A zero second argument gives an endless running time instead of a division error.
        assertEquals(Double.POSITIVE_INFINITY, TowerRules.hours(1e6, 0));
    }

    static Atis atis(String runway, double fromDeg, double wind, double gust, double vis, double qnhPa) {
        // The fixed 288.65 comes back as 16 °C, and '?' is only a placeholder letter that update
        // replaces.
        return Atis.of('?', runway, fromDeg, wind, gust, vis, false, false, 288.65, qnhPa);
    }

    @Test
    void theAtisIsRoundedAndReletteredOnlyOnASignificantChange() {
        var calm = atis("09", 94, 0.1, 3, 9000, 101_399);
        // A wind of 0.1 counts as calm, so its direction of 94 is dropped to 0.
        assertEquals(0, calm.windFromDeg());                                // calm: no direction
        assertEquals(0, calm.gustMps());                                    // a gust under 10 kt goes unsaid
        assertEquals(16, calm.temperatureC());
        // 101399 Pa is 1013.99 hPa, which is reported as 1013.
        assertEquals(1013, calm.qnhHpa());                                  // rounded down
        var gusty = atis("09", 2, 5, 12, 9000, 1e5);
        // A wind from 2° is given as 360, never as 0, since 0 means calm.
        assertEquals(360, gusty.windFromDeg());
        assertEquals(12, gusty.gustMps());

        var first = Atis.update(null, calm);
        assertEquals('A', first.letter());
        // A light breeze from a new direction changes nothing that matters, so the same object
        // comes back with letter A.
        assertSame(first, Atis.update(first, atis("09", 180, 2, 0, 9000, 101_399)));   // a light breeze
        // Each of these three changes alone moves the letter on to B: the runway in use,
        // visibility from 9000 to 2900, and QNH from 1013 to 1012.
        assertEquals('B', Atis.update(first, atis("27", 94, 0.1, 3, 9000, 101_399)).letter());
        assertEquals('B', Atis.update(first, atis("09", 94, 0.1, 3, 2900, 101_399)).letter());
        assertEquals('B', Atis.update(first, atis("09", 94, 0.1, 3, 9000, 101_299)).letter());
        // Letters wrap around from Z back to A.
        assertEquals('A', Atis.after('Z'));
        var windy = atis("09", 90, 8, 0, 9000, 1e5);
        // At a wind of 8, a shift of 80° counts as significant and a shift of 40° does not.
        assertTrue(Atis.significant(windy, atis("09", 170, 8, 0, 9000, 1e5)));
        assertFalse(Atis.significant(windy, atis("09", 130, 8, 0, 9000, 1e5)));
    }
}

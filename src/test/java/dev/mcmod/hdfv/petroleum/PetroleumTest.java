/*
 * Tests oil fields seeded from a world seed per region, a well's flow as its reservoir depletes,
 * pump jack limits, and refinery yields that must balance their mass. Fields are found by region
 * index or by a block column. A field's natural, choked and pumped rates feed Oilwell's jack rate
 * and power. Refining builds yields whose flaring and compressing derive new yields from an
 * existing one.
 */
package dev.mcmod.hdfv.petroleum;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PetroleumTest {

    /**
     * Walks regions along x from 0 at z-region 0 until one holds a field; the loop has no end if
     * none does.
     */
    static OilFields.Field someField() {
        for (int rx = 0; ; rx++) {
            var f = OilFields.field(42L, rx, 0);
            if (f != null) return f;
        }
    }

    @Test
    void fieldsAreSeededAndFoundUnderTheirColumns() {
        var f = someField();
        // The region of a block is floorDiv(x, REGION), so negative x falls into the region below
        // rather than region 0.
        assertEquals(f, OilFields.field(42L, Math.floorDiv(f.centreX(), OilFields.REGION), 0));
        assertEquals(f, OilFields.at(42L, f.centreX(), f.centreZ()));
        // Truncating the radius and adding 2 puts the point past the field's edge along x.
        assertNull(OilFields.at(42L, f.centreX() + (int) f.radiusM() + 2, f.centreZ()));
        // Negative regions get keys of their own, distinct from the region across zero.
        assertEquals(OilFields.regionKey(-1, -1), OilFields.key(-1, -1));
        assertNotEquals(OilFields.regionKey(-1, 0), OilFields.regionKey(0, 0));
    }

    @Test
    void aWellFlowsLessAsTheReservoirDepletesAndThePumpIsCappedByInflow() {
        var f = OilFields.of(1, 0, 0, 100, 300, 20, 0.25, 0.8, 300, true, 5e6, 1e8);
        assertTrue(f.naturalRate(0) > 0);
        // The natural rate falls with cumulative production and is zero once more than
        // flowsUntilM3 has flowed.
        assertTrue(f.naturalRate(0) > f.naturalRate(f.flowsUntilM3() / 2));
        assertEquals(0, f.naturalRate(f.flowsUntilM3() * 1.01), 1e-12);
        assertTrue(f.chokedRate(0.01, 0) < f.naturalRate(0));
        // With a zero first argument, chokedRate gives the natural rate; a positive one lowers it.
        assertEquals(f.naturalRate(0), f.chokedRate(0, 0));
        double jack = Oilwell.jackRateM3PerS(f, 0);
        // The jack lifts the lesser of its displacement and what the reservoir can feed it.
        assertEquals(Math.min(Oilwell.jackDisplacementM3PerS(), f.pumpedInflow(0)), jack);
        // Power is the hydrostatic lift: volume rate × density × g × a 300 m head.
        assertEquals(jack * (f.oilDensity() * 9.81 * 300), Oilwell.jackW(f, jack), 1e-6);
        assertTrue(Oilwell.drillS(f) > 0);
        // an under-pressured deep heavy field never flows on its own
        var dead = OilFields.of(2, 0, 0, 100, 800, 10, 0.2, 0.7, 50, false, 5e6, 1e8);
        // A field that never flows on its own has a flowsUntilM3 of zero.
        assertEquals(0, dead.flowsUntilM3());
    }

    @Test
    void pumpJacksOutsideTheirStrokeRangeAreRefused() {
        // Jack checks its values in the constructor, so an out-of-range jack never exists.
        assertThrows(IllegalArgumentException.class, () -> new Oilwell.Jack(3, 1.6, 0.04));
        assertThrows(IllegalArgumentException.class, () -> new Oilwell.Jack(10, 0, 0.04));
        var fast = new Oilwell.Jack(15, 3.048, 0.05715);
        assertTrue(fast.displacementM3PerS() > Oilwell.Jack.NOMINAL.displacementM3PerS());
    }

    @Test
    void everyRefineryYieldBalancesItsMass() {
        for (var y : Refining.all()) {
            // Imbalance must be zero within 1e-9 for every yield, and no product mass may be
            // negative.
            assertEquals(0, y.imbalance(), 1e-9, y.name());
            for (double kg : y.products().values()) assertTrue(kg >= 0, y.name());
        }
        var heavy = Refining.distillation("heavy_crude_oil", true);
        var light = Refining.distillation("crude_oil", true);
        assertTrue(heavy.products().get("bitumen") > light.products().get("bitumen"));
        assertEquals(0, Refining.distillation("crude_oil", false, new Refining.Cuts(200, 270, 380)).imbalance(), 1e-9);
        // The two-argument overload uses the NOMINAL cut points.
        assertEquals(light, Refining.distillation("crude_oil", true, Refining.Cuts.NOMINAL));
        assertEquals(0, Refining.fcc(560).imbalance(), 1e-9);
        assertTrue(Refining.reformer(95).products().containsKey("gasoline"));
        assertEquals(0, Refining.cracker("lpg", 860).imbalance(), 1e-9);
    }

    @Test
    void cutPointsOutsideTheirRangesAreRefusedAndFlaringBurnsAProduct() {
        // Each cut point has its own range: 140 fails the first, 390 fails the third.
        assertThrows(IllegalArgumentException.class, () -> new Refining.Cuts(140, 240, 350));
        assertThrows(IllegalArgumentException.class, () -> new Refining.Cuts(180, 240, 390));
        var fcc = Refining.FCC;
        var flared = fcc.flaring("lpg");
        assertFalse(flared.products().containsKey("lpg"));
        // Flaring moves a product's whole mass into burnt, so the total stays balanced.
        assertEquals(fcc.burnt() + fcc.products().get("lpg"), flared.burnt(), 1e-12);
        // Flaring a product the yield lacks returns the same yield instance.
        assertSame(fcc, fcc.flaring("nothing"));
        // Compressing adds the product's kg × the given joules per kg to the grid energy.
        assertEquals(fcc.gridJPerKg() + fcc.products().get("lpg") * 1000, fcc.compressing("lpg", 1000).gridJPerKg(), 1e-9);
        assertTrue(Refining.item("bitumen"));
        assertFalse(Refining.item("diesel"));
    }
}

/*
 * Checks three fuel helpers through static calls alone: FuelGrades names the fluids a design
 * burns, Piping turns a fluid spec, a line length and a rise into a flow and then into pump power
 * and litres per tick, and HydrogenStorage decides which stores hold which fluids and how fast
 * hydrogen boils off. The tests share no state, so they pass or fail independently of their order.
 */
package dev.mcmod.hdfv.fluid;

import dev.mcmod.aerocore.api.storage.Insulation;
import dev.mcmod.hdfv.part.FuelTankDesign;
import dev.mcmod.hdfv.part.body.SampleBodies;
import dev.mcmod.hdfv.part.engine.SampleEngines;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class FluidTest {

    @Test
    void anEngineTakesItsGradesAndAPumpedLineCarriesThemToItsTank() {
        var petrol = SampleEngines.inlineFour();
        assertEquals(Set.of("gasoline", "premium_gasoline"), FuelGrades.takenBy(petrol));
        assertEquals(Set.of("diesel", "kerosene"), FuelGrades.takenBy(SampleEngines.turboDiesel()));
        assertTrue(FuelGrades.takenBy(SampleEngines.turbojet()).containsAll(Set.of("kerosene", "diesel")));
        // A design that burns nothing, such as a body, yields null rather than an empty set.
        assertNull(FuelGrades.takenBy(SampleBodies.sedan()));
        var tank = FuelTankDesign.car("gasoline");
        // Every grade the petrol engine takes must be accepted by a gasoline car tank and must
        // move through a 12 m line rising 3 m at a positive rate below 0.02 m³/s, with positive
        // pump power.
        for (String fluid : FuelGrades.takenBy(petrol)) {
            assertTrue(HydrogenStorage.tankTakes(tank, false, fluid), fluid);
            var spec = HdfvFluids.of(fluid);
            double q = Piping.flowM3PerS(spec, 12, 3);
            assertTrue(q > 0 && q < 0.02, fluid);
            assertTrue(Piping.pumpW(spec, q) > 0);
            // Litres per tick is the flow in cubic metres per second times 1000 litres per cubic
            // metre times the 0.05 s tick; for example 0.01 m³/s gives 0.5 L.
            assertEquals(q * 1000 * 0.05, Piping.litresPerTick(q, 0.05), 1e-12);
        }
    }

    @Test
    void sparkIgnitionTakesGradesAtOrAboveItsOctaneAndTurbinesTakeTheirFamily() {
        // Octane 96 leaves only premium, 70 also admits naphtha and plain gasoline, and 110, above
        // every gasoline grade, falls back to premium instead of giving an empty set.
        assertEquals(Set.of("premium_gasoline"), FuelGrades.forSparkIgnition("gasoline", 96));
        assertEquals(Set.of("naphtha", "gasoline", "premium_gasoline"), FuelGrades.forSparkIgnition("gasoline", 70));
        assertEquals(Set.of("premium_gasoline"), FuelGrades.forSparkIgnition("gasoline", 110));   // fallback
        assertEquals(Set.of("premium_gasoline"), FuelGrades.forSparkIgnition("isooctane", 0));
        // For propane the octane passed makes no difference here: only lpg comes back.
        assertEquals(Set.of("lpg"), FuelGrades.forSparkIgnition("propane", 200));
        assertEquals(Set.of("kerosene", "diesel", "lpg"), FuelGrades.forTurbine("propane"));
        // The same family returns the identical set on each call, and that set refuses changes.
        assertSame(FuelGrades.forTurbine("gasoline"), FuelGrades.forTurbine("gasoline"));
        assertThrows(UnsupportedOperationException.class, () -> FuelGrades.forTurbine("methanol").add("x"));
        assertFalse(FuelGrades.ambient().contains("hydrogen") || FuelGrades.ambient().contains("liquid_hydrogen"));
    }

    @Test
    void aLineCarriesLessWhenLongerHigherOrThickerAndNothingAboveThePumpsHead() {
        var gasoline = HdfvFluids.of("gasoline");
        double base = Piping.flowM3PerS(gasoline, 8, 2);
        // The second argument is the line length and the third the rise in metres; raising either,
        // or switching to fuel oil, cuts the flow below the base.
        assertTrue(Piping.flowM3PerS(gasoline, 8, 20) < base);
        assertTrue(Piping.flowM3PerS(gasoline, 64, 2) < base);
        assertTrue(Piping.flowM3PerS(HdfvFluids.of("fuel_oil"), 8, 2) < base);
        // At the pump's shut-off head the flow is exactly zero, and zero flow draws zero power.
        assertEquals(0, Piping.flowM3PerS(gasoline, 8, Piping.PUMP.shutOffHeadM()));
        assertEquals(0, Piping.pumpW(gasoline, 0));
        // the motor's draw is capped at its rating, however heavy the fluid
        var heavy = new HdfvFluids.Spec("x", 1e5, 1e-3, 0, false);
        // Two specs that differ only in their second value draw the same power at the same flow,
        // since both already reach the cap.
        assertEquals(Piping.pumpW(heavy, 0.005), Piping.pumpW(new HdfvFluids.Spec("y", 2e5, 1e-3, 0, false), 0.005), 1e-9);
    }

    @Test
    void hydrogenGoesOnlyIntoStoresMadeForItAndBoilsOffThroughTheirInsulation() {
        assertTrue(HydrogenStorage.takes(HydrogenStorage.Store.CYLINDERS, "hydrogen"));
        assertFalse(HydrogenStorage.takes(HydrogenStorage.Store.TANK, "hydrogen"));
        assertTrue(HydrogenStorage.takes(HydrogenStorage.Store.CRYOGENIC_TANK, "liquid_hydrogen"));
        assertFalse(HydrogenStorage.takes(HydrogenStorage.Store.CAN, "liquid_hydrogen"));
        assertFalse(HydrogenStorage.takes(HydrogenStorage.Store.CYLINDERS, "diesel"));

        // A hydrogen cylinder takes hydrogen and a liquid-hydrogen tank also takes diesel, while a
        // diesel car tank refuses liquid hydrogen, the flag set to true makes it refuse even
        // diesel, and a body takes diesel but not hydrogen.
        assertTrue(HydrogenStorage.tankTakes(FuelTankDesign.hydrogenCylinder(), false, "hydrogen"));
        assertTrue(HydrogenStorage.tankTakes(FuelTankDesign.liquidHydrogenTank(), false, "diesel"));
        assertFalse(HydrogenStorage.tankTakes(FuelTankDesign.car("diesel"), false, "liquid_hydrogen"));
        assertFalse(HydrogenStorage.tankTakes(FuelTankDesign.car("diesel"), true, "diesel"));
        assertFalse(HydrogenStorage.tankTakes(SampleBodies.sedan(), false, "hydrogen"));
        assertTrue(HydrogenStorage.tankTakes(SampleBodies.sedan(), false, "diesel"));

        double bare = HydrogenStorage.blockBoilOffKgPerS(HydrogenStorage.Store.TANK);
        double cryo = HydrogenStorage.blockBoilOffKgPerS(HydrogenStorage.Store.CRYOGENIC_TANK);
        // Per block, the cryogenic tank loses less than a hundredth of what a plain tank does, and
        // a can loses nothing.
        assertTrue(cryo > 0 && cryo < bare / 100);
        assertEquals(0, HydrogenStorage.blockBoilOffKgPerS(HydrogenStorage.Store.CAN));
        // Passing 8 gives four times the per-block rate.
        assertEquals(4 * cryo, HydrogenStorage.boilOffKgPerS(HydrogenStorage.Store.CRYOGENIC_TANK, 8), cryo * 1e-9);
        assertTrue(HydrogenStorage.boilOffKgPerS(Insulation.VACUUM_MLI, 0.1, 6) < cryo);   // thicker, less
    }
}

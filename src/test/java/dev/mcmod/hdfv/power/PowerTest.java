/*
 * Tests the power chain: an engine stand governed to its speed drives a shaft line, a generator on
 * the line turns shaft power into electricity, and Grid.share sends it over a cable to consumers.
 * ShaftLine.step balances suppliers and takers on one line, either held at a given speed or free.
 * A free line draws on its rotor's stored energy when short. Grid.share serves demand from
 * generators before storage, caps the flow at the cable rating and loses a share quadratic in its
 * use. EngineUnit trips under overload and drops its load when stopped.
 */
package dev.mcmod.hdfv.power;

import dev.mcmod.hdfv.part.engine.SampleEngines;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PowerTest {

    @Test
    void anEngineStandDrivesTheShaftLineWhoseGeneratorFeedsTheGrid() {
        // An engine stand with a governor speed of 1500 rpm; run takes a time step in seconds and
        // a load in watts.
        var unit = new EngineUnit(SampleEngines.generatorDiesel(), 1500);
        unit.setRunning(true);
        unit.run(6, 20_000);
        // Six seconds let the unit settle, so the one-second run measures steady output.
        unit.run(1, 20_000);                                            // averaged over a settled second
        assertTrue(unit.firing() && unit.engaged());
        assertEquals(1500, unit.engineRpm(), 15);                        // the governor holds its speed
        assertEquals(PowerPlant.NOMINAL_RPM, unit.lineRpm(), 3);         // geared down to the line
        assertEquals(20_000, unit.powerW(), 200);
        assertTrue(unit.fuelKgPerS() > 0);

        // the stand supplies the line, a generator asks 15 kW of it
        double mech = PowerPlant.GENERATOR.inputForOutput(15_000);
        var ends = List.of(new ShaftLine.End(unit.powerW(), 0, 1), new ShaftLine.End(0, mech, PowerPlant.GENERATOR_INERTIA));
        // A NaN hold leaves the line free; a number holds it at that rpm.
        var line = ShaftLine.step(PowerPlant.NOMINAL_RPM, ends, 4, 0.05, Double.NaN);
        // Supply exceeds demand, so the line stays at nominal speed and the stand gives only
        // demand plus friction.
        assertEquals(PowerPlant.NOMINAL_RPM, line.rpm(), 1e-6);
        assertEquals(mech, line.gotW()[1], 1e-9);
        assertEquals(mech + line.frictionW(), line.givenW()[0], 1e-9);

        // the generator's output is carried to a consumer over a heavy cable, less its loss
        double electric = PowerPlant.GENERATOR.outputForInput(line.gotW()[1]);
        var cable = PowerPlant.CableKind.HEAVY;
        var flows = Grid.share(List.of(new Grid.Party(electric, false)), List.of(new Grid.Party(10_000, false)),
                cable.ratedW(), cable.lossAtRated(50));
        assertEquals(10_000, flows.totalGiven(), 1e-9);
        // What is given either arrives or is lost; nothing else goes missing.
        assertEquals(flows.totalGiven(), flows.totalGot() + flows.lost(), 1e-9);
        assertTrue(flows.lost() > 0 && flows.lost() < 100);
    }

    static Grid.Party gen(double fe) { return new Grid.Party(fe, false); }
    static Grid.Party store(double fe) { return new Grid.Party(fe, true); }

    @Test
    void theGridServesDemandFromGeneratorsThenStorageAndChargesStorageWithTheSurplus() {
        // Generators give 100 against a 120 demand, and the store gives the other 20; with no
        // surplus, the charging store gets nothing.
        var f = Grid.share(List.of(gen(100), store(50)), List.of(gen(120), store(50)), 1e9, 0);
        assertArrayEquals(new double[] {100, 20}, f.given(), 1e-9);       // the battery covers the rest
        assertArrayEquals(new double[] {120, 0}, f.got(), 1e-9);
        // A surplus of 80 charges the store with its full 50, so generators give 120 + 50 = 170.
        f = Grid.share(List.of(gen(200), store(50)), List.of(gen(120), store(50)), 1e9, 0);
        assertArrayEquals(new double[] {170, 0}, f.given(), 1e-9);        // the surplus charges it
        assertArrayEquals(new double[] {120, 50}, f.got(), 1e-9);
        // shared in proportion, capped by the cable, losing a share quadratic in its use
        f = Grid.share(List.of(gen(300)), List.of(gen(100), gen(300)), 200, 0.1);
        // The 200 W cable caps the 300 W supply, and at full use the loss is 0.1 × 200 = 20 W.
        assertEquals(200, f.totalGiven(), 1e-9);
        assertEquals(0.1 * 200, f.lost(), 1e-9);
        // The two consumers ask 100 and 300, so the capped flow splits 1:3.
        assertEquals(3 * f.got()[0], f.got()[1], 1e-9);
        // At half the rated use, the lost share is 0.1 × 0.5² = 0.025, so 100 W loses 2.5 W.
        assertEquals(0.1 * 0.25 * 100, Grid.share(List.of(gen(300)), List.of(gen(100)), 200, 0.1).lost(), 1e-9);
        // A negative supply delivers nothing.
        assertEquals(0, Grid.share(List.of(gen(-50)), List.of(gen(100)), 200, 0.1).totalGot());
        // A loss factor of 5 would lose more than flows, and what arrives stays at zero.
        assertEquals(0, Grid.share(List.of(gen(100)), List.of(gen(100)), 200, 5).totalGot(), 1e-12);
    }

    @Test
    void aShaftLineHeldAtSpeedReportsItsShortfallAndAFreeLineNeverOverspeeds() {
        // One 1 kW supplier and two takers asking 3 kW and 1 kW: a 3 kW shortfall.
        var ends = List.of(new ShaftLine.End(1_000, 0, 1), new ShaftLine.End(0, 3_000, 1), new ShaftLine.End(0, 1_000, 1));
        var held = ShaftLine.step(100, ends, 2, 0.05, 200);
        assertEquals(200, held.rpm());
        assertArrayEquals(new double[] {0, 3_000, 1_000}, held.gotW(), 1e-9);
        // The hold supplies whatever the ends lack: 4 kW demand plus friction less the 1 kW
        // supplied.
        assertEquals(4_000 + held.frictionW() - 1_000, held.standsW(), 1e-9);
        var free = ShaftLine.step(PowerPlant.NOMINAL_RPM, ends, 2, 0.05, Double.NaN);
        assertEquals(free.gotW()[1] / 3_000, free.gotW()[2] / 1_000, 1e-12);  // the same share each
        assertEquals(3_000, free.gotW()[1], 1e-9);  // the rotor's reserve covers the deficit
        assertTrue(free.rpm() < PowerPlant.NOMINAL_RPM);
        var plenty = List.of(new ShaftLine.End(1e6, 0, 1), new ShaftLine.End(0, 100, 1));
        // From standstill, a huge supply lifts the line to nominal speed in one second but never
        // past it.
        assertEquals(PowerPlant.NOMINAL_RPM, ShaftLine.step(0, plenty, 1, 0.05, Double.NaN).rpm(), 1e-9);
        // 50 W alone speeds the line up but cannot reach nominal within the step.
        double weak = ShaftLine.step(0, List.of(new ShaftLine.End(50, 0, 1)), 1, 0.05, Double.NaN).rpm();
        assertTrue(weak > 0 && weak < PowerPlant.NOMINAL_RPM);
        double coast = ShaftLine.step(200, List.of(new ShaftLine.End(0, 500, 1)), 10, 0.05, Double.NaN).rpm();
        assertTrue(coast < 190 && coast > 180);                          // no supply: bearings and the machine slow it
        // speedFactor is zero at 124 rpm, 0.5 at 125 and 1 at 400.
        assertEquals(0, PowerPlant.speedFactor(124));
        assertEquals(0.5, PowerPlant.speedFactor(125), 1e-12);
        assertEquals(1, PowerPlant.speedFactor(400));
    }

    @Test
    void anOverloadedEngineTripsAndAStoppedOneDropsItsLoad() {
        var unit = new EngineUnit(SampleEngines.generatorDiesel(), 1500);
        unit.setRunning(true);
        // A 2 MW load is far past the diesel's rating, so the unit trips and stops firing.
        unit.run(4, 2e6);
        assertTrue(unit.tripped());
        assertFalse(unit.running() || unit.engaged() || unit.firing());
        var stopping = new EngineUnit(SampleEngines.generatorDiesel(), 1500);
        stopping.setRunning(true);
        stopping.run(4, 10_000);
        // A normal stop disengages the unit without tripping it, and both power and fuel drop to
        // zero.
        stopping.setRunning(false);
        stopping.run(4, 10_000);
        assertFalse(stopping.engaged() || stopping.tripped());
        assertEquals(0, stopping.powerW(), 1e-9);
        assertEquals(0, stopping.fuelKgPerS(), 1e-12);
    }
}

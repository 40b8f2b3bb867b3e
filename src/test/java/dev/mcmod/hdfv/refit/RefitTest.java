/*
 * Tests refits of a wired sedan. Refit.rescale grows or shrinks every scalable field, each by its
 * Scaling exponent. Refit.set changes one listed setting, entered as the desk shows it. RefitJob
 * prices the difference between the old and new blueprint. RefitRules.check decides whether a shop
 * can take the job and returns keyed problems in a fixed order. Refit.sameVehicle separates a
 * refit, where only settings and sizes change, from a different vehicle with a changed layout or
 * orientation.
 */
package dev.mcmod.hdfv.refit;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.assembly.AssemblyPlan;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.assembly.Placing;
import dev.mcmod.hdfv.assembly.Rooms;
import dev.mcmod.hdfv.assembly.SampleLayouts;
import dev.mcmod.hdfv.part.FuelTankDesign;
import dev.mcmod.hdfv.part.MotorDesign;
import dev.mcmod.hdfv.part.SeatDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.HardpointsDesign;
import dev.mcmod.hdfv.part.wheel.TyreDesign;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RefitTest {

    /**
     * Each call wires a fresh sedan, so no test can affect another through a shared blueprint.
     */
    static VehicleBlueprint sedan() {
        return AutoWiring.wire(SampleLayouts.sedan());
    }

    static List<String> keys(List<RefitRules.Problem> problems) {
        return problems.stream().map(RefitRules.Problem::key).toList();
    }

    @Test
    void aRescaledVehicleKeepsItsLayoutAndGrowsByThePowersOfItsUnits() {
        // Scaling from 1 to 1.25 multiplies every length by 1.25.
        VehicleBlueprint sedan = sedan(), big = Refit.rescale(sedan, 1, 1.25);
        assertTrue(Refit.sameVehicle(sedan, big));
        // These five parts carry fields that scale, so they are the ones changed.
        assertEquals(List.of("body", "engine", "gearbox", "front_axle", "rear_axle"), Refit.changed(sedan, big));
        var body = (BodyDesign) sedan.part("body").design();
        assertEquals(1.25 * body.modules().getFirst().lengthM(),
                ((BodyDesign) big.part("body").design()).modules().getFirst().lengthM(), 1e-9);
        var axle = (AxleDesign) sedan.part("rear_axle").design();
        var bigAxle = (AxleDesign) big.part("rear_axle").design();
        // A bigger tyre runs at a higher pressure; the final drive's ratio does not move.
        assertEquals(1.25 * axle.tyre().pressurePa(), bigAxle.tyre().pressurePa(), 1e-6);
        // Ratios are dimensionless, so the final drive and the gearbox keep theirs.
        assertEquals(axle.differential().finalRatio(), bigAxle.differential().finalRatio());
        assertArrayEquals(((GearboxDesign) sedan.part("gearbox").design()).ratios(),
                ((GearboxDesign) big.part("gearbox").design()).ratios());
        // Mount positions scale about the origin: each new position is the old one × 1.25.
        assertEquals(0, sedan.part("engine").mount().position().scale(1.25)
                .subtract(big.part("engine").mount().position()).length(), 1e-12);
        assertEquals(1.25 * AssemblyPlan.of(sedan).lengthM(), AssemblyPlan.of(big).lengthM(), 1e-6);
        // Shrunk to half, the wheel arches fall below the smallest a body has: refused.
        var refused = assertThrows(IllegalArgumentException.class, () -> Refit.rescale(sedan, 1, 0.5));
        assertTrue(refused.getMessage().contains("settings.archRadiusM"), refused.getMessage());
        // A target scale of 0 is refused.
        assertThrows(IllegalArgumentException.class, () -> Refit.rescale(sedan, 1, 0));
        // Equal scales leave nothing to do, and the same blueprint is returned.
        assertSame(sedan, Refit.rescale(sedan, 1.25, 1.25));
    }

    @Test
    void eachFieldScalesByItsOwnRuleFirstThenByItsUnit() {
        // Lookup order is owner and name first, then name alone, then the unit; a field with no
        // number gives null.
        assertEquals(1.0, Scaling.exponent(TyreDesign.class, "pressurePa"));       // by owner and name
        assertEquals(0.0, Scaling.exponent(FuelTankDesign.class, "pressurePa"));   // a pressure stays
        assertEquals(2.0, Scaling.exponent(MotorDesign.class, "maxPowerW"));       // by name
        assertEquals(1.0, Scaling.exponent(HardpointsDesign.class, "x"));          // every hardpoint is a length
        // Mass is volume, so it scales by the cube: 1.25³ ≈ 1.95 for the earlier rescale.
        assertEquals(3.0, Scaling.exponent(MotorDesign.class, "massKg"));          // by unit
        // A speed in rpm goes as the inverse of size, so larger parts turn slower.
        assertEquals(-1.0, Scaling.exponent(MotorDesign.class, "maxSpeedRpm"));
        assertEquals(0.0, Scaling.exponent(MotorDesign.class, "efficiency"));      // dimensionless
        assertNull(Scaling.exponent(MotorDesign.class, "name"));
        // validated allows a tolerance just past MAX, but a scale 0.01 below MIN fails.
        assertTrue(Scaling.validated(Scaling.MAX + 1e-13));
        assertFalse(Scaling.validated(Scaling.MIN - 0.01));
    }

    @Test
    void onlyListedSettingsAreRefitAndAnInvalidValueIsRefused() {
        VehicleBlueprint sedan = sedan();
        // Entered in kPa, as the desk shows it.
        VehicleBlueprint soft = Refit.set(sedan, "front_axle", "tyre", "pressurePa", "250");
        assertEquals(250_000, ((AxleDesign) soft.part("front_axle").design()).tyre().pressurePa(), 1e-6);
        assertTrue(Refit.sameVehicle(sedan, soft));
        assertEquals(List.of("front_axle"), Refit.changed(sedan, soft));
        RefitJob job = RefitJob.of(sedan, soft);
        assertEquals(List.of("front_axle"), job.adjusted());
        // Only alignment is charged for a tyre pressure change.
        assertEquals(RefitJob.ALIGN_HOURS, job.hours(), 1e-9);

        var unlisted = assertThrows(IllegalArgumentException.class,
                () -> Refit.set(sedan, "front_axle", "tyre", "ratedPressurePa", "400"));
        // Settings not on the adjustable list are refused by page.field and part kind, even if the
        // design has the field.
        assertEquals("tyre.ratedPressurePa is not adjustable on a hdfv:axle", unlisted.getMessage());
        var flat = assertThrows(IllegalArgumentException.class,
                () -> Refit.set(sedan, "front_axle", "tyre", "pressurePa", "5"));
        assertTrue(flat.getMessage().contains("tyre.pressurePa"), flat.getMessage());
        // A part id the blueprint lacks is refused.
        assertThrows(IllegalArgumentException.class, () -> Refit.set(sedan, "trailer", "tyre", "pressurePa", "250"));
        // A seat has no adjustable settings, so it cannot be refit.
        assertFalse(Refit.refittable(new SeatDesign("seat", 10)));
        // An engine turned round in its bay is another vehicle, not a refit.
        assertFalse(Refit.sameVehicle(sedan, Placing.nudge(sedan, "engine", Vec3d.ZERO, 180, 0, 0)));
    }

    @Test
    void theShopSaysWhyItCannotTakeTheRefit() {
        // The vehicle doubles in size, to test door, room and welding limits.
        VehicleBlueprint sedan = sedan(), big = Refit.rescale(sedan, 1, 2);
        AssemblyPlan plan = AssemblyPlan.of(sedan), bigPlan = AssemblyPlan.of(big);
        var shop = Rooms.good().scan();
        RefitJob none = RefitJob.of(sedan, sedan);
        // A passing shop: two lights, one vehicle, no building under way, power on, the same plan
        // before and after, no job, and scale 1.
        assertEquals(List.of(), RefitRules.check(new RefitRules.Shop(shop, 2, 1, false, true, plan, plan, none, 1)));
        var open = new Rooms(9, 5, 6, 3, 3, true, true, false, false, true).scan();
        // In an open room, only the leak is reported, though lights, vehicles, building, power and
        // the scale would all fail too.
        assertEquals(List.of("open"),
                keys(RefitRules.check(new RefitRules.Shop(open, 0, 0, true, false, plan, plan, none, 9))));
        // Problems come in this order; a scale of 2.5 is refused while 2 passes later.
        assertEquals(List.of("few_lights", "vehicles", "building", "no_power", "scale"),
                keys(RefitRules.check(new RefitRules.Shop(shop, 1, 2, true, false, plan, plan, none, 2.5))));
        // A refit that does not compile is told only when there is a vehicle to refit.
        assertEquals(List.of("does_not_compile"),
                keys(RefitRules.check(new RefitRules.Shop(shop, 2, 1, false, true, plan, null, none, 1))));
        // With no vehicle, only no_vehicle is reported; the compile is not judged.
        assertEquals(List.of("no_vehicle"),
                keys(RefitRules.check(new RefitRules.Shop(shop, 2, 0, false, true, null, null, none, 1))));
        // Twice the size: out through a three-block door no more, nor in a nine-block room; and rebuilding the
        // body needs a welding station.
        var noStation = new Rooms(9, 5, 6, 3, 3, true, false, false, false, false).scan();
        RefitJob grow = RefitJob.of(sedan, big);
        // Growing rebuilds the body, so the job calls for welding.
        assertTrue(grow.welding());
        // The doubled sedan no longer passes the door or fits the room, and the room has no
        // welding station.
        assertEquals(List.of("door_small", "room_small", "welding_station"),
                keys(RefitRules.check(new RefitRules.Shop(noStation, 2, 1, false, true, plan, bigPlan, grow, 2))));
        // The refitted vehicle's own faults are marked as the vehicle's.
        var lifted = AssemblyPlan.of(Placing.nudge(sedan, "engine", new Vec3d(0, 0.5, 0), 0, 0, 0));
        // Lifting the engine 0.5 m makes it collide or float, a fault of the vehicle rather than
        // the shop.
        var misfit = RefitRules.check(new RefitRules.Shop(shop, 2, 1, false, true, plan, lifted, none, 1));
        assertEquals(List.of("part_does_not_fit"), keys(misfit));
        assertTrue(misfit.getFirst().vehicle());
    }
}

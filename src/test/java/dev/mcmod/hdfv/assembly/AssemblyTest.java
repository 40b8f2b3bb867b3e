package dev.mcmod.hdfv.assembly;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Connection;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.part.SampleBlueprints;
import dev.mcmod.hdfv.part.SeatDesign;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.SampleBodies;
import dev.mcmod.hdfv.part.chassis.SampleChassis;
import dev.mcmod.hdfv.part.drive.SampleGearboxes;
import dev.mcmod.hdfv.part.wheel.SampleWheels;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests of auto-wiring, assembly planning, build sequencing, part placing, and vehicle and room
 * checks.
 */
class AssemblyTest {

    /** Shafts as "from>to", slipstreams as "source~surface". */
    static List<String> links(VehicleBlueprint b) {
        return b.connections().stream().map(c -> switch (c) {
            case Connection.Shaft s -> s.from() + ">" + s.to();
            case Connection.Slipstream s -> s.source() + "~" + s.surface();
        }).toList();
    }

    static List<String> keys(List<RoomRules.Problem> problems) {
        return problems.stream().map(RoomRules.Problem::key).toList();
    }

    @Test
    void aLayoutIsWiredPlannedAndSequenced() {
        VehicleBlueprint layout = SampleLayouts.sedan();
        VehicleBlueprint wired = AutoWiring.wire(layout);
        // The engine drives the gearbox, the gearbox the driven rear axle; the front axle steers.
        assertEquals(List.of("engine>gearbox", "gearbox>rear_axle"), links(wired));
        assertTrue(wired.part("front_axle").bindings().stream().anyMatch(b -> b.channel().equals("steer")));

        AssemblyPlan plan = AssemblyPlan.of(wired);
        assertEquals(Room.CAR_FACTORY, plan.room());
        assertEquals(List.of(), RoomRules.vehicle(plan));
        // The body is built in the room; the engine, the gearbox and the two axles are bought.
        assertEquals(4, plan.parts().size());
        assertTrue(plan.needsCrane() && plan.needsWelding());
        var body = ((BodyDesign) layout.part("body").design()).shape();
        // The plan's box must hold the body's full length and height.
        assertTrue(plan.lengthM() >= body.lengthM(), "length " + plan.lengthM());
        assertTrue(plan.heightM() >= body.particulars().maxHeightM(), "height " + plan.heightM());
        // The good test room raises no problem with this plan.
        assertEquals(List.of(), RoomRules.check(Room.CAR_FACTORY, Rooms.good().scan(), plan));

        BuildSequence seq = BuildSequence.of(wired);
        var steps = seq.steps();
        // Skeleton and skin come first, before any bolt-in.
        assertEquals(List.of(BuildSequence.Kind.SKELETON, BuildSequence.Kind.SKIN),
                List.of(steps.get(0).kind(), steps.get(1).kind()));
        // Bolt-ins go in heaviest first, each hoisted and then fitted, the last running to the end.
        for (int i = 2; i < steps.size(); i += 2) {
            assertEquals(BuildSequence.Kind.HOIST, steps.get(i).kind());
            // Each hoist is followed by the fit of the same part.
            assertEquals(steps.get(i).part(), steps.get(i + 1).part());
            if (i > 2) assertTrue(steps.get(i).massKg() <= steps.get(i - 2).massKg());
        }
        // Step times are fractions of the build, so the last step ends at 1.0.
        assertEquals(1.0, steps.getLast().end());
        var fit = steps.stream().filter(s -> s.kind() == BuildSequence.Kind.FIT && s.part().equals("engine"))
                .findFirst().orElseThrow();
        // A part counts as placed from the very start of its fit, not a moment before.
        assertFalse(seq.placed("engine", fit.start() - 1e-9));
        assertTrue(seq.placed("engine", fit.start()));
        // The body is built in place, so it is there from time 0.
        assertTrue(seq.placed("body", 0));
        // at returns the step that begins at the given time.
        assertSame(fit, seq.at(fit.start()));
    }

    @Test
    void theBuildEndsWithTheLongestCure() {
        BuildSequence seq = BuildSequence.of(AutoWiring.wire(SampleLayouts.launch()));
        var last = seq.steps().getLast();
        assertEquals(BuildSequence.Kind.CURE, last.kind());
        assertEquals(1.0, last.end());
        // The cure's share of the timeline is cureS over laborS + cureS.
        assertEquals(seq.cureS() / (seq.laborS() + seq.cureS()), last.end() - last.start(), 1e-9);
        // Work with no step of its own: structure counts as done, anything else as not begun.
        assertEquals(1, seq.progress("nothing", BuildSequence.Kind.SKIN, 0));
        assertEquals(0, seq.progress("nothing", BuildSequence.Kind.FIT, 1));
    }

    @Test
    void autoWiringRedrawsTheHandWiredSamples() {
        List<Supplier<VehicleBlueprint>> hand = List.of(SampleBlueprints::launch, SampleBlueprints::helicopter,
                SampleBlueprints::seaplane);
        List<Supplier<VehicleBlueprint>> laid = List.of(SampleLayouts::launch, SampleLayouts::helicopter,
                SampleLayouts::seaplane);
        for (int i = 0; i < hand.size(); i++) {
            VehicleBlueprint want = hand.get(i).get(), got = AutoWiring.wire(laid.get(i).get());
            // The blueprint's name labels any failure.
            assertEquals(AutoWiring.bindings(want), AutoWiring.bindings(got), want.name());
            assertEquals(links(want), links(got), want.name());
        }
        // The main rotor's drive freewheels, geared down from the turbine's output speed; the tail rotor's, one
        // stage up from the main rotor, turns a right angle on the way and loses a second stage's worth.
        var shafts = AutoWiring.wire(SampleLayouts.helicopter()).connections();
        var drive = (Connection.Shaft) shafts.get(0);
        var tail = (Connection.Shaft) shafts.get(1);
        assertTrue(drive.freewheel());
        // The main rotor's ratio must be about 81, within 0.5.
        assertEquals(81.0, drive.ratio(), 0.5);
        // Two stages give STAGE_EFFICIENCY squared.
        assertEquals(AutoWiring.STAGE_EFFICIENCY * AutoWiring.STAGE_EFFICIENCY, tail.efficiency(), 1e-12);
    }

    @Test
    void aPartIsTakenOutAndPutBackButNotFromUnderAnother() {
        VehicleBlueprint sedan = AutoWiring.wire(SampleLayouts.sedan());
        var held = assertThrows(IllegalArgumentException.class, () -> Placing.remove(sedan, "body"));
        // Removal is refused, and the message names the part sitting in the body.
        assertEquals("engine", held.getMessage());

        VehicleBlueprint without = Placing.remove(sedan, "gearbox");
        assertNull(without.part("gearbox"));
        assertEquals(List.of(), links(without));   // both shafts ran through the gearbox
        // A gearbox goes back into the bay that holds the engine, behind it.
        VehicleBlueprint back = Placing.add(without, SampleGearboxes.sixSpeedAutomatic());
        // The gearbox goes back to the same mount it had.
        assertEquals(sedan.part("gearbox").mount(), back.parts().getLast().mount());
        // A part no point suits stands loose at the origin.
        var seat = Placing.add(back, new SeatDesign("seat", 10)).part("seat");
        assertFalse(seat.mount().attached());
        assertEquals(Vec3d.ZERO, seat.mount().position());
        // Two axles go to two places, not to the hatchback's two names for its front one; a chassis's points take axles.
        VehicleBlueprint hatchback = new VehicleBlueprint("h", List.of(
                new VehicleBlueprint.Entry("body", SampleBodies.hatchback(), Mount.ORIGIN)), List.of());
        var axles = Placing.add(Placing.add(hatchback, SampleWheels.sedanFront()), SampleWheels.sedanRear());
        // skip(1) passes over the body, leaving the two axles.
        assertEquals(List.of("m1_axle", "m5_axle"), axles.parts().stream().skip(1).map(e -> e.mount().attachPoint()).toList());
        VehicleBlueprint chassis = new VehicleBlueprint("c", List.of(
                new VehicleBlueprint.Entry("chassis", SampleChassis.ladderPickup(), Mount.ORIGIN)), List.of());
        assertEquals("axle_1", Placing.add(chassis, SampleWheels.sedanFront()).part("axle").mount().attachPoint());
    }

    @Test
    void aVehicleThatCannotBeBuiltSaysWhy() {
        // An engine lifted half a metre pokes out of the top of its bay.
        VehicleBlueprint lifted = Placing.nudge(SampleLayouts.sedan(), "engine", new Vec3d(0, 0.5, 0), 0, 0, 0);
        var misfit = RoomRules.vehicle(AssemblyPlan.of(AutoWiring.wire(lifted)));
        assertEquals(List.of("part_does_not_fit"), keys(misfit));
        assertEquals(List.of("engine", "top"), misfit.getFirst().args().subList(0, 2));
        // A body without fuel leaves the engine nothing to run on.
        VehicleBlueprint sedan = SampleLayouts.sedan();
        var body = (BodyDesign) sedan.part("body").design();
        for (int i = 0; i < body.modules().size(); i++)
            body = (BodyDesign) Designs.set(body, BodyDesign.page(i), "fuelM3", "0");
        var dry = body;
        var entries = sedan.parts().stream().map(e -> e.id().equals("body")
                ? new VehicleBlueprint.Entry("body", dry, e.mount()) : e).toList();
        var tankless = RoomRules.vehicle(AssemblyPlan.of(AutoWiring.wire(
                new VehicleBlueprint("sedan", entries, List.of()))));
        assertEquals(List.of(new RoomRules.Problem("no_tank", "engine")), tankless);
    }

    @Test
    void aRoomThatCannotBuildTheVehicleSaysWhy() {
        AssemblyPlan sedan = AssemblyPlan.of(AutoWiring.wire(SampleLayouts.sedan()));
        // Too small, with a narrow door, no crane over it and nowhere to weld.
        var bare = new Rooms(3, 2, 2, 1, 2, false, false, false, false, false).scan();
        assertEquals(List.of("door_small", "room_small", "no_crane", "welding_station"),
                keys(RoomRules.check(Room.CAR_FACTORY, bare, sedan)));
        // A car in a shipyard whose door opens on dry land with no slip-way.
        assertEquals(List.of("wrong_room", "no_water", "no_slipway"),
                keys(RoomRules.check(Room.SHIPYARD, Rooms.good().scan(), sedan)));
        // Without a plan only the room itself is checked; a water door and a slip-way make a shipyard.
        assertEquals(List.of(), RoomRules.check(Room.SHIPYARD,
                new Rooms(9, 5, 6, 3, 3, false, false, true, true, false).scan(), null));
    }
}

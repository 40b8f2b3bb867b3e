/*
 * Drives a tractor and a trailer in a booted example host to check that the couple key seats the
 * trailer's kingpin in the fifth wheel, raises its landing legs and lets the tractor tow it, and
 * that a second press lowers the legs and lets the trailer go. pair() parks the braked tractor
 * with the player aboard, stands the trailer beside it and lets both settle. pressCouple() taps
 * the key, and the tests then hold and release the host client's movement keys over runs of ticks.
 * The host and the two key mappings are static, set once before any test and shared by both tests.
 */
package dev.mcmod.hdfv.neoforge.truck;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.drive.Hitch;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.PlayerHands;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;
import dev.mcmod.hdfv.neoforge.client.DriveControls;
import dev.mcmod.hdfv.neoforge.client.FlightControls;
import dev.mcmod.hdfv.neoforge.fuel.Fuelling;
import dev.mcmod.hdfv.part.chassis.SampleChassis;
import dev.mcmod.hdfv.part.drive.SampleGearboxes;
import dev.mcmod.hdfv.part.engine.SampleEngines;
import dev.mcmod.hdfv.part.truck.FifthWheelDesign;
import dev.mcmod.hdfv.part.truck.LandingLegsDesign;
import dev.mcmod.hdfv.part.wheel.SampleWheels;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HitchingTest {
    static ExampleHost host;
    /**
     * Read by reflection from private static fields of the client control classes, since the tests
     * have no other handle on these mappings.
     */
    static KeyMapping couple, selector;

    /**
     * The fifth wheel entry is what the couple key looks for; the sedan test shows the refusal
     * message a vehicle without one gets.
     */
    static final VehicleBlueprint TRACTOR = AutoWiring.wire(new VehicleBlueprint("tractor", List.of(
            new VehicleBlueprint.Entry("chassis", SampleChassis.tractor6x4(), Mount.ORIGIN),
            new VehicleBlueprint.Entry("engine", SampleEngines.turboDiesel(), Mount.on("chassis", "engine_bay")),
            new VehicleBlueprint.Entry("gearbox", SampleGearboxes.sixSpeedAutomatic(),
                    Mount.on("chassis", "engine_bay", Mount.at(new Vec3d(-0.9, 0, 0)))),
            new VehicleBlueprint.Entry("fifth_wheel", FifthWheelDesign.standard(), Mount.on("chassis", "fifth_wheel")),
            new VehicleBlueprint.Entry("front", SampleWheels.offRoadFront(), Mount.on("chassis", "axle_3")),
            new VehicleBlueprint.Entry("mid", SampleWheels.offRoadRear(), Mount.on("chassis", "axle_2")),
            new VehicleBlueprint.Entry("rear", SampleWheels.offRoadRear(), Mount.on("chassis", "axle_1"))), List.of()));
    /** A low-loader whose legs stand its kingpin just under the tractor's jaw. */
    static final VehicleBlueprint TRAILER = AutoWiring.wire(new VehicleBlueprint("trailer", List.of(
            new VehicleBlueprint.Entry("chassis", SampleChassis.lowLoader3(), Mount.ORIGIN),
            new VehicleBlueprint.Entry("legs", new LandingLegsDesign("landing leg", 1.0, 0.45, 6.0, 0.4, 12000.0),
                    Mount.on("chassis", "legs_1")),
            new VehicleBlueprint.Entry("a1", SampleWheels.sedanRear(), Mount.on("chassis", "axle_1")),
            new VehicleBlueprint.Entry("a2", SampleWheels.sedanRear(), Mount.on("chassis", "axle_2")),
            new VehicleBlueprint.Entry("a3", SampleWheels.sedanRear(), Mount.on("chassis", "axle_3"))), List.of()));

    @BeforeAll
    static void ground() throws Exception {
        host = ExampleHost.boot();
        // One stone layer at y 99, just under the spawn heights of about 100, covers the ground
        // both tests drive over; flag 3 updates neighbours and sends the change to clients.
        for (int x = -30; x <= 80; x++) for (int z = -10; z <= 30; z++)
            host.level.setBlock(new BlockPos(x, 99, z), Blocks.STONE.defaultBlockState(), 3);
        // setAccessible opens the private field, and get(null) works because the field is static.
        var f = DriveControls.class.getDeclaredField("COUPLE");
        f.setAccessible(true);
        couple = (KeyMapping) f.get(null);
        f = FlightControls.class.getDeclaredField("SELECTOR");
        f.setAccessible(true);
        selector = (KeyMapping) f.get(null);
    }

    static HdfvVehicle spawn(VehicleBlueprint b, double x, double y, double z) {
        // The vehicle gets its blueprint at the given point with the identity orientation and is
        // marked fully built (setBuilt(1)) before it is added to the level.
        HdfvVehicle v = HdfvAssembly.VEHICLE.get().create(host.level);
        v.setBlueprint(b, new Vec3d(x, y, z), Orientation.IDENTITY);
        v.setBuilt(1);
        host.level.addFreshEntity(v);
        return v;
    }

    /**
     * One tick with the key down registers a single press; the four ticks after release give the
     * coupling or release time to show in the controls before the caller asserts.
     */
    static void pressCouple() {
        couple.setDown(true);
        host.tick();
        couple.setDown(false);
        for (int i = 0; i < 4; i++) host.tick();
    }

    /** The tractor held on its brake by the player at the wheel, and a trailer standing on its legs with its
     *  kingpin over the jaw. */
    static HdfvVehicle[] pair() {
        HdfvVehicle t = spawn(TRACTOR, 0, 100.3, 0);
        // Puts 100 units into the first fuel input Fuelling.takes reports, so the engine can run.
        Fuelling.fill(t, Fuelling.takes(t).iterator().next(), 100);
        PlayerHands.board(host, t);
        assertSame(host.player, t.getFirstPassenger());
        // keyDown is the brake here; holding it through the 40 ticks keeps the tractor from
        // creeping while it settles.
        host.client.options.keyDown.setDown(true);
        for (int i = 0; i < 40; i++) host.tick();
        // The jaw point is turned into world coordinates from the tractor's settled body pose,
        // while the kingpin is read from the trailer blueprint in its own frame.
        var jaw = t.vehicleState().body().worldPoint(t.vehicle().properties(), Hitch.jaw(TRACTOR, t.vehicle()).point());
        var pin = Hitch.kingpin(TRAILER, TRAILER.compile());
        // With the identity orientation, spawning at jaw.x minus the pin's x puts the kingpin over
        // the jaw; the extra 0.05 sets it slightly lower in x, and the higher y lets the trailer
        // drop onto its legs.
        HdfvVehicle r = spawn(TRAILER, jaw.x() - pin.point().x() - 0.05, 100.6, jaw.z());
        r.setControl("handbrake", 1); // parked
        // Forty ticks let the parked trailer settle on its legs before the couple key is pressed.
        for (int i = 0; i < 40; i++) host.tick();
        return new HdfvVehicle[] {t, r};
    }

    @Test
    void theCoupleKeySeatsTheTrailerOnTheFifthWheelAndDropsItOnItsLegs() {
        HdfvVehicle[] tr = pair();
        pressCouple();
        // A coupling on the trailer and the trailer in the tractor's followers show both ends of
        // the link; landing_gear 1.0 on the trailer means legs up.
        assertNotNull(tr[1].coupling());
        assertEquals(List.of(tr[1]), tr[0].followers());
        assertEquals(1.0, tr[1].controls().get("landing_gear"));
        assertEquals(1.0, tr[0].controls().get("coupling"));

        // Cranked up, the legs carry nothing, and the tractor in drive tows the trailer away.
        host.client.options.keyDown.setDown(false);
        // 130 ticks give the legs time to crank fully up before their load and drawn position are
        // checked.
        for (int i = 0; i < 130; i++) host.tick();
        assertEquals(0, tr[1].vehicleState().diagnostics().get("legs").get("wheelLoadN"));
        assertEquals(1.0, tr[1].shown("legs", 5, 1f), "the inner legs are drawn cranked up");
        // One selector press puts the automatic into drive before the forward key is held.
        selector.setDown(true);
        host.tick();
        selector.setDown(false);
        Vec3d from = tr[1].vehicleState().body().position();
        host.client.options.keyUp.setDown(true);
        for (int i = 0; i < 100; i++) host.tick();
        host.client.options.keyUp.setDown(false);
        // Only the x displacement is checked: more than 5 blocks over 100 ticks, five seconds at
        // the game's 20 ticks a second.
        assertTrue(tr[1].vehicleState().body().position().subtract(from).x() > 5, "towed "
                + tr[1].vehicleState().body().position().subtract(from));
        assertEquals(List.of(tr[1]), tr[0].followers());
        host.client.options.keyDown.setDown(true);
        // Braked for 60 ticks so the second press comes with the rig stopped.
        for (int i = 0; i < 60; i++) host.tick();

        pressCouple(); // lowering: the legs come down, then the pin lets go
        assertEquals(0.0, tr[1].controls().get("landing_gear"));
        // Polls for up to 200 ticks until the coupling clears rather than waiting a fixed time;
        // the assertNull after it fails if it never does.
        for (int i = 0; i < 200 && tr[1].coupling() != null; i++) host.tick();
        assertNull(tr[1].coupling());
        assertEquals(1.0, tr[1].controls().get("handbrake"));
        assertEquals(0.0, tr[0].controls().get("coupling"));
        host.client.options.keyDown.setDown(false);
        // The player gets out and both entities are removed, so the shared level is empty again
        // for the other test.
        host.player.stopRiding();
        tr[0].discard();
        tr[1].discard();
    }

    @Test
    void aCarWithoutAFifthWheelSaysSoAndSendsNoCoupling() {
        // Spawned at z 20, away from the other test's rig.
        HdfvVehicle car = spawn(AutoWiring.wire(dev.mcmod.hdfv.assembly.SampleLayouts.sedan()), 0, 100.2, 20);
        PlayerHands.board(host, car);
        host.tick();
        pressCouple();
        // The key press must leave no couple entry in the sedan's controls, and the client must
        // have received the translated no-fifth-wheel message.
        assertFalse(car.controls().containsKey("couple"));
        assertTrue(host.client.player.messages().stream().anyMatch(m -> m.getString().equals(
                net.minecraft.network.chat.Component.translatable("hdfv.hitch.no_fifth_wheel").getString())));
        host.player.stopRiding();
        car.discard();
    }
}

/*
 * Drives vehicles built from sample layouts in a booted example host using the client's own keys,
 * and checks them against figures worked out from their parts. boardNew spawns, fuels and boards a
 * vehicle, then lets it settle; key reads a private key mapping by reflection, press taps it for
 * one tick, hud records the strings the HUD draws, and tyres reads the tyre sound sources the
 * client plays for one part. The car tests compare speed, acceleration, braking and engine speed
 * with values derived from torque, ratios, tyre radius, grip and mass. The helicopter test checks
 * power, rotor spool-up, standing still on the ground, lift-off and tilt. One host and level serve
 * every test, and the player leaves the vehicle after each.
 */
package dev.mcmod.hdfv.neoforge.vehicle;

import dev.mcmod.aerocore.api.GroundContact;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.acoustics.TyreNoise;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.assembly.SampleLayouts;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.PlayerHands;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;
import dev.mcmod.hdfv.neoforge.client.DriveControls;
import dev.mcmod.hdfv.neoforge.client.ExhaustParticle;
import dev.mcmod.hdfv.neoforge.client.FlightControls;
import dev.mcmod.hdfv.neoforge.client.sound.VehicleSounds;
import dev.mcmod.hdfv.neoforge.fuel.Fuelling;
import dev.mcmod.hdfv.part.drive.SampleGearboxes;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.sound.VehicleSound;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DriveTest {
    static ExampleHost host;

    @BeforeAll
    static void ground() throws Exception {
        host = ExampleHost.boot();
        // A stone layer at y 99, 341 by 81 blocks, gives the long runs up to 100 km/h flat ground.
        for (int x = -20; x <= 320; x++) for (int z = -40; z <= 40; z++)
            host.level.setBlock(new BlockPos(x, 99, z), Blocks.STONE.defaultBlockState(), 3);
    }

    @AfterEach
    void getOut() { host.player.stopRiding(); }

    /** A built, fuelled vehicle standing on the ground, the player climbed in (its client sees itself at the wheel). */
    static HdfvVehicle boardNew(VehicleBlueprint b) {
        HdfvVehicle v = HdfvAssembly.VEHICLE.get().create(host.level);
        // The blueprint is wired here, so callers pass an unwired layout.
        v.setBlueprint(AutoWiring.wire(b), new Vec3d(0, 100.2, 0), Orientation.IDENTITY);
        v.setBuilt(1);
        host.level.addFreshEntity(v);
        Fuelling.fill(v, Fuelling.takes(v).iterator().next(), 40);
        PlayerHands.board(host, v);
        // The client player must see itself in the vehicle before the 40 settling ticks start.
        assertSame(v, host.client.player.getVehicle());
        for (int i = 0; i < 40; i++) host.tick();
        return v;
    }

    /**
     * get(null) works because the named field is static; setAccessible opens it even though it is
     * private.
     */
    static KeyMapping key(Class<?> owner, String name) throws Exception {
        var f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return (KeyMapping) f.get(null);
    }

    /**
     * Down for exactly one tick so the controls register a single press.
     */
    static void press(KeyMapping k) {
        k.setDown(true);
        host.tick();
        k.setDown(false);
    }

    /** What the HUD layers write on the screen this frame. */
    static List<String> hud() {
        List<String> out = new ArrayList<>();
        // An anonymous GuiGraphics records every string passed to drawString, in draw order, and
        // then draws it as usual; the mod's HUD layers are rendered once with it at the client's
        // current timer.
        host.mod.layers().render(new GuiGraphics(host.client, new MultiBufferSource.BufferSource()) {
            @Override
            public int drawString(Font font, String text, int x, int y, int argb, boolean shadow) {
                out.add(text);
                return super.drawString(font, text, x, y, argb, shadow);
            }
        }, host.client.getTimer());
        return out;
    }

    @Test
    void aCarTakesItsDriversKeysCreepsInDriveStopsOnTheBrakeAndShowsItsDashboard() throws Exception {
        HdfvVehicle v = boardNew(SampleLayouts.sedan());
        assertTrue(host.client.particleEngine.particles().stream().anyMatch(p -> p instanceof ExhaustParticle),
                "the engine's start-up puff is seen on the client");
        // Forty ticks with no key held must leave x within 0.05 of this value.
        double x0 = v.getX();
        for (int i = 0; i < 40; i++) host.tick();
        assertEquals(x0, v.getX(), 0.05, "parked in neutral");
        press(key(FlightControls.class, "SELECTOR"));
        assertEquals(1.0, v.controls().get("selector"));
        for (int i = 0; i < 100; i++) host.tick();
        assertTrue(v.getX() > x0 + 0.3, "creeps forward in drive: " + (v.getX() - x0));
        List<String> shown = hud();
        assertTrue(shown.contains("D1"), shown.toString());
        // The speed reading is drawn as the string just before km/h, so the element one index
        // below it is the number shown.
        assertNotEquals("0", shown.get(shown.indexOf("km/h") - 1));
        host.client.options.keyDown.setDown(true);
        for (int i = 0; i < 40; i++) host.tick();
        host.client.options.keyDown.setDown(false);
        assertEquals(0, v.velocity().length(), 0.05, "held on the brake");

        // From rest at full throttle in first gear it gains speed as its engine's torque through the gearing
        // and final drive, at its wheels' radius, moves its mass.
        var axle = (AxleDesign) v.blueprint().part("rear_axle").design();
        // The tank masses feed properties(kg), so the mass includes the fuel boardNew loaded.
        double[] kg = new double[v.tankCount()];
        for (int k = 0; k < kg.length; k++) kg[k] = v.tankKg(k);
        double mass = v.vehicle().properties(kg).massKg(), radius = axle.tyre().tyre().radiusM(), allowed = 0;
        host.client.options.keyUp.setDown(true);
        // Over ten ticks (half a second at 20 ticks a second), each tick adds a tenth of the
        // acceleration the drive allows: torque times gear ratio times final ratio, over tyre
        // radius and mass. The sum is the mean. For example, 200 Nm through 3.5 and 4.0 on a 0.3 m
        // tyre moving 1400 kg gives 200·3.5·4/(0.3·1400) ≈ 6.7 m/s².
        for (int i = 0; i < 10; i++) {
            host.tick();
            var d = v.vehicleState().diagnostics();
            assertEquals(1.0, d.get("gearbox").get("gear"), "first gear");
            allowed += d.get("engine").get("torqueNm") * d.get("gearbox").get("ratio")
                    * axle.differential().finalRatio() / (radius * mass) / 10;
        }
        // Starting from rest, the speed after half a second divided by 0.5 is the mean
        // acceleration, and it must be within 30 percent of the estimate.
        assertEquals(allowed, v.velocity().length() / 0.5, 0.3 * allowed, "m/s² in first gear");
        for (int i = 0; i < 50; i++) host.tick();
        host.client.options.keyUp.setDown(false);
        assertEquals(1.0, v.controls().get("throttle"), "the forward key is the accelerator");
        double fast = v.velocity().length();
        assertTrue(fast > 10, "accelerates: " + fast + " m/s");

        // Braked, it slows at close to what its tyres' grip holds.
        double grip = axle.tyre().tyre().peakFriction(GroundContact.Surface.TARMAC, mass * 9.80665 / 4, fast) * 9.80665;
        host.client.options.keyDown.setDown(true);
        // The first 15 ticks let the brakes build up; the slowing is then measured across the next
        // 10 ticks, again divided by half a second.
        for (int i = 0; i < 15; i++) host.tick();
        double braking = v.velocity().length();
        for (int i = 0; i < 10; i++) host.tick();
        braking = (braking - v.velocity().length()) / 0.5;
        assertTrue(braking > 0.7 * grip && braking < 1.05 * grip, braking + " m/s² against grip " + grip);
        for (int i = 0; i < 25; i++) host.tick();
        host.client.options.keyDown.setDown(false);
        assertEquals(1.0, v.controls().get("brake"));
        assertEquals(0, v.velocity().length(), 0.05);
        shown = hud();
        assertEquals("0", shown.get(shown.indexOf("km/h") - 1));
    }

    /** The tyre voices the client plays for a vehicle's part: their sound power (dB) and the wheel speed they read. */
    static List<double[]> tyres(HdfvVehicle v, String part) throws Exception {
        // entries is a private static method of VehicleSounds, and each entry's vehicle and sound
        // fields are private, so all three are reached by reflection; only the entry whose vehicle
        // is this exact instance is used.
        var entries = VehicleSounds.class.getDeclaredMethod("entries");
        entries.setAccessible(true);
        for (Object e : (List<?>) entries.invoke(null)) {
            var field = e.getClass().getDeclaredField("vehicle");
            field.setAccessible(true);
            if (field.get(e) != v) continue;
            field = e.getClass().getDeclaredField("sound");
            field.setAccessible(true);
            // Keeps the sources of the given part whose voice is TyreNoise. Each becomes a pair:
            // its level in dB, and the fourth space-separated word of its detail parsed as the
            // wheel speed.
            return ((VehicleSound) field.get(e)).sources().stream()
                    .filter(s -> s.partId().equals(part) && s.voice() instanceof TyreNoise)
                    .map(s -> new double[] {s.levelDb(), Double.parseDouble(s.detail().split(" ")[3])}).toList();
        }
        // Thrown when no sound entry belongs to this vehicle, so the client must already be
        // playing its sounds.
        throw new AssertionError("no sound for " + v);
    }

    @Test
    void aManualShiftedUpUnderThrottleTakesUpTheDriveInEachGearAndItsTyresSquealOnlyWhenTheySlide() throws Exception {
        // The sedan with the five-speed manual, its anti-lock left out of the brakes.
        List<VehicleBlueprint.Entry> parts = new ArrayList<>(VehicleBlueprint.fromJsonText(
                SampleLayouts.sedan().toJsonText().replace("\"abs\":true", "\"abs\":false")).parts());
        parts.replaceAll(e -> e.id().equals("gearbox")
                ? new VehicleBlueprint.Entry("gearbox", SampleGearboxes.fiveSpeedManual(), e.mount()) : e);
        HdfvVehicle v = boardNew(new VehicleBlueprint("manual", parts, List.of()));
        var axle = (AxleDesign) v.blueprint().part("rear_axle").design();
        double[] ratios = SampleGearboxes.fiveSpeedManual().ratios();
        // Road speed over tyre radius is the wheel's rad/s, times the final ratio gives the
        // gearbox output, and 30/π turns rad/s into rpm; times a gear's ratio this is engine rpm.
        // With a final ratio of 4 and a 0.3 m tyre, 20 m/s in a 1.0 gear gives 20·4/0.3·9.549 ≈
        // 2546 rpm.
        double rpmPerMps = axle.differential().finalRatio() / axle.tyre().tyre().radiusM() * 30 / Math.PI;
        KeyMapping up = key(DriveControls.class, "SHIFT_UP");
        // This first up-shift takes the manual from neutral into first before the throttle is
        // held.
        press(up);
        host.client.options.keyUp.setDown(true);
        int ticks = 0;
        // For second and third gear: run until the engine reaches 6000 rpm, shift up, then after
        // 30 ticks the rpm must match road speed through that gear within 10 percent, and the car
        // must have gained over 1 m/s. ratios is zero-based, so gear g uses ratios[g - 1].
        for (int gear = 2; gear <= 3; gear++) {
            for (; v.vehicleState().diagnostics().get("engine").get("rpm") < 6000; ticks++) host.tick();
            press(up);
            double shifted = v.velocity().length();
            for (int i = 0; i < 30; i++, ticks++) host.tick();
            double rpm = v.vehicleState().diagnostics().get("engine").get("rpm"), road = v.velocity().length();
            assertEquals(road * rpmPerMps * ratios[gear - 1], rpm, 0.1 * rpm, "the engine turns with the wheels in " + gear);
            assertTrue(road > shifted + 1, "accelerates in " + gear + ": " + shifted + " -> " + road);
        }
        // 100 km/h is 100/3.6 ≈ 27.8 m/s; ticks has counted every tick since the throttle went
        // down and must stay under 400, or twenty seconds.
        for (; v.velocity().length() < 100 / 3.6; ticks++) host.tick();
        assertTrue(ticks < 400, ticks + " ticks to 100 km/h");

        // Rolling, each tyre voice of the driven axle reads its own wheel and none squeals; locked wheels squeal.
        host.client.options.keyUp.setDown(false);
        // Coasting for 40 ticks, every rear tyre voice must read the vehicle's speed within 5
        // percent and stay under 90 dB.
        for (int i = 0; i < 40; i++) {
            host.tick();
            for (double[] tyre : tyres(v, "rear_axle")) {
                assertEquals(v.velocity().length(), tyre[1], 0.05 * tyre[1], "the tyre reads its wheel");
                assertTrue(tyre[0] < 90, "rolls without a squeal: " + tyre[0] + " dB");
            }
        }
        host.client.options.keyDown.setDown(true);
        for (int i = 0; i < 20; i++) host.tick();
        host.client.options.keyDown.setDown(false);
        // After 20 ticks of full brake with anti-lock off, every front tyre voice must be above
        // 100 dB.
        for (double[] tyre : tyres(v, "front_axle")) assertTrue(tyre[0] > 100, "a locked wheel squeals: " + tyre[0] + " dB");
    }

    @Test
    void aPilotsPowerLeverSpoolsTheHelicopterWhichSitsStillAtZeroCollectiveAndTiltsWithTheCyclic() throws Exception {
        HdfvVehicle v = boardNew(SampleLayouts.helicopter());
        int rotor = v.vehicle().installed("rotor").firstRotor();
        // The rotor speed at idle, before the power lever moves, is the baseline for the spool-up
        // check.
        double idle = v.rotorSpeed(rotor);
        KeyMapping up = key(FlightControls.class, "POWER_UP");
        up.setDown(true);
        for (int i = 0; i < 20; i++) host.tick();
        up.setDown(false);
        double power = v.controls().get("power");
        // Twenty ticks of POWER_UP must leave power between 0.4 and 0.65, and the engine's
        // throttle input must equal it exactly.
        assertTrue(power > 0.4 && power < 0.65, "power " + power);
        assertEquals(power, v.input("engine", "throttle"), 1e-9);
        for (int i = 0; i < 20; i++) host.tick();
        assertTrue(v.rotorSpeed(rotor) > idle + 0.5, idle + " -> " + v.rotorSpeed(rotor));
        // The expected status line uses the same translation key with the power as a rounded
        // percentage and two zeros, and it must be the last message the client received.
        assertEquals(Component.translatable("hdfv.flight.status", Math.round(power * 100), 0, 0).getString(),
                host.client.player.messages().getLast().getString());

        // Spooled up at zero collective, it sits still on its skids: the rotor's torque and the tail rotor's
        // thrust on the airframe are held by the skids' grip.
        up.setDown(true);
        for (int i = 0; i < 20; i++) host.tick();
        up.setDown(false);
        // Position and nose direction (the body X axis turned into the world) are taken before 300
        // ticks. Afterwards the position must be within 0.02 and the dot product of old and new
        // nose within 1e-4 of 1.
        Vec3d at = v.vehicleState().body().position(), nose = v.vehicleState().body().orientation().rotate(Vec3d.X);
        for (int i = 0; i < 300; i++) host.tick();
        assertTrue(v.rotorSpeed(rotor) > 20, "rotor " + v.rotorSpeed(rotor));
        assertEquals(0, v.vehicleState().body().position().subtract(at).length(), 0.02, "sits still");
        assertEquals(1, v.vehicleState().body().orientation().rotate(Vec3d.X).dot(nose), 1e-4, "keeps its heading");

        // Lifted on the collective, the forward cyclic tips its nose down.
        KeyMapping collective = key(FlightControls.class, "COLLECTIVE_UP"), forward = key(FlightControls.class, "PITCH_DOWN");
        collective.setDown(true);
        for (int i = 0; i < 12; i++) host.tick();
        collective.setDown(false);
        for (int i = 0; i < 10; i++) host.tick();
        assertTrue(v.vehicleState().body().position().y() > at.y() + 0.05, "lifts off");
        // The world y of the nose vector is the sine of the pitch, so asin before minus asin
        // after, in degrees, is how far the nose dropped.
        double pitch = v.vehicleState().body().orientation().rotate(Vec3d.X).y();
        forward.setDown(true);
        for (int i = 0; i < 20; i++) host.tick();
        forward.setDown(false);
        double tipped = Math.toDegrees(Math.asin(pitch) - Math.asin(v.vehicleState().body().orientation().rotate(Vec3d.X).y()));
        assertTrue(tipped > 5, "nose down by " + tipped + " degrees");

        host.client.options.keyRight.setDown(true); // D works the pedals: the tail rotor leaves its trim
        for (int i = 0; i < 10; i++) host.tick();
        host.client.options.keyRight.setDown(false);
        // After ten ticks of the D key, the tail rotor's collective must differ from
        // AutoWiring.TAIL_TRIM by more than 0.1.
        assertNotEquals(AutoWiring.TAIL_TRIM, v.input("tail_rotor", "collective"), 0.1);
    }
}

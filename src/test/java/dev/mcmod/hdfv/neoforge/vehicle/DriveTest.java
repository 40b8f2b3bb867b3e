package dev.mcmod.hdfv.neoforge.vehicle;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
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
import dev.mcmod.hdfv.neoforge.fuel.Fuelling;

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
        for (int x = -20; x <= 60; x++) for (int z = -10; z <= 10; z++)
            host.level.setBlock(new BlockPos(x, 99, z), Blocks.STONE.defaultBlockState(), 3);
    }

    @AfterEach
    void getOut() { host.player.stopRiding(); }

    /** A built, fuelled vehicle standing on the ground, the player climbed in (its client sees itself at the wheel). */
    static HdfvVehicle boardNew(VehicleBlueprint b) {
        HdfvVehicle v = HdfvAssembly.VEHICLE.get().create(host.level);
        v.setBlueprint(AutoWiring.wire(b), new Vec3d(0, 100.2, 0), Orientation.IDENTITY);
        v.setBuilt(1);
        host.level.addFreshEntity(v);
        Fuelling.fill(v, Fuelling.takes(v).iterator().next(), 40);
        PlayerHands.board(host, v);
        assertSame(v, host.client.player.getVehicle());
        for (int i = 0; i < 40; i++) host.tick();
        return v;
    }

    static KeyMapping key(Class<?> owner, String name) throws Exception {
        var f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return (KeyMapping) f.get(null);
    }

    static void press(KeyMapping k) {
        k.setDown(true);
        host.tick();
        k.setDown(false);
    }

    /** What the HUD layers write on the screen this frame. */
    static List<String> hud() {
        List<String> out = new ArrayList<>();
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
        double x0 = v.getX();
        for (int i = 0; i < 40; i++) host.tick();
        assertEquals(x0, v.getX(), 0.05, "parked in neutral");
        press(key(FlightControls.class, "SELECTOR"));
        assertEquals(1.0, v.controls().get("selector"));
        for (int i = 0; i < 100; i++) host.tick();
        assertTrue(v.getX() > x0 + 0.3, "creeps forward in drive: " + (v.getX() - x0));
        List<String> shown = hud();
        assertTrue(shown.contains("D1"), shown.toString());
        assertNotEquals("0", shown.get(shown.indexOf("km/h") - 1));
        double creep = v.velocity().length();
        host.client.options.keyUp.setDown(true);
        for (int i = 0; i < 60; i++) host.tick();
        host.client.options.keyUp.setDown(false);
        assertEquals(1.0, v.controls().get("throttle"), "the forward key is the accelerator");
        assertTrue(v.velocity().length() > creep + 1, "accelerates: " + creep + " -> " + v.velocity().length() + " m/s");
        host.client.options.keyDown.setDown(true);
        for (int i = 0; i < 40; i++) host.tick();
        host.client.options.keyDown.setDown(false);
        assertEquals(1.0, v.controls().get("brake"));
        assertEquals(0, v.velocity().length(), 0.05);
        shown = hud();
        assertEquals("0", shown.get(shown.indexOf("km/h") - 1));
    }

    @Test
    void aPilotsPowerLeverSpoolsTheHelicoptersEngineAndRotor() throws Exception {
        HdfvVehicle v = boardNew(SampleLayouts.helicopter());
        int rotor = v.vehicle().installed("rotor").firstRotor();
        double idle = v.rotorSpeed(rotor);
        KeyMapping up = key(FlightControls.class, "POWER_UP");
        up.setDown(true);
        for (int i = 0; i < 20; i++) host.tick();
        up.setDown(false);
        double power = v.controls().get("power");
        assertTrue(power > 0.4 && power < 0.65, "power " + power);
        assertEquals(power, v.input("engine", "throttle"), 1e-9);
        for (int i = 0; i < 20; i++) host.tick();
        assertTrue(v.rotorSpeed(rotor) > idle + 0.5, idle + " -> " + v.rotorSpeed(rotor));
        assertEquals(Component.translatable("hdfv.flight.status", Math.round(power * 100), 0, 0).getString(),
                host.client.player.messages().getLast().getString());
        host.client.options.keyRight.setDown(true); // D works the pedals: the tail rotor leaves its trim
        for (int i = 0; i < 10; i++) host.tick();
        host.client.options.keyRight.setDown(false);
        assertNotEquals(AutoWiring.TAIL_TRIM, v.input("tail_rotor", "collective"), 0.1);
    }
}

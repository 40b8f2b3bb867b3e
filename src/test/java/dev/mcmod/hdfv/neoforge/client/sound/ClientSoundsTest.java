/*
 * Checks on the client that vehicles and machines are heard as synthesised sound. A stone floor is
 * laid at both ends of a strip so that sedans can idle there. The heard method ticks until a
 * synthesised instance under a path prefix has handed out samples, and the tests then check the
 * loudness (RMS) of those samples. One test calls VehicleSounds.choose directly on hand-built
 * entries to fix how the limited streams are given out. All tests share one booted host, and the
 * player is dismounted after each test.
 */
package dev.mcmod.hdfv.neoforge.client.sound;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.neoforge.client.sound.LiveSound;
import dev.mcmod.aerocore.neoforge.client.sound.SynthInstance;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.assembly.SampleLayouts;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.PlayerHands;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;
import dev.mcmod.hdfv.neoforge.fuel.Fuelling;
import dev.mcmod.hdfv.neoforge.material.HdfvMaterials;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.part.engine.SampleEngines;
import dev.mcmod.hdfv.sound.MachineSound;
import dev.mcmod.hdfv.sound.VehicleSound;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ClientSoundsTest {
    /**
     * The location given to the looped live sound that source attaches to "live" entries.
     */
    static final ResourceLocation STREAM = ResourceLocation.fromNamespaceAndPath("hdfv", "vehicle_stream");
    static ExampleHost host;

    @BeforeAll
    static void ground() throws Exception {
        host = ExampleHost.boot();
        // Stone only at x <= 40 and x >= 190, leaving a gap between the near and far sedans; flag
        // 3 notifies neighbours and sends the change to clients.
        for (int x = -20; x <= 220; x++) for (int z = -10; z <= 10; z++)
            if (x <= 40 || x >= 190) host.level.setBlock(new BlockPos(x, 99, z), Blocks.STONE.defaultBlockState(), 3);
        host.tick(); // the client takes up its new level (and forgets what it heard in the old one)
    }

    @AfterEach
    void getOut() { host.player.stopRiding(); }

    /** A sedan built, fuelled and idling on the ground at x. */
    static HdfvVehicle sedan(double x) {
        HdfvVehicle v = HdfvAssembly.VEHICLE.get().create(host.level);
        // Placed at y 100.2, just above the top face of the stone laid at y 99.
        v.setBlueprint(AutoWiring.wire(SampleLayouts.sedan()), new Vec3d(x, 100.2, 0), Orientation.IDENTITY);
        v.setBuilt(1);
        host.level.addFreshEntity(v);
        // Puts 40 of the first fuel the vehicle accepts into it.
        Fuelling.fill(v, Fuelling.takes(v).iterator().next(), 40);
        return v;
    }

    /** Ticks (giving the background bakers time) until a synthesised sound under the path prefix plays; its last samples. */
    static SynthInstance heard(String prefix) throws InterruptedException {
        // Polls for up to 20 s of wall time, sleeping 5 ms after each tick.
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; ) {
            host.tick();
            for (var s : host.client.getSoundManager().playing())
                if (s instanceof SynthInstance synth && s.getLocation().getPath().startsWith(prefix)
                        && synth.handed().length > 0) return synth;
            Thread.sleep(5);
        }
        // fail throws; the return only satisfies the compiler.
        return fail("no " + prefix + " sound playing: " + host.client.getSoundManager().playing());
    }

    /**
     * Root mean square, for example {0.6, 0.8} gives sqrt(1.0 / 2) ≈ 0.707; an empty array gives
     * NaN, which fails any greater-than check.
     */
    static double rms(float[] x) {
        double s = 0;
        for (float f : x) s += f * f;
        return Math.sqrt(s / x.length);
    }

    @Test
    void aRiddenRunningCarIsStreamedAndHeardFarAwayWhenNotNear() throws Exception {
        // At x 200 this sedan is on the far floor.
        HdfvVehicle far = sedan(200);
        // beyond the range the server tracks vehicles to the client in: only its far signature reaches the client
        SynthInstance loop = heard("far/piston");
        assertTrue(rms(loop.handed()) > 1e-3, "far loop is silent");
        assertTrue(loop.getVolume() > 0);

        HdfvVehicle v = sedan(0);
        // Ticks so the client has the near sedan before the player boards it.
        for (int i = 0; i < 20; i++) host.tick();
        PlayerHands.board(host, v);
        SynthInstance stream = heard("vehicle_stream");
        assertTrue(rms(stream.handed()) > 1e-3, "engine stream is silent");
        // A relative sound plays at the listener rather than at a point in the world.
        assertTrue(stream.isRelative(), "heard from inside the cabin");
        // Both sedans are removed because the host, and so the world, is shared with the other
        // tests.
        far.discard();
        v.discard();
    }

    static VehicleSounds.Entry source(double rankDb, boolean live, int playedTicks) {
        // The null argument is cast to select the constructor; the entry is built with no vehicle,
        // and only the fields set below are given.
        var e = new VehicleSounds.Entry((dev.mcmod.aerocore.neoforge.vehicle.PartVehicle) null);
        e.sound = VehicleSound.engine(SampleEngines.inlineFour(), 7);
        // Rank and heard level are set to the same value.
        e.rankDb = e.heardDb = rankDb;
        e.playedTicks = playedTicks;
        if (live) e.live = LiveSound.looped(STREAM, SoundSource.NEUTRAL);
        return e;
    }

    @Test
    void streamsGoToTheRiddenFirstThenToSourcesLouderByTheSwapMarginAfterTheHold() {
        var ridden = source(30, false, 0);
        ridden.ridden = true;
        // With 3 streams, ridden (30) goes first and a (40, live) keeps its stream. c (35)
        // displaces b (25, live, held 50 ticks). d (20) gets nothing.
        VehicleSounds.Entry a = source(40, true, 50), b = source(25, true, 50), c = source(35, false, 0), d = source(20, false, 0);
        // c outranks b by more than the margin and b has played its hold: c takes b's stream; d outranks nobody
        assertEquals(List.of(ridden, a, c), VehicleSounds.choose(List.of(a, c, ridden, b, d), 3));
        var fresh = source(25, true, VehicleSounds.HOLD_TICKS - 1);
        // fresh has played one tick less than HOLD_TICKS, so it keeps its stream even though c is
        // 10 dB louder.
        assertEquals(List.of(ridden, a, fresh), VehicleSounds.choose(List.of(a, c, ridden, fresh), 3));
        // With a single stream the ridden source wins over the louder a.
        assertEquals(List.of(ridden), VehicleSounds.choose(List.of(a, ridden, b), 1));
        var quiet = source(VehicleSounds.QUIET_DB - 1, false, 0);
        // A source below QUIET_DB is given no stream even when streams are free.
        assertEquals(List.of(), VehicleSounds.choose(List.of(quiet), 3));
    }

    @Test
    void aBurningAlloyFurnaceHumsOnTheClientNearIt() throws Exception {
        // On the stone floor near the origin, away from the sedans.
        BlockPos pos = new BlockPos(2, 101, 8);
        PlayerHands.place(host, pos, HdfvMaterials.ALLOY_FURNACE_ITEM.get());
        PlayerHands.use(host, pos, ItemStack.EMPTY, false);
        for (ItemStack s : new ItemStack[]{new ItemStack(Items.COPPER_INGOT, 9),
                new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("hdfv", "tin_ingot")), 1),
                new ItemStack(Items.CHARCOAL, 2)}) {
            host.player.getInventory().setItem(0, s);
            // Quick-moves the stack just put into inventory slot 0, which the click addresses as
            // the ninth slot from the end of the menu.
            PlayerHands.click(host, host.client.player.containerMenu.slots.size() - 9, ClickType.QUICK_MOVE);
        }
        PlayerHands.close(host);
        // Moves the client player near the furnace so the hum is within hearing.
        host.client.player.setPos(2.5, 101, 4.5);
        SynthInstance hum = heard("machine/burner");
        // The server has sent a sound state for the furnace's position.
        assertNotNull(SoundSync.sent(host.level, pos));
        assertTrue(rms(hum.handed()) > 1e-4, "burner hum is silent");
        // a one-shot the machine announces is baked and played once where it happened
        SoundSync.event(host.level, Vec3.atCenterOf(pos), MachineSound.Event.DONE, 0);
        SynthInstance done = heard("event/done");
        // The chime plays once and does not loop.
        assertFalse(done.isLooping());
        assertTrue(rms(done.handed()) > 0, "the chime is silent");
    }
}

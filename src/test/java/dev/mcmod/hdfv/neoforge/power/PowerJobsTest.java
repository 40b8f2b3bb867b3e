/*
 * Exercises the power blocks end to end on one booted example host that all three tests share.
 * Each test places blocks with the player-hands helpers, ticks the world, and reads the block
 * entities back to check that energy moved. The first test chains electric and shaft power through
 * a creative source, cables, batteries, a motor, line shafts and a generator, and then checks a
 * light cable's per-tick cap. The second feeds a steam engine by hand and stands the player on a
 * treadle. The third fuels an engine on a stand, waits for its off-thread warm-up and listens to
 * the client's vehicle stream.
 */
package dev.mcmod.hdfv.neoforge.power;

import dev.mcmod.aerocore.neoforge.client.sound.SynthInstance;
import dev.mcmod.hdfv.design.Bench;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.fluid.JerryCanItem;
import dev.mcmod.hdfv.neoforge.fluid.HdfvFluidRegistry;
import dev.mcmod.hdfv.neoforge.machine.Workpieces;
import dev.mcmod.hdfv.part.engine.SampleEngines;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static dev.mcmod.hdfv.neoforge.PlayerHands.*;
import static org.junit.jupiter.api.Assertions.*;

class PowerJobsTest {
    /**
     * Booted once in boot and kept for the whole class, so every test builds in the same level at
     * its own coordinates to stay clear of the others.
     */
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
    }

    /**
     * Shorthand that places the registered power block of kind k at pos through the statically
     * imported place helper.
     */
    static void put(BlockPos pos, PowerBlock.Kind k) {
        place(host, pos, HdfvPower.block(k));
    }

    /**
     * Reads the block entity at pos and casts it to whatever type the caller assigns it to; a
     * wrong expectation fails with a ClassCastException at the assignment, not here.
     */
    @SuppressWarnings("unchecked")
    static <T> T at(BlockPos pos) {
        return (T) host.level.getBlockEntity(pos);
    }

    @Test
    void aCreativeSourceChargesABatteryThroughCablesAndAMotorTurnsAGeneratorDownTheShaft() {
        // The row runs along x: source at 0, cable 1, battery 2, heavy cable 3, motor 4, shafts 5
        // and 6, generator 7, cable 8 and battery 9. Power goes from electric to shaft and back to
        // electric.
        BlockPos o = new BlockPos(0, 20, 0);
        put(o, PowerBlock.Kind.CREATIVE_POWER);
        place(host, o.offset(1, 0, 0), HdfvPower.CABLE.get());
        put(o.offset(2, 0, 0), PowerBlock.Kind.BATTERY);
        place(host, o.offset(3, 0, 0), HdfvPower.HEAVY_CABLE.get());
        put(o.offset(4, 0, 0), PowerBlock.Kind.ELECTRIC_MOTOR);
        place(host, o.offset(5, 0, 0), HdfvPower.LINE_SHAFT.get());
        place(host, o.offset(6, 0, 0), HdfvPower.LINE_SHAFT.get());
        put(o.offset(7, 0, 0), PowerBlock.Kind.GENERATOR);
        place(host, o.offset(8, 0, 0), HdfvPower.CABLE.get());
        put(o.offset(9, 0, 0), PowerBlock.Kind.BATTERY);
        // Two hundred ticks leave time for the battery to fill, the shaft to spin up and the
        // generator to feed the far battery.
        tick(host, 200);
        BatteryBlockEntity battery = at(o.offset(2, 0, 0));
        MotorBlockEntity motor = at(o.offset(4, 0, 0));
        GeneratorBlockEntity generator = at(o.offset(7, 0, 0));
        assertTrue(battery.storedJ() > 0, "the battery charged");
        assertTrue(motor.lastShaftW() > 0, "the motor turned");
        // The generator's status text goes into the failure message, so a failed run says why it
        // made nothing.
        assertTrue(generator.lastElectricW() > 0, "the generator made power: " + generator.status().getString());
        assertTrue(((BatteryBlockEntity) at(o.offset(9, 0, 0))).storedJ() > 0, "the generator charged the far battery");

        BlockPos c = new BlockPos(0, 20, 40); // three sources and three motors on one light cable
        place(host, c, HdfvPower.CABLE.get());
        // The sources sit on the cable's west side, above it and below it, and the motors on its
        // east, south and north sides, so all six share the single cable block.
        BlockPos[] sources = {c.offset(-1, 0, 0), c.above(), c.below()};
        for (BlockPos s : sources) put(s, PowerBlock.Kind.CREATIVE_POWER);
        BlockPos[] motors = {c.offset(1, 0, 0), c.offset(0, 0, 1), c.offset(0, 0, -1)};
        for (BlockPos m : motors) put(m, PowerBlock.Kind.ELECTRIC_MOTOR);
        // Only one tick runs, so the energy summed from the motors is what crossed the cable in a
        // single tick.
        tick(host, 1);
        int fe = 0;
        for (BlockPos m : motors) fe += ((MotorBlockEntity) at(m)).energy().getEnergyStored();
        // The network is found from a source block. Its capacityFe is the bound that the three
        // motors' combined FE must not pass.
        double rating = EnergyNetworks.of(host.level, sources[0]).capacityFe();
        assertTrue(fe <= rating, fe + " FE in one tick through a cable rated " + rating);
    }

    @Test
    void aSteamEngineBurnsCoalPutInByHandAndATreadleTurnsOnlyUnderFoot() {
        BlockPos s = new BlockPos(0, 20, 10);
        put(s, PowerBlock.Kind.STEAM_ENGINE);
        place(host, s.offset(1, 0, 0), HdfvPower.LINE_SHAFT.get());
        put(s.offset(2, 0, 0), PowerBlock.Kind.GENERATOR);
        // use returns what is left in the hand, so an empty stack means all eight coal went into
        // the engine.
        ItemStack left = use(host, s, new ItemStack(Items.COAL, 8), false);
        assertTrue(left.isEmpty(), "the engine took the coal");
        use(host, s, new ItemStack(Items.EMERALD), false);
        SteamEngineBlockEntity steam = at(s);
        // The emerald is refused, which leaves slot 0 holding the same eight coal.
        assertEquals(8, steam.items().getStackInSlot(0).getCount(), "an emerald is no fuel");
        tick(host, 100);
        assertTrue(steam.burntKg() > 0 && steam.lastShaftW() > 0, steam.status().getString());
        // After 100 ticks, a count below eight shows that coal was taken from the slot as it
        // burned.
        assertTrue(steam.items().getStackInSlot(0).getCount() < 8);

        BlockPos t = new BlockPos(0, 20, 20);
        put(t, PowerBlock.Kind.TREADLE);
        place(host, t.offset(1, 0, 0), HdfvPower.LINE_SHAFT.get());
        put(t.offset(2, 0, 0), PowerBlock.Kind.GENERATOR);
        TreadleBlockEntity treadle = at(t);
        // The player stands centred on the treadle's top face, one block above it, which counts as
        // underfoot.
        host.player.setPos(t.getX() + 0.5, t.getY() + 1, t.getZ() + 0.5);
        tick(host, 40);
        assertTrue(treadle.pedalled());
        // Moving to the origin takes the player off the treadle, and 20 ticks give the pedalling
        // time to lapse.
        host.player.setPos(0.5, 0, 0.5);
        tick(host, 20);
        assertFalse(treadle.pedalled());
    }

    /** Tick by tick for n ticks, the loudness (rms) of the samples the client's vehicle stream handed on. */
    static double[] loudness(int n) {
        // Each entry is the RMS of one tick's samples, the square root of the mean of their
        // squares; samples 0.5 and -0.5 give 0.5. orElseThrow fails the test if no sound with the
        // path vehicle_stream is playing that tick.
        double[] l = new double[n];
        for (int i = 0; i < n; i++) {
            tick(host, 1);
            float[] x = ((SynthInstance) host.client.getSoundManager().playing().stream()
                    .filter(s -> s.getLocation().getPath().equals("vehicle_stream")).findFirst().orElseThrow()).handed();
            double sum = 0;
            for (float f : x) sum += f * f;
            l[i] = Math.sqrt(sum / x.length);
        }
        return l;
    }

    @Test
    void theEngineStandRunsAnEngineOnFuelPouredInAndStopsWhenItRunsDry() throws InterruptedException {
        BlockPos p = new BlockPos(0, 20, 30);
        put(p, PowerBlock.Kind.ENGINE_STAND);
        EngineStandBlockEntity stand = at(p);
        var design = SampleEngines.generatorDiesel();
        // Right-clicking with the sample diesel design as a part item mounts it on the stand.
        use(host, p, Workpieces.part(design), false);
        assertFalse(stand.engine().isEmpty(), "the stand took the engine");
        double governor = stand.governorRpm();
        // The true flag is the shift-click, which the assertion expects to move the governor point
        // while the engine is stopped.
        use(host, p, ItemStack.EMPTY, true);
        assertNotEquals(governor, stand.governorRpm(), "a shift-click moves the governor point while stopped");
        governor = stand.governorRpm();
        // Any fluid the design accepts will do, so the test takes the first one the set's iterator
        // yields.
        String fuel = design.acceptedFluids().iterator().next();
        ItemStack can = use(host, p, JerryCanItem.filled(HdfvFluidRegistry.fluid(fuel), 2), false);
        assertTrue(JerryCanItem.content(can).isEmpty(), "the can emptied into the stand");
        tick(host, 1);
        // This loop waits up to 60 seconds of wall-clock time, not ticks, for the unit to appear.
        // On every pass the stand must still report WARMING.
        for (long until = System.nanoTime() + 60_000_000_000L; stand.unit() == null && System.nanoTime() < until; ) {
            assertEquals(EngineStandBlockEntity.State.WARMING, stand.state());
            Thread.sleep(10); // the engine warms up off the server thread
            tick(host, 1);
        }
        assertNotNull(stand.unit(), "the engine warmed up");
        use(host, p, ItemStack.EMPTY, false); // switch on, then walk out of sight
        // The player moves 200 blocks away in z, so the burnt litres checked below come from ticks
        // with no player nearby.
        host.player.setPos(p.getX() + 0.5, p.getY(), p.getZ() + 200);
        tick(host, 60);
        assertTrue(stand.burntLitres() > 0, stand.status().getString());
        // come back beside it: the client hears the stand, steady at a steady speed, louder as it lugs under load
        host.player.setPos(p.getX() + 0.5, p.getY(), p.getZ() + 3.5);
        tick(host, 5); // the stream starts and fades in
        double[] idle = loudness(15);
        // The test load is 70 percent of the design's peak power from a full-load bench run, heavy
        // enough to lug the engine.
        stand.testLoadW = 0.7 * Bench.fullLoad(design).peakPower().powerW();
        double[] lugging = loudness(15);
        stand.testLoadW = 0;
        double mean = Arrays.stream(idle).average().orElseThrow();
        // Steadiness check: no idle tick may fall below half the idle mean.
        assertTrue(Arrays.stream(idle).min().orElseThrow() > mean / 2, Arrays.toString(idle));
        // Under load, the mean loudness has to beat the idle mean by more than ten percent.
        assertTrue(Arrays.stream(lugging).average().orElseThrow() > 1.1 * mean, mean + " -> " + Arrays.toString(lugging));
        use(host, p, ItemStack.EMPTY, true);
        assertEquals(governor, stand.governorRpm(), "but not while it runs");
        // The stand gets up to 4000 ticks to burn through the rest of the two-unit can and report
        // OUT_OF_FUEL.
        for (int i = 0; i < 4000 && stand.state() != EngineStandBlockEntity.State.OUT_OF_FUEL; i++) tick(host, 1);
        assertEquals(EngineStandBlockEntity.State.OUT_OF_FUEL, stand.state());
    }
}

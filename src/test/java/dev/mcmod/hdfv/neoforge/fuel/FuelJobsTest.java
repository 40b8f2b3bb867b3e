/*
 * Exercises fuelling jobs in a booted example world. A dispenser block filled from jerry cans
 * pumps gasoline into a sedan parked beside it, refuses diesel, and stands down once the car is
 * moved away. A can can also be poured straight into a vehicle, and solid grain can be loaded into
 * a booster stand. One host is booted once for the class and shared by every test, so each test
 * builds at its own coordinates; the helpers spawn dry vehicles, make 20-unit cans and right-click
 * vehicles, while block use, ticking and the last chat line come from PlayerHands.
 */
package dev.mcmod.hdfv.neoforge.fuel;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.assembly.SampleLayouts;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.assembly.HdfvAssembly;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;
import dev.mcmod.hdfv.neoforge.fluid.HdfvFluidRegistry;
import dev.mcmod.hdfv.neoforge.fluid.JerryCanItem;
import dev.mcmod.hdfv.neoforge.petroleum.HdfvRefinery;
import dev.mcmod.hdfv.part.SampleBlueprints;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static dev.mcmod.hdfv.neoforge.PlayerHands.*;
import static org.junit.jupiter.api.Assertions.*;

class FuelJobsTest {
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
    }

    /** A finished vehicle of the blueprint, raised as an assembly room raises it (dry tanks) and completed. */
    static HdfvVehicle spawn(VehicleBlueprint layout, BlockPos at) {
        HdfvVehicle v = HdfvAssembly.VEHICLE.get().create(host.level);
        // Adding 0.5 on x and z puts the vehicle at the block's centre; y stays at the block's
        // floor.
        v.setBlueprint(AutoWiring.wire(layout), new Vec3d(at.getX() + 0.5, at.getY(), at.getZ() + 0.5), Orientation.IDENTITY);
        // Every tank gets an empty fluid name, amount 0 and capacity 1000, so the only fuel a test
        // later finds is what it pumped or poured itself; the can test relies on this when it
        // expects 0 litres after the refused diesel.
        for (int k = 0; k < v.tankCount(); k++) v.setTank(k, "", 0, 1000);
        v.setBuilt(1);
        host.level.addFreshEntity(v);
        return v;
    }

    static ItemStack can(String fluid) {
        // Each can carries 20 units: two of them give the dispenser its 40, and one pour gives the
        // sedan 20 litres.
        return JerryCanItem.filled(HdfvFluidRegistry.fluid(fluid), 20);
    }

    /** The player right-clicks the vehicle holding {@code held}; returns the last line shown. */
    static String useOn(HdfvVehicle v, ItemStack held) {
        host.player.setItemInHand(InteractionHand.MAIN_HAND, held);
        host.player.gameMode.interact(v, InteractionHand.MAIN_HAND);
        return said(host);
    }

    @Test
    void theDispenserFuelsTheSedanBesideItToTheAmountSetAndStops() {
        BlockPos d = new BlockPos(0, 0, 0);
        // Lays a floor of asphalt one block down from x -2 to 8 and z -3 to 3, under both the
        // dispenser at the origin and the sedan one block east.
        for (int x = -2; x <= 8; x++) for (int z = -3; z <= 3; z++) place(host, new BlockPos(x, -1, z), HdfvRefinery.ASPHALT.get());
        HdfvVehicle sedan = spawn(SampleLayouts.sedan(), d.offset(1, 0, 0));
        place(host, d, HdfvFuel.DISPENSER.get());
        sedan.setControl("brake", 1); // parked on the forecourt
        var be = (FuelDispenserBlockEntity) host.level.getBlockEntity(d);
        // An empty-handed use with the flag true is how these tests ask the dispenser to start; a
        // can used with false pours into it.
        use(host, d, ItemStack.EMPTY, true);
        assertEquals(FuelDispenserBlockEntity.State.EMPTY, be.state(), "a dry dispenser does not start");
        for (int i = 0; i < 2; i++) use(host, d, can("gasoline"), false);
        assertEquals(40, be.fluid().getAmount());
        assertEquals(FuelDispenserBlockEntity.State.IDLE, be.state(), "fuel arriving un-sticks it");
        assertNull(be.set("amount", 1)); // 10 litres
        use(host, d, ItemStack.EMPTY, true);
        assertEquals(FuelDispenserBlockEntity.State.FUELLING, be.state(), said(host));
        // Ticks one at a time until the job ends; the 2000 cap keeps a job that never stops from
        // hanging the test.
        for (int i = 0; i < 2000 && be.fuelling(); i++) tick(host, 1);
        assertEquals(FuelDispenserBlockEntity.State.DONE, be.state());
        assertEquals(10, be.pumped());
        // 40 units went in and 10 were pumped, so 30 stay behind and the sedan reads 10 litres
        // within 0.05.
        assertEquals(30, be.fluid().getAmount());
        assertEquals(10, Fuelling.litres(sedan), 0.05);
    }

    @Test
    void theDispenserRefusesTheWrongFuelAndStandsDownWhenTheVehicleLeaves() {
        BlockPos d = new BlockPos(0, 0, 20);
        HdfvVehicle sedan = spawn(SampleLayouts.sedan(), d.offset(1, 0, 0));
        place(host, d, HdfvFuel.DISPENSER.get());
        var be = (FuelDispenserBlockEntity) host.level.getBlockEntity(d);
        use(host, d, can("diesel"), false);
        use(host, d, ItemStack.EMPTY, true);
        assertEquals(FuelDispenserBlockEntity.State.REFUSED, be.state(), said(host));
        assertTrue(said(host).contains("does not suit this vehicle"), said(host));
        // Drains the 20 units of diesel for real (EXECUTE, not a simulation), so the gasoline can
        // that follows lands in an empty dispenser.
        be.handler().drain(20, net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
        use(host, d, can("gasoline"), false);
        use(host, d, ItemStack.EMPTY, true);
        assertTrue(be.fuelling());
        // x 25 is 24 blocks from where the sedan stood at x 1; one tick later the dispenser must
        // have noticed.
        sedan.place(new Vec3d(25, 0, 20), Orientation.IDENTITY); // driven off
        tick(host, 1);
        assertEquals(FuelDispenserBlockEntity.State.GONE, be.state());
        assertFalse(be.fuelling());
        // The dispenser still holds the gasoline can's full 20 units.
        assertEquals(20, be.fluid().getAmount(), "nothing pumped into thin air");
    }

    @Test
    void aCanPoursTheRightFuelIntoAVehicleAndTheWrongOneIsRefused() {
        HdfvVehicle sedan = spawn(SampleLayouts.sedan(), new BlockPos(20, 0, 0));
        assertTrue(useOn(sedan, can("diesel")).contains("does not suit this vehicle"), said(host));
        assertEquals(0, Fuelling.litres(sedan), 1e-9);
        assertTrue(useOn(sedan, can("gasoline")).startsWith("Poured "), said(host));
        // The whole 20-unit can went in, to within 1e-6.
        assertEquals(20, Fuelling.litres(sedan), 1e-6);
        assertTrue(JerryCanItem.content(host.player.getMainHandItem()).isEmpty(), "the can was emptied");
    }

    @Test
    void grainLoadsAnEmptySolidMotorOnceAndTooFewItemsAreSaidShort() {
        HdfvVehicle stand = spawn(SampleBlueprints.boosterStand(), new BlockPos(40, 0, 0));
        assertTrue(useOn(stand, new ItemStack(HdfvFuel.KNSB_GRAIN.get(), 1)).startsWith("Not enough grains"), said(host));
        assertTrue(useOn(stand, new ItemStack(HdfvFuel.KNSB_GRAIN.get(), 64)).startsWith("Loaded "), said(host));
        // Loading takes some grains from the stack of 64 but not all of them.
        int left = host.player.getMainHandItem().getCount();
        assertTrue(left < 64);
        // The motor is already loaded, so a second full stack is turned away with exactly this
        // line.
        assertEquals("Nothing here to load with propellant", useOn(stand, new ItemStack(HdfvFuel.KNSB_GRAIN.get(), 64)));
    }
}

/*
 * Runs the fluid blocks on a live host: tanks, pipes and a pump, the storage tank valve, the
 * hydrogen liquefier, the cryogenic tank and hydrogen cylinders. The PlayerHands helpers place
 * blocks, use held items, tick and read the last chat line. Each test builds at its own x (0, 20,
 * 40, 60) so that the setups do not touch. Fluid handlers are always looked up on a block's UP
 * face, and filling and draining are checked both through handler calls and through jerry cans.
 */
package dev.mcmod.hdfv.neoforge.fluid;

import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.power.HdfvPower;
import dev.mcmod.hdfv.neoforge.power.PowerBlock;
import dev.mcmod.hdfv.structure.Structures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.PipeBlock;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static dev.mcmod.hdfv.neoforge.PlayerHands.*;
import static org.junit.jupiter.api.Assertions.*;

class FluidJobsTest {
    /**
     * Booted once and shared by every test.
     */
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
    }

    static ItemStack can(String fluid, int litres) {
        // A jerry can holding the given litres of the fluid with that id.
        return JerryCanItem.filled(HdfvFluidRegistry.fluid(fluid), litres);
    }

    static IFluidHandler handler(BlockPos pos) {
        return host.level.getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP);
    }

    @Test
    void aCanFillsATankThePumpMovesItDownThePipesAndACanTakesItBack() {
        // A straight line running east: tank at a, pipe, pump, pipe, tank at b.
        BlockPos a = new BlockPos(0, 10, 0), b = a.offset(4, 0, 0), pump = a.offset(2, 0, 0);
        place(host, a, HdfvFluidRegistry.TANK.get());
        place(host, a.offset(1, 0, 0), HdfvFluidRegistry.PIPE.get());
        host.player.setYRot(-90); // looking east: the pump pushes east
        place(host, pump, HdfvFluidRegistry.PUMP.get());
        place(host, a.offset(3, 0, 0), HdfvFluidRegistry.PIPE.get());
        place(host, b, HdfvFluidRegistry.TANK.get());

        // The 20 litres all go into the empty tank.
        ItemStack left = use(host, a, can("diesel", 20), true);
        assertTrue(JerryCanItem.content(left).isEmpty(), "the can emptied into the tank");
        assertEquals(20, handler(a).getFluidInTank(0).getAmount());

        tick(host, 5);
        // The pump has no power supply yet.
        assertEquals(PumpBlockEntity.State.NO_POWER, ((PumpBlockEntity) host.level.getBlockEntity(pump)).state());
        host.level.removeBlock(pump, false); // taken up, and set back on a powered cable
        // The creative power block and cable go in first, then a tick, then the pump, so the pump
        // is placed onto a powered cable.
        place(host, pump.above(2), HdfvPower.block(PowerBlock.Kind.CREATIVE_POWER));
        place(host, pump.above(), HdfvPower.CABLE.get());
        tick(host, 1);
        place(host, pump, HdfvFluidRegistry.PUMP.get());
        var be = (PumpBlockEntity) host.level.getBlockEntity(pump);
        // The pipe west of the pump has its east arm on.
        assertTrue(host.level.getBlockState(pump.offset(-1, 0, 0)).getValue(PipeBlock.PROPERTY_BY_DIRECTION.get(Direction.EAST)),
                "the pipe's arm reaches the pump");
        tick(host, 40);
        assertEquals(0, handler(a).getFluidInTank(0).getAmount(), be.state().toString());
        assertEquals(20, handler(b).getFluidInTank(0).getAmount());
        // With tank a empty, the pump reports that it has no source.
        assertEquals(PumpBlockEntity.State.NO_SOURCE, be.state());

        // An empty can used on b takes all 20 litres back.
        ItemStack got = use(host, b, new ItemStack(HdfvFluidRegistry.JERRY_CAN.get()), false);
        assertEquals(20, JerryCanItem.content(got).getAmount());
        assertEquals("diesel", HdfvFluidRegistry.id(JerryCanItem.content(got).getFluid()));
        assertTrue(handler(b).getFluidInTank(0).isEmpty());
    }

    @Test
    void theStorageTankOpensOnlyWhileFormedAndHoldsWhatItsHeightAllows() {
        BlockPos valve = new BlockPos(20, 11, 0);
        place(host, valve, HdfvFluidRegistry.TANK_VALVE.get());
        tick(host, 1);
        // The valve of an unformed tank refuses fluid, so the can keeps its 20.
        assertEquals(20, JerryCanItem.content(use(host, valve, can("kerosene", 20), false)).getAmount(), "unformed: shut");
        build(host, Structures.STORAGE_TANK, valve, 2, 3);
        use(host, valve, ItemStack.EMPTY, false);
        tick(host, 1);
        assertTrue(JerryCanItem.content(use(host, valve, can("kerosene", 20), false)).isEmpty());
        use(host, valve, ItemStack.EMPTY, false);
        // At this height the formed tank holds 36000 L.
        assertEquals("Kerosene: 20 of 36000 L", said(host));
        host.level.removeBlock(valve.below(), false); // a wall broken
        assertEquals(20, JerryCanItem.content(use(host, valve, can("kerosene", 20), false)).getAmount(), "broken: shut");
    }

    @Test
    void theLiquefierTurnsHydrogenIntoLiquidOnlyWithPower() {
        BlockPos l = new BlockPos(40, 10, 0);
        place(host, l, HdfvFluidRegistry.LIQUEFIER.get());
        IFluidHandler h = handler(l);
        // Diesel is refused; the liquefier accepts hydrogen only.
        assertEquals(0, h.fill(new FluidStack(HdfvFluidRegistry.fluid("diesel"), 100), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(500, h.fill(new FluidStack(HdfvFluidRegistry.fluid("hydrogen"), 500), IFluidHandler.FluidAction.EXECUTE));
        var be = (HydrogenLiquefierBlockEntity) host.level.getBlockEntity(l);
        tick(host, 2);
        assertEquals(HydrogenLiquefierBlockEntity.State.NO_POWER, be.state());
        place(host, l.above(), HdfvPower.block(PowerBlock.Kind.CREATIVE_POWER));
        tick(host, 40);
        assertEquals(HydrogenLiquefierBlockEntity.State.RUNNING, be.state());
        // Some of the 500 hydrogen has been used up.
        assertTrue(be.gas().getAmount() < 500);
        // The output drained is liquid hydrogen.
        FluidStack out = h.drain(1000, IFluidHandler.FluidAction.EXECUTE);
        assertEquals("liquid_hydrogen", HdfvFluidRegistry.id(out.getFluid()));
        assertTrue(out.getAmount() > 0);
        assertTrue(be.madeKg() > 0);
    }

    @Test
    void stackedTanksAreOneColumnAndEachStoreTakesOnlyItsFluids() {
        BlockPos a = new BlockPos(60, 10, 0), cylinders = a.offset(2, 0, 0);
        place(host, a, HdfvFluidRegistry.TANK.get());
        place(host, a.above(), HdfvFluidRegistry.TANK.get());
        place(host, a.above(2), HdfvFluidRegistry.CRYOGENIC_TANK.get());
        place(host, cylinders, HdfvFluidRegistry.HYDROGEN_CYLINDERS.get());
        IFluidHandler column = handler(a.above());
        // Two 1000-capacity tanks give 2000; the cryogenic tank on top is not counted.
        assertEquals(2000, column.getTankCapacity(0), "the cryogenic tank on top is a store of its own");
        assertEquals(1500, column.fill(new FluidStack(HdfvFluidRegistry.fluid("diesel"), 1500), IFluidHandler.FluidAction.EXECUTE));
        var bottom = (TankBlockEntity) host.level.getBlockEntity(a);
        var top = (TankBlockEntity) host.level.getBlockEntity(a.above());
        // Of the 1500 added, the bottom tank fills to 1000 and the top tank gets 500.
        assertEquals(1000, bottom.fluid().getAmount(), "filled from the bottom up");
        assertEquals(700, column.drain(700, IFluidHandler.FluidAction.EXECUTE).getAmount());
        // Draining 700 empties the top tank's 500, then takes 200 from the bottom tank, leaving
        // 800.
        assertEquals(0, top.fluid().getAmount(), "drained from the top down");
        assertEquals(800, bottom.fluid().getAmount());

        FluidStack gas = new FluidStack(HdfvFluidRegistry.fluid("hydrogen"), 10);
        // The cryogenic tank refuses gaseous hydrogen; the simulated fill changes nothing.
        assertEquals(0, handler(a.above(2)).fill(gas, IFluidHandler.FluidAction.SIMULATE));
        assertEquals(10, handler(cylinders).fill(gas, IFluidHandler.FluidAction.EXECUTE));
        // The cylinders refuse diesel.
        assertEquals(0, handler(cylinders).fill(new FluidStack(HdfvFluidRegistry.fluid("diesel"), 10), IFluidHandler.FluidAction.SIMULATE));
        assertEquals(100, handler(a.above(2)).fill(new FluidStack(HdfvFluidRegistry.fluid("liquid_hydrogen"), 100), IFluidHandler.FluidAction.EXECUTE));
        ItemStack can = use(host, a.above(2), new ItemStack(HdfvFluidRegistry.JERRY_CAN.get()), false);
        // The can refuses liquid hydrogen, so it comes back empty.
        assertTrue(JerryCanItem.content(can).isEmpty(), "a can takes no liquid hydrogen");
    }
}

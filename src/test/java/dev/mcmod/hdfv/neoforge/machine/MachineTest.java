/*
 * Drives the production machines of a booted example world through whole jobs. A lathe multiblock
 * is built cell by cell from its structure and powered by a creative power block beside its drive.
 * It must turn a cast valve body into the finished part, and it steps through the waiting states
 * for job, tool, power, operator and drive kind. A forging press cuts stock by weight and returns
 * the rest as bits through its top hopper face, and an assembly bench chooses among matching
 * recipes by button. Every test opens its machine with open and loads it with shiftIn, each at its
 * own spot at y -60 in the one shared world.
 */
package dev.mcmod.hdfv.neoforge.machine;

import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.PlayerHands;
import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.manufacture.Consumable;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.neoforge.design.Blueprints;
import dev.mcmod.hdfv.neoforge.machining.HdfvMachining;
import dev.mcmod.hdfv.neoforge.material.HdfvComponents;
import dev.mcmod.hdfv.neoforge.material.Stock;
import dev.mcmod.hdfv.neoforge.multiblock.HdfvMultiblocks;
import dev.mcmod.hdfv.neoforge.power.HdfvPower;
import dev.mcmod.hdfv.neoforge.power.PowerBlock;
import dev.mcmod.hdfv.part.component.Component;
import dev.mcmod.hdfv.part.component.ComponentDesign;
import dev.mcmod.hdfv.structure.Structures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import net.neoforged.neoforge.capabilities.Capabilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MachineTest {

    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
    }

    /** Builds a lathe around {@code c} (facing north, as placed by a player looking south) with this drive. */
    static BlockPos lathe(BlockPos c, ItemLike drive) {
        BlockPos at = null;
        // Walks the lathe's structure cells around c for a north facing; only the 'D' and 'b'
        // symbols place blocks here, and every other cell is left as the world has it.
        for (var cell : Structures.LATHE.cells(c.getX(), c.getY(), c.getZ(), Direction.NORTH.get2DDataValue(), 1)) {
            var pos = new BlockPos(cell.x(), cell.y(), cell.z());
            // Records each drive cell as it goes, so the position returned is that of the last 'D'
            // cell, or null if the structure has none.
            if (cell.symbol() == 'D') PlayerHands.place(host, at = pos, drive);
            if (cell.symbol() == 'b') PlayerHands.place(host, pos, HdfvMultiblocks.MEMBERS.get(Structures.LATHE_BED).get());
        }
        // The machine block goes in last, once the drive and bed members already stand around it;
        // the tests then expect formed() to be true.
        PlayerHands.place(host, c, HdfvMachines.MACHINES.get(Station.LATHE).get());
        return at;
    }

    static MachineMenu open(BlockPos c) {
        // Clearing the inventory leaves the first hotbar slot free for shiftIn and the player's
        // slots empty for anything moved out.
        host.player.getInventory().clearContent();
        // Stands the player at the block's centre on x and 2.5 blocks south of it before the
        // empty-handed use opens the screen.
        host.player.setPos(c.getX() + 0.5, c.getY(), c.getZ() + 2.5);
        PlayerHands.use(host, c, ItemStack.EMPTY, false);
        return assertInstanceOf(MachineMenu.class, host.player.containerMenu);
    }

    static void shiftIn(MachineMenu menu, ItemStack... stacks) {
        for (ItemStack s : stacks) {
            host.player.getInventory().setItem(0, s);
            // The menu's own slots come first, 1 + inputs + 2 + consumables of them, followed by
            // the 27 main-inventory slots, so this index is the first hotbar slot where the stack
            // was just put; with 1 input and 1 consumable slot it is 32. A quick move then sends
            // the stack to whichever machine slot takes it.
            PlayerHands.click(host, 1 + menu.inputs + 2 + menu.consumables + 27, ClickType.QUICK_MOVE);
        }
    }

    static final ComponentDesign VALVE = ComponentDesign.of(Component.VALVE_BODY);

    /** A cast valve body, its first step (casting) done, as it comes from the foundry. */
    static ItemStack cast() {
        // The first workpiece of the valve body's plan, started by Workpieces.start; tests feed it
        // to the lathe as its input.
        return Workpieces.start(VALVE, Workpieces.plan(VALVE).workpieces().get(0), 1);
    }

    @Test
    void aFormedLatheDrivenByItsMotorTurnsACastValveBodyIntoTheFinishedPart() {
        var c = new BlockPos(0, -60, 0);
        var drive = lathe(c, HdfvMachines.DRIVES.get(true).get());
        PlayerHands.place(host, drive.relative(Direction.NORTH), HdfvPower.POWER.get(PowerBlock.Kind.CREATIVE_POWER).get());
        var menu = open(c);
        var be = (MachineBlockEntity) host.level.getBlockEntity(c);
        assertTrue(be.formed());
        assertEquals(drive, be.drivePos());
        shiftIn(menu, Blueprints.of(VALVE), HdfvMachining.stack(Consumable.Supply.HSS_TOOL_SET, 1), cast());
        // One tick lets the lathe take up the job, and that tick already counts as the first tick
        // of work.
        host.tick();
        assertEquals(MachineBlockEntity.State.WORKING, menu.state(), () -> "missing " + menu.missingConsumable());
        int total = menu.total();
        assertTrue(total > 0);
        // t starts at 1 for the tick above and counts until the first output slot fills, capped at
        // twice the expected time; with a total of 100 the loop runs 99 more ticks and ends with t
        // equal to 100.
        int t = 1;
        for (; t < 2 * total && menu.getSlot(4).getItem().isEmpty(); t++) host.tick();
        assertEquals(total, t);
        var out = menu.getSlot(4).getItem();
        assertTrue(out.is(HdfvComponents.COMPONENTS.get(Component.VALVE_BODY).get()), out.toString());
        assertTrue(menu.getSlot(1).getItem().isEmpty());                          // the casting was used up
        var chips = menu.getSlot(5).getItem();                                    // the chips come back as bits
        // There may be no chips at all, but any that come back must be steel.
        assertTrue(chips.isEmpty() || Stock.alloy(chips) == Alloy.STEEL);
        host.tick();
        // With the casting used up, the next tick finds nothing left to make.
        assertEquals(MachineBlockEntity.State.NO_JOB, menu.state());
    }

    @Test
    void theLatheWaitsForPowerItsOperatorItsToolsAndAnElectricDriveAndStartsNothingItCannot() {
        var c = new BlockPos(0, -60, 8);
        var drive = lathe(c, HdfvMachines.DRIVES.get(true).get());
        var menu = open(c);
        shiftIn(menu, Blueprints.of(VALVE));
        host.tick();
        assertEquals(MachineBlockEntity.State.NO_JOB, menu.state());             // castings start at the foundry
        shiftIn(menu, cast());
        host.tick();
        // Job and material are present now, so the first lack reported is the cutting tools.
        assertEquals(MachineBlockEntity.State.NO_TOOL, menu.state());
        assertEquals(Consumable.CUTTING_TOOLS, menu.missingConsumable());
        shiftIn(menu, HdfvMachining.stack(Consumable.Supply.HSS_TOOL_SET, 1));
        host.tick();
        assertEquals(MachineBlockEntity.State.NO_POWER, menu.state());
        // Without power nothing advances.
        assertEquals(0, menu.progress());

        PlayerHands.place(host, drive.relative(Direction.NORTH), HdfvPower.POWER.get(PowerBlock.Kind.CREATIVE_POWER).get());
        host.tick();
        assertEquals(MachineBlockEntity.State.WORKING, menu.state());
        PlayerHands.close(host);                                                  // the operator walks off
        host.tick();
        assertEquals(MachineBlockEntity.State.NO_OPERATOR, menu.state());

        // Swaps the electric drive for the pulley drive in place; flag 3 notifies neighbours and
        // sends the change to clients.
        host.level.setBlock(drive, HdfvMachines.DRIVES.get(false).get().defaultBlockState(), 3);  // a pulley drive
        // Reopening brings the operator back, so the NO_POWER that follows comes from the drive's
        // kind alone, with the creative power block still in place.
        open(c);
        host.tick();
        var be = (MachineBlockEntity) host.level.getBlockEntity(c);
        assertFalse(be.electric());
        assertEquals(MachineBlockEntity.State.NO_POWER, be.state());            // no line shaft turns it
    }

    @Test
    void theForgingPressCutsWhatTheShaftWeighsFromWholeStockAndHandsBackTheRestAsBits() {
        var at = new BlockPos(0, -60, 16);
        PlayerHands.place(host, at.relative(Direction.WEST), HdfvPower.POWER.get(PowerBlock.Kind.CREATIVE_POWER).get());
        PlayerHands.place(host, at, HdfvMachines.MACHINES.get(Station.FORGING_PRESS).get());
        var menu = open(at);
        var shaft = ComponentDesign.of(Component.TURNED_SHAFT);
        var piece = Workpieces.plan(shaft).workpieces().get(0);
        shiftIn(menu, Blueprints.of(shaft), Stock.bits(Alloy.STEEL, 5));
        host.tick();
        assertEquals(MachineBlockEntity.State.NO_MATERIAL, menu.state());        // 5 bits are short of 6 kg
        var hopper = host.level.getCapability(Capabilities.ItemHandler.BLOCK, at, Direction.UP);  // inputs, then outputs
        // The hopper rejects a second blueprint: the whole stack of 1 comes back.
        assertEquals(1, hopper.insertItem(1, Blueprints.of(shaft), false).getCount());
        // A whole steel stock is taken in next to the 5 bits.
        assertTrue(hopper.insertItem(1, Stock.of(Alloy.STEEL, 1), false).isEmpty());
        // Nothing can be pulled out of hopper slot 0.
        assertTrue(hopper.extractItem(0, 5, false).isEmpty());
        int t = 0;
        while (menu.getSlot(4).getItem().isEmpty() && t++ < 5000) host.tick();
        // Hopper slot 3 yields the finished piece, which must be the plan's first workpiece with
        // its first step done.
        var done = Workpieces.data(hopper.extractItem(3, 64, false));
        assertEquals(piece.key(), done.key());
        assertEquals(1, done.step());
        // The 5 bits and the stock were both used up; what the cut did not need is counted with
        // the bits at the end.
        assertTrue(menu.getSlot(1).getItem().isEmpty() && menu.getSlot(2).getItem().isEmpty());
        // the next piece takes the emptied first output; its bits join the others beside it
        assertTrue(hopper.insertItem(1, Stock.of(Alloy.STEEL, 1), false).isEmpty());
        t = 0;
        while (menu.getSlot(4).getItem().isEmpty() && t++ < 5000) host.tick();
        assertEquals(piece.key(), Workpieces.data(hopper.extractItem(3, 64, false)).key());
        var left = hopper.extractItem(4, 64, false);                              // 10 + 5 + 10 bits less 6 twice
        assertEquals(Alloy.STEEL, Stock.alloy(left));
        // With stockKg rounding to 6, two cuts from 25 bits leave 25 − 12 = 13.
        assertEquals(25 - 2 * Math.round(piece.stockKg()), left.getCount());
    }

    @Test
    void theAssemblyBenchBuildsTheSelectedMatchingRecipeWhileSomeoneWorksIt() {
        var at = new BlockPos(0, -60, 24);
        PlayerHands.place(host, at, HdfvMachines.MACHINES.get(Station.ASSEMBLY_BENCH).get());
        var menu = open(at);
        host.tick();
        // Nothing is in the bench yet, so no recipe matches.
        assertEquals(MachineBlockEntity.State.NO_RECIPE, menu.state());
        shiftIn(menu, HdfvComponents.stack(Component.ELECTRICAL_STEEL, 4), HdfvComponents.stack(Component.COPPER_WIRE, 5),
                HdfvComponents.stack(Component.TURNED_SHAFT, 1), HdfvComponents.stack(Component.BALL_BEARING, 2),
                new ItemStack(HdfvPower.POWER.get(PowerBlock.Kind.ELECTRIC_MOTOR).get()),
                HdfvComponents.stack(Component.FASTENER_KIT, 1));
        host.tick();
        assertEquals(MachineBlockEntity.State.WORKING, menu.state());
        assertEquals(500, menu.total());                                          // the motor first: most parts
        PlayerHands.button(host, 1);                                              // the next recipe: the drive
        host.tick();
        assertEquals(250, menu.total());
        // Together with the tick after the recipe switch, this makes 250 ticks, the drive's full
        // time.
        for (int t = 1; t < 250; t++) host.tick();
        // The first output slot comes right after the 1 + inputs slots.
        int out = 1 + menu.inputs;
        assertTrue(menu.getSlot(out).getItem().is(HdfvMachines.DRIVES.get(true).get().asItem()));
        host.tick();                                                               // now only the motor's parts match
        assertEquals(500, menu.total());
        PlayerHands.close(host);
        host.tick();
        assertEquals(MachineBlockEntity.State.NO_OPERATOR, menu.state());
        open(at);
        // A full 500 ticks with the operator back builds the motor in the next output slot.
        for (int t = 0; t < 500; t++) host.tick();
        assertTrue(menu.getSlot(out + 1).getItem().is(HdfvPower.POWER.get(PowerBlock.Kind.ELECTRIC_MOTOR).get().asItem()));
        // Reads the slot straight from the block entity; if the block there is not a machine, the
        // -1 fails the check.
        assertEquals(1, host.level.getBlockEntity(at) instanceof MachineBlockEntity be
                ? be.items().getItem(2).getCount() : -1);                          // one wire over
    }
}

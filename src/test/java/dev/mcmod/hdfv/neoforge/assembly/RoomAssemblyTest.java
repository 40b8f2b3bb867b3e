/*
 * Drives a car factory room that room() builds once: an assembly floor with a crane rail over it,
 * stone walls, a hangar door in the east wall, the controller in the west wall, a welding station,
 * and two stores. A drilling rig's casing rack and a refinery unit's output rack serve as those
 * stores. Each test opens the controller's menu with openWithSedan, fills the stores with stock,
 * presses START and then checks what the room reports, said or took. The server's ticksPerWorkHour
 * value is found among the mod's config values and set to 2 for the whole class, then restored in
 * restore. The room is shared between tests, so the one that knocks a gap in a wall puts the stone
 * back in a finally block.
 */
package dev.mcmod.hdfv.neoforge.assembly;

import dev.mcmod.hdfv.assembly.AssemblyPlan;
import dev.mcmod.hdfv.assembly.AutoWiring;
import dev.mcmod.hdfv.assembly.Room;
import dev.mcmod.hdfv.assembly.SampleLayouts;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.PlayerHands;
import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.neoforge.machine.HdfvMachines;
import dev.mcmod.hdfv.neoforge.machine.Workpieces;
import dev.mcmod.hdfv.neoforge.material.Stock;
import dev.mcmod.hdfv.neoforge.petroleum.DrillingRigBlockEntity;
import dev.mcmod.hdfv.neoforge.petroleum.HdfvPetroleum;
import dev.mcmod.hdfv.neoforge.petroleum.HdfvRefinery;
import dev.mcmod.hdfv.neoforge.petroleum.RefineryUnitBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RoomAssemblyTest {
    static ExampleHost host;
    // Inside: x 0..6, y 100..102, z 0..4; the controller in the west wall faces east into the room.
    static final BlockPos CONTROLLER = new BlockPos(-1, 100, 2);
    /**
     * The work-pace config value, found by path in room() and set back to was after all tests.
     */
    static ModConfigSpec.IntValue pace;
    static int was;

    /**
     * Flag 3 runs block updates and sends the change to clients.
     */
    static void set(int x, int y, int z, BlockState s) { host.level.setBlock(new BlockPos(x, y, z), s, 3); }

    @BeforeAll
    static void room() throws Exception {
        host = ExampleHost.boot();
        // The floor at y 99 runs out to x 18, past the door, leaving ground for the vehicle to
        // roll onto when launched.
        for (int x = -3; x <= 18; x++) for (int z = -3; z <= 8; z++) {
            set(x, 99, z, (x >= 0 && x <= 6 && z >= 0 && z <= 4 ? HdfvAssembly.ASSEMBLY_FLOOR.get() : Blocks.STONE).defaultBlockState());
            set(x, 103, z, (x >= -1 && x <= 7 && z >= -1 && z <= 5 ? HdfvAssembly.CRANE_RAIL.get() : Blocks.AIR).defaultBlockState());
        }
        for (int y = 100; y <= 102; y++) {
            for (int x = -1; x <= 7; x++) { set(x, y, -1, Blocks.STONE.defaultBlockState()); set(x, y, 5, Blocks.STONE.defaultBlockState()); }
            for (int z = 0; z <= 4; z++) { set(-1, y, z, Blocks.STONE.defaultBlockState()); set(7, y, z, Blocks.STONE.defaultBlockState()); }
        }
        Block door = HdfvAssembly.DOORS.get("hangar_door").get();
        // A door three blocks wide and two high fills x 7, z 1 to 3; the third layer above it
        // stays stone.
        for (int y = 100; y <= 101; y++) for (int z = 1; z <= 3; z++) set(7, y, z, door.defaultBlockState().setValue(RoomDoorBlock.AXIS, Direction.Axis.Z));
        set(-1, 100, 2, HdfvAssembly.CONTROLLERS.get(Room.CAR_FACTORY).get().defaultBlockState().setValue(RoomControllerBlock.FACING, Direction.EAST));
        set(3, 100, -1, HdfvMachines.MACHINES.get(Station.WELDING_STATION).get().defaultBlockState());
        // Stores: any block entity with an item handler that is not a machine (here no vanilla chest exists):
        // a drilling rig's casing rack holds the steel, a refinery unit's output rack the bought parts.
        set(1, 100, 5, HdfvPetroleum.RIG.get().defaultBlockState());
        set(2, 100, 5, HdfvRefinery.UNIT.get().defaultBlockState());
        // The player stands inside the room, within reach of the controller, the welder and the
        // stores.
        host.player.setPos(3.5, 100, 2.5);
        // Every config value of the mod is scanned, and the last one whose path ends in
        // ticksPerWorkHour is kept.
        for (var c : host.mod.container().getConfigs())
            for (var v : c.spec().getValues().values())
                if (v.getPath().endsWith("ticksPerWorkHour")) pace = (ModConfigSpec.IntValue) v;
        was = pace.get();
        pace.set(2); // the server's pace setting: two ticks per work hour, so the ten-hour build is short
    }

    @AfterAll
    static void restore() { pace.set(was); }

    static void click(BlockPos pos) {
        // Unlike PlayerHands.use, this uses whatever the player already holds, so clicks here do
        // not replace the hand's item.
        host.player.gameMode.useItemOn(host.player, host.level, host.player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    static RoomControllerBlockEntity controller() { return (RoomControllerBlockEntity) host.level.getBlockEntity(CONTROLLER); }

    /** Opens the controller's desk and loads the sedan's sheet from the vehicle slot, as the player does. */
    static RoomMenu openWithSedan() {
        click(CONTROLLER);
        var menu = assertInstanceOf(RoomMenu.class, host.player.containerMenu);
        // Slot 8 is the vehicle slot; the sheet is loaded only when no earlier test left one
        // there.
        if (!menu.slots.get(8).hasItem()) {
            ItemStack sheet = new ItemStack(HdfvAssembly.VEHICLE_BLUEPRINT.get());
            sheet.set(HdfvAssembly.VEHICLE_LAYOUT.get(), SampleLayouts.sedan().toJsonText());
            host.player.getInventory().add(sheet);
            // The sheet is looked for from slot 9 on and moved with shift-click, which carries it
            // into the menu.
            for (int i = 9; i < menu.slots.size(); i++)
                if (menu.slots.get(i).getItem().is(HdfvAssembly.VEHICLE_BLUEPRINT.get())) PlayerHands.click(host, i, ClickType.QUICK_MOVE);
        }
        // LOAD reads the sheet in the vehicle slot into the room's layout and is handled on the
        // next tick.
        AssemblyNetwork.send(CONTROLLER, RoomControllerBlockEntity.Edit.of(RoomControllerBlockEntity.Op.LOAD));
        host.tick();
        return menu;
    }

    /** Fills the room's stores: 64 steel ingots in the rig's casing rack, and the bought parts in the unit's rack if asked. */
    static RefineryUnitBlockEntity stock(boolean parts) {
        var unit = (RefineryUnitBlockEntity) host.level.getBlockEntity(new BlockPos(2, 100, 5));
        var rig = (DrillingRigBlockEntity) host.level.getBlockEntity(new BlockPos(1, 100, 5));
        AssemblyPlan p = controller().plan();
        // The unit's slots 0 to 3 get one part per plan part while parts is set and are emptied
        // otherwise, overwriting anything an earlier test left.
        for (int i = 0; i < 4; i++)
            unit.output().setStackInSlot(i, parts && i < p.parts().size() ? Workpieces.part(p.parts().get(i).design()) : ItemStack.EMPTY);
        // The whole casing rack is emptied before one stack of 64 steel goes into slot 0, so
        // counts can be checked against 64.
        for (int i = 0; i < rig.casing().getSlots(); i++) rig.casing().setStackInSlot(i, ItemStack.EMPTY);
        rig.casing().insertItem(0, Stock.of(Alloy.STEEL, 64), false);
        return unit;
    }

    static String lastSaid() {
        var m = host.player.messages();
        // The newest chat line sent to the player.
        return m.get(m.size() - 1).getString();
    }

    @Test
    void aBuildWaitsForWhatTheStoresLackAndTakesNothingMeanwhile() {
        openWithSedan();
        stock(false);
        // The unit holds no parts, so START is refused with the missing message.
        PlayerHands.button(host, RoomMenu.START);
        assertTrue(lastSaid().startsWith(net.minecraft.network.chat.Component.translatable("hdfv.build.missing").getString()), lastSaid());
        assertNull(controller().vehicle());
        var rig = (DrillingRigBlockEntity) host.level.getBlockEntity(new BlockPos(1, 100, 5));
        // The steel is still 64, so nothing was taken by the refused build.
        assertEquals(64, rig.casing().getStackInSlot(0).getCount());
    }

    @Test
    void anOpenRoomSaysWhereItLeaksAndEditsNeedTheDeskOpen() {
        // The top corner of the east wall, next to the door, opened to the outside.
        var gap = new BlockPos(7, 102, 4);
        set(7, 102, 4, Blocks.AIR.defaultBlockState());
        try {
            openWithSedan();
            var be = controller();
            assertFalse(be.report().getBoolean("Closed"));
            assertEquals(List.of("open"), be.problemKeys());
            int[] leak = be.report().getIntArray("Leak");
            // The reported leak must lie more than 64 blocks from the controller horizontally, or
            // more than 32 vertically.
            assertTrue(Math.abs(leak[0] - CONTROLLER.getX()) > 64 || Math.abs(leak[2] - CONTROLLER.getZ()) > 64
                    || Math.abs(leak[1] - CONTROLLER.getY()) > 32, java.util.Arrays.toString(leak));
            PlayerHands.button(host, RoomMenu.START);
            assertEquals(net.minecraft.network.chat.Component.translatable("hdfv.build.room").getString(), lastSaid());
            assertNull(be.vehicle());

            PlayerHands.close(host);
            // Sent after the screen is closed, CLEAR leaves the layout with its five parts.
            AssemblyNetwork.send(CONTROLLER, RoomControllerBlockEntity.Edit.of(RoomControllerBlockEntity.Op.CLEAR));
            host.tick();
            assertEquals(5, be.layout().parts().size());
        } finally {
            // Restores the wall even when an assertion fails, so later tests get a closed room.
            host.level.setBlock(gap, Blocks.STONE.defaultBlockState(), 3);
        }
    }

    @Test
    void aClosedRoomBuildsTheBlueprintsVehicleFromItsStoresAndRollsItOut() {
        openWithSedan();
        var be = controller();
        assertTrue(be.report().getBoolean("Closed"));
        assertEquals(List.of(), be.problemKeys());
        assertEquals(5, be.layout().parts().size());

        var unit = stock(true);
        var rig = (DrillingRigBlockEntity) host.level.getBlockEntity(new BlockPos(1, 100, 5));
        // START takes stock at once and creates the vehicle unassembled; the parts slot is empty
        // straight after.
        PlayerHands.button(host, RoomMenu.START);
        var v = be.vehicle();
        assertNotNull(v);
        assertFalse(v.assembled());
        assertTrue(unit.output().getStackInSlot(0).isEmpty());
        assertEquals(6, rig.casing().getStackInSlot(0).getCount()); // 58 ingots taken, 3 bits of change back

        // Using the welding station puts the player on as the crew.
        click(new BlockPos(3, 100, -1)); // a welder at the station is the crew
        // Waits at most 400 ticks; at two ticks per work hour the build is expected to finish well
        // within this.
        for (int i = 0; i < 400 && !be.finished(); i++) host.tick();
        assertTrue(v.assembled());
        click(CONTROLLER);
        // LAUNCH is pressed from the reopened desk, and ticking continues until the room has no
        // vehicle left in it.
        PlayerHands.button(host, RoomMenu.LAUNCH);
        for (int i = 0; i < 100 && be.building != null; i++) host.tick();
        // Past x 8, the vehicle has gone through the door at x 7.
        assertTrue(v.getX() > 8);
    }
}

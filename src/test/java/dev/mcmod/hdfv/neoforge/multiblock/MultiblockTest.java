/*
 * Checks the lathe multiblock in a booted example host. The test places the drive and beds from
 * the lathe pattern turned east, places the controller last, and right-clicks it to form the
 * structure. It then breaks a bed and checks that every claim is released and that the controller
 * falls back to not formed. Finally it shows that a wrong member keeps the lathe unformed, while
 * the right member is picked up by the periodic rescan with no click. One host is booted once, and
 * the helpers read chat and block state from it.
 */
package dev.mcmod.hdfv.neoforge.multiblock;

import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.PlayerHands;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.neoforge.machine.HdfvMachines;
import dev.mcmod.hdfv.neoforge.machine.MachineBlock;
import dev.mcmod.hdfv.neoforge.machine.MachineBlockEntity;
import dev.mcmod.hdfv.structure.Structures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MultiblockTest {

    /**
     * Booted once for the class; its level and player persist between tests, so state left by one
     * test stays in the world.
     */
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
    }

    /**
     * The last text the host's player was told, read through PlayerHands.
     */
    static String said() {
        return PlayerHands.said(host);
    }

    /**
     * Reads the FORMED property of a member block; call it only where a member stands, since a
     * state without that property has no value to read.
     */
    static boolean formed(BlockPos pos) {
        return host.level.getBlockState(pos).getValue(MemberBlock.FORMED);
    }

    @Test
    void aLatheBuiltFacingEastIsRecognisedClaimsItsMembersAndLetsGoWhenOneIsBroken() {
        // The controller's position; the pattern's cells are laid out around it.
        var c = new BlockPos(0, -60, 0);
        BlockPos drive = null;
        List<BlockPos> beds = new ArrayList<>();
        // Each cell carries a symbol: 'D' marks the drive and 'b' each bed, and every other symbol
        // is skipped. The pattern is turned by east's 2D data value, and the last argument is
        // passed as given.
        for (var cell : Structures.LATHE.cells(c.getX(), c.getY(), c.getZ(), Direction.EAST.get2DDataValue(), 1)) {
            var pos = new BlockPos(cell.x(), cell.y(), cell.z());
            // The drive's position is kept in the same expression, so the right-clicks further
            // down reach it.
            if (cell.symbol() == 'D') PlayerHands.place(host, drive = pos, HdfvMachines.DRIVES.get(true).get());
            if (cell.symbol() == 'b') PlayerHands.place(host, pos, HdfvMultiblocks.MEMBERS.get(Structures.LATHE_BED).get());
            if (cell.symbol() == 'b') beds.add(pos);
        }
        PlayerHands.place(host, c, HdfvMachines.MACHINES.get(Station.LATHE).get());
        // A freshly placed controller faces north, not the shape's east, so placing it does not
        // form the lathe.
        assertEquals(Direction.NORTH, host.level.getBlockState(c).getValue(MachineBlock.FACING));
        // Unformed, the drive reports that it stands alone.
        PlayerHands.use(host, drive, ItemStack.EMPTY, false);
        assertEquals(Component.translatable("hdfv.drive.alone").getString(), said());

        PlayerHands.use(host, c, ItemStack.EMPTY, false);                          // the right-click checks the shape
        var be = (MachineBlockEntity) host.level.getBlockEntity(c);
        assertTrue(be.formed());
        assertEquals(Direction.EAST, host.level.getBlockState(c).getValue(MachineBlock.FACING));  // turned to the shape
        // Every bed is marked formed and resolves back to this controller.
        for (var bed : beds) {
            assertTrue(formed(bed));
            assertEquals(c, Multiblocks.controllerOf(host.level, bed));
        }
        // Once formed, the drive names the controller's display name and the electric kind.
        PlayerHands.use(host, drive, ItemStack.EMPTY, false);
        assertEquals(Component.translatable("hdfv.drive.drives", be.getDisplayName(),
                Component.translatable("hdfv.drive.electric")).getString(), said());
        // be.formed() is true at once, but the controller's FORMED block property only shows after
        // a tick.
        host.tick();
        assertTrue(host.level.getBlockState(c).getValue(MachineBlock.FORMED));

        // Flag 3 updates neighbours and sends the change to clients. Breaking one bed clears the
        // entity's formed flag and the other bed's claim at once, while the NOT_FORMED state and
        // block property follow on the next tick.
        host.level.setBlock(beds.get(0), Blocks.AIR.defaultBlockState(), 3);      // a bed broken
        assertFalse(be.formed());
        assertFalse(formed(beds.get(1)));
        assertNull(Multiblocks.controllerOf(host.level, beds.get(1)));
        host.tick();
        assertEquals(MachineBlockEntity.State.NOT_FORMED, be.state());
        assertFalse(host.level.getBlockState(c).getValue(MachineBlock.FORMED));

        // The cell is air at this point, so a guard member can be placed where a bed belongs.
        PlayerHands.place(host, beds.get(0), HdfvMultiblocks.MEMBERS.get(Structures.GUARD).get());  // the wrong member
        // Runs CHECK_TICKS + 1 ticks, which spans a full check period, so a rescan happens and
        // still finds the shape wrong.
        for (int t = 0; t <= Multiblock.CHECK_TICKS; t++) host.tick();
        assertFalse(be.formed());
        // The guard is cleared first, so the bed goes into an empty cell.
        host.level.setBlock(beds.get(0), Blocks.AIR.defaultBlockState(), 3);
        PlayerHands.place(host, beds.get(0), HdfvMultiblocks.MEMBERS.get(Structures.LATHE_BED).get());
        for (int t = 0; t <= Multiblock.CHECK_TICKS; t++) host.tick();          // rescanned without a click
        assertTrue(be.formed());
        // The rescan claims both beds again, including the one put back.
        assertTrue(formed(beds.get(0)) && formed(beds.get(1)));
    }
}

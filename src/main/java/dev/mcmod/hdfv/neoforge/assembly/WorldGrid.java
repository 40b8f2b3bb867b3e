/*
 * Sorts each block position into a RoomScan cell kind by reading the level's block state. The
 * tests run in a fixed order and the first match wins. A waterlogged block therefore reads as
 * water before its own type is checked, and anything unmatched falls to air or wall by its
 * collision shape.
 */
package dev.mcmod.hdfv.neoforge.assembly;

import dev.mcmod.hdfv.assembly.RoomScan;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.neoforge.machine.HdfvMachines;
import dev.mcmod.hdfv.neoforge.machine.MachineBlock;
import dev.mcmod.hdfv.neoforge.paint.PaintBoothBlock;
import dev.mcmod.hdfv.neoforge.refit.RefitShopBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * The room scan's view of the level: each position classified from the block that is there.
 * Unloaded positions read as air.
 */
public record WorldGrid(Level level) implements RoomScan.Grid {
    @Override public RoomScan.Cell at(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        // Unloaded positions are never read; they count as AIR, so the scan sees no wall there.
        if (!level.isLoaded(pos)) return RoomScan.Cell.AIR;

        BlockState state = level.getBlockState(pos);
        // The test is on the fluid state, so a waterlogged floor or slipway block reports WATER
        // rather than its own kind.
        if (state.getFluidState().is(FluidTags.WATER)) return RoomScan.Cell.WATER;

        Block block = state.getBlock();
        if (block == HdfvAssembly.ASSEMBLY_FLOOR.get()) return RoomScan.Cell.FLOOR;
        if (block == HdfvAssembly.SLIPWAY.get()) return RoomScan.Cell.SLIPWAY;
        if (block == HdfvAssembly.CRANE_RAIL.get()) return RoomScan.Cell.CRANE;
        if (block instanceof RoomDoorBlock) return RoomScan.Cell.DOOR;
        // The room controller, paint booth and refit shop all report CONTROLLER, so the scan
        // cannot tell them apart.
        if (block instanceof RoomControllerBlock || block instanceof PaintBoothBlock
            || block instanceof RefitShopBlock) return RoomScan.Cell.CONTROLLER;
        // Of the machines, only the welding station has its own cell. Other MachineBlocks are kept
        // out of storage below and fall through to the collision test.
        if (block == HdfvMachines.MACHINES
                .get(Station.WELDING_STATION).get()) return RoomScan.Cell.WELDING_STATION;
        // Any non-machine block entity that offers an item handler counts as storage.
        if (state.hasBlockEntity() && !(block instanceof MachineBlock)
                && level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) != null)
            return RoomScan.Cell.STORAGE;

        // A block with an empty collision shape counts as AIR; any block with a shape counts as a
        // WALL.
        return state.getCollisionShape(level, pos).isEmpty() ? RoomScan.Cell.AIR : RoomScan.Cell.WALL;
    }
}

// Stand-in for Minecraft's LevelAccessor: a LevelReader that can also change blocks and schedule block ticks.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean moving);

    void scheduleTick(BlockPos pos, Block block, int delay);

    long getGameTime();

    MinecraftServer getServer();
}

// Stand-in for Minecraft's LevelReader: a BlockGetter that also knows which chunks are loaded and the sea level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    boolean hasChunk(int chunkX, int chunkZ);

    default boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos.getY()) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    int getHeight(Heightmap.Types type, int x, int z);

    int getSeaLevel();

    boolean isClientSide();
}

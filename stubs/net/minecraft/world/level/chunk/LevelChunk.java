// Stand-in for Minecraft's LevelChunk: a 16x16 column of a level, as a view onto the level's blocks.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    /** The block entities inside this chunk, by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        // A new map each call; Minecraft returns the chunk's own live map.
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : level.blockEntities()) {
            BlockPos p = be.getBlockPos();
            if (p.getX() >> 4 == chunkPos.x && p.getZ() >> 4 == chunkPos.z) out.put(p, be);
        }
        return out;
    }

    /** The y of the highest block the height map counts, at chunk-local x and z. */
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        return level.getHeight(type, chunkPos.getMinBlockX() + (localX & 15), chunkPos.getMinBlockZ() + (localZ & 15)) - 1;
    }
}

// Stand-in for Minecraft's LevelRenderer: the packed light at a position. There is no light engine, so the
// light is worked out plainly: full sky light where only air lies above, block light from the brightest
// emitter at or next to the position, one level lost per block of distance.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class LevelRenderer {
    private LevelRenderer() {}

    /** Packed as the lightmap reads it: block light in bits 4-7, sky light in bits 20-23. */
    public static int getLightColor(Level level, BlockPos pos) {
        int sky = 15;
        for (int y = pos.getY() + 1; y < level.getMaxBuildHeight(); y++) {
            // Any non-air block shades fully here, glass too; Minecraft lets light through.
            if (!level.getBlockState(new BlockPos(pos.getX(), y, pos.getZ())).isAir()) {
                sky = 0;
                break;
            }
        }
        int block = level.getBlockState(pos).getLightEmission();
        for (Direction d : Direction.values())
            block = Math.max(block, level.getBlockState(pos.relative(d)).getLightEmission() - 1);
        return block << 4 | sky << 20;
    }
}

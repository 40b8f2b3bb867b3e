// Stand-in for Minecraft's WorldGenLevel: what world generation may touch, plus the seed and the level behind it.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelAccessor {
    long getSeed();

    ServerLevel getLevel();
}

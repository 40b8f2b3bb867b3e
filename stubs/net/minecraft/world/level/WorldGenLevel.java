// Stand-in for Minecraft's WorldGenLevel: what world generation may touch, plus the seed and the level behind it.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public interface WorldGenLevel extends LevelAccessor {
    long getSeed();

    ServerLevel getLevel();

    boolean addFreshEntity(Entity entity);
}

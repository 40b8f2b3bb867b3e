// Stand-in for Minecraft's ChunkGenerator: what a world's terrain and biomes are, column by column.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) { this.biomeSource = biomeSource; }

    public BiomeSource getBiomeSource() { return biomeSource; }

    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights, RandomState random);

    public abstract int getSeaLevel();
}

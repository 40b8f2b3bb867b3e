// Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain from a density field, filled with fluid below sea level.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomes, Holder<NoiseGeneratorSettings> settings) {
        super(biomes);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }

    /** Solid where the final density is positive above the threshold, fluid up to sea level, air above. */
    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights, RandomState random) {
        NoiseGeneratorSettings s = settings.value();
        int minY = Math.max(s.noiseSettings().minY(), heights.getMinBuildHeight());
        int maxY = Math.min(s.noiseSettings().minY() + s.noiseSettings().height(), heights.getMaxBuildHeight());
        BlockState[] column = new BlockState[Math.max(0, maxY - minY)];
        for (int y = minY; y < maxY; y++) {
            // This stub samples finalDensity one block at a time, with a fixed cut-off and a flat
            // sea level. Minecraft's generator uses a noise chunk with aquifers, so its columns
            // can differ.
            double d = random.router().finalDensity().compute(new DensityFunction.SinglePointContext(x, y, z));
            column[y - minY] = d > 0.390625 ? s.defaultBlock() : y < s.seaLevel() ? s.defaultFluid() : Blocks.AIR.defaultBlockState();
        }
        return new NoiseColumn(minY, column);
    }

    @Override
    public int getSeaLevel() { return settings.value().seaLevel(); }
}

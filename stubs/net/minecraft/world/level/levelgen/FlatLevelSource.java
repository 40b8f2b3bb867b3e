// Stand-in for Minecraft's FlatLevelSource: a superflat world, the same layers in every column.
package net.minecraft.world.level.levelgen;

import java.util.List;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class FlatLevelSource extends ChunkGenerator {
    private final List<BlockState> layers;

    /** Layers from the bottom of the world up. */
    public FlatLevelSource(BiomeSource biomes, List<BlockState> layers) {
        super(biomes);
        this.layers = List.copyOf(layers);
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heights, RandomState random) {
        BlockState[] column = new BlockState[heights.getHeight()];
        for (int i = 0; i < column.length; i++) column[i] = i < layers.size() ? layers.get(i) : Blocks.AIR.defaultBlockState();
        return new NoiseColumn(heights.getMinBuildHeight(), column);
    }

    /** Vanilla flat worlds sit their sea level at the bottom of the world. */
    @Override
    public int getSeaLevel() { return -63; }
}

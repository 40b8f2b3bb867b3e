// Stand-in for Minecraft's ConfiguredFeature: a feature with the configuration a data pack gives it.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public record ConfiguredFeature<FC extends FeatureConfiguration, F extends Feature<FC>>(F feature, FC config) {
    /** Places the feature at the origin; returns whether anything was placed. */
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // No write check on the origin first, unlike Minecraft's.
        return feature.place(new FeaturePlaceContext<>(level, generator, random, origin, config));
    }
}

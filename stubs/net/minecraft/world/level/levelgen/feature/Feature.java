// Stand-in for Minecraft's Feature: something world generation places, configured by FC.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configurationCodec;

    public Feature(Codec<FC> configurationCodec) { this.configurationCodec = configurationCodec; }

    /** How a configured feature's config is read from a data pack. */
    public Codec<FC> configurationCodec() { return configurationCodec; }

    /** Places the feature; returns whether anything was placed. */
    public abstract boolean place(FeaturePlaceContext<FC> context);
}

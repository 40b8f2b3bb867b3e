// Stand-in for Minecraft's NoiseGeneratorSettings: noise terrain's range, solid and fluid blocks and sea level.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid, int seaLevel) {}

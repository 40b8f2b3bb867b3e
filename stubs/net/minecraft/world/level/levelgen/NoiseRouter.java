// Stand-in for Minecraft's NoiseRouter: the density functions terrain generation uses.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction initialDensityWithoutJaggedness, DensityFunction finalDensity) {}

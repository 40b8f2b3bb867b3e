// Stand-in for Minecraft's NoiseSettings: the vertical range noise terrain fills.
package net.minecraft.world.level.levelgen;

public record NoiseSettings(int minY, int height) {}

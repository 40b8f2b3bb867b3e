// Stand-in for Minecraft's Structure: a generated structure and the biomes it may appear in.
package net.minecraft.world.level.levelgen.structure;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public record Structure(Set<Holder<Biome>> biomes) {}

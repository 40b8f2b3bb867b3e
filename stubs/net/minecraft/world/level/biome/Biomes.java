// Stand-in for Minecraft's Biomes: the keys of the game's own biomes, each registered with its climate on first use
// (the game's biomes are in the biome registry before any data pack is read).
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = register("plains", 0.8F);

    private Biomes() {}

    private static ResourceKey<Biome> register(String name, float temperature) {
        ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
        BuiltInRegistries.<Biome>registry(Registries.BIOME).register(key, new Biome(temperature));
        return key;
    }
}

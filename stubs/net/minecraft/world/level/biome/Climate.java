// Stand-in for Minecraft's Climate: the sampler biome sources ask for climate at a point.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    /** Samples climate noise; seeded from the world. */
    public record Sampler(long seed) {}
}

// Stand-in for Minecraft's RandomState: the seeded noises of a world; here a smooth seeded terrain height field.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final long seed;
    private final NoiseRouter router;
    private final Climate.Sampler sampler;

    public RandomState(long seed) {
        this.seed = seed;
        // A fixed seeded formula, unlike Minecraft's router built from noise settings.
        DensityFunction density = c -> (surface(c.blockX(), c.blockZ()) - c.blockY()) / 24.0 + 0.390625;
        this.router = new NoiseRouter(density, density);
        this.sampler = new Climate.Sampler(seed);
    }

    /** Rolling ground near y 64: three seeded sine waves of 800, 300 and 90 blocks. */
    private double surface(int x, int z) {
        double p1 = (seed & 0xFFFF) / 65536.0 * 2 * Math.PI, p2 = (seed >>> 16 & 0xFFFF) / 65536.0 * 2 * Math.PI;
        return 68 + 12 * Math.sin(x / 800.0 * 2 * Math.PI + p1) * Math.cos(z / 800.0 * 2 * Math.PI + p2)
            + 5 * Math.sin((x + z) / 300.0 * 2 * Math.PI + p2) + 2 * Math.cos((x - z) / 90.0 * 2 * Math.PI + p1);
    }

    public NoiseRouter router() { return router; }
    public Climate.Sampler sampler() { return sampler; }
}

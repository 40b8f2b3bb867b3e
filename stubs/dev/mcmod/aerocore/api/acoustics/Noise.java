// Stand-in for aerocore's Noise: a seeded random source (xorshift64*) for synthesis.
package dev.mcmod.aerocore.api.acoustics;

public final class Noise {
    private long s;

    public Noise(long seed) {
        s = seed ^ 0x9E3779B97F4A7C15L;
        if (s == 0) s = 1;
        for (int i = 0; i < 4; i++) next();
    }

    private long next() {
        s ^= s >>> 12;
        s ^= s << 25;
        s ^= s >>> 27;
        return s * 0x2545F4914F6CDD1DL;
    }

    /** Uniform in [0, 1). */
    public double uniform() { return (next() >>> 11) * 0x1.0p-53; }

    /** White noise, uniform in [-1, 1). */
    public double white() { return 2 * uniform() - 1; }

    /** True with probability {@code p}. */
    public boolean chance(double p) { return uniform() < p; }
}

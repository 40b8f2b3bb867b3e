// Stand-in for aerocore's SonicBoom: the N-wave of a supersonic body after Carlson's simplified method, and
// its waveform with finite shock rise times.
package dev.mcmod.aerocore.api.acoustics;

public final class SonicBoom {
    private SonicBoom() {}

    /** An N-wave: peak overpressure and duration. */
    public record NWave(double overpressurePa, double durationS) {}

    /** Carlson: Δp = Kr √(pv pg) (M²-1)^(1/8) h^(-3/4) l^(3/4) Ks, Δt = 3.42/a · M / (M²-1)^(3/8) · h^(1/4) l^(3/4) Ks,
     *  for a body of length l at Mach M, h away, pressures at the vehicle and the ground, sound speed a, shape factor
     *  Ks and reflection factor Kr. No boom below Mach 1. */
    public static NWave nWave(double lengthM, double mach, double distanceM, double vehiclePa, double groundPa,
                              double soundMps, double shapeFactor, double reflection) {
        if (!(mach > 1.0) || !(lengthM > 0)) return new NWave(0, 0);
        double beta = mach * mach - 1, h = Math.max(1, distanceM), l34 = Math.pow(lengthM, 0.75);
        double dp = reflection * Math.sqrt(vehiclePa * groundPa) * Math.pow(beta, 0.125) * Math.pow(h, -0.75) * l34
                * shapeFactor;
        double dt = 3.42 / Math.max(1, soundMps) * mach / Math.pow(beta, 0.375) * Math.pow(h, 0.25) * l34 * shapeFactor;
        return new NWave(dp, dt);
    }

    /** The N-wave at 44.1 kHz, times {@code scale}: a shock rising to +Δp over {@code riseS}, the linear fall to -Δp,
     *  and the closing shock back to zero over the same rise. */
    public static float[] samples(NWave wave, double riseS, double scale) {
        double rise = Math.max(1 / Voice.RATE, riseS), dur = Math.max(0, wave.durationS());
        int n = (int) Math.ceil((dur + 2 * rise) * Voice.RATE);
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            double t = i / Voice.RATE, p;
            if (t < rise) p = t / rise; // front shock
            else if (t < rise + dur) p = 1 - 2 * (t - rise) / Math.max(1e-9, dur); // expansion
            else p = -1 + (t - rise - dur) / rise; // rear shock
            out[i] = (float) (scale * wave.overpressurePa() * Math.clamp(p, -1, 1));
        }
        return out;
    }
}

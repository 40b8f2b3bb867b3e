// Stand-in for aerocore's Loudness: playback gain from a heard level, following loudness in sones.
package dev.mcmod.aerocore.api.acoustics;

public final class Loudness {
    private Loudness() {}

    /** The heard level that plays at full scale, dB. */
    public static final double FULL_SCALE_DB = 110.0;

    /** Gain for a heard level: its loudness relative to full scale (loudness doubles every 10 dB), at most 1. */
    public static double gain(double levelDb) {
        if (!(levelDb > 0)) return 0;
        return Math.min(1.0, Math.pow(2.0, (levelDb - FULL_SCALE_DB) / 10.0));
    }
}

package dev.mcmod.hdfv.airport;

/** Wake turbulence category, judged by mass. */
public enum WakeCategory {
    LIGHT, MEDIUM, HEAVY;

    /** Light up to 7000 kg, heavy from 136000 kg, medium in between. */
    public static WakeCategory of(double massKg) {
        // Exactly 7000 kg is LIGHT; exactly 136000 kg is HEAVY.
        if (massKg > 7_000.0) {
            return massKg < 136_000.0 ? MEDIUM : HEAVY;
        }
        return LIGHT;
    }
}

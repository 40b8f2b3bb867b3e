// Stand-in for aerocore's Horn: a car, truck or ship horn -- buzzing diaphragm tones through the horn's formant.
package dev.mcmod.aerocore.api.acoustics;

public final class Horn implements Voice {

    public enum Kind { CAR, TRUCK, SHIP }

    /** The horn: kind, its tones, sound power while sounding (dB re 1 pW) and seed. */
    public record Spec(Kind kind, double[] hz, double powerDb, long seed) {}

    /** A car's twin electric horn: 110 dB at 2 m. */
    public static Spec car(long seed) {
        return new Spec(Kind.CAR, new double[]{420, 500}, 110 + 6 + 11, seed);
    }

    /** A truck's three-trumpet air horn: 115 dB at 2 m. */
    public static Spec truck(long seed) {
        return new Spec(Kind.TRUCK, new double[]{311, 370, 466}, 115 + 6 + 11, seed);
    }

    /** A ship's whistle by length, after the collision regulations: the tone falls from some 400 Hz at 20 m to
     *  130 Hz at 200 m, the level at 1 m rises from 130 to 143 dB. */
    public static Spec ship(double lengthM, long seed) {
        double l = Math.clamp(lengthM, 5, 400);
        double hz = 130 * Math.sqrt(200 / l);
        double at1m = 130 + 13 * Math.clamp(Math.log10(l / 20), 0, 1);
        return new Spec(Kind.SHIP, new double[]{hz}, at1m + 11, seed);
    }

    public static double soundPowerDb(Spec spec, boolean on) {
        return on ? spec.powerDb() : -100;
    }

    private final Spec spec;
    private final Noise noise;
    private final double[] phase;
    private final Filters.Svf formant;
    private volatile boolean on;
    private double env;

    public Horn(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
        this.phase = new double[spec.hz().length];
        this.formant = new Filters.Svf(spec.hz().length == 0 ? 500 : 2.5 * spec.hz()[0], 1.2);
    }

    public void sound(boolean on) { this.on = on; }

    @Override
    public void render(float[] out, int offset, int n) {
        double attack = spec.kind() == Kind.SHIP ? 0.0002 : 0.002;
        for (int i = 0; i < n; i++) {
            env += ((on ? 1 : 0) - env) * attack;
            double y = 0;
            for (int k = 0; k < phase.length; k++) {
                phase[k] = (phase[k] + spec.hz()[k] * (1 + 0.002 * noise.white()) / RATE) % 1.0;
                double saw = 2 * phase[k] - 1; // the diaphragm slaps: a buzzy, harmonic-rich wave
                y += Math.tanh(3 * saw) + 0.3 * Math.sin(2 * Math.PI * phase[k]);
            }
            y /= Math.max(1, phase.length);
            out[offset + i] = (float) (0.4 * env * (0.6 * y + 1.5 * formant.process(y)));
        }
    }
}

// Stand-in for aerocore's TyreNoise: a rolling tyre -- tread block impacts at v / pitch, rolling noise growing
// as 30 log10 v, wet hiss, gravel crunch, and squeal when it slides on a hard surface.
package dev.mcmod.aerocore.api.acoustics;

public final class TyreNoise implements Voice {

    /** Tread patterns: block pitch along the circumference (0 for ribs and slicks) and level offset, dB. */
    public enum Tread {
        ROAD(0.030, 0), WINTER(0.025, 2), PERFORMANCE(0.035, 1), ALL_TERRAIN(0.050, 4), MUD_TERRAIN(0.090, 8),
        AIRCRAFT_RIB(0, -1), SLICK(0, -2);

        final double pitchM, offsetDb;

        Tread(double pitchM, double offsetDb) {
            this.pitchM = pitchM;
            this.offsetDb = offsetDb;
        }
    }

    public record Spec(Tread tread, double radiusM, double widthM, long seed) {}

    /** Speed over the ground, the tread's slip speed over it (m/s), load and rated load (N), the surface, wet and
     *  locked. */
    public record State(double speedMps, double slip, double loadN, double ratedN, Surface surface, boolean wet,
                        boolean locked) {
        public static final State STILL = new State(0, 0, 0, 1, Surface.OPEN, false, false);
    }

    /** How hard the tyre slides: its slip (slip speed over speed), or full when locked; squeal only on hard surfaces. */
    static double squeal(State st) {
        double slip = Math.abs(st.slip()) / Math.max(Math.abs(st.speedMps()), 1);
        double slide = st.locked() ? 1 : Math.clamp((slip - 0.08) / 0.3, 0, 1);
        return slide * (st.surface() == null ? 1 : st.surface().hardness());
    }

    /** Rolling power level 78 + 30 log10(v / 70 km/h) per tyre, with tread, width, load, surface and wet terms; the
     *  squeal adds up to 105 dB. */
    public static double soundPowerDb(Spec spec, State st) {
        double v = Math.abs(st.speedMps());
        if (v < 0.1 || st.loadN() <= 0) return -100;
        Surface s = st.surface() == null ? Surface.ROCK : st.surface();
        double rolling = 78 + 30 * Math.log10(v * 3.6 / 70) + spec.tread().offsetDb
                + 10 * Math.log10(Math.max(0.05, spec.widthM()) / 0.2)
                + 2 * Math.log10(Math.max(0.05, st.loadN() / Math.max(1, st.ratedN())))
                + 10 * (s.roughness() - 0.35) + (st.wet() ? 4 : 0);
        double sq = squeal(st);
        double squealDb = 105 + 10 * Math.log10(Math.max(1e-6, sq)) + 10 * Math.log10(Math.min(1, v / 10 + 0.1));
        return 10 * Math.log10(Math.pow(10, rolling / 10) + (sq > 0 ? Math.pow(10, squealDb / 10) : 0));
    }

    private final Spec spec;
    private final Noise noise;
    private final Filters.Svf roll = new Filters.Svf(900, 0.6), hiss = new Filters.Svf(6000, 0.5),
            block = new Filters.Svf(1000, 3);
    private volatile State state = State.STILL;
    private double level, blockPhase, squealPhase, vibrato, crunch;

    public TyreNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
    }

    public void set(State state) { this.state = state; }

    @Override
    public void render(float[] out, int offset, int n) {
        State st = state;
        double v = Math.abs(st.speedMps());
        Surface s = st.surface() == null ? Surface.ROCK : st.surface();
        double target = st.loadN() > 0 ? Math.min(1, v / 5) : 0;
        double blockHz = spec.tread().pitchM > 0 ? v / spec.tread().pitchM : 0;
        block.tune(Math.max(50, blockHz), 3);
        double sq = squeal(st);
        double squealHz = 900 + 300 * Math.min(1, spec.widthM() / 0.3); // the tread's stick-slip resonance
        for (int i = 0; i < n; i++) {
            level += (target - level) * 0.001;
            double w = noise.white();
            double y = roll.process(w);
            if (blockHz > 0) { // each block striking the road, with some jitter in the pitch sequence
                blockPhase += blockHz * (1 + 0.15 * noise.white()) / RATE;
                double hit = 0;
                if (blockPhase >= 1) { blockPhase -= 1; hit = 1; }
                y += 0.8 * block.process(hit + 0.05 * w);
            }
            if (st.wet()) y += 0.6 * hiss.process(w);
            if (s.roughness() > 0.5) { // stones: random cracks
                if (noise.chance(s.roughness() * v * 20 / RATE)) crunch = 1;
                crunch *= 0.97;
                y += 0.5 * crunch * w;
            }
            if (sq > 0) {
                vibrato += (noise.white() - vibrato) * 0.001;
                squealPhase = (squealPhase + squealHz * (1 + 0.2 * vibrato) / RATE) % 1.0;
                y += 1.2 * sq * Math.sin(2 * Math.PI * squealPhase);
            }
            out[offset + i] = (float) (0.5 * level * y);
        }
    }
}

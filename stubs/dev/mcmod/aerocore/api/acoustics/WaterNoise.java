// Stand-in for aerocore's WaterNoise: a hull in water -- bow wash and wake growing with speed, spray hiss,
// and slams on entry that are harder the flatter the hull (impact pressure ~ 1 / tan deadrise).
package dev.mcmod.aerocore.api.acoustics;

public final class WaterNoise implements Voice {

    /** Hull beam, deadrise angle (degrees) and seed. */
    public record Spec(double beamM, double deadriseDeg, long seed) {}

    /** Speed through the water, wake speed, spray share (0..1) and immersion (0 dry .. 1 wet). */
    public record State(double speedMps, double wakeMps, double spray, double wet) {}

    /** Wash power 1e-10 ρw v³ b², plus a spray share of it. */
    public static double soundPowerDb(Spec spec, State state) {
        double v = Math.abs(state.speedMps()), wake = Math.abs(state.wakeMps());
        double wash = 1e-10 * 1000 * (v * v * v + 0.5 * wake * wake * wake) * spec.beamM() * spec.beamM();
        return Dsp.powerLevelDb(Math.clamp(state.wet(), 0, 1) * wash * (1 + Math.clamp(state.spray(), 0, 1)));
    }

    private final Spec spec;
    private final Noise noise;
    private final Filters.Svf wash = new Filters.Svf(400, 0.5), hiss = new Filters.Svf(5000, 0.5),
            thump = new Filters.Svf(90, 2);
    private volatile State state = new State(0, 0, 0, 0);
    private volatile double slamPending;
    private double level, slamEnv, slamStrength;

    public WaterNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
    }

    public void set(State state) { this.state = state; }

    /** A slam of {@code strength} (0..1) on the next block. */
    public void slam(double strength) { slamPending = Math.clamp(strength, 0, 1); }

    @Override
    public void render(float[] out, int offset, int n) {
        State st = state;
        double v = Math.abs(st.speedMps());
        double target = Math.clamp(st.wet(), 0, 1) * Math.min(1, v / 4);
        double spray = Math.clamp(st.spray(), 0, 1);
        if (slamPending > 0) {
            // Flatter hulls slam harder: scale by 1/tan(deadrise), referred to 20 degrees.
            double hard = Math.tan(Math.toRadians(20)) / Math.tan(Math.toRadians(Math.clamp(spec.deadriseDeg(), 3, 60)));
            slamStrength = Math.min(2, slamPending * hard);
            slamEnv = 1;
            slamPending = 0;
        }
        wash.tune(250 + 20 * v, 0.5);
        for (int i = 0; i < n; i++) {
            level += (target - level) * 0.0005;
            double w = noise.white();
            double y = level * (wash.process(w) + spray * 0.5 * hiss.process(w));
            if (slamEnv > 1e-4) {
                y += slamStrength * slamEnv * (2 * thump.process(w) + 0.3 * w * slamEnv);
                slamEnv *= Math.exp(-1 / (0.12 * RATE));
            }
            out[offset + i] = (float) (0.8 * y);
        }
    }
}

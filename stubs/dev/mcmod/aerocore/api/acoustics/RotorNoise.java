// Stand-in for aerocore's RotorNoise: propellers, rotors and marine props -- blade-pass loading pulses that
// sharpen with tip Mach, broadband noise, blade slap and cavitation crackle.
package dev.mcmod.aerocore.api.acoustics;

public final class RotorNoise implements Voice {

    public enum Kind { PROPELLER, ROTOR, MARINE }

    public record Spec(Kind kind, int blades, double diameterM, long seed) {}

    /** Revolutions per second, shaft power (W), blade slap (0..1) and cavitation (0..1). */
    public record State(double revPerS, double powerW, double slap, double cavitation) {
        public static final State STILL = new State(0, 0, 0, 0);
    }

    /** Blade tip Mach number in air at 343 m/s. */
    public static double tipMach(Spec spec, double revPerS) {
        return Math.PI * spec.diameterM() * Math.abs(revPerS) / 343.0;
    }

    /** Acoustic efficiency 2e-4 Mt³ of the shaft power (marine props radiate into air only through the hull and
     *  cavitation), slap raising it up to tenfold. */
    public static double soundPowerDb(Spec spec, State st) {
        if (Math.abs(st.revPerS()) < 0.05) return -100;
        double mt = Math.min(1.2, tipMach(spec, st.revPerS()));
        double p = Math.max(0, st.powerW());
        double w = spec.kind() == Kind.MARINE
                ? p * (1e-8 + 1e-5 * Math.clamp(st.cavitation(), 0, 1))
                : p * 2e-4 * mt * mt * mt * (1 + 9 * Math.clamp(st.slap(), 0, 1));
        return Dsp.powerLevelDb(w);
    }

    private final Spec spec;
    private final Noise noise;
    private final Filters.Svf broad = new Filters.Svf(600, 0.5);
    private volatile State state = State.STILL;
    private double level, phase, crackle;

    public RotorNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
    }

    public Spec spec() { return spec; }

    public void set(State state) { this.state = state; }

    @Override
    public void render(float[] out, int offset, int n) {
        State st = state;
        double rev = Math.abs(st.revPerS());
        double bpf = Math.max(1, spec.blades()) * rev;
        double mt = tipMach(spec, rev);
        double width = 0.25 / (1 + 8 * mt * mt); // pulse width in blade-pass periods: sharper at high tip Mach
        double slap = Math.clamp(st.slap(), 0, 1), cav = Math.clamp(st.cavitation(), 0, 1);
        double target = rev < 0.05 ? 0 : 1;
        broad.tune(Math.max(100, 40 * bpf), 0.5);
        for (int i = 0; i < n; i++) {
            level += (target - level) * 0.0005;
            phase = (phase + bpf / RATE) % 1.0;
            double x = (phase - 0.5) / width;
            double pulse = Math.exp(-x * x) - Math.sqrt(Math.PI) * width; // zero-mean loading pulse
            double xs = (phase - 0.5) / (0.02 + 0.05 * (1 - slap));
            double y = spec.kind() == Kind.MARINE ? 0.3 * pulse : pulse;
            y += slap * 2 * Math.exp(-xs * xs) * Math.signum(phase - 0.5);
            double w = noise.white();
            y += 0.3 * broad.process(w) * (1 + 0.5 * pulse); // broadband, modulated at the blade pass
            if (cav > 0) {
                if (noise.chance(cav * 400 / RATE)) crackle = 1;
                crackle *= 0.95;
                y += crackle * w;
            }
            out[offset + i] = (float) (0.5 * level * y);
        }
    }
}

// Stand-in for aerocore's MotorNoise: an electric motor's magnetic whine, slot-pass tone, inverter carrier or
// brush noise, and bearing/fan noise, with its sound power from the drive power.
package dev.mcmod.aerocore.api.acoustics;

public final class MotorNoise implements Voice {

    /** Rated power, pole count, stator slots (or commutator bars), inverter switching frequency (0 for a brushed
     *  DC motor), acoustic efficiency (sound W per drive W) and seed. */
    public record Spec(double powerW, int poles, int slots, double pwmHz, double efficiency, long seed) {

        /** A small brushed DC motor with gearing: 4 poles, 12 commutator bars. */
        public static Spec small(double powerW, long seed) {
            return new Spec(powerW, 4, 12, 0.0, 1e-6, seed);
        }

        /** An inverter-fed traction motor: 8 poles, 48 slots, an 8 kHz carrier. */
        public static Spec traction(double powerW, long seed) {
            return new Spec(powerW, 8, 48, 8000.0, 1e-8, seed);
        }
    }

    /** Shaft revolutions per second, load (0..1) and regenerative braking share (0..1). */
    public record State(double revPerS, double load, double regen) {}

    /** Sound power, dB re 1 pW: efficiency times the drive power, a fifth of it unloaded; silent standing. */
    public static double soundPowerDb(Spec spec, State state) {
        double rev = Math.abs(state.revPerS());
        if (rev < 0.05) return -100;
        double load = Math.clamp(Math.max(state.load(), state.regen()), 0, 1);
        return Dsp.powerLevelDb(spec.efficiency() * spec.powerW() * (0.2 + 0.8 * load) * rev / (rev + 2));
    }

    private final Spec spec;
    private final Noise noise;
    private final Filters.Svf brush = new Filters.Svf(3000, 0.8), bearing = new Filters.Svf(700, 0.5);
    private volatile State state = new State(0, 0, 0);
    private double level, slotPhase, magPhase, pwmPhase;

    public MotorNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
    }

    public void set(State state) { this.state = state; }

    @Override
    public void render(float[] out, int offset, int n) {
        State st = state;
        double rev = Math.abs(st.revPerS());
        double load = Math.clamp(Math.max(st.load(), st.regen()), 0, 1);
        double target = rev < 0.05 ? 0 : 1;
        double slotHz = spec.slots() * rev;
        double magHz = spec.poles() * rev; // radial magnetic force at twice the electrical frequency
        for (int i = 0; i < n; i++) {
            level += (target - level) * 0.001;
            slotPhase = (slotPhase + slotHz / RATE) % 1.0;
            magPhase = (magPhase + magHz / RATE) % 1.0;
            double y = 0.3 * Math.sin(2 * Math.PI * magPhase) * (0.3 + 0.7 * load)
                    + 0.2 * Math.sin(2 * Math.PI * slotPhase);
            double w = noise.white();
            if (spec.pwmHz() > 0) { // the carrier, strongest under load, with its sidebands at ± the magnetic order
                pwmPhase = (pwmPhase + spec.pwmHz() / RATE) % 1.0;
                y += 0.15 * load * Math.sin(2 * Math.PI * pwmPhase) * (1 + Math.cos(2 * Math.PI * magPhase));
            } else {
                y += 0.5 * brush.process(w) * Math.min(1, rev / 20);
            }
            y += 0.4 * bearing.process(w) * Math.min(1, rev / 50);
            out[offset + i] = (float) (level * y);
        }
    }
}

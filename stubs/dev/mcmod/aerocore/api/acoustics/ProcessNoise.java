// Stand-in for aerocore's ProcessNoise: the hum of a machine or plant process -- tooth-pass tones, the process's
// noise band, stroke knocks and spark crackle -- and its sound power from the drive power.
package dev.mcmod.aerocore.api.acoustics;

public final class ProcessNoise implements Voice {

    /** The process classes: acoustic efficiency (sound W per drive W), noise band centre and Q, and the shares of
     *  noise, tone, stroke knock and crackle (random impulses per second at full load). */
    public enum Process {
        TURNING(2e-7, 2500, 1.0, 0.4, 0.6, 0, 0),
        MILLING(4e-7, 3000, 1.0, 0.4, 0.6, 0, 0),
        DRILLING(3e-7, 3500, 1.5, 0.5, 0.5, 0, 0),
        BORING(2e-7, 2000, 1.0, 0.4, 0.6, 0, 0),
        GRINDING(2e-6, 6000, 0.7, 0.9, 0.1, 0, 0),
        FINISHING(5e-7, 5000, 0.7, 0.9, 0.1, 0, 0),
        GEAR_CUTTING(3e-7, 2500, 1.0, 0.4, 0.6, 0, 0),
        STROKE(5e-7, 1500, 1.0, 0.3, 0.2, 0.5, 0),
        SAWING(8e-7, 4000, 2.0, 0.4, 0.6, 0, 0),
        THREADING(2e-7, 2500, 1.0, 0.5, 0.5, 0, 0),
        SPARK_EROSION(1e-6, 8000, 0.7, 0.3, 0.0, 0, 800),
        ELECTROCHEMICAL(1e-7, 800, 0.7, 0.8, 0.2, 0, 0),
        LASER(3e-7, 5000, 0.5, 1.0, 0.0, 0, 0),
        PLASMA(3e-5, 4000, 0.5, 0.8, 0.0, 0, 200),
        WATERJET(2e-5, 6000, 0.5, 1.0, 0.0, 0, 0),
        RIVET_SQUEEZE(1e-5, 1200, 1.0, 0.2, 0.0, 0.8, 0),
        RIVET_IMPACT(5e-4, 2500, 1.5, 0.2, 0.0, 1.0, 0),
        RIVET_DRILL(5e-6, 4000, 1.5, 0.5, 0.5, 0, 0),
        WELD_MIG(3e-5, 3000, 0.5, 0.6, 0.0, 0, 300),
        WELD_TIG(3e-6, 5000, 0.5, 0.9, 0.0, 0, 0),
        BURNER(1e-5, 200, 0.7, 1.0, 0.0, 0, 0),
        PRESS(5e-6, 400, 1.0, 0.3, 0.0, 0.7, 0),
        STEAM(2e-5, 1500, 0.6, 0.7, 0.0, 0.4, 0),
        PUMP(1e-6, 600, 1.0, 0.4, 0.6, 0, 0),
        COMPRESSOR(5e-6, 800, 1.0, 0.4, 0.6, 0, 0),
        FAN(3e-6, 500, 0.6, 0.7, 0.3, 0, 0),
        SPRAY(5e-6, 5000, 0.5, 1.0, 0.0, 0, 0),
        CRANE(1e-6, 1000, 1.0, 0.3, 0.7, 0, 0),
        HUM(1e-6, 1500, 0.3, 0.3, 0.7, 0, 0),
        BELT(1e-5, 800, 1.0, 0.6, 0.4, 0, 0),
        CURING(5e-7, 400, 0.6, 0.8, 0.2, 0, 0);

        final double efficiency, bandHz, q, noise, tone, knock, crackle;

        Process(double efficiency, double bandHz, double q, double noise, double tone, double knock, double crackle) {
            this.efficiency = efficiency;
            this.bandHz = bandHz;
            this.q = q;
            this.noise = noise;
            this.tone = tone;
            this.knock = knock;
            this.crackle = crackle;
        }

        /** Driven by an electric motor on the mains: a 100 Hz magnetostriction hum under it. */
        boolean mains() {
            return switch (this) {
                case HUM, PUMP, COMPRESSOR, FAN, CRANE, BELT, CURING, ELECTROCHEMICAL -> true;
                default -> false;
            };
        }
    }

    /** A process, its drive power, the spindle's teeth and revolutions per second, and the stroke rate. */
    public record Spec(Process process, double powerW, int teeth, double revPerS, double strokeHz, long seed) {}

    /** Working load (0..1) and whether the machine runs. */
    public record State(double load, boolean running) {}

    /** Sound power, dB re 1 pW: the process's efficiency times the drive power, a fifth of it at no load. */
    public static double soundPowerDb(Spec spec, State state) {
        if (spec.process() == null || !state.running()) return -100;
        double load = Math.clamp(state.load(), 0, 1);
        return Dsp.powerLevelDb(spec.process().efficiency * spec.powerW() * (0.2 + 0.8 * load));
    }

    private final Spec spec;
    private final Noise noise;
    private final Filters.Svf band, knockBand;
    private volatile State state = new State(0, false);
    private double level, phase, mainsPhase, strokePhase, knockEnv, crackleEnv;

    public ProcessNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
        Process p = spec.process() == null ? Process.HUM : spec.process();
        band = new Filters.Svf(p.bandHz, p.q);
        knockBand = new Filters.Svf(Math.min(4000, 2 * p.bandHz), 1.5);
    }

    public void set(State state) { this.state = state; }

    @Override
    public void render(float[] out, int offset, int n) {
        Process p = spec.process() == null ? Process.HUM : spec.process();
        State st = state;
        double load = Math.clamp(st.load(), 0, 1);
        double target = st.running() ? 0.3 + 0.7 * load : 0;
        double f0 = spec.teeth() > 0 ? spec.teeth() * spec.revPerS() : spec.revPerS();
        // A hammer without a set stroke rate blows at 20 Hz.
        double stroke = spec.strokeHz() > 0 ? spec.strokeHz() : p == Process.RIVET_IMPACT ? 20 : 0;
        for (int i = 0; i < n; i++) {
            level += (target - level) * 0.0005; // spin up and down over some 50 ms
            double y = 0;
            if (f0 > 0 && p.tone > 0) {
                phase = (phase + f0 / RATE) % 1.0;
                for (int k = 1; k <= 4; k++) y += p.tone * Math.sin(2 * Math.PI * k * phase) / k;
            }
            if (p.mains()) {
                mainsPhase = (mainsPhase + 100 / RATE) % 1.0;
                y += 0.2 * Math.sin(2 * Math.PI * mainsPhase);
            }
            double w = noise.white();
            y += p.noise * 2 * band.process(w) * (0.5 + 0.5 * load);
            if (stroke > 0 && p.knock > 0) {
                strokePhase += stroke / RATE;
                if (strokePhase >= 1) { strokePhase -= 1; knockEnv = 1; }
                knockEnv *= Math.exp(-1 / (0.03 * RATE));
                y += p.knock * 3 * knockEnv * knockBand.process(w);
            }
            if (p.crackle > 0) {
                if (noise.chance(p.crackle * load / RATE)) crackleEnv = 0.5 + 0.5 * noise.uniform();
                crackleEnv *= Math.exp(-1 / (0.002 * RATE));
                y += crackleEnv * noise.white();
            }
            out[offset + i] = (float) (0.3 * level * y);
        }
    }
}

// Stand-in for aerocore's PistonEngineNoise: a piston engine -- each cylinder's exhaust pulse at its angle in the
// 720-degree cycle ringing its bank's pipe (quarter wave) and filtered by the muffler, intake resonance under
// throttle, combustion and valve clatter, turbo whine and blow-off, and the starter when cranking.
package dev.mcmod.aerocore.api.acoustics;

import java.util.Arrays;

public final class PistonEngineNoise implements Voice {

    /** The engine: cylinders, each cylinder's exhaust pulse angle in the cycle (degrees; as {@link #firingAngles}
     *  gives them, the exhaust opening a fixed angle after firing), its bank, banks, displacement (litres), bore,
     *  exhaust pipe length, muffler cutoff and attenuation, intake resonance, diesel, valves per cylinder, turbo
     *  compressor blades and tip diameter (0 without a turbo), blow-off valve, seed. */
    public record Spec(int cylinders, double[] openingDeg, int[] bank, int banks, double displacementL, double boreM,
                       double pipeM, double mufflerHz, double mufflerDb, double intakeHz, boolean diesel,
                       int valvesPerCylinder, int turboBlades, double turboTipM, boolean blowOffValve, long seed) {}

    /** Crank speed, load (0..1), throttle (0..1), running, cranking, boost (pressure ratio) and misfire share. */
    public record State(double rpm, double load, double throttle, boolean running, boolean cranking, double boost,
                        double misfire) {}

    /** Each cylinder's firing angle in the 720-degree cycle: every crank throw passes top dead centre twice per
     *  cycle, and the firing one of the two is chosen so the firings are spread most evenly. */
    public static double[] firingAngles(double[] tdcDeg) {
        int n = tdcDeg.length;
        double[] base = new double[n];
        for (int i = 0; i < n; i++) base[i] = ((tdcDeg[i] % 720) + 720) % 720;
        if (n <= 1) return base;
        double[] best = base.clone(), trial = new double[n];
        double bestCost = Double.POSITIVE_INFINITY;
        if (n <= 16) { // the first cylinder fixes the phase; try every choice for the rest
            for (int mask = 0; mask < 1 << (n - 1); mask++) {
                trial[0] = base[0];
                for (int i = 1; i < n; i++) trial[i] = (base[i] + ((mask >> (i - 1) & 1) == 1 ? 360 : 0)) % 720;
                double c = gapCost(trial);
                if (c < bestCost) { bestCost = c; best = trial.clone(); }
            }
        } else { // greedy for very many cylinders
            for (int i = 1; i < n; i++) {
                double[] a = Arrays.copyOf(best, i + 1), b = Arrays.copyOf(best, i + 1);
                a[i] = base[i];
                b[i] = (base[i] + 360) % 720;
                best[i] = gapCost(a) <= gapCost(b) ? a[i] : b[i];
            }
        }
        return best;
    }

    /** Sum of squared departures of the gaps between firings from the even spacing. */
    private static double gapCost(double[] angles) {
        double[] a = angles.clone();
        Arrays.sort(a);
        double even = 720.0 / a.length, cost = 0;
        for (int i = 0; i < a.length; i++) {
            double gap = (i + 1 < a.length ? a[i + 1] : a[0] + 720) - a[i];
            cost += (gap - even) * (gap - even);
        }
        return cost;
    }

    /** Indicated power: a mean effective pressure of 1.5 bar friction plus 10 bar times load and boost. */
    static double powerW(Spec spec, State st) {
        double bmep = 1e5 * (1.5 + 10 * Math.clamp(st.load(), 0, 1) * Math.max(1, st.boost()));
        return bmep * spec.displacementL() * 1e-3 * Math.max(0, st.rpm()) / 120;
    }

    /** Exhaust 1e-5 of the power less the muffler's attenuation, mechanical 2e-7 (thrice for a diesel), intake 1e-6
     *  times throttle; cranking, the starter and compression pulses. */
    public static double soundPowerDb(Spec spec, State st) {
        if (!st.running()) return st.cranking() ? Dsp.powerLevelDb(1e-3 * Math.max(0.5, spec.displacementL()) / 2) : -100;
        double p = powerW(spec, st);
        double w = p * (1e-5 * Math.pow(10, -spec.mufflerDb() / 10) + 2e-7 * (spec.diesel() ? 3 : 1)
                + 1e-6 * Math.clamp(st.throttle(), 0, 1) + (spec.turboBlades() > 0 ? 1e-7 : 0));
        return Dsp.powerLevelDb(w);
    }

    private final Spec spec;
    private final Noise noise;
    private final Filters.Svf[] pipe, pipe3;
    private final Filters.Svf intake, clatter, bov;
    private final Filters.OnePole muffler1, muffler2;
    private final double[] bankPulse;
    private volatile State state = new State(0, 0, 0, false, false, 1, 0);
    private double level, angle, intakePulse, clatterEnv, turboPhase, starterPhase, bovEnv, lastThrottle;

    public PistonEngineNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
        int banks = Math.max(1, spec.banks());
        pipe = new Filters.Svf[banks];
        pipe3 = new Filters.Svf[banks];
        for (int b = 0; b < banks; b++) {
            pipe[b] = new Filters.Svf(100, 4);
            pipe3[b] = new Filters.Svf(300, 3);
        }
        bankPulse = new double[banks];
        intake = new Filters.Svf(Math.max(20, spec.intakeHz()), 5);
        clatter = new Filters.Svf(spec.diesel() ? 2500 : 5000, 2);
        bov = new Filters.Svf(3500, 0.7);
        muffler1 = new Filters.OnePole(spec.mufflerHz());
        muffler2 = new Filters.OnePole(spec.mufflerHz());
    }

    public void set(State state) { this.state = state; }

    @Override
    public void render(float[] out, int offset, int n) {
        State st = state;
        boolean firing = st.running();
        double rpm = Math.max(0, st.rpm()), load = Math.clamp(st.load(), 0, 1), thr = Math.clamp(st.throttle(), 0, 1);
        double target = firing || st.cranking() ? 1 : 0;
        // Exhaust gas sound speed from its temperature (600 K idle to 1000 K full load); quarter-wave pipe modes.
        double cEx = Math.sqrt(1.35 * 287 * (600 + 400 * load));
        for (int b = 0; b < pipe.length; b++) {
            double f = cEx / (4 * Math.max(0.2, spec.pipeM() * (1 + 0.07 * b)));
            pipe[b].tune(f, 4);
            pipe3[b].tune(3 * f, 3);
        }
        double degPerSample = rpm * 6 / RATE;
        double blowdown = Math.exp(-1 / (RATE * (0.002 + 0.02 * spec.boreM()))); // bigger bores blow down longer
        double boost = Math.max(1, st.boost());
        double turboRev = spec.turboBlades() > 0 && spec.turboTipM() > 0
                ? (150 + 350 * Math.clamp((boost - 1) / 1.5, 0, 1)) / (Math.PI * spec.turboTipM()) : 0;
        if (spec.blowOffValve() && boost > 1.2 && lastThrottle - thr > 0.3) bovEnv = Math.min(1, boost - 1);
        lastThrottle = thr;
        double starterHz = st.cranking() && !firing ? 9 * 12 * rpm / 60 : 0; // pinion teeth × ring gear ratio
        for (int i = 0; i < n; i++) {
            level += (target - level) * 0.001;
            double before = angle;
            angle = (angle + degPerSample) % 720;
            for (int c = 0; c < spec.cylinders() && c < spec.openingDeg().length; c++) {
                double a = spec.openingDeg()[c];
                boolean crossed = before <= angle ? (a > before && a <= angle) : (a > before || a <= angle);
                if (!crossed || degPerSample == 0) continue;
                boolean burns = firing && !noise.chance(Math.clamp(st.misfire(), 0, 1));
                double strength = burns ? 0.3 + 0.7 * load * Math.min(2, boost) : 0.25; // compression only when not
                int b = spec.bank() != null && c < spec.bank().length ? Math.clamp(spec.bank()[c], 0, pipe.length - 1) : 0;
                bankPulse[b] = Math.max(bankPulse[b], strength);
                intakePulse = Math.max(intakePulse, 0.3 + 0.7 * thr);
                if (burns) clatterEnv = (spec.diesel() ? 1 : 0.3) * (0.5 + spec.valvesPerCylinder() / 8.0);
            }
            double w = noise.white(), ex = 0;
            for (int b = 0; b < pipe.length; b++) {
                double src = bankPulse[b] * (1 + 0.3 * w);
                ex += pipe[b].process(src) + 0.5 * pipe3[b].process(src);
                bankPulse[b] *= blowdown;
            }
            double y = 3 * muffler2.lowpass(muffler1.lowpass(ex));
            y += 0.8 * thr * intake.process(intakePulse * w);
            intakePulse *= blowdown;
            y += 0.5 * clatter.process(clatterEnv * w);
            clatterEnv *= 0.995;
            if (turboRev > 0 && firing) {
                turboPhase = (turboPhase + Math.min(0.45 * RATE, spec.turboBlades() * turboRev) / RATE) % 1.0;
                y += 0.08 * (boost - 1) * Math.sin(2 * Math.PI * turboPhase);
            }
            if (bovEnv > 1e-3) {
                y += bovEnv * bov.process(w);
                bovEnv *= Math.exp(-1 / (0.4 * RATE));
            }
            if (starterHz > 0) {
                starterPhase = (starterPhase + starterHz / RATE) % 1.0;
                y += 0.2 * Math.sin(2 * Math.PI * starterPhase) + 0.1 * (2 * starterPhase - 1);
            }
            out[offset + i] = (float) (0.5 * level * y);
        }
    }
}

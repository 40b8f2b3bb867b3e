// Stand-in for aerocore's TurbineNoise: jets, rockets and pulsejets -- jet mixing noise (Lighthill U^8, capped
// at 0.5 % of the jet's power), fan and turbine blade-pass tones, combustion roar and the pulsejet's beat.
package dev.mcmod.aerocore.api.acoustics;

public final class TurbineNoise implements Voice {

    public enum Kind { TURBOJET, TURBOFAN, TURBOSHAFT, RAMJET, ROCKET, PULSEJET }

    /** Nozzle diameter, fan blades and tip diameter (0 without a fan), turbine blades, bypass ratio and seed. */
    public record Spec(Kind kind, double nozzleM, int fanBlades, double fanTipM, int turbineBlades,
                       double bypassRatio, long seed) {}

    /** Spool revolutions per second, jet velocity, total temperature, flame (0..1), the listener's angle from the
     *  jet axis (rad), the pulse frequency of a pulsejet and whether it burns. */
    public record State(double revPerS, double jetMps, double totalK, double flame, double angleRad, double pulseHz,
                        boolean lit) {}

    static final double RHO = 1.2, C = 343.0;

    /** Jet noise power, W. */
    static double jetW(Spec spec, State st) {
        double u = Math.max(0, st.jetMps());
        if (u <= 0) return 0;
        double a = Math.PI * spec.nozzleM() * spec.nozzleM() / 4;
        double rhoJ = 101325.0 / (287.05 * Math.max(200, st.totalK()));
        double lighthill = 3e-5 * rhoJ * rhoJ / RHO * a * Math.pow(u / C, 8) * C * C * C;
        double cap = 0.005 * 0.5 * rhoJ * a * u * u * u; // 0.5 % of the jet's kinetic power
        return Math.min(lighthill, cap) / (1 + 0.5 * Math.max(0, spec.bypassRatio()));
    }

    /** Fan or compressor tone power 3e-6 ρ A Ut³, W. */
    static double fanW(Spec spec, State st) {
        double d = spec.fanTipM() > 0 ? spec.fanTipM() : 1.2 * spec.nozzleM();
        double ut = Math.PI * d * Math.abs(st.revPerS());
        return (spec.fanBlades() > 0 || spec.turbineBlades() > 0) ? 3e-6 * RHO * Math.PI * d * d / 4 * ut * ut * ut : 0;
    }

    /** A pulsejet tube's beat: a 2e4 Pa swing radiated from the tail with efficiency (ka)²/2, W. */
    static double pulseW(Spec spec, State st) {
        if (spec.kind() != Kind.PULSEJET || !st.lit()) return 0;
        double a = Math.PI * spec.nozzleM() * spec.nozzleM() / 4;
        double ka = 2 * Math.PI * Math.max(1, st.pulseHz()) / C * spec.nozzleM() / 2;
        return Math.clamp(st.flame(), 0, 1) * 4e8 * a / (2 * RHO * C) * Math.min(1, ka * ka / 2);
    }

    public static double soundPowerDb(Spec spec, State st) {
        double jet = st.lit() || spec.kind() == Kind.TURBOFAN || spec.kind() == Kind.TURBOJET ? jetW(spec, st) : 0;
        return Dsp.powerLevelDb(jet + fanW(spec, st) + pulseW(spec, st));
    }

    private final Spec spec;
    private final Noise noise;
    private final Filters.Svf jetPeak = new Filters.Svf(500, 0.5), jetHigh = new Filters.Svf(2000, 0.5),
            roar = new Filters.Svf(80, 0.7);
    private volatile State state = new State(0, 0, 288, 0, Math.PI / 3, 0, false);
    private double level, fanPhase, turbinePhase, pulsePhase;

    public TurbineNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
    }

    public Spec spec() { return spec; }

    public void set(State state) { this.state = state; }

    @Override
    public void render(float[] out, int offset, int n) {
        State st = state;
        double jet = jetW(spec, st), fan = fanW(spec, st), pulse = pulseW(spec, st);
        double total = jet + fan + pulse;
        double target = total > 1e-9 ? 1 : 0;
        double aJet = total > 0 ? Math.sqrt(jet / total) : 0, aFan = total > 0 ? Math.sqrt(fan / total) : 0,
                aPulse = total > 0 ? Math.sqrt(pulse / total) : 0;
        // Jet noise peaks at Strouhal 0.2, shifted by the eddies' convection towards the listener.
        double u = Math.max(1, st.jetMps());
        double mc = Math.min(0.9, 0.65 * u / C);
        double peak = 0.2 * u / Math.max(0.02, spec.nozzleM()) / Math.max(0.1, 1 - mc * Math.cos(st.angleRad()));
        jetPeak.tune(peak, 0.5);
        jetHigh.tune(4 * peak, 0.5);
        double rev = Math.abs(st.revPerS());
        double fanHz = (spec.fanBlades() > 0 ? spec.fanBlades() : 29) * rev;
        double turbineHz = spec.turbineBlades() * rev;
        double flame = Math.clamp(st.flame(), 0, 1);
        boolean buzz = Math.PI * spec.fanTipM() * rev > C; // supersonic fan tips: buzz-saw at shaft orders
        for (int i = 0; i < n; i++) {
            level += (target - level) * 0.0003;
            double w = noise.white();
            double y = aJet * (jetPeak.process(w) + 0.4 * jetHigh.process(w)) + 0.8 * flame * roar.process(w);
            fanPhase = (fanPhase + fanHz / RATE) % 1.0;
            double tone = Math.sin(2 * Math.PI * fanPhase) + 0.4 * Math.sin(4 * Math.PI * fanPhase);
            if (buzz) tone += 0.5 * (2 * ((fanPhase * spec.fanBlades()) % 1.0) - 1) / Math.max(1, spec.fanBlades());
            if (turbineHz > 0 && turbineHz < 0.45 * RATE) {
                turbinePhase = (turbinePhase + turbineHz / RATE) % 1.0;
                tone += 0.3 * Math.sin(2 * Math.PI * turbinePhase);
            }
            y += 0.3 * aFan * tone;
            if (aPulse > 0) {
                pulsePhase = (pulsePhase + Math.max(1, st.pulseHz()) / RATE) % 1.0;
                double s = Math.sin(2 * Math.PI * pulsePhase);
                y += aPulse * (Math.max(0, s) * 2 - 0.64 + 0.2 * w * Math.max(0, s)); // the combustion beat
            }
            out[offset + i] = (float) (0.5 * level * y);
        }
    }
}

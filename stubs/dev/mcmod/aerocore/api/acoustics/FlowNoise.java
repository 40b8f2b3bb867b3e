// Stand-in for aerocore's FlowNoise: wind over a body -- dipole noise growing as U^6, vortex shedding off its
// features at Strouhal 0.2, and the low buffeting of an opening.
package dev.mcmod.aerocore.api.acoustics;

public final class FlowNoise implements Voice {

    /** Frontal area, the size of the features that shed vortices (mirrors, pillars), and seed. */
    public record Spec(double areaM2, double featureM, long seed) {}

    /** Airspeed, how open the body is (0..1) and the turbulence of the oncoming air (0..1). */
    public record State(double airspeedMps, double opening, double turbulence) {}

    static final double RHO = 1.2, C = 343.0;

    /** Dipole power 1e-4 ρ U^6 A / c³ plus buffeting 1e-7 · opening · ρ U³ A. */
    public static double soundPowerDb(Spec spec, State state) {
        double u = Math.abs(state.airspeedMps());
        double dipole = 1e-4 * RHO * Math.pow(u, 6) * spec.areaM2() / (C * C * C);
        double buffet = 1e-7 * Math.clamp(state.opening(), 0, 1) * RHO * u * u * u * spec.areaM2();
        return Dsp.powerLevelDb(dipole + buffet);
    }

    private final Spec spec;
    private final Noise noise;
    private final Filters.Svf rush = new Filters.Svf(500, 0.4), shed = new Filters.Svf(150, 6), buffet = new Filters.Svf(25, 2);
    private volatile State state = new State(0, 0, 0);
    private double level, gust;

    public FlowNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
    }

    public void set(State state) { this.state = state; }

    @Override
    public void render(float[] out, int offset, int n) {
        State st = state;
        double u = Math.abs(st.airspeedMps());
        rush.tune(200 + 25 * u, 0.4);
        shed.tune(0.2 * u / Math.max(0.005, spec.featureM()), 6);
        // Shares by power: dipole against buffeting.
        double dipole = Math.pow(u, 6) * spec.areaM2() * 1e-4 / (C * C * C);
        double buff = 1e-7 * Math.clamp(st.opening(), 0, 1) * u * u * u * spec.areaM2();
        double total = dipole + buff;
        double bShare = total > 0 ? Math.sqrt(buff / total) : 0;
        double target = Math.min(1, u / 3);
        for (int i = 0; i < n; i++) {
            level += (target - level) * 0.0005;
            gust += (noise.white() - gust) * 0.0002; // slow gusts
            double mod = 1 + Math.clamp(st.turbulence(), 0, 1) * 20 * gust;
            double w = noise.white();
            double y = (1 - bShare) * (rush.process(w) + 0.3 * shed.process(w)) + bShare * 3 * buffet.process(w);
            out[offset + i] = (float) (0.8 * level * mod * y);
        }
    }
}

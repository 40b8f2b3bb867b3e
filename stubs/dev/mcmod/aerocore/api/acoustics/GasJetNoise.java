// Stand-in for aerocore's GasJetNoise: a pressurised volume blowing down through an orifice, choked then
// subsonic, its jet hiss following the flow (Lighthill's U^8 power, peak at Strouhal 0.2).
package dev.mcmod.aerocore.api.acoustics;

public final class GasJetNoise implements Voice {

    /** The stored gas: volume, absolute pressure, orifice diameter, temperature and seed. */
    public record Spec(double volumeM3, double pressurePa, double orificeM, double temperatureK, long seed) {}

    static final double GAMMA = 1.4, R = 287.05, AMBIENT_PA = 101325.0, CD = 0.8;

    private final Spec spec;
    private final Noise noise;
    private final Filters.Svf peak = new Filters.Svf(3000, 0.7), low = new Filters.Svf(1000, 0.5);
    private double pressure = AMBIENT_PA, refPower = 0;

    public GasJetNoise(Spec spec) {
        this.spec = spec;
        this.noise = new Noise(spec.seed());
    }

    /** Open the orifice: the volume starts at its stored pressure. */
    public synchronized void release() {
        pressure = Math.max(AMBIENT_PA, spec.pressurePa());
        refPower = jetPower(pressure);
    }

    /** Mass flow through the orifice at chamber pressure p, kg/s. */
    double massFlow(double p) {
        double a = CD * Math.PI * spec.orificeM() * spec.orificeM() / 4, t = spec.temperatureK();
        if (p <= AMBIENT_PA) return 0;
        if (p / AMBIENT_PA > Math.pow((GAMMA + 1) / 2, GAMMA / (GAMMA - 1))) // choked
            return a * p * Math.sqrt(GAMMA / (R * t)) * Math.pow(2 / (GAMMA + 1), (GAMMA + 1) / (2 * (GAMMA - 1)));
        double rho = p / (R * t);
        return a * Math.sqrt(2 * rho * (p - AMBIENT_PA));
    }

    /** Fully expanded jet velocity from chamber pressure p, m/s. */
    double jetVelocity(double p) {
        if (p <= AMBIENT_PA) return 0;
        return Math.sqrt(2 * GAMMA / (GAMMA - 1) * R * spec.temperatureK()
                * (1 - Math.pow(AMBIENT_PA / p, (GAMMA - 1) / GAMMA)));
    }

    /** Lighthill's jet noise power, 3e-5 ρ A U^8 / c^5, W. */
    double jetPower(double p) {
        double u = jetVelocity(p), c = 343.0;
        return 3e-5 * 1.2 * Math.PI * spec.orificeM() * spec.orificeM() / 4 * Math.pow(u / c, 8) * c * c * c;
    }

    @Override
    public synchronized void render(float[] out, int offset, int n) {
        double dt = 1 / RATE, t = spec.temperatureK(), v = Math.max(1e-9, spec.volumeM3());
        for (int i = 0; i < n; i++) {
            if (pressure <= AMBIENT_PA * 1.0001 || refPower <= 0) { out[offset + i] = 0; continue; }
            pressure = Math.max(AMBIENT_PA, pressure - massFlow(pressure) * R * t / v * dt); // isothermal blowdown
            if ((i & 63) == 0) {
                double u = jetVelocity(pressure);
                peak.tune(0.2 * u / Math.max(1e-4, spec.orificeM()), 0.7);
                low.tune(0.05 * u / Math.max(1e-4, spec.orificeM()), 0.5);
            }
            double a = Math.sqrt(jetPower(pressure) / refPower);
            double w = noise.white();
            out[offset + i] = (float) (0.6 * a * (peak.process(w) + 0.5 * low.process(w)));
        }
    }
}

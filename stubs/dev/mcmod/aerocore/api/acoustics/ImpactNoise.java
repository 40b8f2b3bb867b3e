// Stand-in for aerocore's ImpactNoise: a struck body as a few decaying modes plus the contact burst.
package dev.mcmod.aerocore.api.acoustics;

public final class ImpactNoise {
    private ImpactNoise() {}

    /** The struck body: mass, length and width, its fundamental mode and ring-down time, and what it hits. */
    public record Spec(double massKg, double lengthM, double widthM, double modeHz, double ringS, Surface against) {

        /** A steel part of the given mass: an elongated block four times as long as thick, its first bending
         *  mode a twentieth of c / L with c = 5100 m/s. */
        public static Spec steelPart(double massKg) {
            double side = Math.cbrt(Math.max(1e-6, massKg) / (4 * 7850.0));
            double length = 4 * side;
            return new Spec(massKg, length, side, Math.min(12000, 0.05 * 5100.0 / length), 0.05 + 2 * side,
                    Surface.STEEL);
        }

        /** A car body panel (1 m², 0.8 mm steel) striking a surface: a low, short-ringing plate mode. */
        public static Spec carPanel(Surface against) {
            return new Spec(6.3, 1.0, 1.0, 180.0, 0.08, against == null ? Surface.ROCK : against);
        }
    }

    /** Plate mode ratios of the first partials. */
    private static final double[] MODES = {1.0, 2.76, 5.40, 8.93};

    /** Sound power while ringing, dB re 1 pW: a share of the impact energy ½ J v, radiated over the ring time. */
    public static double soundPowerDb(Spec spec, double impulseNs, double closingMps) {
        double energy = 0.5 * Math.abs(impulseNs) * Math.abs(closingMps);
        double efficiency = 1e-3 * (0.3 + 0.7 * spec.against().hardness()) * (spec.against().rings() ? 2 : 1);
        return Dsp.powerLevelDb(efficiency * energy / Math.max(0.01, spec.ringS()));
    }

    /** One strike at {@code strength} (0..1) at 44.1 kHz: the modes ringing down, the contact noise burst and, when
     *  the surface rings, its own ring. */
    public static float[] render(Spec spec, double strength, long seed) {
        Noise noise = new Noise(seed);
        double s = Math.clamp(strength, 0, 1);
        double tau = Math.max(0.002, spec.ringS());
        double contact = 0.0005 + 0.004 * Math.sqrt(Math.max(0, spec.massKg())) / (1 + 4 * s); // harder is shorter
        int n = (int) ((5 * tau + contact + 0.01) * Voice.RATE);
        float[] out = new float[n];
        double[] phase = new double[MODES.length], amp = new double[MODES.length];
        for (int m = 0; m < MODES.length; m++) {
            phase[m] = noise.uniform() * 2 * Math.PI;
            amp[m] = (0.5 + 0.3 * noise.uniform()) / (1 + m) * (0.5 + 0.5 * s); // harder strikes excite high modes
        }
        Filters.Svf contactBand = new Filters.Svf(1500 + 3000 * s, 0.7);
        Filters.Svf surfaceRing = new Filters.Svf(Math.max(50, spec.against().ringHz()), 12);
        for (int i = 0; i < n; i++) {
            double t = i / Voice.RATE, y = 0;
            for (int m = 0; m < MODES.length; m++) {
                double f = spec.modeHz() * MODES[m];
                if (f > 0.45 * Voice.RATE) continue;
                y += amp[m] * Math.exp(-t * (1 + m) / tau) * Math.sin(phase[m] + 2 * Math.PI * f * t);
            }
            double burst = t < contact ? Math.sin(Math.PI * t / contact) * noise.white() : 0;
            y += 0.6 * contactBand.process(burst);
            if (spec.against().rings()) y += 0.3 * surfaceRing.process(burst);
            out[i] = (float) (s * y);
        }
        return out;
    }
}

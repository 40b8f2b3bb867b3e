// Stand-in for aerocore's Filters: the one-pole lowpass and the state-variable filter, per sample at 44.1 kHz.
package dev.mcmod.aerocore.api.acoustics;

public final class Filters {
    private Filters() {}

    /** One-pole lowpass (and its complementary highpass). */
    public static final class OnePole {
        private double a, z;

        public OnePole(double cutoffHz) { tune(cutoffHz); }

        public void tune(double cutoffHz) {
            double f = Math.clamp(cutoffHz, 1.0, 0.49 * Voice.RATE);
            a = 1 - Math.exp(-2 * Math.PI * f / Voice.RATE);
        }

        public double lowpass(double x) { return z += a * (x - z); }
    }

    /** Trapezoidal state-variable filter: after {@link #process} its band output is set. */
    public static final class Svf {
        public double band;
        private double g, k, ic1, ic2;

        public Svf(double centreHz, double q) { tune(centreHz, q); }

        public void tune(double centreHz, double q) {
            g = Math.tan(Math.PI * Math.clamp(centreHz, 1.0, 0.45 * Voice.RATE) / Voice.RATE);
            k = 1 / Math.max(0.05, q);
        }

        /** Filter one sample; returns the band output. */
        public double process(double x) {
            double a1 = 1 / (1 + g * (g + k)), a2 = g * a1, a3 = g * a2;
            double v3 = x - ic2;
            double v1 = a1 * ic1 + a2 * v3;
            double v2 = ic2 + a2 * ic1 + a3 * v3;
            ic1 = 2 * v1 - ic1;
            ic2 = 2 * v2 - ic2;
            band = v1;
            return band;
        }
    }
}

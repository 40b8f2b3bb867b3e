// Stand-in for aerocore's Dsp: level conversions and the soft clipper.
package dev.mcmod.aerocore.api.acoustics;

public final class Dsp {
    private Dsp() {}

    /** Smooth saturation into (-1, 1). */
    public static double softClip(double x) {
        return Math.tanh(x);
    }

    /** Sound power level, dB re 1 pW; -100 for no power. */
    public static double powerLevelDb(double watts) {
        return watts > 0 ? Math.max(-100, 10 * Math.log10(watts / 1e-12)) : -100;
    }

    /** Amplitude gain in dB; -100 for no gain. */
    public static double gainToDb(double gain) {
        return gain > 0 ? Math.max(-100, 20 * Math.log10(gain)) : -100;
    }

    /** Sound pressure level, dB re 20 µPa. */
    public static double splDb(double pressurePa) {
        double p = Math.abs(pressurePa);
        return p > 0 ? 20 * Math.log10(p / 2e-5) : -100;
    }
}

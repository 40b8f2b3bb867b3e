// Stand-in for aerocore's Blackbody: the colour of a glowing body from Planck's law at red, green and blue.
package dev.mcmod.aerocore.api.engine;

public final class Blackbody {

    private Blackbody() {}

    private static final double C2 = 1.4387769e-2; // h c / k, m K
    private static final double[] WAVELENGTHS = {610e-9, 550e-9, 465e-9};

    /** Packed ARGB of a body at this temperature, scaled so its brightest channel is full, with the given alpha. */
    public static int argb(double kelvin, int alpha) {
        double[] c = new double[3];
        double max = 0;
        for (int i = 0; i < 3; i++) {
            double l = WAVELENGTHS[i];
            c[i] = 1 / (Math.pow(l, 5) * Math.expm1(C2 / (l * Math.max(1, kelvin))));
            max = Math.max(max, c[i]);
        }
        int rgb = 0;
        for (int i = 0; i < 3; i++) {
            int v = max > 0 ? (int) Math.round(255 * Math.pow(c[i] / max, 1 / 2.2)) : 0;
            rgb = (rgb << 8) | Math.clamp(v, 0, 255);
        }
        return (Math.clamp(alpha, 0, 255) << 24) | rgb;
    }
}

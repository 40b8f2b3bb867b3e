// Stand-in for aerocore's Methanol: propane steam reforming to methanol, C3H8 + 3 H2O -> 3 CH3OH + H2, by mass.
package dev.mcmod.aerocore.api.petroleum;

public final class Methanol {

    private Methanol() {}

    static final double PROPANE = 44.097, WATER = 18.015, METHANOL = 32.042, HYDROGEN = 2.016;

    /** Propane per kg of methanol, with {@code firedShare} of the feed burnt to heat the reformer. */
    public static double feedKgPerKg(double firedShare) {
        return PROPANE / (3 * METHANOL) / (1 - firedShare);
    }

    public static double waterKgPerKg() {
        return 3 * WATER / (3 * METHANOL);
    }

    public static double hydrogenKgPerKg() {
        return HYDROGEN / (3 * METHANOL);
    }
}

// Stand-in for aerocore's Joining: weld metal, welding time and fastener counts.
package dev.mcmod.aerocore.api.manufacture;

public final class Joining {
    private Joining() {}

    /** Cross-section of an equal-leg fillet weld, leg² / 2. */
    public static double filletAreaM2(double legM) {
        return legM * legM / 2;
    }

    /** Weld metal: section × length × density, kg. */
    public static double metalKg(double sectionM2, double lengthM, double density) {
        return sectionM2 * Math.max(0, lengthM) * density;
    }

    /** Welding time: deposited mass at the deposition rate, over the share of time the arc is on. */
    public static double weldS(double kg, double kgPerS, double arcOnShare) {
        return kg / Math.max(1e-12, kgPerS * arcOnShare);
    }

    /** Fasteners along a seam: one at each end and every pitch between, per row. */
    public static int fasteners(double seamM, double pitchM, int rows) {
        if (!(seamM > 0)) return 0;
        return Math.max(1, rows) * ((int) Math.ceil(seamM / Math.max(1e-6, pitchM)) + 1);
    }
}

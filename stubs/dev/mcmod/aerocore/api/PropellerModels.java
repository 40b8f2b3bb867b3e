// Stand-in for aerocore's PropellerModels: marine propeller geometry rules and a simple open-water/four-quadrant model.
package dev.mcmod.aerocore.api;

public final class PropellerModels {
    private PropellerModels() {}

    /** Mean chord over diameter: the expanded area a_E pi D^2/4 shared by Z blades from the hub to the tip. */
    public static double chordRatio(int blades, double areaRatio, double hubRatio) {
        return areaRatio * Math.PI / (2 * blades * (1 - hubRatio));
    }

    /** Whether the Wageningen B-series covers the blade count, area ratio and pitch ratio. */
    public static boolean inBSeriesRange(int blades, double areaRatio, double pitchRatio) {
        return blades >= 2 && blades <= 7 && areaRatio >= 0.30 && areaRatio <= 1.05 && pitchRatio >= 0.5 && pitchRatio <= 1.4;
    }

    /**
     * Open-water curves as straight lines in J: K_T = K_T0 (1 - J/J0), K_Q = K_Q0 (1 - J/(1.2 J0)), J0 the
     * zero-thrust advance (about the pitch ratio); thrust grows with pitch and blade area.
     */
    public record FourQuadrant(double kt0, double kq0, double j0) {
    }

    public static FourQuadrant fourQuadrant(int blades, double areaRatio, double pitchRatio, double hubRatio) {
        double j0 = 1.05 * pitchRatio;
        double kt0 = 0.45 * pitchRatio * Math.pow(areaRatio / 0.55, 0.3) * (1 - hubRatio) * Math.pow(blades / 4.0, 0.1);
        double kq0 = kt0 * pitchRatio / (2 * Math.PI) * 1.35; // about 70 % efficient at its best point
        return new FourQuadrant(kt0, kq0, j0);
    }
}

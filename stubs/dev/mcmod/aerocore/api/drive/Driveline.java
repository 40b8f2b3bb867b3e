// Stand-in for aerocore's Driveline: friction-element capacities and planetary gear-train ratios (Willis equation).
package dev.mcmod.aerocore.api.drive;

public final class Driveline {
    private Driveline() {}

    /** Plate clutch, uniform wear: faces * mu * F * mean radius. */
    public static double clutchCapacity(int faces, double mu, double clampN, double innerDiameterM, double outerDiameterM) {
        return faces * mu * clampN * (innerDiameterM + outerDiameterM) / 4;
    }

    /** Cone synchroniser: the cone's wedge multiplies the axial force by 1/sin(half angle). */
    public static double synchroniserTorque(int cones, double mu, double axialN, double meanDiameterM, double halfAngleRad) {
        return cones * mu * axialN * meanDiameterM / 2 / Math.sin(halfAngleRad);
    }

    /** V-belt on a pulley: two flanks, each pressed by clamp / cos(half angle). */
    public static double beltCapacity(double mu, double clampN, double radiusM, double halfAngleRad) {
        return 2 * mu * clampN * radiusM / Math.cos(halfAngleRad);
    }

    /** Simpson 3-speed (shared sun): forward ratios then reverse. */
    public static double[] simpson(int sun, int ring, int rearRing) {
        return new double[]{(double) (sun + ring + rearRing) / ring, (double) (sun + ring) / ring, 1, -(double) rearRing / sun};
    }

    /** Ravigneaux 4-speed: small sun (short pinions), large sun (long pinions), ring out; forward then reverse. */
    public static double[] ravigneaux(int sun, int reverseSun, int ring) {
        double s1 = sun, s2 = reverseSun, r = ring;
        return new double[]{r / s1, r * (s1 + s2) / (s1 * (s2 + r)), 1, r / (s2 + r), -r / s2};
    }

    /** Lepelletier 6-speed: a simple planetary (sun held, ring driven) feeding a Ravigneaux set at reduced speed. */
    public static double[] lepelletier(int simpleSun, int simpleRing, int sun, int reverseSun, int ring) {
        double k = (double) simpleRing / (simpleSun + simpleRing); // reduced speed / input speed
        double s1 = sun, s2 = reverseSun, r = ring;
        return new double[]{r / s1 / k, r * (s1 + s2) / (s1 * (s2 + r)) / k, 1 / k, 1 / (1 + (k - 1) * s1 / r),
                1 / (1 + (1 - k) * s2 / r), r / (s2 + r), -r / s2 / k};
    }
}

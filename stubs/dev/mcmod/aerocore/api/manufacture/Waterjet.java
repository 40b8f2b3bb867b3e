// Stand-in for aerocore's Waterjet: jet velocity and flow by Bernoulli, momentum transfer to the abrasive, and
// erosion removal (kinetic power of the abrasive over the material's specific erosion energy).
package dev.mcmod.aerocore.api.manufacture;

public final class Waterjet {
    private Waterjet() {}

    /** Jet velocity Cv √(2 p / ρ). */
    public static double jetMps(double pressurePa, double density, double velocityCoefficient) {
        return velocityCoefficient * Math.sqrt(2 * Math.max(0, pressurePa) / density);
    }

    /** Water flow through the orifice, Cd π d²/4 √(2 p / ρ), m³/s. */
    public static double waterM3PerS(double orificeM, double pressurePa, double density, double dischargeCoefficient) {
        return dischargeCoefficient * Math.PI * orificeM * orificeM / 4 * Math.sqrt(2 * Math.max(0, pressurePa) / density);
    }

    /** Abrasive particle speed after mixing: η v / (1 + R), R the abrasive-to-water mass ratio. */
    public static double abrasiveMps(double jetMps, double loadingRatio, double momentumEfficiency) {
        return momentumEfficiency * jetMps / (1 + Math.max(0, loadingRatio));
    }

    /** Volume removed per second: ½ ṁ v² of the abrasive over the specific erosion energy (J/m³). */
    public static double removalRate(double abrasiveKgPerS, double abrasiveMps, double erosionJPerM3) {
        return 0.5 * abrasiveKgPerS * abrasiveMps * abrasiveMps / Math.max(1, erosionJPerM3);
    }

    /** Traverse speed that cuts through: removal rate over kerf × thickness. */
    public static double cutMps(double removalM3PerS, double kerfM, double thicknessM) {
        return removalM3PerS / Math.max(1e-12, kerfM * thicknessM);
    }
}

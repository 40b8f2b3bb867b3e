// Stand-in for aerocore's AirSeparation: the thermodynamic minimum of separating a gas out of air, and a plant's.
package dev.mcmod.aerocore.api.manufacture;

public final class AirSeparation {
    private AirSeparation() {}

    /** Minimum work to draw a pure component of mole fraction x from air: -R T ln x per mole, per kg. */
    public static double minimumJPerKg(double moleFraction, double molarMass, double temperatureK) {
        return -Gases.R * temperatureK * Math.log(Math.clamp(moleFraction, 1e-9, 1)) / molarMass;
    }

    /** A plant's specific energy: the minimum over its second-law efficiency. */
    public static double plantJPerKg(double minimumJPerKg, double secondLawEfficiency) {
        return minimumJPerKg / Math.max(1e-6, secondLawEfficiency);
    }
}

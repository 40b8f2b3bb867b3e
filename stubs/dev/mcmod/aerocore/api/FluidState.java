// Stand-in for aerocore's FluidState: the local state of a fluid (water or air) around a vehicle.
package dev.mcmod.aerocore.api;

/** Density (kg/m³), dynamic viscosity (Pa·s), speed of sound (m/s), the fluid's own velocity (m/s, world),
 *  temperature (K) and static pressure (Pa). */
public record FluidState(double densityKgPerM3, double dynamicViscosityPaS, double speedOfSoundMps, Vec3d velocity,
        double temperatureK, double pressurePa) {
    /** Fresh water at 20 °C and one standard atmosphere, at rest. */
    public static final FluidState FRESH_WATER_20C = new FluidState(998.2, 1.002e-3, 1482.0, Vec3d.ZERO, 293.15, 101_325.0);

    public double kinematicViscosityM2PerS() {
        return dynamicViscosityPaS / densityKgPerM3;
    }
}

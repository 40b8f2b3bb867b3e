// Stand-in for aerocore's Fuel: a fuel's heating value, stoichiometry, density and knock ratings.
package dev.mcmod.aerocore.api.engine;

/**
 * @param lowerHeatingValueJPerKg heat released per kilogram burned, water as vapour
 * @param stoichiometricAirFuel   kilograms of air per kilogram of fuel for complete burning
 * @param ignitionDelayAtKiloK   autoignition delay at 1000 K and one atmosphere, seconds
 * @param activationK            the delay's activation temperature (Arrhenius), kelvin
 */
public record Fuel(String name, double lowerHeatingValueJPerKg, double stoichiometricAirFuel,
                   double liquidDensityKgPerM3, double researchOctane, double motorOctane,
                   double ignitionDelayAtKiloK, double activationK) {

    public static final Fuel ISOOCTANE = new Fuel("isooctane", 44.3e6, 15.1, 692, 100, 100, 1.5e-3, 20000);
    public static final Fuel KEROSENE = new Fuel("kerosene", 43.2e6, 14.7, 800, 15, 15, 1.0e-3, 20000);
    public static final Fuel DIESEL = new Fuel("diesel", 42.8e6, 14.5, 835, 20, 20, 0.8e-3, 20000);
    public static final Fuel FUEL_OIL = new Fuel("fuel_oil", 40.5e6, 14.0, 950, 10, 10, 1.0e-3, 20000);
    public static final Fuel METHANOL = new Fuel("methanol", 19.9e6, 6.46, 792, 109, 89, 2.0e-3, 22000);
    public static final Fuel PROPANE = new Fuel("propane", 46.4e6, 15.7, 493, 112, 97, 2.5e-3, 22000);
    // Liquid at 20 K; its octane ratings are nominal, above any petrol.
    public static final Fuel HYDROGEN = new Fuel("hydrogen", 120.0e6, 34.3, 70.8, 130, 130, 0.1e-3, 9600);

    /** A petrol of the given research and motor octane numbers. */
    public static Fuel gasoline(double researchOctane, double motorOctane) {
        return new Fuel("gasoline", 43.4e6, 14.7, 745, researchOctane, motorOctane, 1.5e-3, 20000);
    }

    /** Autoignition delay at a temperature and pressure: Arrhenius in temperature, inverse in pressure. */
    public double ignitionDelayS(double temperatureK, double pressurePa) {
        return ignitionDelayAtKiloK * (101325.0 / pressurePa) * Math.exp(activationK * (1 / temperatureK - 1e-3));
    }

    /** The anti-knock index, (RON + MON) / 2. */
    public double antiKnockIndex() {
        return 0.5 * (researchOctane + motorOctane);
    }
}

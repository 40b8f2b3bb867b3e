// Stand-in for aerocore's Distillation: the crude heater's fuel and the column's flooding limit.
package dev.mcmod.aerocore.api.petroleum;

public final class Distillation {

    private Distillation() {}

    /** Oil's specific heat, J/(kg K), its latent heat, J/kg, and the feed's temperature, C. */
    static final double CP = 2300, LATENT = 300_000, FEED_C = 25;
    /** Souders-Brown constant for sieve trays, m/s. */
    static final double SOUDERS_BROWN_K = 0.07;

    /** Fuel burnt per kg of crude to heat it to the flash zone and boil off what boils there. */
    public static double heaterFuelShare(CrudeAssay assay, double flashC, double fuelJPerKg, double efficiency) {
        double heat = CP * (flashC - FEED_C) + LATENT * assay.massBoiledBelow(flashC);
        return heat / (fuelJPerKg * efficiency);
    }

    /** At the assay's nominal flash zone, ten degrees above the diesel cut. */
    public static double heaterFuelShare(CrudeAssay assay, double fuelJPerKg, double efficiency) {
        return heaterFuelShare(assay, CrudeAssay.Cut.DIESEL.toC + 10, fuelJPerKg, efficiency);
    }

    /** Vapour a column of this diameter carries before it floods (Souders-Brown), kg/s. */
    public static double capacityKgPerS(double diameterM, double liquidDensity, double vapourDensity) {
        double velocity = SOUDERS_BROWN_K * Math.sqrt((liquidDensity - vapourDensity) / vapourDensity);
        return velocity * Math.PI * diameterM * diameterM / 4 * vapourDensity;
    }
}

// Stand-in for aerocore's Reservoir: Darcy radial inflow, Vogel's curve, choke flow and linear depletion.
package dev.mcmod.aerocore.api.petroleum;

/**
 * @param formationVolumeFactor reservoir volume per stock-tank volume
 * @param permeabilityM2        absolute permeability
 * @param viscosityPaS          the oil's viscosity
 * @param recoveryFactor        share of the oil in place that can be produced
 */
public record Reservoir(double areaM2, double payM, double porosity, double saturation,
                        double formationVolumeFactor, double permeabilityM2, double viscosityPaS,
                        double initialPressurePa, double abandonmentPressurePa, double recoveryFactor) {

    static final double G = 9.81, CHOKE_CD = 0.85;

    /** Radial Darcy flow: J = 2 pi k h / (mu B ln(re / rw)), m3/s per Pa of drawdown. */
    public double productivityIndex(double drainageRadiusM, double wellRadiusM) {
        return 2 * Math.PI * permeabilityM2 * payM
                / (viscosityPaS * formationVolumeFactor * Math.log(drainageRadiusM / wellRadiusM));
    }

    public double recoverableM3() {
        return areaM2 * payM * porosity * saturation / formationVolumeFactor * recoveryFactor;
    }

    /** Pressure falls linearly from initial to abandonment over the recoverable volume. */
    public double pressurePa(double producedM3) {
        double share = Math.min(1, Math.max(0, producedM3 / recoverableM3()));
        return initialPressurePa - (initialPressurePa - abandonmentPressurePa) * share;
    }

    /** Vogel's inflow below the bubble point: q = qmax (1 - 0.2 x - 0.8 x^2), qmax = J p / 1.8. */
    public static double vogelRate(double productivityIndex, double reservoirPa, double bottomholePa) {
        if (reservoirPa <= 0 || bottomholePa >= reservoirPa) return 0;
        double x = Math.max(0, bottomholePa) / reservoirPa;
        return productivityIndex * reservoirPa / 1.8 * (1 - 0.2 * x - 0.8 * x * x);
    }

    /** Free flow: the bottomhole pressure carries the oil column and the tubing head pressure. */
    public double naturalRate(double productivityIndex, double depthM, double densityKgM3, double tubingHeadPa,
                              double producedM3) {
        return vogelRate(productivityIndex, pressurePa(producedM3), densityKgM3 * G * depthM + tubingHeadPa);
    }

    /** Flow through a choke: the tubing head pressure rises until the inflow equals the choke's flow. */
    public double chokedRate(double productivityIndex, double depthM, double densityKgM3, double chokeBoreM,
                             double producedM3) {
        double area = Math.PI * chokeBoreM * chokeBoreM / 4;
        double lo = 0, hi = pressurePa(producedM3);
        for (int i = 0; i < 60; i++) {
            double head = (lo + hi) / 2;
            double inflow = naturalRate(productivityIndex, depthM, densityKgM3, head, producedM3);
            double choke = CHOKE_CD * area * Math.sqrt(2 * head / densityKgM3);
            if (inflow > choke) lo = head; else hi = head;
        }
        return naturalRate(productivityIndex, depthM, densityKgM3, (lo + hi) / 2, producedM3);
    }
}

// Stand-in for aerocore's Gases: ideal-gas cylinders, isothermal compression and choked flow of industrial gases.
package dev.mcmod.aerocore.api.manufacture;

public final class Gases {
    private Gases() {}

    public static final double R = 8.314462618;

    /** A gas: molar mass (kg/mol) and ratio of specific heats. */
    public enum Gas {
        OXYGEN(0.031998, 1.395), NITROGEN(0.028014, 1.400), ARGON(0.039948, 1.667);

        public final double molarMass, gamma;

        Gas(double molarMass, double gamma) {
            this.molarMass = molarMass;
            this.gamma = gamma;
        }
    }

    /** Gas in a cylinder: p V M / (Z R T), kg. */
    public static double cylinderKg(Gas gas, double volumeM3, double pressurePa, double temperatureK, double z) {
        return pressurePa * volumeM3 * gas.molarMass / (Math.max(1e-6, z) * R * temperatureK);
    }

    /** Isothermal compression work: (m / M) R T ln(p2 / p1), J. */
    public static double isothermalJ(Gas gas, double kg, double temperatureK, double fromPa, double toPa) {
        return kg / gas.molarMass * R * temperatureK * Math.log(toPa / fromPa);
    }

    /** Choked flow through an orifice: Cd A p0 √(γ / (Rs T0)) (2 / (γ+1))^((γ+1) / (2(γ-1))), kg/s. */
    public static double chokedKgPerS(Gas gas, double orificeM, double pressurePa, double temperatureK, double cd) {
        double g = gas.gamma, rs = R / gas.molarMass;
        return cd * Math.PI * orificeM * orificeM / 4 * pressurePa * Math.sqrt(g / (rs * temperatureK))
                * Math.pow(2 / (g + 1), (g + 1) / (2 * (g - 1)));
    }
}

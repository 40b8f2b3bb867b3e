// Stand-in for aerocore's Smelting: electric furnace energy per kilogram -- melting, plus the reaction enthalpy
// of carbothermic reduction (from standard enthalpies of formation) for the ferroalloys and titania slag.
package dev.mcmod.aerocore.api.metallurgy;

public final class Smelting {
    private Smelting() {}

    /** Standard enthalpies of formation, J/mol. */
    static final double H_CO = -110.5e3, H_SIO2 = -910.7e3, H_CR2O3 = -1139.7e3, H_FEO = -272.0e3,
            H_TIO2 = -944.0e3, H_FETIO3 = -1239.0e3;
    /** Molar masses, kg/mol. */
    static final double M_SI = 0.028086, M_CR = 0.051996, M_FE = 0.055845, M_TIO2 = 0.079866;
    /** Iron: mean solid specific heat, melting point, latent heat, liquid specific heat. */
    static final double FE_CP = 650, FE_MELT_K = 1811, FE_LATENT = 247e3, FE_CP_LIQUID = 820;
    /** Tapping temperature and the furnaces' thermal efficiencies. */
    static final double TAP_K = 1900, ARC_EFFICIENCY = 0.75, SUBMERGED_ARC_EFFICIENCY = 0.6;

    /** Energy drawn per kilogram: melting plus any reaction heat, over the furnace efficiency. */
    public static double arcMeltJPerKg(double meltJPerKg, double reactionJPerKg, double efficiency) {
        return (meltJPerKg + Math.max(0, reactionJPerKg)) / Math.max(1e-3, efficiency);
    }

    /** Heat to take a kilogram of iron (or a ferroalloy, near enough) from 298 K to the tapping temperature. */
    static double ironMeltJPerKg() {
        return FE_CP * (FE_MELT_K - 298.15) + FE_LATENT + FE_CP_LIQUID * (TAP_K - FE_MELT_K);
    }

    /** Electric arc steel from scrap: melting only. */
    public static double steelJPerKg() {
        return arcMeltJPerKg(ironMeltJPerKg(), 0, ARC_EFFICIENCY);
    }

    /** FeSi75: SiO2 + 2C → Si + 2CO for 0.75 kg of silicon (90 % of it recovered, the rest lost as SiO fume). */
    public static double ferrosiliconJPerKg() {
        double perKgSi = (2 * H_CO - H_SIO2) / M_SI;
        return arcMeltJPerKg(ironMeltJPerKg(), 0.75 * perKgSi / 0.9, SUBMERGED_ARC_EFFICIENCY);
    }

    /** High-carbon ferrochrome, 60 % Cr and 30 % Fe: Cr2O3 + 3C → 2Cr + 3CO and FeO + C → Fe + CO. */
    public static double ferrochromeJPerKg() {
        double perKgCr = (3 * H_CO - H_CR2O3) / (2 * M_CR);
        double perKgFe = (H_CO - H_FEO) / M_FE;
        return arcMeltJPerKg(ironMeltJPerKg(), 0.6 * perKgCr + 0.3 * perKgFe, SUBMERGED_ARC_EFFICIENCY);
    }

    /** Titania slag (85 % TiO2) from ilmenite: FeTiO3 + C → Fe + TiO2 + CO, melting the slag and the pig iron
     *  made with it. */
    public static double titaniumSlagJPerKg() {
        double slagPerMol = M_TIO2 / 0.85;
        double reaction = (H_TIO2 + H_CO - H_FETIO3) / slagPerMol;
        double slagMelt = 1000 * (TAP_K + 50 - 298.15) + 500e3; // oxide melt: ~1 kJ/kg K and ~0.5 MJ/kg fusion
        double iron = M_FE / slagPerMol * ironMeltJPerKg();
        return arcMeltJPerKg(slagMelt + iron, reaction, ARC_EFFICIENCY);
    }
}

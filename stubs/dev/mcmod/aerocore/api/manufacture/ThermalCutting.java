// Stand-in for aerocore's ThermalCutting: laser, plasma and oxy-fuel cutting by an energy balance on the kerf.
package dev.mcmod.aerocore.api.manufacture;

public final class ThermalCutting {
    private ThermalCutting() {}

    /** Heat to bring a kilogram from {@code fromK} to melting, melt it, superheat it and raise it further with the
     *  liquid's specific heat: cs (Tm - T0) + L + cl ΔT. */
    public static double meltJPerKg(double solidCp, double fromK, double meltingK, double latentJPerKg,
                                    double superheatK, double liquidCp) {
        return solidCp * Math.max(0, meltingK - fromK) + latentJPerKg + liquidCp * Math.max(0, superheatK);
    }

    /** Heat of forming FeO from iron, J per kg of iron burnt. */
    static final double IRON_OXIDATION_J_PER_KG = 272.0e3 / 0.055845;

    /** With an oxygen jet a share of the kerf metal burns to FeO and supplies its heat; the flame still has to bring
     *  the metal to its kindling point (~1150 K for steel, some 45 % of the melt heat). */
    public static double withOxygenJPerKg(double meltJPerKg, double burntShare) {
        double net = meltJPerKg - Math.clamp(burntShare, 0, 1) * IRON_OXIDATION_J_PER_KG;
        return Math.max(0.45 * meltJPerKg, net);
    }

    /** Arc power, current × voltage. */
    public static double arcW(double currentA, double voltageV) {
        return currentA * voltageV;
    }

    /** Cutting speed from the energy balance: η P = v · kerf · thickness · ρ · e. */
    public static double speedMps(double powerW, double efficiency, double kerfM, double thicknessM, double density,
                                  double jPerKg) {
        double perMetre = kerfM * thicknessM * density * jPerKg;
        return perMetre > 0 ? powerW * efficiency / perMetre : Double.POSITIVE_INFINITY;
    }

    /** Cutting time: the length at speed plus each pierce. */
    public static double cutS(double lengthM, double speedMps, int pierces, double pierceS) {
        return Math.max(0, lengthM) / Math.max(1e-12, speedMps) + Math.max(0, pierces) * pierceS;
    }
}

// Stand-in for aerocore's Ecm: electrochemical machining by Faraday's law.
package dev.mcmod.aerocore.api.manufacture;

public final class Ecm {
    private Ecm() {}

    public static final double FARADAY = 96485.33212;

    /** Volume dissolved per coulomb: M / (z F ρ), m³/C, from molar mass (kg/mol), valence and density. */
    public static double specificRemoval(double molarMassKg, int valence, double density) {
        return molarMassKg / (Math.max(1, valence) * FARADAY * Math.max(1e-9, density));
    }

    /** Removal rate: current × current efficiency × volume per coulomb, m³/s. */
    public static double removalRate(double currentA, double m3PerCoulomb, double currentEfficiency) {
        return currentA * currentEfficiency * m3PerCoulomb;
    }

    public static double machineS(double volumeM3, double rateM3PerS) {
        return Math.max(0, volumeM3) / Math.max(1e-15, rateM3PerS);
    }
}

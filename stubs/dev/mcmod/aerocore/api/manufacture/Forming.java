// Stand-in for aerocore's Forming: soaking a billet through by conduction.
package dev.mcmod.aerocore.api.manufacture;

public final class Forming {
    private Forming() {}

    /** Time for heat to reach the core {@code depthM} in: t = Fo · L² / α, α = k / (ρ c). */
    public static double soakS(double depthM, double conductivity, double density, double specificHeat, double fourier) {
        double alpha = conductivity / Math.max(1e-9, density * specificHeat);
        return fourier * depthM * depthM / Math.max(1e-12, alpha);
    }
}

// Stand-in for aerocore's EngineStrength: plate and column limits of pistons and rods.
package dev.mcmod.aerocore.api.engine;

public final class EngineStrength {

    private EngineStrength() {}

    /**
     * Gas pressure the crown carries at its fatigue strength, as a simply supported circular plate:
     * sigma = 3 (3 + nu) p r^2 / (8 t^2).
     */
    public static double crownPressureLimit(double diameterM, double thicknessM, double fatiguePa, double poisson) {
        double r = diameterM / 2;
        return 8 * thicknessM * thicknessM * fatiguePa / (3 * (3 + poisson) * r * r);
    }

    /**
     * Crank speed, rpm, at which the reciprocating mass's inertia pull at top centre, m r w^2 (1 + r / l),
     * stresses the rod's beam to its fatigue strength.
     */
    public static double rodSpeedLimit(double fatiguePa, double beamAreaM2, double reciprocatingKg, double crankRadiusM,
                                       double rodLengthM) {
        double omega = Math.sqrt(fatiguePa * beamAreaM2
                / (reciprocatingKg * crankRadiusM * (1 + crankRadiusM / rodLengthM)));
        return omega * 30 / Math.PI;
    }
}

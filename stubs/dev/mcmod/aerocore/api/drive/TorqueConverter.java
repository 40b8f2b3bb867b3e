// Stand-in for aerocore's TorqueConverter: pump capacity factor and torque ratio against speed ratio.
package dev.mcmod.aerocore.api.drive;

/**
 * Pump torque T = (w / K)^2 with K the capacity factor in (rad/s)/sqrt(N m); K rises as the turbine catches up.
 * Torque ratio falls linearly from the stall ratio to 1 at the coupling point.
 */
public record TorqueConverter(double stallTorqueRatio, double stallK) {
    public static final double COUPLING = 0.85;

    /** Absorbed torque scales with rho w^2 D^5; the constant puts a 0.26 m converter at about 2000 rpm / 300 N m. */
    public static double stallK(double diameterM) {
        return 1 / Math.sqrt(5.7 * Math.pow(diameterM, 5));
    }

    public double capacity(double speedRatio) {
        double nu = Math.clamp(speedRatio, 0, 1);
        return stallK / Math.sqrt(Math.max(1 - Math.pow(nu, 6), 1e-3));
    }

    public double pumpTorque(double pumpRadPerS, double speedRatio) {
        double k = capacity(speedRatio);
        return Math.copySign(pumpRadPerS * pumpRadPerS / (k * k), pumpRadPerS);
    }

    public double torqueRatio(double speedRatio) {
        double nu = Math.clamp(speedRatio, 0, 1);
        return nu >= COUPLING ? 1 : stallTorqueRatio - (stallTorqueRatio - 1) * nu / COUPLING;
    }
}

// Stand-in for aerocore's Shafting: a solid steel line shaft's mass, inertia, torque capacity and bearing loss.
package dev.mcmod.aerocore.api.power;

public final class Shafting {

    private Shafting() {}

    public static final double STEEL_DENSITY = 7850;
    /** Allowable torsional shear of mild-steel shafting, Pa. */
    public static final double ALLOWABLE_SHEAR = 40e6;
    /** Friction coefficient of the line's plain bearings. */
    public static final double BEARING_FRICTION = 0.005;

    public static double kgPerM(double diameterM) {
        return STEEL_DENSITY * Math.PI / 4 * diameterM * diameterM;
    }

    /** Polar moment of inertia per metre: m r^2 / 2. */
    public static double inertiaPerM(double diameterM) {
        return kgPerM(diameterM) * diameterM * diameterM / 8;
    }

    /** Torque at the allowable shear, tau pi d^3 / 16, times the speed. */
    public static double capacityW(double diameterM, double omega) {
        return ALLOWABLE_SHEAR * Math.PI * Math.pow(diameterM, 3) / 16 * omega;
    }

    /** Bearing friction loss: mu F r w. */
    public static double bearingLossW(double loadN, double journalDiameterM, double omega) {
        return BEARING_FRICTION * loadN * journalDiameterM / 2 * omega;
    }
}

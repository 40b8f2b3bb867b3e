// Stand-in for aerocore's ValveFlow: throttle-plate and injector flow areas and rates.
package dev.mcmod.aerocore.api.engine;

public final class ValveFlow {

    private ValveFlow() {}

    /** Open area of a butterfly throttle: pi/4 D^2 (1 - cos(angle) / cos(closed)). */
    public static double throttleArea(double diameterM, double closedAngleRad, double angleRad) {
        double a = Math.PI / 4 * diameterM * diameterM;
        return Math.max(0, a * (1 - Math.cos(angleRad) / Math.cos(closedAngleRad)));
    }

    /** Injector volume flow at a pressure drop: the rated flow scaled by the root of the pressure ratio. */
    public static double injectorFlow(double ratedFlowM3PerS, double ratedPressurePa, double pressurePa) {
        return ratedFlowM3PerS * Math.sqrt(Math.max(0, pressurePa) / ratedPressurePa);
    }
}

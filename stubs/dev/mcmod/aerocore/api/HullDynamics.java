// Stand-in for aerocore's HullDynamics: what a hull (or an inlet) finds at a point: water, its surface, the air above.
package dev.mcmod.aerocore.api;

public final class HullDynamics {
    private HullDynamics() {}

    /** Whether there is water at the point's column, the surface height, and the water and air there. */
    public record Water(boolean hasWater, double surfaceY, FluidState water, FluidState air) {}
}

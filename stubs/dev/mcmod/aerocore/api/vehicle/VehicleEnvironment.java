// Stand-in for aerocore's VehicleEnvironment: the water and air around a vehicle, by world point.
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.HullDynamics;
import dev.mcmod.aerocore.api.Vec3d;

/** A flat water surface at surfaceY over still water, the given air above. */
public record VehicleEnvironment(double surfaceY, FluidState water, FluidState air) {
    public static VehicleEnvironment calm(double surfaceY, FluidState water, FluidState air) {
        return new VehicleEnvironment(surfaceY, water, air);
    }

    public HullDynamics.Water point(Vec3d world) {
        return new HullDynamics.Water(true, surfaceY, water, air);
    }

    /** The fluid the point is in. */
    public FluidState fluidAt(Vec3d world) {
        return world.y() < surfaceY ? water : air;
    }
}

// Stand-in for aerocore's RigidBodyState: the centre of mass's position and velocity (world), the orientation,
// and the angular momentum about the centre of mass (world).
package dev.mcmod.aerocore.api;

import dev.mcmod.aerocore.api.vehicle.MassProperties;

public record RigidBodyState(Vec3d position, Vec3d velocity, Orientation orientation, Vec3d angularMomentum) {
    /** The body's inertia turned into the world: R I Rᵀ. */
    public InertiaTensor worldInertia(MassProperties mass) {
        return mass.placed(Vec3d.ZERO, orientation).inertia();
    }

    /** ω = (R I Rᵀ)⁻¹ L. */
    public Vec3d angularVelocity(MassProperties mass) {
        return worldInertia(mass).solve(angularMomentum);
    }

    /** A vehicle-frame point's world position, the body's position being the centre of mass. */
    public Vec3d worldPoint(MassProperties mass, Vec3d local) {
        return position.add(orientation.rotate(local.subtract(mass.centre())));
    }
}

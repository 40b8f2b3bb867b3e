// Stand-in for aerocore's AppliedForce: a force (N, world) applied at an offset (world) from the centre of mass.
package dev.mcmod.aerocore.api;

public record AppliedForce(Kind kind, Vec3d offsetWorld, Vec3d forceWorld) {
    public enum Kind { THRUST, LIFT, DRAG, GRAVITY, BUOYANCY, HYDRODYNAMIC, CONTACT }
}

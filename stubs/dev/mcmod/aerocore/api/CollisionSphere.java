// Stand-in for aerocore's CollisionSphere: a sphere in a part's own frame that the vehicle collides with.
package dev.mcmod.aerocore.api;

public record CollisionSphere(Vec3d centerLocal, double radiusM) {
}

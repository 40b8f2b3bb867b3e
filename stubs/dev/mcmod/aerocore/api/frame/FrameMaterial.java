// Stand-in for aerocore's FrameMaterial: the isotropic properties a frame member's steel (or alloy) brings.
package dev.mcmod.aerocore.api.frame;

public record FrameMaterial(double densityKgM3, double youngsPa, double shearPa, double yieldPa) {
}

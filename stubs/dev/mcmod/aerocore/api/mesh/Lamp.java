// Stand-in for aerocore's Lamp: a light emitter a mesh carries (point, beam or lit lens), with the role the caller gives it.
package dev.mcmod.aerocore.api.mesh;

import dev.mcmod.aerocore.api.Vec3d;

public record Lamp(int id, int group, Vec3d at, Vec3d axis, double radiusM, int argb, double spreadDeg,
                   double rangeM, int role) {

    /** A point emitter lighting a sector of {@code sectorDeg} around its axis. */
    public static Lamp point(int id, int group, Vec3d at, Vec3d axis, double radiusM, int argb, double sectorDeg, int role) {
        return new Lamp(id, group, at, axis, radiusM, argb, sectorDeg, 0, role);
    }

    /** A spot: a beam of {@code beamDeg} reaching {@code rangeM}. */
    public static Lamp beam(int id, int group, Vec3d at, Vec3d axis, double radiusM, int argb, double beamDeg,
                            double rangeM, int role) {
        return new Lamp(id, group, at, axis, radiusM, argb, beamDeg, rangeM, role);
    }

    /** A glowing lens (a window, a screen): a hemisphere about its axis, no throw. */
    public static Lamp lens(int id, int group, Vec3d at, Vec3d axis, double radiusM, int argb, int role) {
        return new Lamp(id, group, at, axis, radiusM, argb, 180, 0, role);
    }
}

/*
 * Maps world coordinates into the frame of a block at a given position and horizontal direction,
 * and adds boxes, cylinders and bars to a PartMesh in that frame; each drawing method passes its
 * end points through at.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.neoforge.client.PartMesh;

final class PatternFrame {
    private final double rx, rz, dx, dz;
    private final double cx, cy, cz;

    PatternFrame(int horizontalDirection, int x, int y, int z) {
        int[][] forward = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
        // floorMod keeps negative or out-of-range directions inside the four-entry table, e.g. -1
        // selects index 3.
        int[] f = forward[Math.floorMod(horizontalDirection, 4)];
        dx = -f[0];
        dz = -f[1];
        // Example: direction 0 gives f (0,1), d (0,-1) and r (1,0), so at returns x 0.5+ox and z
        // 0.5-oz.
        rx = -dz;
        rz = dx;
        cx = x + 0.5;
        cy = y;
        cz = z + 0.5;
    }

    // Maps world coordinates into the controller block's local space, rotated to its facing.
    Vec3d at(double x, double y, double z) {
        double ox = x - cx;
        double oz = z - cz;
        return new Vec3d(0.5 + ox * rx + oz * dx, y - cy, 0.5 + ox * rz + oz * dz);
    }

    void box(PartMesh m, double x0, double y0, double z0, double x1, double y1, double z1, int colour) {
        Vec3d a = at(x0, y0, z0);
        Vec3d b = at(x1, y1, z1);
        // The mapping can flip an axis, so corners are re-sorted to keep the low corner first.
        m.box(new Vec3d(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z())),
                new Vec3d(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z())), colour);
    }

    void cylinder(
            PartMesh m, double x0, double y0, double z0, double x1, double y1, double z1, double r, int colour) {
        m.cylinder(at(x0, y0, z0), at(x1, y1, z1), r, r, 12, colour);
    }

    // Four-sided cylinder approximating a square bar with the given half-width.
    void bar(PartMesh m, double x0, double y0, double z0, double x1, double y1, double z1, double half, int colour) {
        // 1.41 approximates √2, the corner distance of a square of half-width 1.
        m.cylinder(at(x0, y0, z0), at(x1, y1, z1), half * 1.41, half * 1.41, 4, colour);
    }
}

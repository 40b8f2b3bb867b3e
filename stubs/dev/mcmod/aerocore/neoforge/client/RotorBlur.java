// Stand-in for aerocore's RotorBlur: a fast rotor drawn as a translucent disc instead of its blades.
package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.Finish;

public final class RotorBlur {
    /** Below this rate (rev/s) the blades are seen; past it plus the span they are a full blur. */
    private static final double SEEN_REV_S = 2, SPAN_REV_S = 8;
    private static final int RINGS = 4, SIDES = 32;

    private RotorBlur() {}

    /** How much of a rotor turning at the rate is blur, 0..1: blades sweeping past their spacing each frame blur. */
    public static double amount(double turnsPerSecond) {
        return Math.clamp((Math.abs(turnsPerSecond) - SEEN_REV_S) / SPAN_REV_S, 0, 1);
    }

    /**
     * The blur disc in the plane square to the stack's Y axis, from {@code innerM} to {@code outerM}; its opacity is
     * the blur amount times the blades' share of the disc (solidity), densest at the hub.
     */
    public static void draw(PartLayers layers, PoseStack pose, double innerM, double outerM, double solidity, int argb,
            double turnsPerSecond, Finish finish, int light) {
        double blur = amount(turnsPerSecond);
        if (blur <= 0 || outerM <= innerM) return;
        PartMesh disc = new PartMesh().finish(finish).clear(true);
        for (int r = 0; r < RINGS; r++) {
            double r0 = innerM + (outerM - innerM) * r / RINGS, r1 = innerM + (outerM - innerM) * (r + 1) / RINGS;
            // A blade's chord covers less of the circle further out.
            double cover = Math.min(1, solidity * outerM / Math.max(0.5 * (r0 + r1), 1e-6));
            int alpha = (int) Math.round(Math.clamp(blur * cover * (argb >>> 24) / 255.0, 0, 1) * 160);
            int colour = alpha << 24 | argb & 0xFFFFFF;
            for (int k = 0; k < SIDES; k++) {
                double a0 = 2 * Math.PI * k / SIDES, a1 = 2 * Math.PI * (k + 1) / SIDES;
                Vec3d p0 = new Vec3d(r0 * Math.cos(a0), 0, r0 * Math.sin(a0)), p1 = new Vec3d(r0 * Math.cos(a1), 0, r0 * Math.sin(a1));
                Vec3d p2 = new Vec3d(r1 * Math.cos(a1), 0, r1 * Math.sin(a1)), p3 = new Vec3d(r1 * Math.cos(a0), 0, r1 * Math.sin(a0));
                disc.quad(p0, p1, p2, p3, colour, Vec3d.Y);
                disc.quad(p0, p3, p2, p1, colour, Vec3d.Y.scale(-1));
            }
        }
        layers.draw(disc, pose, light);
    }
}

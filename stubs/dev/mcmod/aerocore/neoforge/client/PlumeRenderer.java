// Stand-in for aerocore's PlumeRenderer: an exhaust plume drawn as glowing cones behind the nozzle exit -- a hot
// core, the outer flame, and bright rings at the shock diamonds.
package dev.mcmod.aerocore.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.Plume;
import dev.mcmod.aerocore.api.mesh.Finish;

public final class PlumeRenderer {
    private static final int SIDES = 16;
    private static final int FULL_BRIGHT = 0xF000F0;

    private PlumeRenderer() {}

    /**
     * The plume leaves the exit at {@code exitX} (part frame) going toward -X, {@code exitRadiusM} wide there, scaled
     * in length by {@code level} (0..1), flickering with time.
     */
    public static void draw(PartLayers layers, PoseStack pose, Plume.Shape shape, Plume.Look look, Finish finish,
            double exitX, double exitRadiusM, double level, double timeS) {
        if (!(level > 0) || !(shape.lengthM() > 0)) return;
        double flicker = 1 + 0.06 * Math.sin(2 * Math.PI * 13 * timeS) + 0.03 * Math.sin(2 * Math.PI * 31 * timeS + 1);
        double length = shape.lengthM() * level * flicker, core = Math.min(length, shape.coreLengthM() * level);
        double jet = Math.max(exitRadiusM, 0.5 * shape.jetDiameterM());
        Vec3d exit = new Vec3d(exitX, 0, 0);
        PartMesh m = new PartMesh().finish(finish).clear(true);
        int flame = fade(look.flameColour(), look.brightness() * level);
        int hot = fade(look.coreColour(), look.brightness() * level);
        // Outer flame: out to the expanded jet, then closing to a point at the end.
        m.lathe(exit, exit.add(new Vec3d(-length, 0, 0)), new double[]{0, 0.25, 1}, new double[]{exitRadiusM, jet, 0},
                null, SIDES, flame, true);
        m.lathe(exit, exit.add(new Vec3d(-core, 0, 0)), new double[]{0, 1}, new double[]{0.7 * exitRadiusM, 0},
                null, SIDES, hot, true);
        for (int d = 1; d <= shape.diamonds(); d++) {
            double x = exitX - d * shape.diamondSpacingM();
            if (exitX - x > core) break;
            double r = 0.45 * jet * (1 - 0.5 * d / (shape.diamonds() + 1.0));
            m.lathe(new Vec3d(x + 0.15 * r, 0, 0), new Vec3d(x - 0.15 * r, 0, 0), new double[]{0, 0.5, 1},
                    new double[]{0, r, 0}, null, SIDES, hot, true);
        }
        layers.draw(m, pose, FULL_BRIGHT);
    }

    private static int fade(int argb, double k) {
        int a = (int) Math.round((argb >>> 24) * Math.clamp(k, 0, 1));
        return a << 24 | argb & 0xFFFFFF;
    }
}

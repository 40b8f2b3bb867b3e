// Stand-in for aerocore's SprayRenderer: water thrown off tyres as droplets flying ballistically until they fall
// back below the water surface they came from.
package dev.mcmod.aerocore.neoforge.client;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

public final class SprayRenderer {
    private static final int MAX = 512;
    private static final double G = 9.80665, DRAG_PER_S = 1.5;

    /** One droplet: position, velocity (m/s) and the height it vanishes below. */
    private static final class Drop {
        double x, y, z, vx, vy, vz, floorY;
    }

    private static final Deque<Drop> DROPS = new ArrayDeque<>();
    private static long last = System.nanoTime();

    private SprayRenderer() {}

    /** Throws a droplet; the ones already flying move on by the time since the last throw. */
    public static synchronized void emit(double x, double y, double z, double vx, double vy, double vz, double floorY) {
        advance();
        Drop d = new Drop();
        d.x = x; d.y = y; d.z = z; d.vx = vx; d.vy = vy; d.vz = vz; d.floorY = floorY;
        if (DROPS.size() >= MAX) DROPS.removeFirst();
        DROPS.addLast(d);
    }

    private static void advance() {
        long now = System.nanoTime();
        double dt = Math.min(0.5, (now - last) * 1e-9);
        last = now;
        for (Iterator<Drop> it = DROPS.iterator(); it.hasNext(); ) {
            Drop d = it.next();
            double k = Math.exp(-DRAG_PER_S * dt);
            d.vx *= k; d.vz *= k;
            d.vy = d.vy * k - G * dt;
            d.x += d.vx * dt; d.y += d.vy * dt; d.z += d.vz * dt;
            if (d.y < d.floorY) it.remove();
        }
    }
}

// Stand-in for aerocore's GroundMarks: tyre marks laid as strips of points under each contact, fading over their life.
package dev.mcmod.aerocore.neoforge.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public final class GroundMarks {
    /** Points closer than this to the last one extend nothing, m. */
    private static final double STEP_M = 0.25;
    private static final int MAX_STRIPS = 256;

    /** A point of a mark: where, how wide, its colour, and when it was laid and fades out (System ns). */
    record Point(Vec3 at, double widthM, int argb, long laidNs, long goneNs) {}

    private static final Map<String, List<Point>> OPEN = new HashMap<>();
    private static final List<List<Point>> STRIPS = new ArrayList<>();

    private GroundMarks() {}

    /** Extends the mark under the contact {@code key}, starting one if it was lifted. */
    public static synchronized void mark(String key, Vec3 at, double widthM, int argb, double lifeS) {
        long now = System.nanoTime();
        List<Point> strip = OPEN.get(key);
        if (strip == null) {
            strip = new ArrayList<>();
            OPEN.put(key, strip);
            STRIPS.add(strip);
            if (STRIPS.size() > MAX_STRIPS) STRIPS.remove(0);
        } else if (!strip.isEmpty() && strip.get(strip.size() - 1).at().distanceTo(at) < STEP_M) {
            return;
        }
        strip.add(new Point(at, widthM, argb, now, now + (long) (lifeS * 1e9)));
    }

    /** Ends the mark under the contact; it stays until it fades. */
    public static synchronized void lift(String key) {
        OPEN.remove(key);
        long now = System.nanoTime();
        STRIPS.removeIf(s -> !OPEN.containsValue(s) && s.stream().allMatch(p -> p.goneNs() < now));
    }
}

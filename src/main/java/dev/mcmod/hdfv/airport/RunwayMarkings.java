package dev.mcmod.hdfv.airport;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.HashMap;
import java.util.Map;

/**
 * The white paint on a runway, block by block: at each end a threshold bar across the
 * full width (the {@link Paint#THRESHOLD} cells that {@link RunwayFinder} reads runways
 * back from), threshold stripes, the runway designator, the touchdown zone and the
 * aiming point, and down the middle the dashed centreline.
 * <p>
 * The pattern is the usual one, sized to the runway: element lengths and distances go
 * with its length and the stripes with its width, and each end's marks stay in its own
 * half, so a short or narrow strip simply gets fewer of them. Paint is laid on a grid of
 * half blocks: each {@link Mark}'s mask has one bit per quarter of its block, bit 0
 * north-west, bit 1 north-east, bit 2 south-west, bit 3 south-east, as the line
 * painter sprays them.
 * <p>
 * Pure geometry: a runway in, a map from {@link #key} to {@link Mark} out.
 */
public final class RunwayMarkings {
    private RunwayMarkings() {}

    /** The colours of runway and taxiway paint. */
    public enum Paint { WHITE, YELLOW, THRESHOLD }

    /**
     * The paint at one block: its colour, which quarters are painted, and the way the
     * strip runs from the nearer end ({@code dx}, {@code dz}, 0 when it does not matter);
     * for a threshold, the way into the runway.
     */
    public record Mark(Paint paint, int mask, int dx, int dz) {}

    /** The quarters of a whole block. */
    private static final int WHOLE = 0b1111;

    /** Gap (m) between the threshold bar and the threshold stripes. */
    private static final double STRIPES_AFTER_M = 2.0;
    /** Gap (m) between one element and the next along an end. */
    private static final double GAP_M = 3.0;

    /** The long map key of a block column. */
    public static long key(int x, int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }

    public static int keyX(long key) {
        return (int) (key >> 32);
    }

    public static int keyZ(long key) {
        return (int) key;
    }

    /** Every painted block of a runway. Empty for a strip too small to mark. */
    public static Map<Long, Mark> of(Runway r) {
        Painter p = new Painter(r);
        if (p.a1 - p.a0 < 2 || p.c1 <= p.c0) return Map.of();
        double length = p.a1 - p.a0, width = p.c1 - p.c0;
        // Each end's marks, then the centreline between the two.
        double clear = 0;
        for (Runway.End end : Runway.End.values()) clear = Math.max(clear, end(p, end, r, length, width));
        centreline(p, length, clear);
        // The threshold bars go over anything else.
        for (Runway.End end : Runway.End.values()) {
            Vec3d d = r.direction(end);
            int a = end == Runway.End.LOW ? p.a0 : p.a1 - 1;
            for (int c = p.c0; c < p.c1; c++) {
                p.out.put(p.key(a, c), new Mark(Paint.THRESHOLD, WHOLE, (int) d.x(), (int) d.z()));
            }
        }
        return Map.copyOf(p.out);
    }

    /**
     * One end's marks: threshold stripes, designator, aiming point and touchdown zone.
     * Returns how far (m) from the threshold the centreline may begin.
     */
    private static double end(Painter p, Runway.End end, Runway r, double length, double width) {
        double half = width / 2;
        double u = 1 + STRIPES_AFTER_M;
        // Threshold stripes: pairs either side of a centre gap, more on a wider runway.
        int stripes = width >= 60 ? 16 : width >= 45 ? 12 : width >= 30 ? 8 : width >= 23 ? 6 : 4;
        double margin = Math.min(3.0, 0.1 * width), gap = 1.5;
        double room = half - gap - margin;
        double stripesM = halves(Math.clamp(length / 12, 6, 30));
        if (room >= 1.0) {
            int k = stripes / 2;
            double pitch = room / k, sw = Math.max(0.5, halves(pitch / 2));
            for (int i = 0; i < k; i++) {
                double v0 = halves(gap + i * pitch);
                p.fill(end, u, u + stripesM, v0, v0 + sw);
                p.fill(end, u, u + stripesM, -v0 - sw, -v0);
            }
            u += stripesM + GAP_M;
        }
        // The designator, read from the approach: a parallel letter nearer, the number beyond.
        String name = r.designator(end);
        String number = name.replaceAll("[^0-9]", ""), letter = name.replaceAll("[0-9]", "");
        double px = width >= 30 ? 1.5 : 1.0;
        while (px > 0.5 && (4 * number.length() - 1) * px > width - 2) px -= 0.5;
        if ((4 * number.length() - 1) * px <= width - 1) {
            double py = 2 * px;
            if (!letter.isEmpty()) {
                glyphs(p, end, letter, u, px, py);
                u += 5 * py + py;
            }
            glyphs(p, end, number, u, px, py);
            u += 5 * py + GAP_M;
        }
        double clear = u;
        // The aiming point: two broad bars a sixth of the way down, clear of the designator.
        double aim = Math.max(halves(length / 6), halves(clear + 2 * GAP_M));
        double barM = halves(Math.clamp(length / 20, 6, 45));
        double barW = width >= 23 ? 4.0 : width >= 15 ? 3.0 : 1.5;
        double inner = halves(Math.max(1.5, 0.15 * width));
        if (inner + barW <= half - 0.5) {
            p.fill(end, aim, aim + barM, inner, inner + barW);
            p.fill(end, aim, aim + barM, -inner - barW, -inner);
            // The touchdown zone: pairs of stripes every half the aiming distance, three
            // stripes a side nearest the threshold, then two, then one, skipping the
            // aiming point and ending a third of the way down.
            double step = aim / 2, stripeM = halves(Math.clamp(barM / 2, 4, 22.5));
            double sw = Math.max(0.5, halves(barW / 3));
            for (int k = 1; k * step + stripeM <= length / 3; k++) {
                double at = halves(k * step);
                if (k == 2 || at < clear) continue;
                int n = k <= 1 ? 3 : k <= 4 ? 2 : 1;
                for (int j = 0; j < n; j++) {
                    double v0 = inner + 2 * j * sw;
                    if (v0 + sw > half - 0.5) break;
                    p.fill(end, at, at + stripeM, v0, v0 + sw);
                    p.fill(end, at, at + stripeM, -v0 - sw, -v0);
                }
            }
        }
        return clear;
    }

    /** The centreline: 1 m dashes, three parts paint to two parts gap, centred between the
     *  two ends' designators. */
    private static void centreline(Painter p, double length, double clear) {
        double from = clear, to = length - clear;
        double dash = halves(Math.clamp(length / 25, 4, 30)), pitch = halves(dash * 5 / 3);
        if (to - from < dash) return;
        int n = (int) Math.floor((to - from - dash) / pitch) + 1;
        double start = halves(from + (to - from - (n - 1) * pitch - dash) / 2);
        for (int i = 0; i < n; i++) {
            double u = start + i * pitch;
            p.fill(Runway.End.LOW, u, u + dash, -0.5, 0.5, false);
        }
    }

    /** Writes text across the runway, its foot at {@code u} from the threshold, centred. */
    private static void glyphs(Painter p, Runway.End end, String text, double u, double px, double py) {
        double w = (4 * text.length() - 1) * px;
        double left = -halves(w / 2);
        for (int i = 0; i < text.length(); i++) {
            int[] rows = glyph(text.charAt(i));
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    if ((rows[row] >> (2 - col) & 1) == 0) continue;
                    double v0 = left + (4 * i + col) * px, u0 = u + (4 - row) * py;
                    p.fill(end, u0, u0 + py, v0, v0 + px);
                }
            }
        }
    }

    /** A 3 x 5 glyph, top row first, leftmost column in the high bit. */
    private static int[] glyph(char c) {
        return switch (c) {
            case '0' -> new int[]{7, 5, 5, 5, 7};
            case '1' -> new int[]{2, 6, 2, 2, 7};
            case '2' -> new int[]{7, 1, 7, 4, 7};
            case '3' -> new int[]{7, 1, 7, 1, 7};
            case '4' -> new int[]{5, 5, 7, 1, 1};
            case '5' -> new int[]{7, 4, 7, 1, 7};
            case '6' -> new int[]{7, 4, 7, 5, 7};
            case '7' -> new int[]{7, 1, 1, 1, 1};
            case '8' -> new int[]{7, 5, 7, 5, 7};
            case '9' -> new int[]{7, 5, 7, 1, 7};
            case 'L' -> new int[]{4, 4, 4, 4, 7};
            case 'C' -> new int[]{7, 4, 4, 4, 7};
            case 'R' -> new int[]{6, 5, 6, 5, 5};
            default -> new int[]{0, 0, 0, 0, 0};
        };
    }

    /** Rounded to the half-block grid. */
    private static double halves(double m) {
        return Math.round(2 * m) / 2.0;
    }

    /** White paint laid on a runway's half-block grid. */
    private static final class Painter {
        final Runway r;
        /** Block columns along the axis, {@code a0} inclusive to {@code a1} exclusive, and across. */
        final int a0, a1, c0, c1;
        final Map<Long, Mark> out = new HashMap<>();

        Painter(Runway r) {
            this.r = r;
            a0 = (int) Math.ceil(r.low() - 1e-6);
            a1 = (int) Math.floor(r.high() + 1e-6);
            c0 = (int) Math.ceil(r.cross() - r.widthM() / 2 - 1e-6);
            c1 = (int) Math.floor(r.cross() + r.widthM() / 2 + 1e-6);
        }

        long key(int a, int c) {
            return r.axis() == Runway.Axis.X ? RunwayMarkings.key(a, c) : RunwayMarkings.key(c, a);
        }

        void fill(Runway.End end, double u0, double u1, double v0, double v1) {
            fill(end, u0, u1, v0, v1, true);
        }

        /**
         * Paints the half-block cells whose centres lie {@code u0..u1} from {@code end}'s
         * threshold and {@code v0..v1} right of the centreline as seen from it; with
         * {@code ownHalf}, only those in that end's half of the strip.
         */
        void fill(Runway.End end, double u0, double u1, double v0, double v1, boolean ownHalf) {
            boolean low = end == Runway.End.LOW;
            double limit = ownHalf ? (a1 - a0) / 2.0 : a1 - a0;
            // World coordinates along and across of the rectangle.
            double al = low ? a0 + u0 : a1 - u1, ah = low ? a0 + Math.min(u1, limit) : a1 - u0;
            if (!low) al = Math.max(al, a1 - limit);
            int sign = (r.axis() == Runway.Axis.X ? 1 : -1) * (low ? 1 : -1);
            double cl = r.cross() + Math.min(sign * v0, sign * v1), ch = r.cross() + Math.max(sign * v0, sign * v1);
            Vec3d d = r.direction(end);
            for (int ha = (int) Math.ceil(2 * al - 0.5); ha + 0.5 <= 2 * ah; ha++) {
                if (ha < 2 * a0 || ha >= 2 * a1) continue;
                for (int hc = (int) Math.ceil(2 * cl - 0.5); hc + 0.5 <= 2 * ch; hc++) {
                    if (hc < 2 * c0 || hc >= 2 * c1) continue;
                    int a = Math.floorDiv(ha, 2), c = Math.floorDiv(hc, 2);
                    int x = r.axis() == Runway.Axis.X ? ha : hc, z = r.axis() == Runway.Axis.X ? hc : ha;
                    int bit = 1 << (Math.floorMod(x, 2) | Math.floorMod(z, 2) << 1);
                    Mark old = out.get(key(a, c));
                    int mask = (old == null ? 0 : old.mask()) | bit;
                    out.put(key(a, c), new Mark(Paint.WHITE, mask, (int) d.x(), (int) d.z()));
                }
            }
        }
    }
}

package dev.mcmod.hdfv.airport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

/**
 * Turns threshold cells into {@link Runway runway} strips. Cells facing the same way are grouped into connected
 * patches; a patch facing toward increasing values paired with one facing back at it along the same line, at a
 * similar width, makes a runway. Pure geometry over a {@link Cell} set.
 */
public final class RunwayFinder {

    /** Two facing patches form one runway only if their centrelines lie within this distance (m) across. */
    public static final double ALIGN_M = 2.5;
    /** Two facing patches form one runway only if their widths differ by at most this much (m). */
    public static final double WIDTH_M = 4.0;
    /** The longest runway (m) accepted between two facing patches. */
    public static final double MAX_LENGTH_M = 6000.0;
    /** Overlapping runways on one axis within this distance across are parallels and each gets its letter. */
    static final double PARALLEL_M = 1500.0;

    private RunwayFinder() {
    }

    /** A threshold cell at ({@code x},{@code y},{@code z}), facing along ({@code dx},{@code dz}) into the runway. */
    public record Cell(int x, int y, int z, int dx, int dz) {
        public Cell {
            // Exactly one of dx, dz is +1 or -1 and the other is 0.
            if (Math.abs(dx) + Math.abs(dz) != 1) {
                throw new IllegalArgumentException("A threshold faces along X or Z");
            }
        }
    }

    /** A connected group of threshold cells: its extent across and along {@code axis}, its {@code facing} (+1 toward high, -1 toward low) and the height above its top. */
    record Patch(Runway.Axis axis, int facing, double crossMin, double crossMax, double alongMin, double alongMax, double y) {
        double cross() {
            return 0.5 * (crossMin + crossMax);
        }

        double width() {
            return crossMax - crossMin;
        }

        double outer() {
            // The edge away from the runway: a patch facing +1 sits at the low end, so its far
            // edge is alongMin.
            return facing > 0 ? alongMin : alongMax;
        }
    }

    /** Group the cells into runway strips. */
    public static List<Runway> find(Iterable<Cell> cells) {
        List<Patch> patches = patches(cells);
        List<Patch> lows = new ArrayList<>();
        List<Patch> highs = new ArrayList<>();
        for (Patch p : patches) {
            (p.facing() > 0 ? lows : highs).add(p);
        }
        // Every low/high pair facing each other on one line is a candidate runway.
        record Pair(Patch low, Patch high, double length) {
        }
        List<Pair> pairs = new ArrayList<>();
        for (Patch a : lows) {
            for (Patch b : highs) {
                // The length is measured outer edge to outer edge, so it includes both threshold
                // patches.
                if (a.axis() == b.axis() && b.outer() > a.outer()
                        && b.outer() - a.outer() <= MAX_LENGTH_M
                        && Math.abs(a.cross() - b.cross()) <= ALIGN_M
                        && Math.abs(a.width() - b.width()) <= WIDTH_M) {
                    pairs.add(new Pair(a, b, b.outer() - a.outer()));
                }
            }
        }
        // Greedy shortest-first, each patch used at most once.
        pairs.sort(Comparator.comparingDouble(Pair::length));
        List<Runway> out = new ArrayList<>();
        Set<Patch> used = new HashSet<>();
        for (Pair p : pairs) {
            if (used.contains(p.low()) || used.contains(p.high())) {
                continue;
            }
            used.add(p.low());
            used.add(p.high());
            // Centreline averaged; height and width take the larger of the two patches.
            out.add(new Runway(p.low().axis(),
                    0.5 * (p.low().cross() + p.high().cross()),
                    p.low().outer(), p.high().outer(),
                    Math.max(p.low().y(), p.high().y()),
                    Math.max(p.low().width(), p.high().width()), ""));
        }
        return lettered(out);
    }

    /** Give every parallel runway its letter (36L/36R; 36L/36C/36R for three). */
    static List<Runway> lettered(List<Runway> runways) {
        List<Runway> out = new ArrayList<>();
        for (Runway r : runways) {
            // Parallels: same axis, within PARALLEL_M across, overlapping along the axis.
            List<Runway> same = new ArrayList<>();
            for (Runway o : runways) {
                // The list includes r itself, so a runway with no parallels gives a size of 1.
                if (o.axis() == r.axis() && Math.abs(o.cross() - r.cross()) <= PARALLEL_M
                        && o.low() < r.high() && r.low() < o.high()) {
                    same.add(o);
                }
            }
            // One runway, or four or more overlapping ones, get no letter.
            if (same.size() < 2 || same.size() > 3) {
                out.add(r);
                continue;
            }
            // Orders the strips along the same sideways direction that offset() counts positive,
            // so the order means the same on both axes. The first gets L.
            same.sort(Comparator.comparingDouble(x -> x.axis() == Runway.Axis.X ? x.cross() : -x.cross()));
            int i = same.indexOf(r);
            // With three, index 0 is L, 1 is C, 2 is R.
            String letter = same.size() == 2 ? (i == 0 ? "L" : "R") : ("L" + "C" + "R").substring(i, i + 1);
            out.add(new Runway(r.axis(), r.cross(), r.low(), r.high(), r.y(), r.widthM(), letter));
        }
        return out;
    }

    /** Group cells of the same facing into connected patches (4-neighbours, height within one block). */
    static List<Patch> patches(Iterable<Cell> cells) {
        // One cell per column and facing: a later cell at another height replaces an earlier one.
        Map<Long, Cell> byColumn = new HashMap<>();
        for (Cell c : cells) {
            byColumn.put(key(c.x(), c.z(), c.dx(), c.dz()), c);
        }
        Set<Long> seen = new HashSet<>();
        List<Patch> out = new ArrayList<>();
        for (var e : byColumn.entrySet()) {
            // Skips columns already taken into an earlier patch's flood fill.
            if (!seen.add(e.getKey())) {
                continue;
            }
            Cell first = e.getValue();
            // Flood fill: 4-neighbourhood, same facing, y within one.
            int minX = first.x();
            int maxX = first.x();
            int minZ = first.z();
            int maxZ = first.z();
            int top = first.y();
            Deque<Cell> queue = new ArrayDeque<>();
            queue.add(first);
            while (!queue.isEmpty()) {
                Cell c = queue.poll();
                minX = Math.min(minX, c.x());
                maxX = Math.max(maxX, c.x());
                minZ = Math.min(minZ, c.z());
                maxZ = Math.max(maxZ, c.z());
                top = Math.max(top, c.y());
                for (int[] n : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    long k = key(c.x() + n[0], c.z() + n[1], first.dx(), first.dz());
                    Cell next = byColumn.get(k);
                    // Height is compared with the neighbouring cell, not the first, so a patch can
                    // climb gradually over many blocks.
                    if (next != null && Math.abs(next.y() - c.y()) <= 1 && seen.add(k)) {
                        queue.add(next);
                    }
                }
            }
            boolean alongX = first.dx() != 0;
            out.add(alongX
                    ? new Patch(Runway.Axis.X, first.dx(), minZ, maxZ + 1, minX, maxX + 1, top + 1)
                    : new Patch(Runway.Axis.Z, first.dz(), minX, maxX + 1, minZ, maxZ + 1, top + 1));
        }
        return out;
    }

    private static long key(int x, int z, int dx, int dz) {
        int facing = dx > 0 ? 0 : dx < 0 ? 1 : dz > 0 ? 2 : 3;
        // 26 bits each for x and z, facing from bit 52. Coordinates are unique only within a 2^26
        // span; columns 2^26 apart share a key.
        return ((x & 0x3FFFFFFL)) | ((z & 0x3FFFFFFL) << 26) | ((long) facing << 52);
    }
}

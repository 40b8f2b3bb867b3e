package dev.mcmod.hdfv.assembly;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The admission checks, as a flood fill. Callers map blocks to {@link Cell}. Three checks ride one walk:
 * <ol>
 *   <li><b>Closure.</b> Every air cell reachable by face connectivity must stay within {@link #REACH}
 *       horizontally and {@link #HEIGHT} vertically of the click. Overflow names the air cell that exposed
 *       the leak: the user sees <em>where</em>, not "it failed".</li>
 *   <li><b>Floor.</b> Each air cell on the scan's lowest layer needs floor, a slip-way or a welding station
 *       under it.</li>
 *   <li><b>Doors.</b> Each maximal face-connected run of {@link Cell#DOOR} cells is one {@link Door}: the
 *       opening, which way its mouth faces (derived from which side the room lies on), and whether the
 *       apron outside stays clear.</li>
 * </ol>
 */
public final class RoomScan
{
    /** Horizontal reach of the scan from the click, in blocks. */
    public static final int REACH = 64;

    /** Vertical reach of the scan above and below the click, in blocks. */
    public static final int HEIGHT = 32;

    /** Blocks outside a door's mouth that must hold clear for the apron. */
    public static final int APRON = 8;

    /** Blocks outside a door's mouth probed for water and ground. */
    public static final int WATER = 3;

    /** Upper bound on the air cells walked before the room counts as open. */
    public static final int MAX_CELLS = 100_000;

    /** What a block is, for the walk's purposes. */
    public enum Cell
    {
        AIR, FLOOR, WALL, DOOR, CRANE, SLIPWAY, WATER, CONTROLLER, WELDING_STATION, STORAGE
    }

    /** The blocks around a click. */
    public interface Grid
    {
        Cell at(int x, int y, int z);
    }

    /**
     * One maximal door patch, in whole-block bounds. {@code outX}/{@code outZ} give the direction the mouth
     * faces out of the room; exactly one of them is non-zero.
     */
    public record Door(int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                       int outX, int outZ,
                       boolean apronClear, boolean waterOutside, boolean groundOutside)
    {
        public int widthM()
        {
            // Width runs across the mouth: along Z when the mouth faces X, otherwise along X.
            return outX != 0 ? maxZ - minZ + 1 : maxX - minX + 1;
        }

        public int heightM()
        {
            return maxY - minY + 1;
        }
    }

    /**
     * Outcome of a scan. When not closed, {@code leakX/Y/Z} name the air cell that left the bounds and the
     * remaining fields are empty.
     */
    public record Scan(
        boolean closed, int leakX, int leakY, int leakZ, int cells,
        int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
        int floorMissing, List<Door> doors, int craneCells, int slipwayCells,
        List<int[]> stations, List<int[]> storage)
    {
        public int lengthX()
        {
            return maxX - minX + 1;
        }

        public int heightY()
        {
            return maxY - minY + 1;
        }

        public int widthZ()
        {
            return maxZ - minZ + 1;
        }

        public int weldingStations()
        {
            return stations.size();
        }

        /** Whether the point lies within the room's bounds, {@code [min, max + 1)} on each axis. */
        public boolean holds(double x, double y, double z)
        {
            // Half-open because block n spans [n, n+1): with maxX 10, x 10.99 is inside and 11.0
            // is not.
            return x >= minX && x < maxX + 1 && y >= minY && y < maxY + 1
                && z >= minZ && z < maxZ + 1;
        }
    }

    private static final int[][] SIDES = {
        {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}
    };

    /**
     * Flood-fills the air starting at the cell offset by ({@code fx}, {@code fz}) from the clicked block.
     */
    public static Scan scan(Grid g, int x, int y, int z, int fx, int fz)
    {
        // The seed is offset from the click, but the reach limits stay measured from the click
        // itself.
        int sx = x + fx, sz = z + fz;
        Set<Long> inside = new HashSet<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        // A non-air seed leaves the queue empty; the empty check after the loop then reports the
        // seed as the leak, with zero cells.
        if (g.at(sx, y, sz) == Cell.AIR) { inside.add(key(sx, y, sz)); queue.add(new int[] {sx, y, sz}); }

        int minX = sx, minY = y, minZ = sz, maxX = sx, maxY = y, maxZ = sz;
        Set<Long> doorCells = new HashSet<>(), crane = new HashSet<>(), stations = new HashSet<>();
        Set<Long> slipway = new HashSet<>();
        Set<Long> storage = new HashSet<>();

        while (!queue.isEmpty())
        {
            int[] c = queue.poll();
            // Bounds are tested when a cell is polled, not when queued, so the leak reported is
            // the first out-of-range cell taken from the queue. The size test counts queued cells
            // too, so the fill stops once more than MAX_CELLS cells have been admitted.
            if (Math.abs(c[0] - x) > REACH || Math.abs(c[2] - z) > REACH
                || c[1] - y > HEIGHT || y - c[1] > HEIGHT || inside.size() > MAX_CELLS)
                return new Scan(false, c[0], c[1], c[2], inside.size(),
                    0, 0, 0, 0, 0, 0, 0, List.of(), 0, 0, List.of(), List.of());

            // Bounds grow only from polled cells that passed the check, so a closed scan's box
            // never exceeds REACH or HEIGHT around the click.
            minX = Math.min(minX, c[0]); minY = Math.min(minY, c[1]); minZ = Math.min(minZ, c[2]);
            maxX = Math.max(maxX, c[0]); maxY = Math.max(maxY, c[1]); maxZ = Math.max(maxZ, c[2]);

            for (int[] s : SIDES)
            {
                int nx = c[0] + s[0], ny = c[1] + s[1], nz = c[2] + s[2];
                long k = key(nx, ny, nz);
                // Only air is marked as visited, so the same door, station or crane can be met
                // from several sides; the sets absorb the repeats.
                if (inside.contains(k)) continue;
                switch (g.at(nx, ny, nz))
                {
                    case AIR ->
                    {
                        inside.add(k);
                        queue.add(new int[] {nx, ny, nz});
                    }
                    case DOOR -> doorCells.add(k);
                    // Cranes count only above the room, slip-ways only below it.
                    case CRANE -> { if (s[1] == 1) crane.add(k); }
                    case SLIPWAY -> { if (s[1] == -1) slipway.add(k); }
                    case WELDING_STATION -> stations.add(k);
                    case STORAGE -> storage.add(k);
                    default ->
                    {
                    }
                }
            }
        }
        // Reached only when the seed was not air.
        if (inside.isEmpty())
            return new Scan(false, sx, y, sz, 0, 0, 0, 0, 0, 0, 0, 0, List.of(), 0, 0,
                List.of(), List.of());

        int missing = 0;
        for (long k : inside)
        {
            int cx = x(k), cy = y(k), cz = z(k);
            // Only the lowest layer is checked; air standing over a step higher up needs no floor.
            if (cy != minY) continue;
            Cell below = g.at(cx, cy - 1, cz);
            if (below != Cell.FLOOR && below != Cell.SLIPWAY && below != Cell.WELDING_STATION) missing++;
        }

        List<Door> doors = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (long d : doorCells)
        {
            // seen carries across patches, so a cell already swept into an earlier patch does not
            // start a second Door.
            if (!seen.add(d)) continue;
            // Flood the patch: a door is as wide as its run of connected door cells.
            List<Long> patch = new ArrayList<>(List.of(d));
            ArrayDeque<Long> q = new ArrayDeque<>(patch);
            while (!q.isEmpty())
            {
                long c = q.poll();
                for (int[] s : SIDES)
                {
                    long n = key(x(c) + s[0], y(c) + s[1], z(c) + s[2]);
                    // The patch grows through any connected door cell in the grid, including ones
                    // no room air touches.
                    if (!seen.contains(n) && g.at(x(n), y(n), z(n)) == Cell.DOOR)
                    {
                        seen.add(n);
                        patch.add(n);
                        q.add(n);
                    }
                }
            }
            doors.add(door(g, patch, inside));
        }

        return new Scan(true, 0, 0, 0, inside.size(), minX, minY, minZ, maxX, maxY, maxZ,
            missing, doors, crane.size(), slipway.size(), cells(stations), cells(storage));
    }

    /** Bounds the patch, finds which way its mouth faces, and probes the apron outside. */
    private static Door door(Grid g, List<Long> patch, Set<Long> inside)
    {
        int x0 = Integer.MAX_VALUE, y0 = x0, z0 = x0, x1 = Integer.MIN_VALUE, y1 = x1, z1 = x1;
        for (long c : patch)
        {
            x0 = Math.min(x0, x(c));
            y0 = Math.min(y0, y(c));
            z0 = Math.min(z0, z(c));
            x1 = Math.max(x1, x(c));
            y1 = Math.max(y1, y(c));
            z1 = Math.max(z1, z(c));
        }
        // A patch no longer along X than along Z lies in a wall facing X; the mouth points away from the room.
        int outX = 0, outZ = 0;
        // A single-cell or square patch falls into the X case. Example: cells at x 10, z 4..6 give
        // extents 0 and 2, so the mouth faces X; if (9, y0, 4) is room air, outX is 1.
        if (x1 - x0 <= z1 - z0)
            outX = inside.contains(key(x0 - 1, y0, z0)) ? 1 : -1;
        else
            outZ = inside.contains(key(x0, y0, z0 - 1)) ? 1 : -1;
        // The probe starts from the patch face on the mouth side; in the example above the apron
        // spans x 11..18 across z 4..6.
        int fx = outX > 0 ? x1 : x0, fz = outZ > 0 ? z1 : z0;

        boolean apron = true, water = true, ground = true;
        // All three flags start true and only ever clear, so each must hold at every probed column
        // and distance.
        for (int d = 1; d <= APRON; d++)
            for (int a = outX != 0 ? z0 : x0; a <= (outX != 0 ? z1 : x1); a++)
            {
                int cx = outX != 0 ? fx + outX * d : a, cz = outX != 0 ? a : fz + outZ * d;
                // The apron must be air for the door's full height.
                for (int cy = y0; cy <= y1; cy++)
                    apron &= g.at(cx, cy, cz) == Cell.AIR;
                if (d <= WATER)
                {
                    Cell sill = g.at(cx, y0, cz), under = g.at(cx, y0 - 1, cz);
                    // Water may sit at sill level or just under it; ground needs a block under the
                    // sill that is neither air nor water. Both look only WATER blocks out.
                    water &= sill == Cell.WATER || under == Cell.WATER;
                    ground &= under != Cell.AIR && under != Cell.WATER;
                }
            }
        return new Door(x0, y0, z0, x1, y1, z1, outX, outZ, apron, water, ground);
    }

    private static List<int[]> cells(Set<Long> keys)
    {
        List<int[]> out = new ArrayList<>();
        for (long k : keys) out.add(new int[] {x(k), y(k), z(k)});
        return out;
    }

    // 26 bits of x, 26 bits of z and 12 bits of y, each sign-extended on unpacking.
    static long key(int x, int y, int z)
    {
        // Example: y = -1 packs as 0xFFF and y() turns it back into -1. Coordinates beyond ±2^25
        // on x or z, or outside -2048..2047 on y, wrap and can collide.
        return (long) (x & 0x3FFFFFF) << 38 | (long) (z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    static int x(long k)
    {
        // k >> 38 is arithmetic, so the 26 bits of x arrive sign-extended; the int shifts repeat
        // that from bit 25.
        return (int) (k >> 38) << 6 >> 6;
    }

    static int z(long k)
    {
        return (int) (k >> 12 & 0x3FFFFFF) << 6 >> 6;
    }

    static int y(long k)
    {
        return (int) (k & 0xFFF) << 20 >> 20;
    }
}

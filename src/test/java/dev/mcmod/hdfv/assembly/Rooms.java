package dev.mcmod.hdfv.assembly;

import dev.mcmod.hdfv.assembly.RoomScan.Cell;

/** Test rooms: a box of air {@code length x height x width} blocks from the origin, floored and walled, with a
 *  door in the east wall (x = length) whose mouth opens onto open ground or water; scanned as the controller in
 *  the west wall sees it. */
public record Rooms(int length, int height, int width, int doorWidth, int doorHeight, boolean crane,
        boolean station, boolean slipway, boolean water, boolean hole) {

    /** A car factory room a sedan fits, with everything it needs. */
    public static Rooms good() {
        // A 9 x 5 x 6 interior with a 3 x 3 door, a crane and a welding station.
        return new Rooms(9, 5, 6, 3, 3, true, true, false, false, false);
    }

    public RoomScan.Scan scan() {
        return RoomScan.scan(this::at, -1, 0, 1, 1, 0);
    }

    Cell at(int x, int y, int z) {
        // The interior, all air.
        boolean in = x >= 0 && x < length && y >= 0 && y < height && z >= 0 && z < width;
        // One block of shell around the interior: the floor at -1, the ceiling at height, and the
        // walls at -1 and length/width.
        boolean shell = x >= -1 && x <= length && y >= -1 && y <= height && z >= -1 && z <= width;
        if (in) return Cell.AIR;
        if (shell) {
            // The door starts at z 1 and at floor level in the east wall.
            if (x == length && y >= 0 && y < doorHeight && z >= 1 && z < 1 + doorWidth) return Cell.DOOR;
            // hole opens a single gap in the west wall.
            if (hole && x == -1 && y == 1 && z == 3) return Cell.AIR;
            // The crane is a row along z 2 in the ceiling.
            if (y == height && crane && z == 2) return Cell.CRANE;
            if (y == -1 && station && x == 1 && z == 1) return Cell.WELDING_STATION;
            if (y == -1 && slipway && z == 2) return Cell.SLIPWAY;
            return y == -1 ? Cell.FLOOR : Cell.WALL;
        }
        // Outside the shell, everything below y 0 is floor, or water east of the door wall when
        // water is set.
        if (y < 0) return water && x > length ? Cell.WATER : Cell.FLOOR;
        return Cell.AIR;
    }
}

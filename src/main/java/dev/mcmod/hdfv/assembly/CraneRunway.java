package dev.mcmod.hdfv.assembly;

import dev.mcmod.aerocore.api.Vec3d;

/** Overhead crane motion: the hook lifts to the headroom height, travels across, then lowers
 *  onto the drop point. */
public final class CraneRunway {
    private CraneRunway() {
    }

    /** Crane speeds, m/s: the hoist (vertical), the trolley (along z) and the bridge (along x). */
    public static final double HOIST_MPS = 0.8 / 6.0;
    public static final double TROLLEY_MPS = 1.5 / 4.5;
    public static final double BRIDGE_MPS = 1.5 / 3.0;

    /** s-curve across a phase: eases in and out. */
    private static double ease(double x) {
        x = Math.clamp(x, 0, 1);
        // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends, so each
        // phase starts and stops gently.
        return x * x * (3 - 2 * x);
    }

    /** Where the hook hangs at [t] through a pick→drop move: lift from the pick point to the
     *  headroom height, travel in x and z together at that height, land on the drop point. Lift
     *  covers a third of the way, transit a third, landing a third — uniform in t. */
    public static Vec3d hook(Vec3d pick, Vec3d drop, double headroomM, double t) {
        // Headroom is measured above the higher of the two points, so the load clears both.
        double top = Math.max(pick.y(), drop.y()) + headroomM;
        if (t < 1 / 3.0)
            return new Vec3d(pick.x(), pick.y() + (top - pick.y()) * ease(3 * t), pick.z());
        if (t < 2 / 3.0) {
            double s = ease(3 * t - 1);
            return new Vec3d(pick.x() + (drop.x() - pick.x()) * s, top,
                    pick.z() + (drop.z() - pick.z()) * s);
        }
        return new Vec3d(drop.x(), top + (drop.y() - top) * ease(3 * t - 2), drop.z());
    }

    /** Seconds for a move — lift, then whichever of bridge/trolley dominates (they run together),
     *  then the final drop. */
    public static double moveS(Vec3d pick, Vec3d drop, double headroomM) {
        double top = Math.max(pick.y(), drop.y()) + headroomM;
        double travel = Math.max(Math.abs(drop.x() - pick.x()) / BRIDGE_MPS,
                Math.abs(drop.z() - pick.z()) / TROLLEY_MPS);
        // For example, with pick and drop at the same height, 0.8 m headroom and 3 m of bridge
        // travel, the move is 6 s up, 6 s across and 6 s down, 18 s in all.
        return (top - pick.y()) / HOIST_MPS + travel + (top - drop.y()) / HOIST_MPS;
    }
}

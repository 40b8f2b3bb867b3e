package dev.mcmod.hdfv.drive;

import dev.mcmod.aerocore.api.vehicle.part.TransferPart;

import java.util.ArrayList;
import java.util.List;

/**
 * A setting of the transfer case the driver steps through: a part-time case's 2H, 4H and 4L, a
 * full-time case's high and low range with the centre differential open or locked, an on-demand
 * coupling's high and low range.
 */
public enum DriveMode {
    /** Part-time, rear drive only. */
    TWO_HIGH("2H", 0, 0, false),
    /** Part-time, front locked in, high range. */
    FOUR_HIGH("4H", 1, 0, true),
    /** Part-time, front locked in, low range. */
    FOUR_LOW("4L", 2, 1, true),
    /** Full-time, high range, centre differential open. */
    HIGH("H", 0, 0, false),
    /** Full-time, high range, centre differential locked. */
    HIGH_LOCKED("HL", 0, 0, true),
    /** Full-time, low range, centre differential open. */
    LOW("L", 0, 1, false),
    /** Full-time, low range, centre differential locked. */
    LOW_LOCKED("LL", 0, 1, true),
    /** On-demand coupling, high range. */
    AUTO("AUTO", 0, 0, false),
    /** On-demand coupling, low range. */
    AUTO_LOW("LOW", 0, 1, false);

    /** What the dashboard's mode lamp reads. */
    public final String label;
    /** The part-time case's mode control: 0 two-wheel, 1 four-wheel high, 2 four-wheel low. */
    public final int mode;
    /** The range control: 0 high, 1 low. */
    public final int range;
    /** Whether the centre lock (a part-time case's front engagement) is on. */
    public final boolean centreLocked;

    DriveMode(String label, int mode, int range, boolean centreLocked) {
        this.label = label;
        this.mode = mode;
        this.range = range;
        this.centreLocked = centreLocked;
    }

    /**
     * The modes a transfer case offers, in the order the mode key steps through them; none without
     * a case. Low range only when the case has one; a full-time case's locked modes only when its
     * centre locks, and its open low range only when it does not.
     */
    public static List<DriveMode> of(TransferPart.Kind kind, boolean low, boolean lockable) {
        List<DriveMode> out = new ArrayList<>();
        if (kind == null) return out;
        switch (kind) {
            case PART_TIME -> {
                out.add(TWO_HIGH);
                out.add(FOUR_HIGH);
                if (low) out.add(FOUR_LOW);
            }
            case FULL_TIME -> {
                out.add(HIGH);
                if (lockable) out.add(HIGH_LOCKED);
                if (low) out.add(lockable ? LOW_LOCKED : LOW);
            }
            case ON_DEMAND -> {
                out.add(AUTO);
                if (low) out.add(AUTO_LOW);
            }
        }
        return List.copyOf(out);
    }
}

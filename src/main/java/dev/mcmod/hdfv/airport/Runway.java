package dev.mcmod.hdfv.airport;

import dev.mcmod.aerocore.api.AirData;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.Locale;

/**
 * A single runway: a straight rectangular strip along the X or Z axis, centred across at {@code cross}, running from
 * {@code low} to {@code high} along the axis, {@code widthM} metres wide, at height {@code y}. A non-empty
 * {@code suffix} is the parallel letter of the {@code LOW} end.
 */
public record Runway(Axis axis, double cross, double low, double high, double y, double widthM, String suffix) {

    public enum Axis {
        X, Z
    }

    /** One of the two ends; traffic from {@code LOW} runs toward increasing values along the axis. */
    public enum End {
        LOW, HIGH;

        public End other() {
            return this == LOW ? HIGH : LOW;
        }
    }

    public Runway(Axis axis, double cross, double low, double high, double y, double widthM, String suffix) {
        // The negated comparisons also reject NaN, since any comparison with NaN is false.
        if (!(high > low) || !(widthM > 0)) {
            throw new IllegalArgumentException("A runway needs length and width");
        }
        // Null becomes "", so parallelLetter can call isEmpty without a null check.
        this.suffix = suffix == null ? "" : suffix;
        this.axis = axis;
        this.cross = cross;
        this.low = low;
        this.high = high;
        this.y = y;
        this.widthM = widthM;
    }

    public double lengthM() {
        return high - low;
    }

    /** How far (m) a horizontal position lies from the strip itself (0 if it is over the strip). */
    public double distanceTo(double x, double z) {
        // a is the coordinate along the strip, c the one across it.
        double a = axis == Axis.X ? x : z;
        double c = axis == Axis.X ? z : x;
        // Zero anywhere between low and high; otherwise the overshoot past the nearer end.
        double da = Math.max(0.0, Math.max(low - a, a - high));
        double dc = Math.max(0.0, Math.abs(c - cross) - widthM / 2.0);
        return Math.hypot(da, dc);
    }

    /** The compass heading traffic from that end flies, towards the far end; 360 rather than 0. */
    public double headingDeg(End end) {
        Vec3d d = direction(end);
        double h = AirData.compassDeg(d.x(), d.z());
        // Only an exact 0 is mapped to 360; other headings pass through as computed.
        return h == 0.0 ? 360.0 : h;
    }

    /** The runway number of an end: the heading in tens of degrees ("36", "18"), with the parallel letter ("L"/"C"/"R") for parallels. */
    public String designator(End end) {
        // 90° gives "09". A heading under 5° rounds to 0 and is shown as 36.
        int n = (int) Math.round(headingDeg(end) / 10.0);
        if (n == 0) {
            n = 36;
        }
        return String.format(Locale.ROOT, "%02d", n) + parallelLetter(end);
    }

    /** The letter on this end: the {@code LOW} end keeps the strip's own letter ({@code ""} = single runway), the opposite reverses it (L for R). */
    private String parallelLetter(End end) {
        // "C" stays "C" at both ends; only L and R swap.
        if (suffix.isEmpty() || end == End.LOW || suffix.equals("C")) {
            return suffix;
        }
        return suffix.equals("L") ? "R" : "L";
    }

    /** The name, {@code LOW} end first: {@code "06L/24R"}. */
    public String name() {
        return designator(End.LOW) + "/" + designator(End.HIGH);
    }

    /** Horizontal unit vector pointing from {@code end} along the strip (the way traffic flies away). */
    public Vec3d direction(End end) {
        double s = end == End.LOW ? 1 : -1;
        return axis == Axis.X ? new Vec3d(s, 0, 0) : new Vec3d(0, 0, s);
    }

    /** The world point at {@code end}'s threshold, on the centreline. */
    public Vec3d threshold(End end) {
        double a = end == End.LOW ? low : high;
        return axis == Axis.X ? new Vec3d(a, y, cross) : new Vec3d(cross, y, a);
    }

    /** The world point at the strip's middle (along and across). */
    public Vec3d centre() {
        double a = 0.5 * (low + high);
        return axis == Axis.X ? new Vec3d(a, y, cross) : new Vec3d(cross, y, a);
    }

    /** Distance (m) from {@code end}'s threshold along the strip to a horizontal position (negative = before the threshold). */
    public double alongFrom(End end, double x, double z) {
        double a = axis == Axis.X ? x : z;
        // Measured backwards from the HIGH end, so from either end positive means onto the strip.
        return end == End.LOW ? a - low : high - a;
    }

    /** Signed sideways distance (m) from the centreline to a horizontal position, measured relative to the {@code LOW} end. */
    public double offset(double x, double z) {
        // Positive is the same side relative to LOW-end traffic on both axes: the perpendicular is
        // +z when flying +x and -x when flying +z.
        return axis == Axis.X ? z - cross : cross - x;
    }

    /** The {@link #offset} measured relative to {@code end}: the sign flips for the {@code HIGH} end. */
    public double offsetFrom(End end, double x, double z) {
        return end == End.LOW ? offset(x, z) : -offset(x, z);
    }

    /** True while a horizontal position is over the strip (with a {@code margin} beyond its length and width). */
    public boolean over(double x, double z, double margin) {
        double a = axis == Axis.X ? x : z;
        // The margin widens both the length and the half-width.
        return a >= low - margin && a <= high + margin
                && Math.abs(offset(x, z)) <= widthM / 2.0 + margin;
    }

    /** The end closer to a horizontal position (ties count low). */
    public End nearerEnd(double x, double z) {
        // A point before the LOW threshold has a negative distance from LOW, so LOW is picked.
        return alongFrom(End.LOW, x, z) <= alongFrom(End.HIGH, x, z) ? End.LOW : End.HIGH;
    }

    /** The end a designator names ("06L"), or null if it is neither of this strip's ends. */
    public End end(String designator) {
        // Exact string match, so "06" does not find an end named "06L".
        if (designator(End.LOW).equals(designator)) {
            return End.LOW;
        }
        return designator(End.HIGH).equals(designator) ? End.HIGH : null;
    }

    /** One end of one runway, as used for departures and arrivals. */
    public record Use(Runway runway, End end) {
        public String designator() {
            return runway.designator(end);
        }

        public Vec3d threshold() {
            return runway.threshold(end);
        }

        public Vec3d direction() {
            return runway.direction(end);
        }

        public double headingDeg() {
            return runway.headingDeg(end);
        }

        /** Along-distance (m) from this end's threshold to a horizontal position. */
        public double along(double x, double z) {
            return runway.alongFrom(end, x, z);
        }
    }
}

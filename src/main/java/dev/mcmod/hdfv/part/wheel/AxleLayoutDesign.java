package dev.mcmod.hdfv.part.wheel;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Axle-level geometry and steering: the track, where the hubs hang from the mount point, and how
 * — and how much — the axle steers.
 *
 * @param name             the layout's name
 * @param trackM           the track: the distance between the two tyres, metres
 * @param hubDropM         how far below the mount point the hub centres hang, metres
 * @param steered          whether the axle steers
 * @param maxSteerDeg      the steer angle of the inner wheel at full lock, degrees
 * @param ackermann        the Ackermann geometry share: 0 = both wheels turn the same
 * @param wheelbaseM       the distance from this axle to the vehicle's zero-steer line, either way
 * @param antiRollNPerM    the anti-roll bar's rate at the wheel, N/m; 0 = none
 * @param steerRatio       this axle's share of the steering below the crossover speed:
 *                         +1 = with the steering (default), -1 = against
 * @param steerRatioHigh   the same above the crossover
 * @param steerCrossoverMps the ground speed at which the share switches between the two, m/s;
 *                         0 = no crossover
 */
public record AxleLayoutDesign(
        String name,
        double trackM,
        double hubDropM,
        boolean steered,
        double maxSteerDeg,
        double ackermann,
        double wheelbaseM,
        double antiRollNPerM,
        double steerRatio,
        double steerRatioHigh,
        double steerCrossoverMps
) implements EngineComponent, RecordEditor.Shown {
    public static final String TYPE = "hdfv:axle_layout";

    public AxleLayoutDesign {
        Objects.requireNonNull(name, "name");
    }

    /** A layout with no steering schedule: ratio 1 at any speed. */
    public AxleLayoutDesign(String name, double trackM, double hubDropM, boolean steered,
                            double maxSteerDeg, double ackermann, double wheelbaseM,
                            double antiRollNPerM) {
        this(name, trackM, hubDropM, steered, maxSteerDeg, ackermann, wheelbaseM, antiRollNPerM,
                1, 1, 0);
    }

    /** Whether the axle steers by a ratio other than 1, or by one that changes with speed — only
        then does the compile wrap the axle. */
    public boolean scheduled() {
        // && binds tighter than ||. A ratio other than 1 is enough on its own, while a crossover
        // counts only if the high ratio differs. Ratio 1 with high -1 at 20 m/s is scheduled;
        // ratio 1 with high 1 is not.
        return steered && (steerRatio != 1 || steerCrossoverMps > 0 && steerRatioHigh != steerRatio);
    }

    @Override public String type() { return TYPE; }

    @Override
    public boolean shows(String parameter) {
        return switch (parameter) {
            // The high ratio is shown only once a crossover is set. The other steering fields are
            // shown whenever the axle steers.
            case "maxSteerDeg", "ackermann", "wheelbaseM", "steerRatio", "steerCrossoverMps" -> steered;
            case "steerRatioHigh" -> steered && steerCrossoverMps > 0;
            default -> true;
        };
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // Each test is written negated so that a NaN fails it and is reported as invalid.
        if (!(trackM > 0.2) || !(trackM < 6)) issues.add(DesignIssue.invalid("trackM", "The track must be 0.2 to 6 m"));
        if (!(Math.abs(hubDropM) <= 1.0)) issues.add(DesignIssue.invalid("hubDropM", "The hubs must be within 1 m of the mount point"));
        EngineComponent.Rules.nonnegative(issues, "antiRollNPerM", antiRollNPerM);
        if (steered) {
            if (!(maxSteerDeg > 0) || !(maxSteerDeg <= 60)) issues.add(DesignIssue.invalid("maxSteerDeg", "The largest steering angle must be 0 to 60 degrees"));
            if (!(ackermann >= 0) || !(ackermann <= 1.2)) issues.add(DesignIssue.invalid("ackermann", "The Ackermann share must be 0 to 1.2"));
            // The sign says which side of the zero-steer line the axle is on. Only the magnitude
            // is bounded.
            if (!(Math.abs(wheelbaseM) > 0.3) || !(Math.abs(wheelbaseM) < 20)) {
                issues.add(DesignIssue.invalid("wheelbaseM", "The distance to the zero-steer line must be 0.3 to 20 m either way"));
            }
            if (!(Math.abs(steerRatio) <= 1)) {
                issues.add(DesignIssue.invalid("steerRatio", "The axle steers by -1 to 1 times the steering"));
            }
            if (!(Math.abs(steerRatioHigh) <= 1)) {
                issues.add(DesignIssue.invalid("steerRatioHigh", "The axle steers by -1 to 1 times the steering"));
            }
            if (!(steerCrossoverMps >= 0) || !(steerCrossoverMps <= 60)) {
                issues.add(DesignIssue.invalid("steerCrossoverMps", "The crossover is 0 (none) to 60 m/s"));
            }
            // The advisory lock-angle range is added only when nothing above, track and hub drop
            // included, was invalid.
            if (issues.isEmpty()) DesignIssue.range(issues, "maxSteerDeg", maxSteerDeg, 25, 45, "cars' road-wheel lock angles (inner wheel)");
        }
        return issues;
    }

    @Override
    public double massKg() {
        // 8 kg of steering gear; an anti-roll bar weighs 1 kg per 10000 N/m, at least 2 kg.
        return (steered ? 8 : 0) + (antiRollNPerM > 0 ? Math.max(2, antiRollNPerM / 10000) : 0);
    }

    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> m = Fields.object(new Object[]{
                "trackM", trackM, "hubDropM", hubDropM, "steered", steered,
                "maxSteerDeg", maxSteerDeg, "ackermann", ackermann,
                "wheelbaseM", wheelbaseM, "antiRollNPerM", antiRollNPerM});
        // The schedule is written only when it differs from the defaults.
        if (steerRatio != 1 || steerRatioHigh != 1 || steerCrossoverMps != 0) {
            m.putAll(Fields.object(new Object[]{"steerRatio", steerRatio, "steerRatioHigh", steerRatioHigh,
                    "steerCrossoverMps", steerCrossoverMps}));
        }
        return m;
    }

    public static AxleLayoutDesign read(String name, Fields f) {
        // Missing fields give an unsteered axle with a 1.5 m track, no bar and the default
        // schedule.
        return new AxleLayoutDesign(name,
                f.number("trackM", 1.5), f.number("hubDropM", 0.0), f.bool("steered", false),
                f.number("maxSteerDeg", 35), f.number("ackermann", 0.8), f.number("wheelbaseM", 2.6),
                f.number("antiRollNPerM", 0.0),
                f.number("steerRatio", 1), f.number("steerRatioHigh", 1),
                f.number("steerCrossoverMps", 0));
    }
}

package dev.mcmod.hdfv.part.drive;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The shift control's maps: engine-speed thresholds in rev/min, interpolated over the throttle opening.
 *
 * @param name           The law's name.
 * @param dualClutch     Whether this is the schedule of a dual-clutch box (it takes the idle and launch
 *                       speeds below); false the automatic's.
 * @param shiftTimeS     The change's break of drive (s).
 * @param upLightRpm     The up-shift's engine speed at light throttle (rev/min).
 * @param upFullRpm      The same at full throttle (rev/min).
 * @param downLightRpm   The down-shift's engine speed at light throttle (rev/min).
 * @param downFullRpm    The same at full throttle (rev/min).
 * @param lockupGear     The lowest gear of the automatic's lock-up range (gears below detach).
 * @param lockupRpm      The engine speed from which the automatic's lock-up engages (rev/min).
 * @param idleRpm        The engine's idle speed for the dual-clutch's launch (rev/min).
 * @param launchRpm      The dual-clutch's launch speed at full throttle (rev/min).
 * @param creepShare     The dual-clutch's clutch engagement share for creeping.
 */
public record ShiftScheduleDesign(String name, boolean dualClutch,
        double shiftTimeS, double upLightRpm, double upFullRpm, double downLightRpm,
        double downFullRpm, int lockupGear, double lockupRpm, double idleRpm, double launchRpm,
        double creepShare) implements EngineComponent, RecordEditor.Shown {
    public static final String TYPE = "hdfv:shift_schedule";

    /** How long a gear must hold before the next automatic shift (s). */
    public static final double HOLD = 0.8;

    public ShiftScheduleDesign {
        // A null name throws at construction.
        Objects.requireNonNull(name, "name");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** The up-shift speed at a throttle opening: linear between the light- and full-throttle values. */
    public double upRpm(double throttle) {
        // With 2000 light and 6000 full, half throttle gives 4000 rev/min; throttle outside 0..1
        // is clamped.
        return upLightRpm + Math.clamp(throttle, 0, 1) * (upFullRpm - upLightRpm);
    }

    /** The down-shift speed at a throttle opening. */
    public double downRpm(double throttle) {
        return downLightRpm + Math.clamp(throttle, 0, 1) * (downFullRpm - downLightRpm);
    }

    /**
     * Offers only the parameters of the box's kind: the automatic's lock-up and the dual-clutch's launch
     * are separate.
     */
    @Override
    public boolean shows(String parameter) {
        return switch (parameter) {
            // The flag is never offered for editing; it only selects which group below is shown.
            case "dualClutch" -> false;
            // Lock-up belongs to the automatic, launch and creep to the dual-clutch.
            case "lockupGear", "lockupRpm" -> !dualClutch;
            case "idleRpm", "launchRpm", "creepShare" -> dualClutch;
            default -> true;
        };
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // The negated comparisons also reject NaN, which fails every comparison.
        if (!(shiftTimeS > 0.02) || !(shiftTimeS < 3.0)) {
            issues.add(DesignIssue.invalid("shiftTimeS", "The shift time must be 0.02 to 3 s"));
        }
        EngineComponent.Rules.positive(issues, "upLightRpm", upLightRpm);
        if (!(upFullRpm >= upLightRpm)) {
            issues.add(DesignIssue.invalid("upFullRpm",
                    "The full-throttle up-shift must be at or above the light one"));
        }
        EngineComponent.Rules.positive(issues, "downLightRpm", downLightRpm);
        if (!(downFullRpm >= downLightRpm)) {
            issues.add(DesignIssue.invalid("downFullRpm",
                    "The full-throttle down-shift must be at or above the light one"));
        }
        // The 85 % rule holds at both ends: with a 2000 rev/min light up-shift, the light
        // down-shift must be below 1700.
        if (!(downLightRpm < upLightRpm * .85) || !(downFullRpm < upFullRpm * .85)) {
            issues.add(DesignIssue.invalid("downLightRpm",
                    "Down-shifts must lie well below up-shifts (at most 85 %), or the box would hunt"));
        }
        if (dualClutch) {
            EngineComponent.Rules.positive(issues, "idleRpm", idleRpm);
            if (!(launchRpm > idleRpm)) {
                issues.add(DesignIssue.invalid("launchRpm", "The launch speed must be above idle"));
            }
            if (!(creepShare >= 0) || !(creepShare < 0.5)) {
                issues.add(DesignIssue.invalid("creepShare", "The creep share must be 0 to 0.5"));
            }
        } else {
            if (lockupGear < 1) {
                issues.add(DesignIssue.invalid("lockupGear", "The lock-up gear must be 1 or more"));
            }
            EngineComponent.Rules.nonnegative(issues, "lockupRpm", lockupRpm);
        }
        // The band check below runs only once the hard limits pass.
        if (!issues.isEmpty()) {
            return issues;
        }
        // The band depends on the box kind: 0.1-0.6 s for a dual-clutch, 0.2-1.0 s for an
        // automatic.
        DesignIssue.range(issues, "shiftTimeS", shiftTimeS,
                dualClutch ? 0.1 : 0.2, dualClutch ? 0.6 : 1.0,
                dualClutch ? "dual-clutch handovers (DSG about 0.2-0.4 s)"
                        : "automatic shifts (0.3-0.8 s)");
        return issues;
    }

    @Override
    public double massKg() {
        // A control map only; it adds no mass.
        return 0;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "dualClutch", dualClutch, "shiftTimeS", shiftTimeS,
                "upLightRpm", upLightRpm, "upFullRpm", upFullRpm,
                "downLightRpm", downLightRpm, "downFullRpm", downFullRpm,
                "lockupGear", lockupGear, "lockupRpm", lockupRpm,
                "idleRpm", idleRpm, "launchRpm", launchRpm, "creepShare", creepShare);
    }

    public static ShiftScheduleDesign read(String name, Fields f) {
        // The defaults give an automatic schedule that passes check: 1200 < 1700 and 3500 < 5100.
        return new ShiftScheduleDesign(name,
                f.bool("dualClutch", false),
                f.number("shiftTimeS", 0.5),
                f.number("upLightRpm", 2000), f.number("upFullRpm", 6000),
                f.number("downLightRpm", 1200), f.number("downFullRpm", 3500),
                f.integer("lockupGear", 3), f.number("lockupRpm", 1500),
                f.number("idleRpm", 800), f.number("launchRpm", 2200),
                f.number("creepShare", 0.04));
    }
}

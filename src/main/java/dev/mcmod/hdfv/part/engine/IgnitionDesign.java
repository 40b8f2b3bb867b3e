/*
 * Describes an engine's ignition: knock control, the spark advance ceiling, the rev limit, idle
 * speed and starter torque. check validates these, and parameters and read convert the record to
 * and from saved fields, with a 6 kg default mass.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Ignition: knock control, the spark advance ceiling, the rev limit, idle speed and the
 * starter.
 */
public record IgnitionDesign(String name, boolean knockControl, double maxAdvanceDeg, double revLimitRpm,
                             double idleRpm, double starterTorqueNm, double massGivenKg) implements EngineComponent {
    public static final String TYPE = "hdfv:ignition";

    public IgnitionDesign {
        Objects.requireNonNull(name, "name");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // The negated comparison rejects zero, negatives and NaN, while exactly 80 degrees is
        // allowed.
        if (!(maxAdvanceDeg > 0) || maxAdvanceDeg > 80) issues.add(DesignIssue.invalid("maxAdvanceDeg",
                "Maximum advance must be in (0, 80] degrees"));
        Rules.positive(issues, "revLimitRpm", revLimitRpm);
        Rules.positive(issues, "idleRpm", idleRpm);
        Rules.positive(issues, "starterTorqueNm", starterTorqueNm);
        // This rule runs only when both speeds are positive, so values already rejected above are
        // not reported again. At the default idle of 850 rpm the rev limit must exceed 1350 rpm.
        if (idleRpm > 0 && revLimitRpm > 0 && !(revLimitRpm > idleRpm + 500))
            issues.add(DesignIssue.invalid("revLimitRpm", "The rev limit must be well above idle"));
        // The advisory idle range is skipped for a non-positive idle, which has already been
        // reported.
        if (idleRpm > 0) DesignIssue.range(issues, "idleRpm", idleRpm, 500.0, 1500.0, "idle speeds");
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    @Override
    public double massKg() {
        return Double.isNaN(massGivenKg) ? 6.0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("knockControl", knockControl, "maxAdvanceDeg", maxAdvanceDeg, "revLimitRpm", revLimitRpm,
                "idleRpm", idleRpm, "starterTorqueNm", starterTorqueNm, "massKg", Rules.mass(massGivenKg));
    }

    static IgnitionDesign read(String name, Fields f) {
        // revLimitRpm is read without a default, unlike the other numbers.
        return new IgnitionDesign(name, f.bool("knockControl", true), f.number("maxAdvanceDeg", 45.0),
                f.number("revLimitRpm"), f.number("idleRpm", 850.0),
                f.number("starterTorqueNm", 60.0), Rules.massOr(f));
    }
}

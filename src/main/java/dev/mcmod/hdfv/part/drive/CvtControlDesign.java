/*
 * Sets the engine speed a CVT aims for by interpolating between a light-throttle and a
 * full-throttle target, and holds a lock-up speed; check enforces the order of the two targets,
 * and read fills missing values with defaults.
 */
package dev.mcmod.hdfv.part.drive;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Управление вариатором: целевые обороты мотора при малом и полном дросселе
 * и обороты блокировки.
 */
public record CvtControlDesign(String name, double lightRpm, double fullRpm, double lockupRpm)
        implements EngineComponent {

    public static final String TYPE = "hdfv:cvt_control";

    public CvtControlDesign {
        Objects.requireNonNull(name, "name");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** Целевые обороты: линейно от lightRpm до fullRpm по дросселю 0..1. */
    public double targetRpm(double throttle) {
        // Throttle is clamped to 0..1 first; with the defaults, 0.5 gives 1500 + 0.5 × 4000 = 3500
        // rpm, and 1.4 gives 5500.
        return lightRpm + Math.clamp(throttle, 0, 1) * (fullRpm - lightRpm);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.positive(issues, "lightRpm", lightRpm);
        // Equal targets are allowed and give a constant target speed; the negated test also
        // rejects NaN.
        if (!(fullRpm >= lightRpm)) {
            issues.add(DesignIssue.invalid("fullRpm",
                    "The full-throttle speed must be at or above the light one"));
        }
        // Zero is accepted as the lock-up speed.
        Rules.nonnegative(issues, "lockupRpm", lockupRpm);
        return issues;
    }

    @Override
    public double massKg() {
        return 0;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("lightRpm", lightRpm, "fullRpm", fullRpm, "lockupRpm", lockupRpm);
    }

    public static CvtControlDesign read(String name, Fields f) {
        return new CvtControlDesign(name, f.number("lightRpm", 1500),
                f.number("fullRpm", 5500), f.number("lockupRpm", 1200));
    }
}

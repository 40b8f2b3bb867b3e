/*
 * Describes an exhaust by a back-pressure factor and an optional given mass: check validates both,
 * backPressure hands the factor to the shared runtime formula, and read and parameters move the
 * design to and from JSON. A NaN mass means the mass is estimated.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.EngineRuntime;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An exhaust system: the back-pressure its ducting puts on the engine, and its mass.
 */
public record ExhaustDesign(
        String name,
        double backPressureFactor,
        double massGivenKg
) implements EngineComponent {
    public static final String TYPE = "hdfv:exhaust";

    public ExhaustDesign {
        Objects.requireNonNull(name, "name");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.nonnegative(issues, "backPressureFactor", backPressureFactor);
        // Negative factors are hard errors from the rule above; the range call additionally flags
        // values outside 0.1 to 2.0, which includes valid factors below 0.1.
        DesignIssue.range(issues, "backPressureFactor", backPressureFactor, 0.1, 2.0,
                "open headers to restrictive systems");
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** Back-pressure on the engine in Pascals — see {@code EngineRuntime.exhaustPressure}. */
    public double backPressure(double ambientPa, double manifoldPa, double meanPistonSpeed) {
        return EngineRuntime.exhaustPressure(ambientPa, manifoldPa, meanPistonSpeed, backPressureFactor);
    }

    @Override
    public double massKg() {
        // The estimate is a fixed 12 kg, whatever the factor.
        return Double.isNaN(massGivenKg) ? 12.0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("backPressureFactor", backPressureFactor, "massKg", Rules.mass(massGivenKg));
    }

    static ExhaustDesign read(String name, Fields fields) {
        // A missing factor reads as 1.0; a missing massKg reads as NaN, which massKg() turns into
        // the estimate and parameters() writes as null.
        return new ExhaustDesign(name, fields.number("backPressureFactor", 1.0), Rules.massOr(fields));
    }
}

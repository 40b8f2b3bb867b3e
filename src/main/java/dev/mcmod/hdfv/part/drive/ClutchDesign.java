/*
 * Describes a friction clutch by face count, friction coefficient, clamp force and facing
 * diameters, and turns them into a torque capacity through Driveline.clutchCapacity. check first
 * applies hard limits and only then compares the diameter ratio with a typical band. read supplies
 * defaults for missing fields, and the clutch adds no mass of its own.
 */
package dev.mcmod.hdfv.part.drive;

import dev.mcmod.aerocore.api.drive.Driveline;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Сцепление: пропускная способность по числу поверхностей трения,
 * коэффициенту трения, силе прижатия и диаметрам накладок.
 */
public record ClutchDesign(String name, int faces, double frictionCoefficient, double clampForceN,
        double innerDiameterM, double outerDiameterM) implements EngineComponent {

    public static final String TYPE = "hdfv:clutch";

    public ClutchDesign {
        Objects.requireNonNull(name, "name");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** Пропускная способность, Н⋅м. */
    public double capacityNm() {
        return Driveline.clutchCapacity(faces, frictionCoefficient, clampForceN,
                innerDiameterM, outerDiameterM);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.count(issues, "faces", faces, 1, 40);
        // Written as negated comparisons so that NaN fails the test; the bounds 0.03 and 0.8 are
        // themselves rejected.
        if (!(frictionCoefficient > 0.03) || !(frictionCoefficient < 0.8)) {
            issues.add(DesignIssue.invalid("frictionCoefficient",
                    "The friction coefficient must be 0.03 to 0.8"));
        }
        Rules.positive(issues, "clampForceN", clampForceN);
        if (!(outerDiameterM > 0.02) || !(outerDiameterM < 1.0)) {
            issues.add(DesignIssue.invalid("outerDiameterM",
                    "The outer diameter must be 20 mm to 1 m"));
        }
        // The inner diameter must lie strictly between zero and the outer one.
        if (!(innerDiameterM > 0) || !(innerDiameterM < outerDiameterM)) {
            issues.add(DesignIssue.invalid("innerDiameterM",
                    "The inner diameter must be below the outer"));
        }
        // Returning early keeps the ratio below from being computed on invalid diameters, where
        // the outer one could be zero or NaN; with the defaults 0.150 and 0.228 m the ratio is
        // about 0.66, inside the 0.55-0.75 band passed to the range check.
        if (!issues.isEmpty()) {
            return issues;
        }
        // DIN 1435: внутренний диаметр накладок 0.55-0.72 наружного
        DesignIssue.range(issues, "innerOverOuter", innerDiameterM / outerDiameterM,
                0.55, 0.75, "clutch facings (DIN 1435: inner 0.55-0.72 of the outer)");
        return issues;
    }

    @Override
    public double massKg() {
        return 0;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("faces", faces,
                "frictionCoefficient", frictionCoefficient, "clampForceN", clampForceN,
                "innerDiameterM", innerDiameterM, "outerDiameterM", outerDiameterM);
    }

    public static ClutchDesign read(String name, Fields f) {
        // Defaults describe a two-face clutch with coefficient 0.27, a 5000 N clamp and 150 by 228
        // mm facings; the name comes from the caller, not from the fields.
        return new ClutchDesign(name, f.integer("faces", 2), f.number("frictionCoefficient", 0.27),
                f.number("clampForceN", 5000), f.number("innerDiameterM", 0.150),
                f.number("outerDiameterM", 0.228));
    }
}

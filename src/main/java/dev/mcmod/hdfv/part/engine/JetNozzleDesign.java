/*
 * Models a final nozzle with its tailpipe as a record. read builds it from stored fields with
 * defaults, check gathers issues into a fresh list, and parameters writes the fields back. massFor
 * derives a mass from a throat area that the caller supplies. A NaN massGivenKg marks an unset
 * mass; massKg then reports zero, so the derived mass is reached only through massFor.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.Objects;

/** The final nozzle and its tailpipe. */
public record JetNozzleDesign(String name, boolean convergentDivergent,
                              double exitAreaRatio, double pressureRetention,
                              double tailpipeLengthM, EngineMaterial material,
                              double massGivenKg) implements EngineComponent {

    public static final String TYPE = "hdfv:jet_nozzle";

    public JetNozzleDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(material, "material");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public java.util.List<DesignIssue> check() {
        java.util.List<DesignIssue> issues = new java.util.ArrayList<>();
        if (convergentDivergent) {
            // The negated comparison also rejects NaN. The 1.0 to 3.0 span is consulted only once
            // the hard bound holds, and a plain convergent nozzle skips both checks, since massFor
            // ignores its ratio.
            if (!(exitAreaRatio >= 1.0)) {
                issues.add(DesignIssue.invalid("exitAreaRatio", "A convergent-divergent nozzle widens after its throat"));
            } else {
                DesignIssue.range(issues, "exitAreaRatio", exitAreaRatio, 1.0, 3.0, "fixed convergent-divergent nozzles");
            }
        }
        // The bound is open below and closed above: 0.5 fails and 1.0 passes. A value of 0.9
        // passes here but then falls outside the 0.95 to 1.0 span.
        if (!(pressureRetention > 0.5 && pressureRetention <= 1.0)) {
            issues.add(DesignIssue.invalid("pressureRetention", "Pressure retention must be in (0.5, 1]"));
        } else {
            DesignIssue.range(issues, "pressureRetention", pressureRetention, 0.95, 1.0, "tailpipes and nozzles");
        }
        EngineComponent.Rules.nonnegative(issues, "tailpipeLengthM", tailpipeLengthM);
        material.check(issues, "material");
        EngineComponent.Rules.mass(issues, massGivenKg);
        return issues;
    }

    public double massFor(double throatAreaM2) {
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        // Diameter of a circle with the throat area, widened by the square root of the area ratio
        // or else by 1.2. A 0.01 m² throat gives 0.1128 m, so 0.1693 m at ratio 2.25 and 0.1354 m
        // without divergence.
        double dt = Math.sqrt(4 * throatAreaM2 / Math.PI) * (convergentDivergent ? Math.sqrt(exitAreaRatio) : 1.2);
        // A tailpipe shorter than 0.1 m is costed as 0.1 m long.
        return Math.PI * dt * Math.max(tailpipeLengthM, 0.1) * Rules.shell(dt) * material.densityKgPerM3();
    }

    @Override
    public double massKg() {
        return Double.isNaN(massGivenKg) ? 0.0 : massGivenKg;
    }

    @Override
    public java.util.Map<String, Object> parameters() {
        return Fields.object(
                "convergentDivergent", convergentDivergent, "exitAreaRatio", exitAreaRatio,
                "pressureRetention", pressureRetention, "tailpipeLengthM", tailpipeLengthM,
                "material", material.toJson(), "massKg", EngineComponent.Rules.mass(massGivenKg));
    }

    static JetNozzleDesign read(String name, Fields f) {
        return new JetNozzleDesign(name, f.bool("convergentDivergent", false),
                f.number("exitAreaRatio", 1.0), f.number("pressureRetention", 0.98),
                f.number("tailpipeLengthM", 0.4), Rules.material(f, "material", EngineMaterial.STAINLESS_321), Rules.massOr(f));
    }
}

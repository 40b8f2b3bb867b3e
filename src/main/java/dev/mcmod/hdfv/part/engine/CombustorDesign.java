package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A jet engine's combustion chamber, straight-through or reverse-flow.
 *
 * @param name            the part's name
 * @param flow            through the chamber, or doubled back against the compressor
 * @param pressureLoss    the stagnation pressure it surrenders
 * @param efficiency      how much of the fuel's energy becomes heat
 * @param lengthM         its length
 * @param casingDiameterM the diameter of its casing
 * @param material        the casing
 * @param massGivenKg     if given, the casing's mass
 */
public record CombustorDesign(String name, Flow flow, double pressureLoss, double efficiency,
                              double lengthM, double casingDiameterM,
                              EngineMaterial material, double massGivenKg)
        implements EngineComponent {

    public static final String TYPE = "hdfv:combustor";

    /**
     * Only the references must be present; the numbers are left to check().
     */
    public CombustorDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(flow, "flow");
        Objects.requireNonNull(material, "material");
    }

    public enum Flow { STRAIGHT, REVERSE }

    /** The length it adds along the shaft: a reverse-flow combustor folds back and adds only
     *  0.3 of its length. */
    public double addedLengthM() {
        // A 0.4 m reverse-flow chamber adds 0.12 m along the shaft.
        return flow == Flow.REVERSE ? 0.3 * lengthM : lengthM;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // A NaN fails both bounds and lands in the invalid branch; inside [0, 0.3), only values
        // outside 0.03–0.08 are warned about.
        if (pressureLoss >= 0 && pressureLoss < 0.3) {
            DesignIssue.range(issues, "pressureLoss", pressureLoss, 0.03, 0.08, "combustor liners");
        } else {
            issues.add(DesignIssue.invalid("pressureLoss", "Pressure loss must be in [0, 0.3)"));
        }
        // Exactly 1 is allowed; 0.5 and below, or NaN, is invalid.
        if (efficiency > 0.5 && efficiency <= 1) {
            DesignIssue.range(issues, "efficiency", efficiency, 0.95, 0.999, "gas turbine combustors at power");
        } else {
            issues.add(DesignIssue.invalid("efficiency", "Combustion efficiency must be in (0.5, 1]"));
        }
        Rules.positive(issues, "lengthM", lengthM);
        Rules.positive(issues, "casingDiameterM", casingDiameterM);
        material.check(issues, "material");
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** Derived: twice the casing's surface, by its wall thickness and the material's density. */
    @Override
    public double massKg() {
        // Worked out afresh on each call from diameter, length, Rules.shell's wall thickness and
        // the density; a given mass replaces it entirely.
        return Double.isNaN(massGivenKg)
                ? 2 * Math.PI * casingDiameterM * lengthM * Rules.shell(casingDiameterM) * material.densityKgPerM3()
                : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("flow", flow.name().toLowerCase(), "pressureLoss", pressureLoss,
                "efficiency", efficiency, "lengthM", lengthM, "casingDiameterM", casingDiameterM,
                "material", material.toJson(), "massKg", Rules.mass(massGivenKg));
    }

    static CombustorDesign read(String name, Fields f) {
        // Defaults are straight flow, 5% loss, 0.98 efficiency and Inconel 718; length and
        // diameter have none.
        return new CombustorDesign(name,
                Rules.choice(f, "flow", Flow.class, Flow.STRAIGHT),
                f.number("pressureLoss", 0.05), f.number("efficiency", 0.98),
                f.number("lengthM"), f.number("casingDiameterM"),
                Rules.material(f, "material", EngineMaterial.INCONEL_718), Rules.massOr(f));
    }
}

package dev.mcmod.hdfv.part.drive;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The gearbox's housing: its rated torque and whether it is mounted transverse or longitudinal.
 * Unless a mass is given, it is derived from the gearbox type and the rated torque.
 */
public record GearboxLayoutDesign(String name, double torqueRatingNm, boolean transverse, double massGivenKg)
        implements EngineComponent {

    public static final String TYPE = "hdfv:gearbox_case";

    public GearboxLayoutDesign {
        Objects.requireNonNull(name, "name");
    }

    @Override
    public String type() {
        return TYPE;
    }

    public double scale() {
        // Flooring the rating at 1 keeps the scale positive, so the power in massKg never sees a
        // negative base. A 600 N m case gives 2, and a 250 N m case gives about 0.83.
        return Math.max(torqueRatingNm, 1) / 300;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // Written as a negated range, so that a NaN rating also fails.
        if (!(torqueRatingNm > 5 && torqueRatingNm < 20_000))
            issues.add(DesignIssue.invalid("torqueRatingNm",
                    "The rating must be 5 N m to 20 kN m"));
        EngineComponent.Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** Mass of the case, scaled from a 300 N m case of the given kind, plus 2 kg per gear beyond five. */
    public double massKg(Gearboxes.Kind kind, int gears) {
        // NaN means no mass was given.
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        double base = switch (kind) {
            case MANUAL -> 35;
            case DUAL_CLUTCH -> 75;
            case AUTOMATIC -> 80;
            case CVT -> 85;
        };
        // For example, an automatic rated 600 N m with six gears weighs 80 * 2^0.6 + 2, which is
        // about 123 kg.
        return base * Math.pow(scale(), 0.6) + 2 * Math.max(0, gears - 5);
    }

    @Override
    public double massKg() {
        // The derived mass needs the kind and gear count, so here an unset mass counts as 0.
        return Double.isNaN(massGivenKg) ? 0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "torqueRatingNm", torqueRatingNm, "transverse", transverse,
                "massKg", EngineComponent.Rules.mass(massGivenKg));
    }

    public static GearboxLayoutDesign read(String name, Fields f) {
        return new GearboxLayoutDesign(name,
                f.number("torqueRatingNm", 300), f.bool("transverse", false), EngineComponent.Rules.massOr(f));
    }
}

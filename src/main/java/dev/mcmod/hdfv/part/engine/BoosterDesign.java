/*
 * Describes a booster by whether it is dropped when burnt and an optional given mass; NaN stands
 * for no given mass, and check only judges that mass.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A booster, optionally jettisoned once burnt. */
public record BoosterDesign(String name, boolean jettisonWhenBurnt, double massGivenKg) implements EngineComponent {

    public static final String TYPE = "hdfv:booster";

    public BoosterDesign {
        Objects.requireNonNull(name, "name");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        EngineComponent.Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** The given mass, or 0.3 kg plus 2 % of the propellant. */
    public double massFor(double propellantKg) {
        // Without a given mass the estimate follows the propellant: 50 kg of propellant gives 0.3
        // + 1.0 = 1.3 kg.
        return Double.isNaN(massGivenKg) ? 0.3 + 0.02 * propellantKg : massGivenKg;
    }

    @Override
    public double massKg() {
        // Without a given mass this reports 0, since the estimate needs the propellant mass that
        // only massFor receives.
        return Double.isNaN(massGivenKg) ? 0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("jettisonWhenBurnt", jettisonWhenBurnt, "massKg", EngineComponent.Rules.mass(massGivenKg));
    }

    static BoosterDesign read(String name, Fields f) {
        return new BoosterDesign(name, f.bool("jettisonWhenBurnt", false), EngineComponent.Rules.massOr(f));
    }
}

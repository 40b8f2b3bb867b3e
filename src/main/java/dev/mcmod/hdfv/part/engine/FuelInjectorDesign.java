package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.ValveFlow;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A fuel injector class: its flow and the rail pressure it was sized for.
 *
 * <p>Direct injectors need a rated pressure of at least 3 MPa to inject against compression.
 */
public record FuelInjectorDesign(String name, double staticFlowCcPerMin, double ratedPressurePa, Kind kind,
                                 double massGivenKg) implements EngineComponent {
    public static final String TYPE = "hdfv:fuel_injector";

    /** Highest duty cycle for an injector. */
    public static final double MAX_DUTY = 0.85;

    public FuelInjectorDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
    }

    public enum Kind { PORT, DIRECT }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.positive(issues, "staticFlowCcPerMin", staticFlowCcPerMin);
        Rules.positive(issues, "ratedPressurePa", ratedPressurePa);
        // Only direct injectors carry a pressure floor; a port injector needs only a positive
        // rated pressure.
        if (kind == Kind.DIRECT && ratedPressurePa < 3.0e6) {
            issues.add(DesignIssue.invalid("ratedPressurePa",
                    "A direct injector needs at least 3 MPa to inject against compression"));
        }
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** Volumetric flow at an actual rail pressure; the static flow is converted from cc/min to m³/s. */
    public double flowM3PerS(double railPressurePa) {
        // 1 cc is 1e-6 m³ and a minute is 60 s, so a 300 cc/min injector gives 5e-6 m³/s.
        return ValveFlow.injectorFlow(
                staticFlowCcPerMin * 1e-06 / 60.0, ratedPressurePa, railPressurePa);
    }

    @Override
    public double massKg() {
        // NaN means no mass was given: 0.09 kg for a direct injector, 0.04 kg for a port injector.
        return Double.isNaN(massGivenKg) ? (kind == Kind.DIRECT ? 0.09 : 0.04) : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("staticFlowCcPerMin", staticFlowCcPerMin, "ratedPressurePa", ratedPressurePa,
                "kind", kind.name().toLowerCase(), "massKg", Rules.mass(massGivenKg));
    }

    static FuelInjectorDesign read(String name, Fields f) {
        // The kind is read first because the rated pressure default depends on it.
        Kind kind = Rules.choice(f, "kind", Kind.class, Kind.PORT);
        // The static flow is read without a default. The rated pressure defaults to 15 MPa for
        // direct and 0.3 MPa for port injectors.
        return new FuelInjectorDesign(name, f.number("staticFlowCcPerMin"),
                f.number("ratedPressurePa", kind == Kind.DIRECT ? 15.0e6 : 300_000.0), kind, Rules.massOr(f));
    }
}

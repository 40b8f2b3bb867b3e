/*
 * Describes the control side of a jet engine: fuel, turbine inlet temperature, the idle and
 * maximum speed fractions, surge reserve, starter torque, light-off and start rate. fuelModel maps
 * the fuel name to the combustion model and acceptedFluids maps it to burner fluids. check applies
 * hard bounds, using negated comparisons so that NaN fails, and adds advisory ranges for the
 * temperature and start rate. massFor scales an estimated mass with airflow unless a mass is
 * given, while massKg reports only a given mass. read and parameters convert the record to and
 * from saved fields.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.Fuel;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.fluid.FuelGrades;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The jet machinery around the spool itself: fuel, turbine inlet temperature, the speed
 * schedule, surge reserve and starting.
 */
public record JetControlDesign(String name, String fuel, double turbineInletK, double idleFraction,
                               double maxSpeedFraction, boolean accelerationSchedule, double surgeReserve,
                               double starterTorqueNm, double lightOffFraction, double startRate,
                               double massGivenKg) implements EngineComponent {
    public static final String TYPE = "hdfv:jet_control";

    public JetControlDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(fuel, "fuel");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** The fuel fluids the burner accepts; derived, never saved. */
    public Set<String> acceptedFluids() {
        return FuelGrades.forTurbine(fuel);
    }

    public Fuel fuelModel() {
        // Gasoline always maps to fixed octane numbers of 95 and 85. Any other name throws,
        // whereas check only reports it.
        return switch (fuel) {
            case "kerosene" -> Fuel.KEROSENE;
            case "gasoline" -> Fuel.gasoline(95.0, 85.0);
            case "methanol" -> Fuel.METHANOL;
            case "propane" -> Fuel.PROPANE;
            default -> throw new IllegalArgumentException("Unknown fuel " + fuel);
        };
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // The accepted names are the same four that fuelModel maps.
        if (!List.of("kerosene", "gasoline", "methanol", "propane").contains(fuel))
            issues.add(DesignIssue.invalid("fuel", "Fuel must be kerosene, gasoline, methanol or propane"));
        Rules.positive(issues, "turbineInletK", turbineInletK);
        DesignIssue.range(issues, "turbineInletK", turbineInletK, 900.0, 1900.0,
                "turbojets from the 1950s to modern cooled turbines");
        if (!(idleFraction > 0.15) || !(idleFraction < 0.95))
            issues.add(DesignIssue.invalid("idleFraction", "Idle must be between 15 and 95 % speed"));
        // The lower bound depends on idleFraction, so changing idle can invalidate the maximum.
        // The defaults of 0.55 and 1.02 pass.
        if (!(maxSpeedFraction > idleFraction) || !(maxSpeedFraction <= 1.2))
            issues.add(DesignIssue.invalid("maxSpeedFraction", "Maximum speed must be above idle and at most 120 %"));
        if (!(surgeReserve >= 0) || !(surgeReserve < 1))
            issues.add(DesignIssue.invalid("surgeReserve", "Surge reserve must be in [0, 1)"));
        Rules.positive(issues, "starterTorqueNm", starterTorqueNm);
        if (!(lightOffFraction > 0.03) || !(lightOffFraction < 0.6))
            issues.add(DesignIssue.invalid("lightOffFraction", "Light-off must be between 3 and 60 % speed"));
        // The hard bound is (0, 0.2] of full speed per second, and the advisory range is checked
        // only inside it. The default of 0.02 is 2 % per second.
        if (!(startRate > 0) || !(startRate <= 0.2))
            issues.add(DesignIssue.invalid("startRate", "The start rate must be above 0 and at most 20 % per second"));
        else DesignIssue.range(issues, "startRate", startRate, 0.008, 0.04,
                "start schedules of full-size engines, 1-3 % per second");
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** Mass of the control, growing with the engine's airflow, unless a mass is given. */
    public double massFor(double airflowKgPerS) {
        // Airflow of 10 kg/s gives 0.5 + 12 = 12.5 kg.
        return Double.isNaN(massGivenKg) ? 0.5 + 1.2 * airflowKgPerS : massGivenKg;
    }

    @Override
    public double massKg() {
        // Without a given mass this returns 0, and the airflow-based estimate comes only from
        // massFor.
        return Double.isNaN(massGivenKg) ? 0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("fuel", fuel, "turbineInletK", turbineInletK, "idleFraction", idleFraction,
                "maxSpeedFraction", maxSpeedFraction, "accelerationSchedule", accelerationSchedule,
                "surgeReserve", surgeReserve, "starterTorqueNm", starterTorqueNm,
                "lightOffFraction", lightOffFraction, "startRate", startRate, "massKg", Rules.mass(massGivenKg));
    }

    static JetControlDesign read(String name, Fields f) {
        // turbineInletK and starterTorqueNm are read without defaults, while every other field has
        // one.
        return new JetControlDesign(name, f.string("fuel", "kerosene"), f.number("turbineInletK"),
                f.number("idleFraction", 0.55), f.number("maxSpeedFraction", 1.02),
                f.bool("accelerationSchedule", true), f.number("surgeReserve", 0.3),
                f.number("starterTorqueNm"), f.number("lightOffFraction", 0.15),
                f.number("startRate", 0.02), Rules.massOr(f));
    }
}

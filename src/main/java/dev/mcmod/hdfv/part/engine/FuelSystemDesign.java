/*
 * Describes how an engine meters and delivers its fuel: the fuel name, gasoline octane numbers,
 * delivery method, injector count, fuel pressure and the full- and part-load lambdas. read builds
 * a design from saved fields, choosing defaults that depend on the fuel and delivery, and
 * parameters writes the same fields back. check validates the values along a diesel branch or a
 * spark-ignition branch. fuelModel turns the fuel name into the combustion model's Fuel, and
 * acceptedFluids turns it into the set of fluid names the system will burn.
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
 * Fuel metering and delivery.
 *
 * <p>Lambda below one is rich and above one is lean. A gasoline records both its research
 * and its motor octane number.
 */
public record FuelSystemDesign(String name, String fuel, double researchOctane, double motorOctane,
                               Delivery delivery, int injectorsPerCylinder, double fuelPressurePa,
                               double fullLoadLambda, double partLoadLambda,
                               double massGivenKg) implements EngineComponent {
    public static final String TYPE = "hdfv:fuel_system";

    /**
     * Where the fuel is put into the engine: {@link #CARBURETTOR} into the airstream,
     * {@link #PORT_INJECTION} into the manifold and {@link #DIRECT_INJECTION} into the
     * cylinder. A diesel must use direct injection.
     */
    public enum Delivery { CARBURETTOR, PORT_INJECTION, DIRECT_INJECTION }

    /**
     * Only null references are rejected here, so a design with bad numbers can still be built and
     * then reported by check.
     */
    public FuelSystemDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(fuel, "fuel");
        Objects.requireNonNull(delivery, "delivery");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** Fuel names {@link #fuelModel()} understands. */
    public static final List<String> FUELS = List.of("gasoline", "methanol", "propane", "isooctane", "diesel");

    /** The fuel as the combustion model knows it, octane filled in for gasoline. */
    public Fuel fuelModel() {
        // Any name outside FUELS throws here, while check reports the same name as an issue
        // instead of throwing.
        return switch (fuel) {
            case "gasoline" -> Fuel.gasoline(researchOctane, motorOctane);
            case "methanol" -> Fuel.METHANOL;
            case "propane" -> Fuel.PROPANE;
            case "isooctane" -> Fuel.ISOOCTANE;
            case "diesel" -> Fuel.DIESEL;
            default -> throw new IllegalArgumentException("Unknown fuel " + fuel);
        };
    }

    /** Whether the fuel is diesel. */
    public boolean diesel() {
        return fuel.equals("diesel");
    }

    /** The fuel fluids this system will burn. */
    public Set<String> acceptedFluids() {
        // For spark-ignition fuels the research octane is passed along, so the accepted set can
        // depend on it; a diesel's octane fields play no part.
        return diesel()
                ? FuelGrades.forDiesel()
                : FuelGrades.forSparkIgnition(fuel, researchOctane);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        if (!FUELS.contains(fuel)) issues.add(DesignIssue.invalid("fuel",
                "Fuel must be gasoline, methanol, propane, isooctane or diesel"));
        // Octane rules apply only to gasoline, and other fuels ignore both octane fields. For
        // example, the defaults of RON 95 and MON 85 pass every rule, including the 80–102 range.
        if (fuel.equals("gasoline")) {
            Rules.positive(issues, "researchOctane", researchOctane);
            Rules.positive(issues, "motorOctane", motorOctane);
            if (motorOctane > researchOctane) issues.add(DesignIssue.invalid("motorOctane",
                    "A fuel's motor octane number is below its research octane number"));
            DesignIssue.range(issues, "researchOctane", researchOctane, 80.0, 102.0,
                    "pump and racing gasolines");
        }
        // A carburettor has no injectors, so its injector count is never checked.
        if (delivery != Delivery.CARBURETTOR) {
            Rules.count(issues, "injectorsPerCylinder", injectorsPerCylinder, 1, 3);
        }
        Rules.positive(issues, "fuelPressurePa", fuelPressurePa);

        // The negated comparisons make NaN fail the hard 1–5 bound, and the advisory 1.2–2.0 range
        // runs only after that bound passes. The part-load lambda of a diesel is not checked.
        if (diesel()) {
            // Diesels run lean.
            if (!(fullLoadLambda > 1.0) || !(fullLoadLambda < 5.0)) issues.add(DesignIssue.invalid("fullLoadLambda",
                    "A diesel's full-load lambda must be between 1 and 5"));
            else DesignIssue.range(issues, "fullLoadLambda", fullLoadLambda, 1.2, 2.0,
                    "smoke limits of direct-injection diesels");
            // Because of the else-if chain, pressure is judged only once delivery is direct. The
            // diesel default of 160 MPa clears the 20 MPa floor and falls inside the 30–250 MPa
            // range.
            if (delivery != Delivery.DIRECT_INJECTION) issues.add(DesignIssue.invalid("delivery",
                    "A diesel injects its fuel into the cylinder: direct injection"));
            else if (fuelPressurePa < 20.0e6) issues.add(DesignIssue.invalid("fuelPressurePa",
                    "A diesel's injection needs at least 20 MPa to atomise the fuel"));
            else DesignIssue.range(issues, "fuelPressurePa", fuelPressurePa, 30.0e6, 250.0e6,
                    "pump-line-nozzle to common-rail injection");
        } else {
            // The same bounds are applied to both lambdas; the value is picked by whether the key
            // starts with "full".
            for (String key : new String[]{"fullLoadLambda", "partLoadLambda"}) {
                double value = key.startsWith("full") ? fullLoadLambda : partLoadLambda;
                if (!(value > 0.5) || !(value < 2.0))
                    issues.add(DesignIssue.invalid(key, "Lambda must be between 0.5 and 2"));
                else DesignIssue.range(issues, key, value, 0.75, 1.3,
                        "spark-ignition mixtures that burn reliably");
            }
            if (delivery == Delivery.DIRECT_INJECTION && fuelPressurePa < 3.0e6)
                issues.add(DesignIssue.invalid("fuelPressurePa", "Direct injection needs at least 3 MPa"));
        }
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    @Override
    public double massKg() {
        return Double.isNaN(massGivenKg) ? 3.0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("fuel", fuel, "researchOctane", researchOctane, "motorOctane", motorOctane,
                "delivery", delivery.name().toLowerCase(), "injectorsPerCylinder", injectorsPerCylinder,
                "fuelPressurePa", fuelPressurePa, "fullLoadLambda", fullLoadLambda, "partLoadLambda", partLoadLambda,
                "massKg", Rules.mass(massGivenKg));
    }

    /**
     * The fuel is read first because the default delivery, pressure and full-load lambda depend on
     * it. A bare diesel gets direct injection, 160 MPa and lambda 1.4. Gasoline with direct
     * delivery gets 15 MPa, and port injection or a carburettor gets 300 kPa with lambda 0.88.
     */
    static FuelSystemDesign read(String name, Fields f) {
        String fuel = f.string("fuel", "gasoline");
        boolean diesel = fuel.equals("diesel");
        Delivery delivery = Rules.choice(f, "delivery", Delivery.class,
                diesel ? Delivery.DIRECT_INJECTION : Delivery.PORT_INJECTION);
        return new FuelSystemDesign(name, fuel,
                f.number("researchOctane", 95.0),
                f.number("motorOctane", 85.0), delivery, f.integer("injectorsPerCylinder", 1),
                f.number("fuelPressurePa", diesel ? 160.0e6 : delivery == Delivery.DIRECT_INJECTION ? 15.0e6 : 300_000.0),
                f.number("fullLoadLambda", diesel ? 1.4 : 0.88), f.number("partLoadLambda", 1.0),
                Rules.massOr(f));
    }
}

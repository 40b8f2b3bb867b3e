/*
 * Models a pulsejet's fuel metering as an immutable record: the fuel it burns, how much it can
 * deliver, and how well that fuel mixes and burns. read builds one from design fields with
 * defaults, check reports invalid or out-of-span values, and parameters writes the same fields
 * back out. acceptedFluids and fuelModel both switch on the fuel name, so that one name picks both
 * the fluids taken in and the burning model used.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.Fuel;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The fuel side of a pulsejet: a metering valve and the mixing ahead of it.
 *
 * <p>{@link #mixingTimeS} is how long the fuel has to mix with the air before it
 * burns; {@link #maxFuelKgPerS} is the flow at full throttle.
 */
public record PulseControlDesign(
        String name,
        String fuel,
        double maxFuelKgPerS,
        double mixingTimeS,
        double combustionEfficiency,
        double massGivenKg) implements EngineComponent {

    public static final String TYPE = "hdfv:pulse_control";

    public static final List<String> FUELS = List.of("gasoline", "kerosene", "propane",
            "methanol", "hydrogen");

    /**
     * The airspeed at or above which the ram air lights the engine without a
     * start blast.
     */
    public static final double AIRSTART_MPS = 60.0;

    /**
     * Null is rejected here because acceptedFluids and fuelModel switch on fuel, and a switch on a
     * null string throws.
     */
    public PulseControlDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(fuel, "fuel");
    }

    @Override
    public String type() {
        return TYPE;
    }

    public Set<String> acceptedFluids() {
        // An unlisted fuel name falls to the default and accepts only a fluid of its own name;
        // check reports such a name as invalid separately.
        return switch (fuel) {
            case "gasoline" -> Set.of("naphtha", "gasoline", "premium_gasoline", "kerosene");
            case "kerosene" -> Set.of("kerosene", "diesel");
            case "propane" -> Set.of("lpg");
            case "methanol" -> Set.of("methanol");
            case "hydrogen" -> Set.of("liquid_hydrogen", "hydrogen");
            default -> Set.of(fuel);
        };
    }

    /**
     * The burning model: gasoline gets its own figures, the other fuels share the
     * ramjet's models.
     */
    public Fuel fuelModel() {
        return switch (fuel) {
            case "gasoline" -> Fuel.gasoline(70.0, 60.0);
            default -> RamControlDesign.model(fuel);
        };
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        if (!FUELS.contains(fuel)) {
            issues.add(DesignIssue.invalid("fuel", "Fuel must be gasoline, kerosene, propane, methanol or hydrogen"));
        }
        Rules.positive(issues, "maxFuelKgPerS", maxFuelKgPerS);
        // The negated comparisons make NaN fail as well, and both bounds are exclusive, so 0.0002
        // and 0.05 themselves are invalid. Only a value that passes gets the narrower 0.002 to
        // 0.008 span, so one bad value yields one issue: 0.001 passes here and then falls below
        // that span.
        if (!(mixingTimeS > 0.0002) || !(mixingTimeS < 0.05)) {
            issues.add(DesignIssue.invalid("mixingTimeS", "The mixing time is 0.2 to 50 ms"));
        } else {
            DesignIssue.range(issues, "mixingTimeS", mixingTimeS, 0.002, 0.008,
                    "the pulsejets the model was checked on (Argus 3 ms, hobby valveless 3-6 ms)");
        }
        // Written as negations so NaN is rejected; exactly 1 is allowed, 0 is not.
        if (!(combustionEfficiency > 0) || !(combustionEfficiency <= 1)) {
            issues.add(DesignIssue.invalid("combustionEfficiency", "Efficiency must be in (0, 1]"));
        }
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    public double massFor() {
        // A NaN given mass means none was set, and the estimate then grows with the full-throttle
        // flow: the default 0.30 kg/s gives 1 + 3 = 4 kg.
        return Double.isNaN(massGivenKg) ? 1.0 + 10.0 * maxFuelKgPerS : massGivenKg;
    }

    @Override
    public double massKg() {
        // Unlike massFor, this reports 0 rather than the estimate when no mass was given.
        return Double.isNaN(massGivenKg) ? 0.0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "fuel", fuel, "maxFuelKgPerS", maxFuelKgPerS, "mixingTimeS", mixingTimeS,
                "combustionEfficiency", combustionEfficiency, "massKg", Rules.mass(massGivenKg));
    }

    static PulseControlDesign read(String name, Fields f) {
        return new PulseControlDesign(
                name,
                f.string("fuel", "gasoline"),
                f.number("maxFuelKgPerS", 0.30),
                f.number("mixingTimeS", 0.003),
                f.number("combustionEfficiency", 0.9),
                Rules.massOr(f));
    }
}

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
 * How much fuel the scramjet may burn, and on what.
 *
 * @param maxEquivalenceRatio richest allowed mixture (phi); 1 is "just enough", >1 is rich
 * @param pilot whether a pilot flame helps the mixture light
 * @param minMach Mach at which burning is allowed at all. Default 4
 * @param maxMach Mach at which the table stops
 * @param massGivenKg NaN = {@link #massFor estimate}
 */
public record ScramControlDesign(String name, String fuel, double maxEquivalenceRatio,
                                 boolean pilot, double minMach, double maxMach,
                                 double massGivenKg) implements EngineComponent {

    /**
     * Registry key for this component type; changing it changes how stored designs are matched.
     */
    public static final String TYPE = "hdfv:scram_control";

    /** How many residence times the ignition delay may take when a pilot is fitted. */
    public static final double PILOT = 5;

    /** How many residence times the ignition delay may take once the mixture is already lit. */
    public static final double FLAMEOUT = 10;

    public ScramControlDesign {
        // Only nulls are refused here; an unknown fuel name still builds so that check() can
        // report it.
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(fuel, "fuel");
    }

    @Override public String type() { return TYPE; }

    /** The fuels this engine will take - {@link RamControlDesign#accepted}, the same list as ramjets. */
    public Set<String> acceptedFluids() { return RamControlDesign.accepted(fuel); }

    public Fuel fuelModel() { return RamControlDesign.model(fuel); }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> i = new ArrayList<>();
        if (!RamControlDesign.FUELS.contains(fuel))
            i.add(DesignIssue.invalid("fuel", "Fuel must be kerosene, gasoline, propane, methanol or hydrogen"));
        // The negated comparisons also reject NaN, which fails every comparison.
        if (!(maxEquivalenceRatio > 0) || !(maxEquivalenceRatio <= 2))
            i.add(DesignIssue.invalid("maxEquivalenceRatio", "The richest mixture is an equivalence ratio in (0, 2]"));
        // The issue is filed under maxMach even when minMach is the cause. With minMach 4, maxMach
        // must be above 4.5 and at most 20.
        if (!(minMach >= 2) || !(maxMach > minMach + 0.5) || !(maxMach <= 20))
            i.add(DesignIssue.invalid("maxMach", "The table covers Mach 2 to 20, at least half a Mach number wide"));
        Rules.mass(i, massGivenKg);
        return i;
    }

    /**
     * The fuel system's mass for a given airflow: 3 kg plus one per kg/s of air, unless a mass is given.
     */
    public double massFor(double airflowKgPerS) {
        // With 1.9 kg/s of air and no given mass this is 3 + 1.9 = 4.9 kg.
        return Double.isNaN(massGivenKg) ? 3 + airflowKgPerS : massGivenKg;
    }

    /** Without a given mass this counts nothing; the engine sizes it with {@link #massFor}. */
    @Override public double massKg() { return Double.isNaN(massGivenKg) ? 0 : massGivenKg; }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "fuel", fuel,
                "maxEquivalenceRatio", maxEquivalenceRatio,
                "pilot", pilot,
                "minMach", minMach,
                "maxMach", maxMach,
                "massKg", Rules.mass(massGivenKg));
    }

    /**
     * The defaults are hydrogen, phi 1, no pilot and Mach 4 to 10, and they pass check().
     */
    static ScramControlDesign read(String name, Fields f) {
        return new ScramControlDesign(name,
                f.string("fuel", "hydrogen"),
                f.number("maxEquivalenceRatio", 1),
                f.bool("pilot", false),
                f.number("minMach", 4),
                f.number("maxMach", 10),
                Rules.massOr(f));
    }
}

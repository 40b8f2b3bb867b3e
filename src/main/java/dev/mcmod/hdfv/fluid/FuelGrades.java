package dev.mcmod.hdfv.fluid;

import dev.mcmod.aerocore.api.engine.Fuel;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.PulsejetDesign;
import dev.mcmod.hdfv.part.engine.RamjetDesign;
import dev.mcmod.hdfv.part.engine.ScramjetDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.engine.TurboRamjetDesign;
import dev.mcmod.hdfv.part.engine.TurbofanDesign;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The fuel <em>grades</em> the modpack contains — one {@link Fuel} per
 * fluid, rating numbers written down rather than derived from a mixture
 * model — and what is decided from them: which fluids a part will burn.
 */
public final class FuelGrades {

    private FuelGrades() {}

    /** A fuel grade: the fluid that carries it, its family and its given rating. */
    public record Grade(String fluid, String family, double ron, double mon, Fuel fuel) {}

    /**
     * Insertion order is kept, so fluids(), ambient() and forSparkIgnition() all list grades in
     * the order of the table below.
     */
    private static final Map<String, Grade> GRADES = new LinkedHashMap<>();

    static {
        put("naphtha", "gasoline", 70.0, 66.0, Fuel.gasoline(70.0, 66.0));
        put("gasoline", "gasoline", 95.0, 85.0, Fuel.gasoline(95.0, 85.0));
        put("premium_gasoline", "gasoline", 98.0, 88.0, Fuel.gasoline(98.0, 88.0));
        put("kerosene", "kerosene", Fuel.KEROSENE.researchOctane(), Fuel.KEROSENE.motorOctane(), Fuel.KEROSENE);
        put("diesel", "diesel", Fuel.DIESEL.researchOctane(), Fuel.DIESEL.motorOctane(), Fuel.DIESEL);
        put("fuel_oil", "fuel_oil", Fuel.FUEL_OIL.researchOctane(), Fuel.FUEL_OIL.motorOctane(), Fuel.FUEL_OIL);
        // The lpg fluid belongs to the "propane" family, which is how forSparkIgnition("propane")
        // finds it.
        put("lpg", "propane", Fuel.PROPANE.researchOctane(), Fuel.PROPANE.motorOctane(), Fuel.PROPANE);
        put("methanol", "methanol", Fuel.METHANOL.researchOctane(), Fuel.METHANOL.motorOctane(), Fuel.METHANOL);
        put("liquid_hydrogen", "hydrogen", Fuel.HYDROGEN.researchOctane(), Fuel.HYDROGEN.motorOctane(), Fuel.HYDROGEN);
        // Both hydrogen fluids carry the same Fuel and family, so family lookups return both.
        put("hydrogen", "hydrogen", Fuel.HYDROGEN.researchOctane(), Fuel.HYDROGEN.motorOctane(), Fuel.HYDROGEN);
    }

    private static void put(String fluid, String family, double ron, double mon, Fuel fuel) {
        GRADES.put(fluid, new Grade(fluid, family, ron, mon, fuel));
    }

    /**
     * Returns null for a fluid that has no grade.
     */
    public static Grade of(String fluid) { return GRADES.get(fluid); }
    /**
     * This is the table's own key view, in table order.
     */
    public static Set<String> fluids() { return GRADES.keySet(); }

    /** Grades that are neither cryogenic nor compressed gas. */
    public static Set<String> ambient() {
        Set<String> out = new LinkedHashSet<>(GRADES.keySet());
        // This drops liquid_hydrogen and hydrogen; every other grade stays.
        out.removeIf(f -> HdfvFluids.cryogenic(f) || HdfvFluids.compressedGas(f));
        return out;
    }

    /** Spark-ignition fluids of the fuel's family at or above the needed
     *  research octane. Isooctane needs 98; falls back to premium gasoline. */
    public static Set<String> forSparkIgnition(String fuel, double targetRon) {
        Set<String> out = new LinkedHashSet<>();
        // A fuel name not listed here is used as its own family name.
        String family = switch (fuel) {
            case "gasoline", "isooctane" -> "gasoline";
            case "propane" -> "propane";
            default -> fuel;
        };
        // Only gasoline-family requests set a floor; a floor of 0 admits every grade of the
        // family. For example, gasoline at targetRon 95 yields gasoline (95) and premium_gasoline
        // (98), but not naphtha (70).
        double need = (fuel.equals("isooctane")) ? 98.0
                : (fuel.equals("gasoline"))     ? targetRon
                : 0.0;
        for (Grade g : GRADES.values())
            if (g.family().equals(family) && g.ron() >= need - 1e-9) out.add(g.fluid());
        // When a target is above every gasoline grade, such as 100, premium gasoline is still
        // offered. Other families may return an empty set.
        if (out.isEmpty() && family.equals("gasoline")) out.add("premium_gasoline");
        return out;
    }

    /**
     * The fluids an engine design accepts, taken from the design itself;
     * {@code null} for any other part.
     */
    public static Set<String> takenBy(PartDesign d) {
        // A null design throws NullPointerException here, because the switch has no null case;
        // only non-engine parts reach the default.
        return switch (d) {
            case PistonEngineDesign e      -> e.acceptedFluids();
            case JetEngineDesign e         -> e.acceptedFluids();
            case TurbofanDesign e         -> e.acceptedFluids();
            case ShaftTurbineDesign e   -> e.acceptedFluids();
            case RamjetDesign e         -> e.acceptedFluids();
            case ScramjetDesign e         -> e.acceptedFluids();
            case PulsejetDesign e       -> e.acceptedFluids();
            case TurboRamjetDesign e -> e.acceptedFluids();
            default                        -> null;
        };
    }

    /** The fluids a diesel engine burns. */
    public static Set<String> forDiesel() { return Set.of("diesel", "kerosene"); }

    /**
     * The map is concurrent so that memoising can happen from any thread; each fuel's set is built
     * once and then shared.
     */
    private static final Map<String, Set<String>> TURBINE = new ConcurrentHashMap<>();

    /**
     * What a combustor set for {@code fuel} burns: kerosene and diesel
     * always, plus the fluids of its own fuel family.
     *
     * <p>Memoised per fuel; the returned sets are unmodifiable.
     */
    public static Set<String> forTurbine(String fuel) {
        return TURBINE.computeIfAbsent(fuel, f -> {
            // Kerosene and diesel always come first in iteration order.
            Set<String> out = new LinkedHashSet<>(Set.of("kerosene", "diesel"));
            switch (f) {
                case "gasoline" -> out.addAll(Set.of("gasoline", "premium_gasoline"));
                case "propane" -> out.add("lpg");
                case "methanol" -> out.add("methanol");
                // Any other fuel, hydrogen included, burns only kerosene and diesel.
                default        -> {}
            }
            return Collections.unmodifiableSet(out);
        });
    }
}

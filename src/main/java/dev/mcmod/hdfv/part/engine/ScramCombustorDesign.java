package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A scramjet's combustor — heat added to a duct whose air arrives still
 * moving at supersonic speed.
 *
 * <p>It widens ({@link #areaRatio}) so the stream can take the heat going in,
 * and the fuel enters with an axial speed given as a share of the stream's
 * ({@link #injectantVelocityRatio}). The {@link #combustionEfficiency} is the
 * share of the fuel that burns.</p>
 *
 * <p>The walls limit the ram temperature: a fuel-cooled combustor holds at
 * any temperature on hydrogen, on a hydrocarbon only up to
 * {@link #HYDROCARBON_COOLING_K}, and an uncooled one only up to the
 * material's service temperature. {@link #wallsHold} is that statement.</p>
 */
public record ScramCombustorDesign(
        String name, double lengthM, double areaRatio, double frictionFactor,
        double combustionEfficiency, double injectantVelocityRatio,
        double nozzleAreaRatio, double nozzleVelocityCoefficient,
        boolean fuelCooled, EngineMaterial material,
        double massGivenKg) implements EngineComponent {

    public static final String TYPE = "hdfv:scram_combustor";

    /** Ram stagnation temperature up to which a hydrocarbon fuel still cools the walls. */
    public static final double HYDROCARBON_COOLING_K = 2_200.0;

    public ScramCombustorDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(material, "material");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /**
     * @return whether the walls survive this stagnation temperature — always
     *         when cooled by hydrogen, a cooling hydrocarbon against
     *         {@link #HYDROCARBON_COOLING_K}, anything uncooled against the
     *         metal itself
     */
    public boolean wallsHold(double ramTotalK, String fuel) {
        if (fuelCooled) {
            // The fuel is compared exactly and case-sensitively, and a null fuel throws here. It
            // is read only when the walls are fuel-cooled.
            return fuel.equals("hydrogen") || ramTotalK <= HYDROCARBON_COOLING_K;
        }
        // An uncooled combustor ignores the fuel. Only the material's service temperature counts.
        return ramTotalK <= material.serviceTemperatureK();
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        EngineComponent.Rules.positive(issues, "lengthM", lengthM);
        // Negated comparisons reject NaN. Widening from 1 to 6 times is accepted, but only 1.5 to
        // 3 escapes a range issue.
        if (!(areaRatio >= 1.0) || !(areaRatio <= 6.0)) {
            issues.add(DesignIssue.invalid("areaRatio", "The combustor widens 1 to 6 times"));
        } else {
            // 1.5-3 for scramjet combustors
            DesignIssue.range(issues, "areaRatio", areaRatio, 1.5, 3.0, "scramjet combustors");
        }
        // Both ends are inclusive, so a frictionless duct (0) is allowed.
        if (!(frictionFactor >= 0.0) || !(frictionFactor <= 0.01)) {
            issues.add(DesignIssue.invalid("frictionFactor", "The friction factor is 0 to 0.01"));
        }
        if (!(combustionEfficiency > 0) || !(combustionEfficiency <= 1.0)) {
            issues.add(DesignIssue.invalid("combustionEfficiency", "Efficiency must be in (0, 1]"));
        } else {
            // 0.7-0.95 (mixing-limited supersonic combustion)
            DesignIssue.range(issues, "combustionEfficiency", combustionEfficiency, 0.7, 0.95,
                    "mixing-limited supersonic combustion");
        }
        if (!(injectantVelocityRatio >= 0.0) || !(injectantVelocityRatio <= 1.5)) {
            issues.add(DesignIssue.invalid("injectantVelocityRatio",
                    "The fuel's axial speed is 0 to 1.5 of the stream's"));
        }
        if (!(nozzleAreaRatio >= 1.0) || !(nozzleAreaRatio <= 20.0)) {
            issues.add(DesignIssue.invalid("nozzleAreaRatio", "The nozzle opens 1 to 20 times"));
        }
        // The 0.8 lower bound is exclusive, so exactly 0.8 is rejected.
        if (!(nozzleVelocityCoefficient > 0.8) || !(nozzleVelocityCoefficient <= 1.0)) {
            issues.add(DesignIssue.invalid("nozzleVelocityCoefficient",
                    "The velocity coefficient is 0.8 to 1"));
        }
        material.check(issues, "material");
        EngineComponent.Rules.mass(issues, massGivenKg);
        return issues;
    }

    /**
     * The walls around the flow path, heavier when fuel-cooled; the given
     * mass wins when there is one.
     *
     * @param throatAreaM2 the throat area feeding the combustor
     * @return kilograms
     */
    public double massFor(double throatAreaM2) {
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        // This is the side of a square duct at the widened area. For example, a 0.01 m² throat at
        // 2.5 gives √0.025 ≈ 0.158 m.
        double w = Math.sqrt(throatAreaM2 * areaRatio);
        // The width handed to shell is never below 0.05 m, whatever the throat.
        double walls = 4.0 * w * 2.0 * lengthM * EngineComponent.Rules.shell(Math.max(w, 0.05))
                * material.densityKgPerM3();
        // Fuel passages of a cooled wall add a fifth
        return walls * (fuelCooled ? 1.2 : 1.0);
    }

    @Override
    public double massKg() {
        // Reports zero without a given mass, because the estimate needs the throat area. massFor
        // gives it.
        return Double.isNaN(massGivenKg) ? 0.0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(new Object[]{"lengthM", lengthM, "areaRatio", areaRatio,
                "frictionFactor", frictionFactor,
                "combustionEfficiency", combustionEfficiency,
                "injectantVelocityRatio", injectantVelocityRatio,
                "nozzleAreaRatio", nozzleAreaRatio,
                "nozzleVelocityCoefficient", nozzleVelocityCoefficient,
                "fuelCooled", fuelCooled, "material", material.toJson(),
                "massKg", EngineComponent.Rules.mass(massGivenKg)});
    }

    /**
     * These defaults are the same combustor as SampleJets.hydrogenScramjet: fuel-cooled Inconel
     * 718 widening 2.5 times.
     */
    static ScramCombustorDesign read(String name, Fields f) {
        return new ScramCombustorDesign(name,
                f.number("lengthM", 1.0), f.number("areaRatio", 2.5),
                f.number("frictionFactor", 0.0015),
                f.number("combustionEfficiency", 0.9),
                f.number("injectantVelocityRatio", 0.5),
                f.number("nozzleAreaRatio", 3.0),
                f.number("nozzleVelocityCoefficient", 0.98),
                f.bool("fuelCooled", true),
                EngineComponent.Rules.material(f, "material", EngineMaterial.INCONEL_718),
                EngineComponent.Rules.massOr(f));
    }
}

package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.Turbomachinery;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The turbine: the stages behind the combustor that drive the compressor, limited by how hot
 * its blades may run.
 *
 * @param coolingEffectiveness the blades' film-cooling effectiveness, 0 for uncooled blades
 */
public record TurbineDesign(String name, int stages, double polytropicEfficiency,
                            double tipDiameterM, double coolingEffectiveness, double coolingBleed,
                            double mechanicalEfficiency, EngineMaterial material,
                            double massGivenKg) implements EngineComponent {

    /** The type name this design file section selects. */
    public static final String TYPE = "hdfv:turbine";

    public TurbineDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(material, "material");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.count(issues, "stages", stages, 1, 8);
        // Written as a range test so that NaN fails and lands on the invalid branch.
        if (polytropicEfficiency > 0.5 && polytropicEfficiency < 1) {
            DesignIssue.range(issues, "polytropicEfficiency", polytropicEfficiency, 0.8, 0.93,
                    "turbines from model engines to modern cores");
        } else {
            issues.add(DesignIssue.invalid("polytropicEfficiency", "Efficiency must be between 0.5 and 1"));
        }
        Rules.positive(issues, "tipDiameterM", tipDiameterM);
        // The range includes 0 but excludes 0.9; NaN is rejected.
        if (coolingEffectiveness >= 0 && coolingEffectiveness < 0.9) {
            DesignIssue.range(issues, "coolingEffectiveness", coolingEffectiveness, 0, 0.65,
                    "film-cooled blades");
        } else {
            issues.add(DesignIssue.invalid("coolingEffectiveness", "Cooling effectiveness must be in [0, 0.9)"));
        }
        // The range includes 0 but excludes 0.4; NaN is rejected.
        if (coolingBleed >= 0 && coolingBleed < 0.4) {
            DesignIssue.range(issues, "coolingBleed", coolingBleed, 0, 0.2, "turbine cooling air");
        } else {
            issues.add(DesignIssue.invalid("coolingBleed", "Cooling bleed must be in [0, 0.4)"));
        }
        // Cooling costs bleed air; cooling for free would oversell the blades.
        if (coolingEffectiveness > 0 && coolingBleed == 0) {
            issues.add(DesignIssue.invalid("coolingBleed", "Cooled blades need cooling air"));
        }
        // The negated tests also reject NaN. The range excludes 0.5 and includes 1.
        if (!(mechanicalEfficiency > 0.5) || !(mechanicalEfficiency <= 1)) {
            issues.add(DesignIssue.invalid("mechanicalEfficiency", "Mechanical efficiency must be in (0.5, 1]"));
        }
        material.check(issues, "material");
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** Blade metal temperature for this gas and coolant temperature. */
    public double metalTemperature(double turbineInletK, double coolantK) {
        return Turbomachinery.bladeMetalTemperature(turbineInletK, coolantK, coolingEffectiveness);
    }

    /** The hottest gas the blades take at this coolant temperature. */
    public double maxInletTemperature(double coolantK) {
        return Turbomachinery.maxGasTemperature(material.serviceTemperatureK(), coolantK, coolingEffectiveness);
    }

    /** Disc stress at this tip speed. */
    public double discStress(double tipSpeed) {
        return Turbomachinery.discStress(material.densityKgPerM3(), tipSpeed);
    }

    @Override
    public double massKg() {
        // For example, at 8000 kg/m³ and a 0.3 m tip the estimate is 0.04 × 8000 × 0.027 = 8.64 kg
        // per stage. Mass grows with the tip diameter cubed.
        return Double.isNaN(massGivenKg)
                ? 0.04 * material.densityKgPerM3() * Math.pow(tipDiameterM, 3) * stages : massGivenKg;
    }

    /** Rotor inertia for the spool model: a solid disc of the tip radius, halved. */
    public double rotorInertia() {
        // A solid disc's ½ m r², halved, gives ¼ m r². For example, 8.64 kg at r = 0.15 m gives
        // about 0.049 kg·m².
        return 0.5 * massKg() * 0.5 * Math.pow(tipDiameterM / 2, 2);
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(new Object[]{"stages", stages, "polytropicEfficiency", polytropicEfficiency,
                "tipDiameterM", tipDiameterM, "coolingEffectiveness", coolingEffectiveness,
                "coolingBleed", coolingBleed, "mechanicalEfficiency", mechanicalEfficiency,
                "material", material.toJson(), "massKg", Rules.mass(massGivenKg)});
    }

    /** Reads the {@link EngineComponent design file section}. */
    static TurbineDesign read(String name, Fields f) {
        return new TurbineDesign(name, f.integer("stages", 1),
                f.number("polytropicEfficiency", 0.88), f.number("tipDiameterM"),
                f.number("coolingEffectiveness", 0), f.number("coolingBleed", 0),
                f.number("mechanicalEfficiency", 0.99),
                Rules.material(f, "material", EngineMaterial.INCONEL_713C), Rules.massOr(f));
    }
}

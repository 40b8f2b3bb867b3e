/*
 * Models a turbine that drives an output shaft, as a record. check bounds stage count, efficiency,
 * speed and exhaust pressure. tipSpeed, discStress, massKg and rotorInertia derive loads and sizes
 * from tip diameter, design speed and material density. rotorInertia builds on massKg, so a given
 * mass also changes the inertia.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.Objects;

/** The turbine that drives an output shaft. */
public record PowerTurbineDesign(String name, int stages, double polytropicEfficiency,
                                 double tipDiameterM, double designRpm, double exhaustPressureRatio,
                                 EngineMaterial material, double massGivenKg) implements EngineComponent {

    public static final String TYPE = "hdfv:power_turbine";

    public PowerTurbineDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(material, "material");
    }

    @Override
    public String type() {
        return TYPE;
    }

    public double tipSpeed() {
        return dev.mcmod.aerocore.api.engine.Turbomachinery.tipSpeed(tipDiameterM, designRpm);
    }

    public double designOmega() {
        // Converts rpm to rad/s; 30000 rpm gives 3141.6 rad/s.
        return designRpm * Math.PI / 30;
    }

    @Override
    public java.util.List<DesignIssue> check() {
        java.util.List<DesignIssue> issues = new java.util.ArrayList<>();
        EngineComponent.Rules.count(issues, "stages", stages, 1, 6);
        // Each hard bound in this method is open and rejects NaN. Only a value inside it is then
        // compared against the narrower typical span.
        if (!(polytropicEfficiency > 0.5 && polytropicEfficiency < 1.0)) {
            issues.add(DesignIssue.invalid("polytropicEfficiency", "Efficiency must be between 0.5 and 1"));
        } else {
            DesignIssue.range(issues, "polytropicEfficiency", polytropicEfficiency, 0.80, 0.93, "power turbines");
        }
        EngineComponent.Rules.positive(issues, "tipDiameterM", tipDiameterM);
        EngineComponent.Rules.positive(issues, "designRpm", designRpm);
        // The ratio must be strictly between 1 and 3. The default of 1.05 sits inside the 1.02 to
        // 1.30 span.
        if (!(exhaustPressureRatio > 1.0 && exhaustPressureRatio < 3.0)) {
            issues.add(DesignIssue.invalid("exhaustPressureRatio",
                    "The exhaust must leave above ambient pressure, at most 3 times it"));
        } else {
            DesignIssue.range(issues, "exhaustPressureRatio", exhaustPressureRatio, 1.02, 1.30,
                    "exhausts of turboshafts and turboprops");
        }
        material.check(issues, "material");
        EngineComponent.Rules.mass(issues, massGivenKg);
        return issues;
    }

    public double discStress() {
        return dev.mcmod.aerocore.api.engine.Turbomachinery.discStress(
                material.densityKgPerM3(), tipSpeed());
    }

    @Override
    public double massKg() {
        // Mass grows with tip diameter cubed and with stage count. At 8000 kg/m³, a 0.3 m tip
        // gives 8.64 kg per stage, or 17.28 kg for two stages.
        return Double.isNaN(massGivenKg)
                ? 0.040 * material.densityKgPerM3()
                * Math.pow(tipDiameterM, 3) * stages
                : massGivenKg;
    }

    public double rotorInertia() {
        // This amounts to 0.25·m·r², with r half the tip diameter. A mass of 17.28 kg at r = 0.15
        // m gives about 0.097 kg·m².
        return 0.5 * massKg() * 0.5 * Math.pow(tipDiameterM / 2, 2);
    }

    @Override
    public java.util.Map<String, Object> parameters() {
        return Fields.object(
                "stages", stages, "polytropicEfficiency", polytropicEfficiency,
                "tipDiameterM", tipDiameterM, "designRpm", designRpm,
                "exhaustPressureRatio", exhaustPressureRatio,
                "material", material.toJson(), "massKg", EngineComponent.Rules.mass(massGivenKg));
    }

    static PowerTurbineDesign read(String name, Fields f) {
        // Tip diameter and design rpm have no defaults. The other fields fall back to 2 stages,
        // efficiency 0.87, exhaust ratio 1.05 and INCONEL_713C.
        return new PowerTurbineDesign(name, f.integer("stages", 2), f.number("polytropicEfficiency", 0.87),
                f.number("tipDiameterM"), f.number("designRpm"), f.number("exhaustPressureRatio", 1.05),
                EngineComponent.Rules.material(f, "material", EngineMaterial.INCONEL_713C), EngineComponent.Rules.massOr(f));
    }
}

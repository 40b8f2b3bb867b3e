/*
 * Describes a piston as a record. check bounds each dimension and the ratios between them, and
 * massKg sums material volumes for crown, ring belt, skirt and pin boss, then adds a steel pin and
 * ring pack. crownPressureLimit hands crown geometry and material fatigue strength to
 * EngineStrength. A NaN massGivenKg means no mass was given; any other value replaces the derived
 * mass. read takes the main dimensions from fields without defaults and defaults the rest.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.Objects;

/** Piston geometry, its mass and its crown strength. */
public record PistonDesign(String name,
                           double diameterM, double compressionHeightM, double crownVolumeM3,
                           double crownThicknessM, double skirtLengthM, double pinDiameterM,
                           int rings, double ringTensionRatio, EngineMaterial material, double massGivenKg)
        implements EngineComponent {

    public static final String TYPE = "hdfv:piston";
    private static final double STEEL = 7850.0;
    private static final double POISSON = 0.33;

    public PistonDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(material, "material");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public java.util.List<DesignIssue> check() {
        java.util.List<DesignIssue> issues = new java.util.ArrayList<>();
        EngineComponent.Rules.positive(issues, "diameterM", diameterM);
        EngineComponent.Rules.positive(issues, "compressionHeightM", compressionHeightM);
        EngineComponent.Rules.positive(issues, "crownThicknessM", crownThicknessM);
        EngineComponent.Rules.positive(issues, "skirtLengthM", skirtLengthM);
        EngineComponent.Rules.positive(issues, "pinDiameterM", pinDiameterM);
        EngineComponent.Rules.positive(issues, "ringTensionRatio", ringTensionRatio);
        // Only finiteness is checked here, so a negative crown volume passes; massKg clamps it to
        // zero.
        if (!Double.isFinite(crownVolumeM3)) {
            issues.add(DesignIssue.invalid("crownVolumeM3", "Crown volume must be finite"));
        }
        // The ring count must lie in 1 to 6; a narrower 2 to 4 span is checked further down.
        EngineComponent.Rules.count(issues, "rings", rings, 1, 6);
        // Both ratio checks require a positive diameter first. A 0.1 m piston allows a pin just
        // under 0.06 m.
        if (diameterM > 0 && pinDiameterM >= 0.6 * diameterM) {
            issues.add(DesignIssue.invalid("pinDiameterM", "The pin must be well under the piston diameter"));
        }
        if (diameterM > 0 && crownThicknessM >= compressionHeightM) {
            issues.add(DesignIssue.invalid("crownThicknessM",
                    "The crown must be thinner than the compression height"));
        }
        // Skipped for non-positive values, which the positivity check above already reports.
        if (ringTensionRatio > 0)
            DesignIssue.range(issues, "ringTensionRatio", ringTensionRatio, 0.4, 1.5,
                    "friction model's ring term");
        DesignIssue.range(issues, "rings", rings, 2, 4, "usual ring packs");
        material.check(issues, "material");
        EngineComponent.Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** Steel pin, 0.85 of the piston diameter long. */
    public double pinMassKg() {
        // Scales with pin diameter squared and piston diameter alone; a given massGivenKg does not
        // replace this figure.
        return 0.5026548245743669 * pinDiameterM * pinDiameterM * 0.85 * diameterM * STEEL;
    }

    /**
     * Mass of the steel ring pack.
     */
    public double ringMassKg() {
        // Each ring is a band with circumference π·d and a 0.04·d by 0.014·d cross-section. A 0.1
        // m piston with 3 rings gives about 0.0414 kg.
        return rings * Math.PI * diameterM * 0.04 * diameterM * 0.014 * diameterM * STEEL;
    }

    @Override
    public double massKg() {
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        double d = diameterM;
        // Crown disc volume plus any extra crown volume. A 0.1 m diameter and a 0.008 m thickness
        // give 6.28e-5 m³ for the disc.
        double crown = Math.PI * 0.25 * d * d * crownThicknessM + Math.max(0.0, crownVolumeM3); // m^3
        // The belt is a wall 0.045·d thick. A compression height below the crown thickness gives
        // zero rather than a negative volume.
        double belt = Math.PI * d * Math.max(0.0, compressionHeightM - crownThicknessM) * 0.045 * d;
        // The skirt is modelled as half a circumference, 0.025·d thick.
        double skirt = Math.PI * 0.5 * d * skirtLengthM * 0.025 * d;
        double web = 2.4504422698000385 * pinDiameterM * pinDiameterM * 0.22 * d;
        return material.densityKgPerM3() * (crown + belt + skirt + web) + pinMassKg() + ringMassKg();
    }

    public double crownPressureLimit() {
        // The Poisson ratio is fixed at 0.33 whatever the material; only the fatigue strength
        // comes from the material.
        return dev.mcmod.aerocore.api.engine.EngineStrength.crownPressureLimit(
                diameterM, crownThicknessM, material.fatiguePa(), POISSON);
    }

    @Override
    public java.util.Map<String, Object> parameters() {
        return Fields.object(
                "diameterM", diameterM, "compressionHeightM", compressionHeightM,
                "crownVolumeM3", crownVolumeM3,
                "crownThicknessM", crownThicknessM, "skirtLengthM", skirtLengthM, "pinDiameterM", pinDiameterM,
                "rings", rings, "ringTensionRatio", ringTensionRatio,
                "material", material.toJson(), "massKg", EngineComponent.Rules.mass(massGivenKg));
    }

    static PistonDesign read(String name, Fields f) {
        return new PistonDesign(name,
                f.number("diameterM"), f.number("compressionHeightM"),
                f.number("crownVolumeM3", 0.0),
                f.number("crownThicknessM"), f.number("skirtLengthM"), f.number("pinDiameterM"),
                f.integer("rings", 3), f.number("ringTensionRatio", 1.0),
                EngineComponent.Rules.material(f, "material", EngineMaterial.ALUMINIUM_4032), EngineComponent.Rules.massOr(f));
    }
}

/*
 * Describes a bleed bypass as a record of its opening Mach range, flow ratio, bleed point, duct
 * pressure recovery and material. check judges those values. massFor estimates the ducts' mass
 * from the core's size when no mass is given. read and parameters carry the same fields, with the
 * name supplied by the caller.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A bleed bypass: compressor air ducted around the core, opening between two Mach numbers. */
public record BypassDesign(
        String name,
        double openMach,
        double fullMach,
        double maxRatio,
        double bleedShare,
        double ductRecovery,
        EngineMaterial material,
        double massGivenKg)
        implements EngineComponent {

    public static final String TYPE = "hdfv:bypass";

    public BypassDesign {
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
        // All three Mach conditions report under fullMach, including a negative openMach; the
        // negated comparisons make NaN fail.
        if (!(openMach >= 0) || !(fullMach > openMach) || !(fullMach <= 6)) {
            issues.add(DesignIssue.invalid("fullMach", "The bypass opens from a Mach number to a higher one, at most 6"));
        }
        // The test is written in the positive so a NaN ratio falls to the else branch and is
        // reported as invalid; a valid ratio is then compared with the typical 0.2 to 0.6.
        if (maxRatio >= 0 && maxRatio <= 2) {
            DesignIssue.range(issues, "maxRatio", maxRatio, 0.2, 0.6, "the J58's bleed bypass (20-40 % above Mach 2)");
        } else {
            issues.add(DesignIssue.invalid("maxRatio", "The bypass takes 0 to 2 times the core's air"));
        }
        if (!(bleedShare > 0) || !(bleedShare < 1)) {
            issues.add(DesignIssue.invalid("bleedShare", "The bleed comes from part-way up the compressor: a share in (0, 1)"));
        }
        if (!(ductRecovery > 0.5) || !(ductRecovery <= 1)) {
            issues.add(DesignIssue.invalid("ductRecovery", "The ducts keep 0.5 to 1 of the pressure"));
        }
        material.check(issues, "material");
        EngineComponent.Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** The ducts' shells, along the core.
     *
     * @return kg
     */
    public double massFor(double compressorDiameterM, double coreLengthM) {
        if (!Double.isNaN(massGivenKg)) {
            return massGivenKg;
        }

        // The duct diameter is taken as a tenth of the compressor's; for a 1 m compressor and a 3
        // m core, 6π × 0.1 × 3 ≈ 5.65 m² is then multiplied by the shell value for that diameter
        // and the material's density.
        double dia = 0.1 * compressorDiameterM;
        return 6 * Math.PI * dia * coreLengthM * EngineComponent.Rules.shell(dia) * material.densityKgPerM3();
    }

    @Override
    public double massKg() {
        // Without a given mass this reports 0, and the estimate comes only from massFor, which
        // knows the core's size.
        return Double.isNaN(massGivenKg) ? 0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "openMach", openMach,
                "fullMach", fullMach,
                "maxRatio", maxRatio,
                "bleedShare", bleedShare,
                "ductRecovery", ductRecovery,
                "material", material.toJson(),
                "massKg", EngineComponent.Rules.mass(massGivenKg));
    }

    static BypassDesign read(String name, Fields f) {
        return new BypassDesign(
                name,
                f.number("openMach", 2.0),
                f.number("fullMach", 3.0),
                f.number("maxRatio", 0.35),
                f.number("bleedShare", 0.4),
                f.number("ductRecovery", 0.9),
                EngineComponent.Rules.material(f, "material", EngineMaterial.TITANIUM_6AL4V),
                EngineComponent.Rules.massOr(f));
    }
}

/*
 * Models a mixer that is either NONE or lobed. mixes() gates which checks apply, whether the mixer
 * adds length and whether massFor derives any mass, while a given mass overrides the derivation
 * for both kinds. massKg reports zero unless a mass is given, because the derived value needs a
 * duct diameter that the caller passes to massFor.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.Objects;

/** Mixer; only a lobed one adds length and mass. */
public record MixerDesign(String name, Kind kind, double pressureLoss, int lobes,
                          double lengthM, EngineMaterial material,
                          double massGivenKg) implements EngineComponent {

    public static final String TYPE = "hdfv:mixer";

    public enum Kind { NONE, LOBED }

    public MixerDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(material, "material");
    }

    @Override
    public String type() {
        return TYPE;
    }

    public boolean mixes() {
        return kind != Kind.NONE;
    }

    @Override
    public java.util.List<DesignIssue> check() {
        java.util.List<DesignIssue> issues = new java.util.ArrayList<>();
        // The [0, 0.2) bound applies to every kind and also rejects NaN. The narrower 0.005 to
        // 0.04 span and the 4 to 40 lobe count apply only to a lobed mixer.
        if (!(pressureLoss >= 0.0 && pressureLoss < 0.2)) {
            issues.add(DesignIssue.invalid("pressureLoss", "Pressure loss must be in [0, 0.2)"));
        } else if (mixes()) {
            DesignIssue.range(issues, "pressureLoss", pressureLoss, 0.005, 0.04, "lobed mixers");
        }
        if (mixes()) EngineComponent.Rules.count(issues, "lobes", lobes, 4, 40);
        EngineComponent.Rules.nonnegative(issues, "lengthM", lengthM);
        material.check(issues, "material");
        EngineComponent.Rules.mass(issues, massGivenKg);
        return issues;
    }

    public double addedLengthM() {
        return mixes() ? lengthM : 0.0;
    }

    public double massFor(double ductDiameterM) {
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        // Shell area π·d·length, scaled by Rules.shell(d) and the material density. A 0.5 m duct
        // with the 0.3 m default length gives 0.471 m² before those two factors.
        return mixes()
                ? 2 * Math.PI * ductDiameterM / 2 * lengthM * Rules.shell(ductDiameterM) * material.densityKgPerM3()
                : 0.0;
    }

    @Override
    public double massKg() {
        return Double.isNaN(massGivenKg) ? 0.0 : massGivenKg;
    }

    @Override
    public java.util.Map<String, Object> parameters() {
        return Fields.object(
                "kind", kind.name().toLowerCase(), "pressureLoss", pressureLoss,
                "lobes", lobes, "lengthM", lengthM,
                "material", material.toJson(),
                "massKg", EngineComponent.Rules.mass(massGivenKg));
    }

    static MixerDesign read(String name, Fields f) {
        // The defaults describe no mixer, yet they carry lobed values (loss 0.02, 12 lobes, 0.3 m)
        // that pass every check if the kind is switched to lobed.
        return new MixerDesign(name, EngineComponent.Rules.choice(f, "kind", Kind.class, Kind.NONE),
                f.number("pressureLoss", 0.02), f.integer("lobes", 12), f.number("lengthM", 0.3),
                EngineComponent.Rules.material(f, "material", EngineMaterial.INCONEL_718), EngineComponent.Rules.massOr(f));
    }
}

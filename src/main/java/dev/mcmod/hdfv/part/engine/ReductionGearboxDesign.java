package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.Turbomachinery;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A reduction gearbox between the turboshaft and the rotor or fan, of the
 * planetary kind or the offset kind that moves the shaft off the centreline
 * ({@link Kind}).
 *
 * <p>The ratio is total; the number of {@code meshes} is given because it
 * sets the losses and the size, and the stage ratios must stay within what a
 * stage can do. The efficiency is read from the mesh count rather than
 * chosen. Zero meshes is a direct drive.</p>
 *
 * @param kind            planetary or offset
 * @param ratio           total reduction, 1 to 100
 * @param meshes          gear meshes in the train; zero only at a ratio of 1
 * @param ratedTorqueNm   torque the gear teeth carry, newton-metres
 */
public record ReductionGearboxDesign(
        String name, Kind kind, double ratio, int meshes, double ratedTorqueNm,
        EngineMaterial material, double massGivenKg) implements EngineComponent {

    public static final String TYPE = "hdfv:reduction_gearbox";

    /** How the output shaft sits relative to the input. */
    public enum Kind {
        /** In line, coaxial with the shaft. */
        PLANETARY,
        /** The output runs at a distance from the shaft, on spur gears. */
        OFFSET
    }

    public ReductionGearboxDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(material, "material");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** @return whether this is a direct drive, with no gear meshes. */
    public boolean direct() {
        return meshes == 0;
    }

    /** @return the delivered share of the shaft's power — see {@link Turbomachinery#gearboxEfficiency}. */
    public double efficiency() {
        return Turbomachinery.gearboxEfficiency(meshes);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        EngineComponent.Rules.count(issues, "meshes", meshes, 0, 4);
        // Written as negated comparisons so that a NaN ratio fails too. The branches are
        // exclusive, so the per-mesh test runs only on a ratio of 1 to 100 with a valid mesh
        // count.
        if (!(ratio >= 1.0) || !(ratio <= 100.0)) {
            issues.add(DesignIssue.invalid("ratio", "The ratio must be 1 to 100"));
        } else if (meshes == 0 && ratio != 1.0) {
            issues.add(DesignIssue.invalid("meshes", "A reduction needs gear meshes"));
        } else if (meshes > 0) {
            // The stages are taken as equal, so each one carries the meshes-th root of the total.
            // For example, a ratio of 16 over 2 meshes gives 4 per mesh.
            double perMesh = Math.pow(ratio, 1.0 / meshes);
            // Above 12 per mesh the train is rejected outright. Between the kind's limit (8
            // planetary, 5 offset) and 12 it is only reported against the range.
            if (perMesh > 12.0) {
                issues.add(DesignIssue.invalid("meshes", "Too few meshes for this ratio: "
                        + Math.round(perMesh * 10.0) / 10.0 + " per mesh"));
            } else {
                DesignIssue.range(issues, "ratioPerMesh", perMesh, 1.0,
                        kind == Kind.PLANETARY ? 8.0 : 5.0,
                        "planetary stages to about 8, spur stages to about 5");
            }
        }
        EngineComponent.Rules.positive(issues, "ratedTorqueNm", ratedTorqueNm);
        material.check(issues, "material");
        EngineComponent.Rules.mass(issues, massGivenKg);
        return issues;
    }

    @Override
    public double massKg() {
        // NaN means no mass was given. A given mass always wins over the estimate.
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        // A direct drive has no gears to weigh. Otherwise, 1000 N·m over two meshes in steel gives
        // 0.068 × 251 × 1.0 ≈ 17 kg.
        if (direct()) return 0.0;
        // 0.068·T^0.8 kg, grown with the mesh count and scaled from steel's density
        return 0.068 * Math.pow(ratedTorqueNm, 0.8) * (0.6 + 0.2 * meshes)
                * material.densityKgPerM3() / 7850.0;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(new Object[]{
                "kind", kind.name().toLowerCase(),
                "ratio", ratio,
                "meshes", meshes,
                "ratedTorqueNm", ratedTorqueNm,
                "material", material.toJson(),
                "massKg", EngineComponent.Rules.mass(massGivenKg)});
    }

    /**
     * With no fields given, this reads as a direct drive: ratio 1, no meshes, planetary, in 4340
     * steel.
     */
    static ReductionGearboxDesign read(String name, Fields f) {
        return new ReductionGearboxDesign(name,
                EngineComponent.Rules.choice(f, "kind", Kind.class, Kind.PLANETARY),
                f.number("ratio", 1.0), f.integer("meshes", 0),
                f.number("ratedTorqueNm"),
                EngineComponent.Rules.material(f, "material", EngineMaterial.STEEL_4340),
                EngineComponent.Rules.massOr(f));
    }
}

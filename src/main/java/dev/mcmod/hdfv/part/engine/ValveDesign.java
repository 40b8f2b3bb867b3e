package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The poppet valves of an engine: a head and a stem for the intake and the exhaust valve each, with
 * the length and the material of either.
 *
 * <p>This is the geometry and the mass. A given mass stands for one intake and one exhaust valve
 * together; without one, each valve's mass is worked out from its geometry and material.</p>
 *
 * <p>Materials are given by name and resolved to {@link EngineMaterial}.</p>
 */
public record ValveDesign(
        String name,
        double intakeHeadM,
        double intakeStemM,
        double exhaustHeadM,
        double exhaustStemM,
        double lengthM,
        EngineMaterial intakeMaterial,
        EngineMaterial exhaustMaterial,
        double massGivenKg) implements EngineComponent {

    /** The {@code type} this payload is tagged with. */
    public static final String TYPE = "hdfv:valves";

    /**
     * Only nulls are rejected here; the numbers are not checked until check(), so an out-of-range
     * design still builds.
     */
    public ValveDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(intakeMaterial, "intakeMaterial");
        Objects.requireNonNull(exhaustMaterial, "exhaustMaterial");
    }

    @Override
    public String type() {
        return TYPE;
    }
    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.positive(issues, "intakeHeadM", intakeHeadM);
        Rules.positive(issues, "intakeStemM", intakeStemM);
        Rules.positive(issues, "exhaustHeadM", exhaustHeadM);
        Rules.positive(issues, "exhaustStemM", exhaustStemM);
        Rules.positive(issues, "lengthM", lengthM);
        // The stem has to stay under half the head diameter.
        if (intakeStemM >= 0.5 * intakeHeadM) {
            issues.add(DesignIssue.invalid("intakeStemM", "The stem must be well under the head diameter"));
        }
        if (exhaustStemM >= 0.5 * exhaustHeadM) {
            issues.add(DesignIssue.invalid("exhaustStemM", "The stem must be well under the head diameter"));
        }
        intakeMaterial.check(issues, "intakeMaterial");
        exhaustMaterial.check(issues, "exhaustMaterial");
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    /**
     * The mass of one valve at these numbers in the material given: the head a disc a tenth of its
     * diameter thick, the stem a rod of the given length.
     *
     * @param head   the head diameter, metres
     * @param stem   the stem diameter, metres
     * @param length the length, metres
     * @param m      the material
     * @return kg
     */
    static double valveMass(double head, double stem, double length, EngineMaterial m) {
        double quarterPi = Math.PI / 4.0;
        // The head is a disc a tenth of its diameter thick. A 0.03 m head gives π/4 · 0.03² ·
        // 0.003 ≈ 2.12e-6 m³.
        double headVolume = quarterPi * head * head * 0.1 * head;
        // With the default 0.0055 m stem and 0.1 m length this is π/4 · 0.0055² · 0.1 ≈ 2.38e-6
        // m³. The one length serves both intake and exhaust.
        double stemVolume = quarterPi * stem * stem * length;
        return (headVolume + stemVolume) * m.densityKgPerM3();
    }

    /**
     * The mass of one intake valve — half the given mass, or from the geometry.
     *
     * @return kg
     */
    public double intakeValveMassKg() {
        // NaN means no mass was given. A given mass is split evenly, so each valve gets half
        // whatever its size or material: a given 0.2 kg gives 0.1 kg here.
        return Double.isNaN(massGivenKg) ? valveMass(intakeHeadM, intakeStemM, lengthM, intakeMaterial) : massGivenKg / 2.0;
    }

    /**
     * The mass of one exhaust valve; see {@link #intakeValveMassKg()}.
     *
     * @return kg
     */
    public double exhaustValveMassKg() {
        return Double.isNaN(massGivenKg) ? valveMass(exhaustHeadM, exhaustStemM, lengthM, exhaustMaterial) : massGivenKg / 2.0;
    }

    /**
     * The mass of one intake and one exhaust valve together.
     *
     * @return kg
     */
    @Override
    public double massKg() {
        // With a given mass this gives that mass back, half plus half; only without one do the two
        // geometries count separately.
        return intakeValveMassKg() + exhaustValveMassKg();
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "intakeHeadM", intakeHeadM,
                "intakeStemM", intakeStemM,
                "exhaustHeadM", exhaustHeadM,
                "exhaustStemM", exhaustStemM,
                "lengthM", lengthM,
                "intakeMaterial", intakeMaterial.toJson(),
                "exhaustMaterial", exhaustMaterial.toJson(),
                "massKg", Rules.mass(massGivenKg));
    }

    /**
     * Build from a {@code hdfv:valves} JSON payload.
     *
     * @param name the part name
     * @param f    the fields
     * @return the design
     */
    static ValveDesign read(String name, Fields f) {
        // The head diameters have no default and must be in the payload. Both stems default to 5.5
        // mm and the shared length to 0.1 m.
        return new ValveDesign(
                name,
                f.number("intakeHeadM"),
                f.number("intakeStemM", 0.0055),
                f.number("exhaustHeadM"),
                f.number("exhaustStemM", 0.0055),
                f.number("lengthM", 0.1),
                // Materials are given by name, or default to valve steel.
                Rules.material(f, "intakeMaterial", EngineMaterial.VALVE_STEEL),
                Rules.material(f, "exhaustMaterial", EngineMaterial.VALVE_STEEL),
                Rules.massOr(f));
    }
}

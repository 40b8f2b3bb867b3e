/*
 * Models the pulsejet's shell as an immutable record of chamber, taper and tailpipe sizes, wall
 * thickness and material. check validates each size, keeps the tailpipe no wider than the chamber
 * and sets the tail length against the chamber diameter. massKg either returns the given mass or
 * estimates one from the shell's surface area. read fills any missing field with a default, giving
 * a 0.58 m chamber and a 0.38 m tail.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The shell of a pulsejet: the combustion chamber, the taper behind it, and the
 * tailpipe.
 *
 * <p>The tailpipe may be no wider than the chamber; its length over the chamber
 * diameter is checked against the range of running pulsejets.
 */
public record PulseTubeDesign(
        String name,
        double chamberDiameterM,
        double chamberLengthM,
        double taperLengthM,
        double tailDiameterM,
        double tailLengthM,
        double wallThicknessM,
        EngineMaterial material,
        double massGivenKg) implements EngineComponent {

    public static final String TYPE = "hdfv:pulse_tube";

    public PulseTubeDesign {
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
        Rules.positive(issues, "chamberDiameterM", chamberDiameterM);
        Rules.positive(issues, "chamberLengthM", chamberLengthM);
        Rules.nonnegative(issues, "taperLengthM", taperLengthM);
        Rules.positive(issues, "tailDiameterM", tailDiameterM);
        Rules.positive(issues, "tailLengthM", tailLengthM);
        // Equal diameters pass; only a wider tail is invalid.
        if (tailDiameterM > chamberDiameterM) {
            issues.add(DesignIssue.invalid("tailDiameterM", "The tailpipe is no wider than the chamber"));
        }
        // Guarded so the ratio is formed only from positive sizes and never divides by zero; with
        // the defaults it is 1.75 / 0.58, about 3.0.
        if (chamberDiameterM > 0 && tailLengthM > 0) {
            DesignIssue.range(issues, "tailLengthOverChamberDiameter", tailLengthM / chamberDiameterM, 2.0, 8.0,
                    "pulsejets that run (Argus 3.0, hobby engines 3-6)");
        }
        // The negations make NaN fail; 0 and 0.05 m themselves are rejected.
        if (!(wallThicknessM > 0) || !(wallThicknessM < 0.05)) {
            issues.add(DesignIssue.invalid("wallThicknessM", "The wall is 0 to 50 mm thick"));
        }
        material.check(issues, "material");
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    @Override
    public double massKg() {
        if (!Double.isNaN(massGivenKg)) {
            return massGivenKg;
        }
        // The taper's side is taken as its mean circumference, π (D + d) / 2, times its axial
        // length.
        double taperSurface = Math.PI / 2.0 * (chamberDiameterM + tailDiameterM) * taperLengthM;
        // Chamber side, taper, tail side and one chamber-diameter disc. With the defaults this is
        // about 1.640 + 1.508 + 2.089 + 0.264 = 5.50 m², so the estimate is 1.1 × 5.50 × 0.0012 ≈
        // 0.00726 m³ times the material's density.
        double area = Math.PI * chamberDiameterM * chamberLengthM + taperSurface
                + Math.PI * tailDiameterM * tailLengthM
                + Math.PI / 4.0 * chamberDiameterM * chamberDiameterM;
        return 1.1 * area * wallThicknessM * material.densityKgPerM3();
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "chamberDiameterM", chamberDiameterM, "chamberLengthM", chamberLengthM,
                "taperLengthM", taperLengthM, "tailDiameterM", tailDiameterM,
                "tailLengthM", tailLengthM, "wallThicknessM", wallThicknessM,
                "material", material.toJson(), "massKg", Rules.mass(massGivenKg));
    }

    static PulseTubeDesign read(String name, Fields f) {
        return new PulseTubeDesign(
                name,
                f.number("chamberDiameterM", 0.58),
                f.number("chamberLengthM", 0.9),
                f.number("taperLengthM", 1.0),
                f.number("tailDiameterM", 0.38),
                f.number("tailLengthM", 1.75),
                f.number("wallThicknessM", 0.0012),
                Rules.material(f, "material", EngineMaterial.STEEL_1045),
                Rules.massOr(f));
    }
}

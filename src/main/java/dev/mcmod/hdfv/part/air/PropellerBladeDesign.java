package dev.mcmod.hdfv.part.air;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.part.engine.EngineComponent;
import dev.mcmod.hdfv.part.engine.EngineMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The blades: how many, how big, how they are planformed and pitched across their
 * span. Thicknesses are the root and tip values of the section profile, handed to
 * {@link SectionDesign#airfoil}.
 */
public record PropellerBladeDesign(String name, int blades, double diameterM, double hubRatio,
        double rootChordRatio, double tipChordRatio, double pitchRatio, double twistDeg,
        double rootThickness, double tipThickness, EngineMaterial material, double massGivenKg)
        implements EngineComponent {
    /** Registry id. */
    public static final String TYPE = "hdfv:propeller_blades";
    /** Filled fraction of the blade's section solid. */
    public static final double FILL = 0.8;

    public PropellerBladeDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(material, "material");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** The radius, m. */
    public double radiusM() {
        return diameterM / 2;
    }

    /** Chord ratio at radius fraction {@code x}, linear root to tip. */
    public double chordRatio(double x) {
        // Linear from rootChordRatio at x = hubRatio to tipChordRatio at x = 1; e.g. with a 0.15
        // hub, x = 0.575 is halfway, 0.065 with the default chords.
        return rootChordRatio + (tipChordRatio - rootChordRatio) * (x - hubRatio) / (1 - hubRatio);
    }

    /** Section thickness ratio at radius fraction {@code x}, linear root to tip. */
    public double thicknessAt(double x) {
        return rootThickness + (tipThickness - rootThickness) * (x - hubRatio) / (1 - hubRatio);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.count(issues, "blades", blades, 2, 8);
        Rules.positive(issues, "diameterM", diameterM);
        // The negated comparisons also reject NaN. Keeping hubRatio below 0.5 keeps the (1 -
        // hubRatio) divisors above zero.
        if (!(hubRatio > 0.05) || !(hubRatio < 0.5))
            issues.add(DesignIssue.invalid("hubRatio", "The hub must be 5 to 50 % of the diameter"));
        if (!(rootChordRatio > 0) || !(rootChordRatio < 0.5))
            issues.add(DesignIssue.invalid("rootChordRatio", "Chord must be up to half the diameter"));
        if (!(tipChordRatio > 0) || !(tipChordRatio < 0.5))
            issues.add(DesignIssue.invalid("tipChordRatio", "Chord must be up to half the diameter"));
        // From 0.1 to 4 the pitch is only range-checked against 0.5 to 2.4; outside it, NaN
        // included, the pitch is invalid.
        if (pitchRatio > 0.1 && pitchRatio < 4)
            DesignIssue.range(issues, "pitchRatio", pitchRatio, 0.5, 2.4,
                    "NACA Report 640's blade angles (15 to 45 degrees at 0.75 R)");
        else
            issues.add(DesignIssue.invalid("pitchRatio", "Pitch ratio must be 0.1 to 4"));
        if (!(Math.abs(twistDeg) <= 30))
            issues.add(DesignIssue.invalid("twistDeg", "Extra twist must be within 30 degrees"));
        if (!(rootThickness > 0.02) || !(rootThickness < 0.5))
            issues.add(DesignIssue.invalid("rootThickness", "Thickness must be 2 to 50 % of the chord"));
        if (!(tipThickness > 0.02) || !(tipThickness < 0.5))
            issues.add(DesignIssue.invalid("tipThickness", "Thickness must be 2 to 50 % of the chord"));
        material.check(issues, "material");
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    @Override
    public double massKg() {
        // NaN means no mass was given, so it is estimated from the geometry.
        if (!Double.isNaN(massGivenKg))
            return massGivenKg;
        // Section volume of all blades, at the material's density and the fill fraction.
        return blades * sectionIntegral(0) * material.densityKgPerM3() * FILL;
    }

    /** {@code \int c^2 t r^k dr} from hub to tip, m^(3+k), with a thickness-profile form factor. */
    double sectionIntegral(int radiusPower) {
        // Midpoint rule over 40 strips from hub to tip. dx is a radius fraction, so each term is
        // multiplied by r to give dr, and 0.685 * t * c^2 is the section area.
        int n = 40;
        double r = radiusM(), sum = 0;
        double dx = (1 - hubRatio) / n;
        for (int i = 0; i < n; i++) {
            double x = hubRatio + (i + 0.5) * dx;
            double c = chordRatio(x) * diameterM;
            sum += 0.685 * thicknessAt(x) * c * c * Math.pow(x * r, radiusPower) * dx * r;
        }
        return sum;
    }

    /** The blades' spin inertia about the shaft, kg·m^2. */
    public double spinInertia() {
        // Scale the geometric integral to the stated mass so the inertia and mass agree.
        double scale = massKg() / Math.max(sectionIntegral(0), 1.0e-12);
        return scale * sectionIntegral(2);
    }

    /** The centrifugal blade-root stress at the given speed, Pa. */
    public double rootStress(double rpm) {
        double omega = rpm * Math.PI / 30;
        // Centrifugal pull of the whole blade, rho * omega^2 * integral of A r dr, over the root
        // section area. This uses the material's density even when a mass is given.
        double density = material.densityKgPerM3() * FILL;
        double root = 0.685 * rootThickness * Math.pow(rootChordRatio * diameterM, 2);
        return density * omega * omega * sectionIntegral(1) / root;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("blades", blades, "diameterM", diameterM, "hubRatio", hubRatio,
                "rootChordRatio", rootChordRatio, "tipChordRatio", tipChordRatio,
                "pitchRatio", pitchRatio, "twistDeg", twistDeg, "rootThickness", rootThickness,
                "tipThickness", tipThickness, "material", material.toJson(), "massKg", Rules.mass(massGivenKg));
    }

    /** Decode: {@code blades?, diameterM, hubRatio?, rootChordRatio?, tipChordRatio?, pitchRatio?, twistDeg?, rootThickness?, tipThickness?, material?, massKg?}. */
    static PropellerBladeDesign read(String name, Fields f) {
        // Only the diameter is required; the rest defaults to a three-blade 7075 aluminium
        // propeller.
        return new PropellerBladeDesign(name, f.integer("blades", 3), f.number("diameterM"),
                f.number("hubRatio", 0.15), f.number("rootChordRatio", 0.08), f.number("tipChordRatio", 0.05),
                f.number("pitchRatio", 1.1), f.number("twistDeg", 0), f.number("rootThickness", 0.18),
                f.number("tipThickness", 0.06), Rules.material(f, "material", EngineMaterial.ALUMINIUM_7075),
                Rules.massOr(f));
    }
}

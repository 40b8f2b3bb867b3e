package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.SupersonicInlet;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.design.RecordEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The inlet of a supersonic airframe: pitot, ramps or cone, slowing the air to the speed the
 * engine takes.
 *
 * @param kind the inlet variant under design
 * @param designMach the flight speed the geometry is optimised for
 * @param ramps the ramp count for {@link SupersonicInlet.Kind#RAMPS} (1-6);
 *              ignored otherwise
 * @param coneHalfAngleDeg the cone's half-angle, for {@link SupersonicInlet.Kind#CONE}
 * @param subsonicRecovery what the diffuser keeps, as a plain factor
 * @param captureAreaM2 the mouth's area
 * @param lengthM the inlet's length
 * @param material what the structure is made of
 * @param massGivenKg the given mass, or NaN to estimate it
 */
public record SupersonicInletDesign(String name, SupersonicInlet.Kind kind, double designMach,
                                    int ramps, double coneHalfAngleDeg, double subsonicRecovery,
                                    double captureAreaM2, double lengthM, EngineMaterial material,
                                    double massGivenKg) implements EngineComponent, RecordEditor.Shown {

    /** The type name this design file section selects. */
    public static final String TYPE = "hdfv:supersonic_inlet";

    public SupersonicInletDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(material, "material");
    }

    /** Hides the parameters the inlet's kind doesn't use. */
    @Override
    public boolean shows(String parameter) {
        // Parameters named here are hidden for other kinds but are still stored and written to
        // JSON.
        return switch (parameter) {
            case "ramps" -> kind == SupersonicInlet.Kind.RAMPS;
            case "coneHalfAngleDeg" -> kind == SupersonicInlet.Kind.CONE;
            default -> true;
        };
    }

    @Override
    public String type() {
        return TYPE;
    }

    /**
     * The compression surfaces' angles, in radians, for the inlet's kind.
     */
    public double[] angles() {
        return switch (kind) {
            case PITOT -> new double[0];
            // Clamping to 1 gives the solver a valid count even when check() has not run.
            case RAMPS -> SupersonicInlet.optimalRamps(designMach, Math.max(1, ramps));
            case CONE -> new double[]{Math.toRadians(coneHalfAngleDeg)};
        };
    }

    public SupersonicInlet.Design design() {
        return new SupersonicInlet.Design(kind, designMach, angles(), subsonicRecovery);
    }

    /**
     * Diameter of a circle with the capture area.
     */
    public double captureDiameterM() {
        // For example, 0.1 m² gives sqrt(0.4 / π) ≈ 0.357 m.
        return Math.sqrt(4.0 * captureAreaM2 / Math.PI);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // Written as a range test so that NaN, for which every comparison is false, is rejected
        // too.
        if (designMach > 1 && designMach <= 12) {
            DesignIssue.range(issues, "designMach", designMach, 1.2, 6.0, "external-compression inlets");
        } else {
            issues.add(DesignIssue.invalid("designMach", "A supersonic inlet is designed for Mach 1 to 12"));
        }
        if (kind == SupersonicInlet.Kind.RAMPS) {
            Rules.count(issues, "ramps", ramps, 1, 6);
        }
        // The negated tests reject NaN as well. Both bounds are exclusive.
        if (kind == SupersonicInlet.Kind.CONE && (!(coneHalfAngleDeg > 2) || !(coneHalfAngleDeg < 45))) {
            issues.add(DesignIssue.invalid("coneHalfAngleDeg", "The cone's half-angle must be 2 to 45 degrees"));
        }
        if (kind == SupersonicInlet.Kind.PITOT) {
            // A single normal shock loses more and more recovery as the speed rises.
            DesignIssue.range(issues, "designMach", designMach, 1.0, 2.0,
                    "pitot inlets (one normal shock)");
        }
        // The lower bound 0.5 is exclusive and the upper bound 1 inclusive; NaN falls to the else
        // branch.
        if (subsonicRecovery > 0.5 && subsonicRecovery <= 1.0) {
            DesignIssue.range(issues, "subsonicRecovery", subsonicRecovery, 0.9, 0.99,
                    "subsonic diffusers");
        } else {
            issues.add(DesignIssue.invalid("subsonicRecovery", "Recovery must be in (0.5, 1]"));
        }
        Rules.positive(issues, "captureAreaM2", captureAreaM2);
        Rules.positive(issues, "lengthM", lengthM);
        material.check(issues, "material");
        Rules.mass(issues, massGivenKg);
        // Geometry the flow model rejects is reported here rather than thrown later.
        if (issues.stream().noneMatch(i -> i.kind() == DesignIssue.Kind.INVALID)) {
            // Only attempted when nothing else is invalid. The failure is blamed on the cone angle
            // for cones and on the design Mach otherwise.
            try {
                design();
            } catch (IllegalArgumentException e) {
                issues.add(DesignIssue.invalid(kind == SupersonicInlet.Kind.CONE
                        ? "coneHalfAngleDeg" : "designMach", e.getMessage()));
            }
        }
        return issues;
    }

    @Override
    public double massKg() {
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        double d = captureDiameterM();
        // The wall is the capture circle's circumference times the length, with a shell thickness
        // from Rules.shell.
        return 1.25 * Math.PI * d * lengthM * Rules.shell(d) * material.densityKgPerM3();
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(new Object[]{
                "kind", kind.name().toLowerCase(Locale.ROOT),
                "designMach", designMach, "ramps", ramps,
                "coneHalfAngleDeg", coneHalfAngleDeg, "subsonicRecovery", subsonicRecovery,
                "captureAreaM2", captureAreaM2, "lengthM", lengthM,
                "material", material.toJson(), "massKg", Rules.mass(massGivenKg)});
    }

    /** Reads the {@link EngineComponent design file section}. */
    static SupersonicInletDesign read(String name, Fields f) {
        // A fractional ramp count in the file is truncated toward zero.
        return new SupersonicInletDesign(name,
                Rules.choice(f, "kind", SupersonicInlet.Kind.class, SupersonicInlet.Kind.CONE),
                f.number("designMach", 2.5), (int) f.number("ramps", 2),
                f.number("coneHalfAngleDeg", 15), f.number("subsonicRecovery", 0.95),
                f.number("captureAreaM2", 0.1), f.number("lengthM", 1.0),
                Rules.material(f, "material", EngineMaterial.TITANIUM_6AL4V), Rules.massOr(f));
    }
}

/*
 * Describes a prismatic planing hull by length, chine beam, deadrise angle and depth, and compiles
 * it into a PlaningHullPart. check reuses MotorDesign.positive and adds limits on deadrise, length
 * against beam, and the station and segment counts. Deadrise and length-beam ratio are checked
 * against the tank-series span only when nothing is invalid. compile reruns check, builds the
 * geometry with deadrise in radians and derives a shell mass from its hull.
 */
package dev.mcmod.hdfv.part;

import dev.mcmod.aerocore.api.PlaningHull;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassShapes;
import dev.mcmod.aerocore.api.vehicle.MassSpec;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.PlaningHullPart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A prismatic planing hull given by length, chine beam, deadrise and depth, with its geometry
 * built by {@link PlaningHull#fridsma}.
 */
public record PlaningHullDesign(String name, double lengthM, double chineBeamM, double deadriseDeg,
        double depthM, int stations, int radiationSegments, MassSpec mass) implements PartDesign {
    public static final String TYPE = "hdfv:planing_hull";

    /**
     * Source label for both range notes in check.
     */
    private static final String FRIDSMA = "Fridsma 1969 tank series";

    public PlaningHullDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(mass, "mass");
    }

    @Override public String type() { return TYPE; }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        MotorDesign.positive(issues, "lengthM", lengthM);
        MotorDesign.positive(issues, "chineBeamM", chineBeamM);
        MotorDesign.positive(issues, "depthM", depthM);
        // Open interval: 0 and 45 degrees fail, as does NaN.
        if (!(deadriseDeg > 0) || !(deadriseDeg < 45)) {
            issues.add(DesignIssue.invalid("deadriseDeg", "Deadrise must be in (0, 45) degrees"));
        }
        // Skipped when either size is already invalid. With a chine beam of 2 m, the length must
        // exceed 3 m.
        if (lengthM > 0 && chineBeamM > 0 && !(lengthM > 1.5 * chineBeamM)) {
            issues.add(DesignIssue.invalid("lengthM", "Length must exceed 1.5 beams (the bow takes one beam)"));
        }
        if (stations < 8 || stations > 200) {
            issues.add(DesignIssue.invalid("stations", "Use 8 to 200 stations"));
        }
        if (radiationSegments < 1 || radiationSegments > 16) {
            issues.add(DesignIssue.invalid("radiationSegments", "Radiation segments must be 1 to 16"));
        }
        mass.check(issues, "mass", true);
        if (issues.isEmpty()) {
            // For example, 12 m over a 2 m beam gives a ratio of 6, inside the 4 to 7 span.
            DesignIssue.range(issues, "deadriseDeg", deadriseDeg, 10, 30, FRIDSMA);
            DesignIssue.range(issues, "lengthBeamRatio", lengthM / chineBeamM, 4, 7, FRIDSMA);
        }
        return issues;
    }

    @Override
    public Part compile() {
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        // The design stores degrees; the geometry call receives radians.
        var planing = PlaningHull.fridsma(lengthM, chineBeamM, Math.toRadians(deadriseDeg), depthM, stations);
        // A non-finite shell thickness falls back to 0.001, and only EXTRAPOLATION issues reach
        // the part.
        return new PlaningHullPart(this, planing, chineBeamM, deadriseDeg, depthM, radiationSegments,
                mass.resolve(t -> MassShapes.hullShell(planing.hull(),
                        Double.isFinite(t) ? t : 0.001)),
                issues.stream().filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION).toList());
    }

    public Map<String, Object> parameters() {
        return Fields.object("lengthM", lengthM, "chineBeamM", chineBeamM, "deadriseDeg", deadriseDeg,
                "depthM", depthM, "stations", stations, "radiationSegments", radiationSegments,
                "mass", mass.toJson());
    }

    public static PartDesign read(Fields f) {
        // Defaults are 48 stations and six radiation segments; the four sizes get none.
        return new PlaningHullDesign(f.string("name", "planing hull"), f.number("lengthM"),
                f.number("chineBeamM"), f.number("deadriseDeg"), f.number("depthM"),
                f.integer("stations", 48), f.integer("radiationSegments", 6),
                MassSpec.fromJson(f.child("mass")));
    }
}

/*
 * Describes a designable propeller that validates its own parameters, builds a compiled part, and
 * converts to and from a field map. read fills in defaults for missing fields. check gathers
 * issues in stages: per-field limits, then the blade-overlap test and mass check, then B-series
 * range notes only if nothing else failed. compile runs check, passes the issues to
 * DesignException.throwIfInvalid, and builds a PropellerPart with a deferred four-quadrant model,
 * mass resolved from unitMass, and only the EXTRAPOLATION issues.
 */
package dev.mcmod.hdfv.part;

import dev.mcmod.aerocore.api.PropellerModels;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.MassSpec;
import dev.mcmod.aerocore.api.vehicle.Material;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.PropellerPart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static dev.mcmod.aerocore.api.vehicle.DesignIssue.invalid;
import static dev.mcmod.aerocore.api.vehicle.DesignIssue.range;

/**
 * Designable propeller: Wageningen B-series four-quadrant open-water design
 * built from hub ratio, blade count, blade-area ratio and pitch ratio.
 */
public record PropellerDesign(
        String name,
        double diameterM,
        int blades,
        double areaRatio,
        double pitchRatio,
        double hubRatio,
        double thicknessRatio,
        MassSpec mass) implements PartDesign {

    public static final String TYPE = "hdfv:propeller";

    private static final String B_SERIES =
            "Wageningen B-series (Oosterveld and van Oossanen 1975)";

    /**
     * Only nulls are rejected here, so out-of-range numbers still construct and are reported by
     * check instead.
     */
    public PropellerDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(mass, "mass");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** Mean blade chord ratio c/D implied by the blade count, area ratio and hub ratio. */
    public double chordRatio() {
        return PropellerModels.chordRatio(blades, areaRatio, hubRatio);
    }

    public boolean inBSeriesRange() {
        return PropellerModels.inBSeriesRange(blades, areaRatio, pitchRatio);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // Written as !(x > 0) so that NaN, which fails every comparison, is reported too.
        if (!(diameterM > 0.0) || !Double.isFinite(diameterM)) {
            issues.add(invalid("diameterM", "Diameter must be positive"));
        }
        if (blades < 2 || blades > 12) {
            issues.add(invalid("blades", "Blade count must be 2 to 12"));
        }
        if (!(areaRatio > 0.0) || !Double.isFinite(areaRatio)) {
            issues.add(invalid("areaRatio", "Area ratio must be positive"));
        }
        // NaN fails both comparisons and positive infinity fails the upper bound, so neither needs
        // its own test.
        if (!(pitchRatio > 0.0) || !(pitchRatio <= 3.0)) {
            issues.add(invalid("pitchRatio", "Pitch ratio must be in (0, 3]"));
        }
        if (!(hubRatio > 0.0) || !(hubRatio < 0.5)) {
            issues.add(invalid("hubRatio", "Hub ratio must be in (0, 0.5)"));
        }
        if (!(thicknessRatio > 0.0) || !(thicknessRatio <= 0.5)) {
            issues.add(invalid("thicknessRatio", "Blade thickness ratio must be in (0, 0.5]"));
        }
        // Blades this wide would overlap.
        if (issues.isEmpty() && chordRatio() > 1.0) {
            // This runs only when every field passed, so chordRatio gets in-range inputs.
            issues.add(invalid("areaRatio",
                    "Blades this wide overlap: lower the area ratio or add blades"));
        }
        // Mass problems come after the overlap test, so they do not suppress it, but they do
        // suppress the range notes below.
        mass.check(issues, "mass", false);

        // Surface the principal grids' validated range.
        if (issues.isEmpty()) {
            // These notes appear only for otherwise valid designs. For example, 9 blades passes
            // the 2 to 12 limit above but falls outside 2 to 7 here.
            range(issues, "blades", blades, 2, 7, B_SERIES + "; blade-element theory used");
            range(issues, "areaRatio", areaRatio, 0.30, 1.05, B_SERIES + "; blade-element theory used");
            range(issues, "pitchRatio", pitchRatio, 0.50, 1.40, B_SERIES + "; blade-element theory used");
        }
        return issues;
    }

    @Override
    public Part compile() {
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        // The four-quadrant model is wrapped in a supplier, so it is built only when the part asks
        // for it. The resolve function ignores its argument and always uses the unit-density
        // geometry.
        return new PropellerPart(
                this,
                diameterM,
                blades,
                pitchRatio,
                hubRatio,
                chordRatio(),
                () -> PropellerModels.fourQuadrant(blades, areaRatio, pitchRatio, hubRatio),
                mass.resolve(t -> unitMass()),
                issues.stream().filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION).toList());
    }

    /**
     * The name is not included.
     */
    public Map<String, Object> parameters() {
        return Fields.object(
                "diameterM", diameterM,
                "blades", blades,
                "areaRatio", areaRatio,
                "pitchRatio", pitchRatio,
                "hubRatio", hubRatio,
                "thicknessRatio", thicknessRatio,
                "mass", mass.toJson());
    }

    /**
     * Missing fields fall back to the name "propeller", a hub ratio of 0.18, a thickness ratio of
     * 0.10 and solid bronze mass.
     */
    public static PartDesign read(Fields f) {
        return new PropellerDesign(
                f.string("name", "propeller"),
                f.number("diameterM"),
                f.integer("blades"),
                f.number("areaRatio"),
                f.number("pitchRatio"),
                f.number("hubRatio", 0.18),
                f.number("thicknessRatio", 0.10),
                f.has("mass") ? MassSpec.fromJson(f.child("mass")) : MassSpec.solid(Material.BRONZE));
    }

    /** Unit-density mass properties: rectangular blades plus a cylindrical hub. */
    private MassProperties unitMass() {
        double r = diameterM / 2.0;
        double rh = hubRatio * r;
        double chord = chordRatio() * diameterM;
        double hubLength = 0.30 * diameterM;
        // Each blade is a slab of chord times span, with a thickness of thicknessRatio times
        // chord.
        double volBlade = blades * chord * (r - rh) * thicknessRatio * chord;
        double volHub = Math.PI * rh * rh * hubLength;
        // The blade term is volume times the mean of r squared over the span. With r=1 and rh=0.2
        // that is (1-0.008)/2.4, about 0.413. The hub is a solid cylinder about its axis.
        double spin = volBlade * (r * r * r - rh * rh * rh) / (3.0 * (r - rh))
                + 0.5 * volHub * rh * rh;
        // The blades contribute half their spin-axis term. The hub uses the transverse inertia of
        // a cylinder about its centre.
        double across = 0.5 * volBlade * (r * r * r - rh * rh * rh) / (3.0 * (r - rh))
                + volHub * (3.0 * rh * rh + hubLength * hubLength) / 12.0;
        // The centroid sits at the origin, and the last three values are zero.
        return new MassProperties(volBlade + volHub, Vec3d.ZERO, spin, across, across, 0, 0, 0);
    }
}

/*
 * Describes a vessel hull as cross-section stations along x and turns it into a HullPart. section
 * converts one station into a HullSection, and geometry stacks all of them into a SlenderHull.
 * check validates station order, outlines, displacement and settings. compile reruns check and
 * throws on any invalid issue. For surface hulls it then solves the design waterline in fresh
 * water and checks form ratios against a regression range, before building the part with a shell
 * mass. read and parameters convert the same fields from and to a nested field map.
 */
package dev.mcmod.hdfv.part;

import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.HullModel;
import dev.mcmod.aerocore.api.HullSection;
import dev.mcmod.aerocore.api.SlenderHull;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassShapes;
import dev.mcmod.aerocore.api.vehicle.MassSpec;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.HullPart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A vessel hull built from section stations. Each station holds (y, z) outline points at its
 * position x. Surface hulls are checked against their design displacement in fresh water.
 */
public record HullDesign(String name, HullModel.Type hullType, List<Station> stations, double designDisplacementKg,
        double sternShape, int radiationSegments, MassSpec mass) implements PartDesign {
    /**
     * Registry key; HdfvParts registers read under this same string.
     */
    public static final String TYPE = "hdfv:hull";

    /**
     * Source label attached to the stern-shape range note in check.
     */
    private static final String HOLTROP = "Holtrop and Mennen 1982 regression";

    /**
     * Stations are copied into an unmodifiable list, so later changes to the caller's list do not
     * reach the record; a null list or null station throws.
     */
    public HullDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(hullType, "hullType");
        stations = List.copyOf(stations);
        Objects.requireNonNull(mass, "mass");
    }

    @Override public String type() { return TYPE; }

    /**
     * One cross-section at position xM; its points are copied the same way as the hull's stations.
     */
    public record Station(double xM, List<Point> points) {
        public Station {
            points = List.copyOf(points);
        }
    }

    public record Point(double y, double z) {}

    /** The editable stations of an existing section model, preserving its exact outline. */
    public static List<Station> stationsOf(SlenderHull hull) {
        // The inverse of section: vertex index 0 becomes y and index 1 becomes z, so stations
        // taken from a hull rebuild its outline through geometry.
        List<Station> out = new ArrayList<>();
        for (HullSection s : hull.sections()) {
            List<Point> points = new ArrayList<>();
            for (double[] v : s.vertices()) {
                points.add(new Point(v[0], v[1]));
            }
            out.add(new Station(s.xM(), points));
        }
        return out;
    }

    /** Convenience tapered hull: full section amidships and power-law tapers fore and aft. */
    public static HullDesign tapered(String name, double length, double halfBeam, double keelY,
            double topY, double bilgeRadius, double power, int stationCount, double designDisplacementKg,
            MassSpec mass) {
        // The lambda is the taper profile passed to SlenderHull.tapered. It gives 1 at s = 0, and
        // with power 2 it gives 1 - 0.25 = 0.75 at s = 0.5.
        SlenderHull hull = SlenderHull.tapered(length, halfBeam, keelY, topY, bilgeRadius, stationCount,
                s -> 1.0 - Math.pow(Math.abs(s), power));
        // Always a surface hull with zero stern shape and six radiation segments, the same count
        // read uses as its default.
        return new HullDesign(name, HullModel.Type.SURFACE, stationsOf(hull), designDisplacementKg, 0,
                6, mass);
    }

    @Override
    public List<DesignIssue> check() {
        // Collects every problem found rather than stopping at the first.
        List<DesignIssue> issues = new ArrayList<>();
        if (stations.size() < 3) {
            issues.add(DesignIssue.invalid("stations", "A hull needs at least three stations"));
        }
        for (int i = 0; i < stations.size(); i++) {
            // The negated comparison fails on equal x, decreasing x and NaN alike; station 0 has
            // nothing to compare with.
            if (i > 0 && !(stations.get(i).xM() > stations.get(i - 1).xM())) {
                issues.add(DesignIssue.invalid("stations[" + i + "].xM",
                        "Stations must go forward in increasing x"));
            }
            // Each station's HullSection is built only to see whether its constructor rejects the
            // outline; the exception's message becomes the issue text.
            try {
                section(stations.get(i));
            } catch (IllegalArgumentException e) {
                issues.add(DesignIssue.invalid("stations[" + i + "]", e.getMessage()));
            }
        }
        // Only surface hulls need a displacement, and submerged hulls accept 0, the read default.
        // The !(> 0) form also rejects NaN, and the finite test rejects infinity.
        if (hullType == HullModel.Type.SURFACE
                && (!(designDisplacementKg > 0) || !Double.isFinite(designDisplacementKg))) {
            issues.add(DesignIssue.invalid("designDisplacementKg", "Design displacement must be positive"));
        }
        if (!Double.isFinite(sternShape)) {
            issues.add(DesignIssue.invalid("sternShape", "Stern shape must be finite"));
        }
        if (radiationSegments < 1 || radiationSegments > 16) {
            issues.add(DesignIssue.invalid("radiationSegments", "Radiation segments must be 1 to 16"));
        }
        mass.check(issues, "mass", true);
        // The stern-shape range note is added only when nothing is invalid, so it never sits
        // beside hard errors; the span checked is -25 to 10.
        if (issues.isEmpty()) {
            DesignIssue.range(issues, "sternShape", sternShape, -25, 10, HOLTROP);
        }
        return issues;
    }

    private static HullSection section(Station s) {
        // Copies each point into a {y, z} array. Any IllegalArgumentException from HullSection
        // here is what check reports.
        List<double[]> vertices = new ArrayList<>();
        for (Point p : s.points()) {
            vertices.add(new double[] {p.y(), p.z()});
        }
        return new HullSection(s.xM(), vertices);
    }

    @Override
    public Part compile() {
        // compile runs check itself, so a design that fails check never becomes a part. The issues
        // list stays in use to carry range notes into the part.
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        SlenderHull hull = geometry();
        if (hullType == HullModel.Type.SURFACE) {
            // The section form must contain the design displacement, otherwise the draft does not exist.
            if (!(designDisplacementKg / FluidState.FRESH_WATER_20C.densityKgPerM3() < hull.totalVolume())) {
                issues.add(DesignIssue.invalid("designDisplacementKg",
                        "The hull is too small to float this displacement"));
                throw new DesignException(issues);
            }
            // The particulars at that waterline feed three ratio checks. For example, length 20 m
            // and beam 4 m give a length-beam ratio of 5, inside the 3.9 to 15 span.
            SlenderHull.Particulars d = designParticulars(hull);
            DesignIssue.range(issues, "lengthBeamRatio", d.lengthM() / d.beamM(), 3.9, 15,
                    "Holtrop and Mennen 1982 regression");
            DesignIssue.range(issues, "beamDraftRatio", d.beamM() / d.draftM(), 2.1, 4,
                    "Holtrop and Mennen 1982 regression");
            DesignIssue.range(issues, "prismaticCoefficient", d.prismaticCoefficient(), 0.55, 0.85,
                    "Holtrop and Mennen 1982 regression");
        }
        // A non-finite shell thickness from the mass spec falls back to 0.001. Only EXTRAPOLATION
        // issues are passed to the part, since invalid ones would already have thrown.
        return new HullPart(this, hull, hullType, designDisplacementKg, sternShape, radiationSegments,
                mass.resolve(t -> MassShapes.hullShell(hull, Double.isFinite(t) ? t : 0.001)),
                issues.stream().filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION).toList());
    }

    public SlenderHull geometry() {
        // Builds a new SlenderHull on every call; compile calls it once and reuses the result.
        List<HullSection> sections = new ArrayList<>();
        for (Station s : stations) {
            sections.add(section(s));
        }
        return new SlenderHull(sections);
    }

    /** Form particulars at the design waterline. */
    public SlenderHull.Particulars designParticulars(SlenderHull hull) {
        // Converts the design mass to displaced volume with the same fresh-water density compile
        // uses, then asks the hull for the waterline enclosing that volume.
        return hull.particulars(hull.waterlineFor(designDisplacementKg
                / FluidState.FRESH_WATER_20C.densityKgPerM3()));
    }

    public Map<String, Object> parameters() {
        // Each station is written as x plus a list of [y, z] pairs, the shape read expects back.
        List<Object> stationsJson = new ArrayList<>();
        for (Station s : stations) {
            List<Object> points = new ArrayList<>();
            for (Point p : s.points()) {
                points.add(List.of(p.y(), p.z()));
            }
            stationsJson.add(Fields.object("x", s.xM(), "points", points));
        }
        // hullType is lowercased to match read's "surface" and "submerged"; the name is not
        // written.
        return Fields.object("hullType", hullType.name().toLowerCase(),
                "designDisplacementKg", designDisplacementKg, "sternShape", sternShape,
                "radiationSegments", radiationSegments, "stations", stationsJson, "mass",
                mass.toJson());
    }

    public static PartDesign read(Fields f) {
        List<Station> stations = new ArrayList<>();
        for (Fields s : f.objects("stations")) {
            List<Point> points = new ArrayList<>();
            List<Object> raw = s.list("points");
            for (int i = 0; i < raw.size(); i++) {
                // Each point must be a two-element list of numbers; anything else throws with the
                // station's path and the point's index.
                if (!(raw.get(i) instanceof List<?> p) || p.size() != 2
                        || !(p.get(0) instanceof Number y) || !(p.get(1) instanceof Number z)) {
                    throw new IllegalArgumentException(s.path() + ".points[" + i
                            + "]: expected [y, z]");
                }
                points.add(new Point(y.doubleValue(), z.doubleValue()));
            }
            stations.add(new Station(s.number("x"), points));
        }
        // A missing hullType defaults to surface; any other string throws.
        HullModel.Type type = switch (f.string("hullType", "surface")) {
            case "surface" -> HullModel.Type.SURFACE;
            case "submerged" -> HullModel.Type.SUBMERGED;
            default -> throw new IllegalArgumentException(f.path() + ".hullType: surface or submerged");
        };
        // Defaults are name "hull", displacement 0 (which check rejects for surface hulls), stern
        // shape 0 and six radiation segments.
        return new HullDesign(f.string("name", "hull"), type, stations,
                f.number("designDisplacementKg", 0), f.number("sternShape", 0),
                f.integer("radiationSegments", 6), MassSpec.fromJson(f.child("mass")));
    }
}

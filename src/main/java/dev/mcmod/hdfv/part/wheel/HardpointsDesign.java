/*
 * Holds a suspension's hardpoints as a design record: each point is an offset from the hub, either
 * blank (an empty array) or three numbers, and the locator height is NaN when blank. The layout
 * decides which points the editor shows, through pointsOf and shows, and check validates only
 * those points, and only in HARDPOINTS mode. hardpoints builds the layout's simple geometry with
 * Hardpoints.fromSimple and replaces each point the design gives with hub plus offset; resolved
 * reads single points back out of the result by name. parameters and read convert to and from
 * Fields, and equals and hashCode compare array contents.
 */
package dev.mcmod.hdfv.part.wheel;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.wheel.Suspension;
import dev.mcmod.aerocore.api.wheel.kinematics.Hardpoints;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The suspension hardpoints: the {@code layout} picks which points the suspension uses,
 * and each point defaults to the simple geometry's, overridden where the given values
 * are the right length.
 */
public record HardpointsDesign(String name,
                               Suspension.Type layout,
                               Mode mode,
                               double[] lowerFront,
                               double[] lowerRear,
                               double[] lowerBall,
                               double[] lowerRearBall,
                               double[] upperFront,
                               double[] upperRear,
                               double[] upperBall,
                               double[] upperRearBall,
                               double[] strutTop,
                               double[] strutLower,
                               double[] tieInner,
                               double[] tieOuter,
                               double[] springBody,
                               double[] springLower,
                               double[] pivotA,
                               double[] pivotB,
                               double locatorHeightM,
                               double[] upperLinkBody,
                               double[] upperLinkAxle,
                               double[] lowerLinkBody,
                               double[] lowerLinkAxle)
        implements EngineComponent, RecordEditor.Shown {

    public static final String TYPE = "hdfv:hardpoints";

    /** Whether the simple geometry or the given hardpoints are edited. */
    public enum Mode {
        /**
         * In SIMPLE mode, shows hides every point and check reports nothing, yet hardpoints()
         * still applies any stored points, since it never reads the mode.
         */
        SIMPLE,
        HARDPOINTS
    }

    /**
     * Only the name, layout and mode are null-checked; point arrays are kept as given, with length
     * 0 meaning blank.
     */
    public HardpointsDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(layout, "layout");
        Objects.requireNonNull(mode, "mode");
    }

    /** A new design: the simple geometry, with no points given. */
    public static HardpointsDesign simple(Suspension.Type layout) {
        // One zero-length array serves every point because it has no elements to write; NaN marks
        // the locator height blank.
        double[] none = new double[0];
        return new HardpointsDesign("hardpoints", layout, Mode.SIMPLE,
                none, none, none, none, none, none, none, none,
                none, none, none, none, none, none, none, none, Double.NaN,
                none, none, none, none);
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** Switching layout keeps every point, including those the new layout does not use. */
    public HardpointsDesign withLayout(Suspension.Type to) {
        // The same layout returns this instance; otherwise every point is carried over, so
        // switching back to an earlier layout brings its points back.
        if (to == layout) {
            return this;
        }
        return new HardpointsDesign(name, to, mode,
                lowerFront, lowerRear, lowerBall, lowerRearBall, upperFront, upperRear,
                upperBall, upperRearBall, strutTop, strutLower, tieInner, tieOuter,
                springBody, springLower, pivotA, pivotB, locatorHeightM,
                upperLinkBody, upperLinkAxle, lowerLinkBody, lowerLinkAxle);
    }

    /** The points the layout uses, in the editor's order. */
    static List<String> pointsOf(Suspension.Type layout) {
        // Names must match entries of POINTS, since check looks each one up in points() and shows
        // compares against these strings; the list order is the editor's display order.
        return switch (layout) {
            case DOUBLE_WISHBONE -> List.of(
                    "lowerFront", "lowerRear", "lowerBall",
                    "upperFront", "upperRear", "upperBall",
                    "tieInner", "tieOuter", "springBody", "springLower");
            // Multi-link adds the two rear ball joints to the double-wishbone set; hardpoints()
            // gives them their own links to the rear inner points.
            case MULTI_LINK -> List.of(
                    "lowerFront", "lowerRear", "lowerBall", "lowerRearBall",
                    "upperFront", "upperRear", "upperBall", "upperRearBall",
                    "tieInner", "tieOuter", "springBody", "springLower");
            case MACPHERSON -> List.of(
                    "strutTop", "strutLower", "lowerFront", "lowerRear", "lowerBall",
                    "tieInner", "tieOuter");
            // These four layouts use the same four points.
            case TRAILING_ARM, SEMI_TRAILING_ARM, SWING_AXLE, TWIST_BEAM ->
                    List.of("pivotA", "pivotB", "springBody", "springLower");
            case SOLID_PANHARD, SOLID_WATT, SOLID_LEAF ->
                    List.of("upperLinkBody", "upperLinkAxle", "lowerLinkBody", "lowerLinkAxle",
                            "springBody", "springLower");
        };
    }

    @Override
    public boolean shows(String parameter) {
        // The layout is never shown here and the mode always is, whichever mode is set.
        if (parameter.equals("layout")) {
            return false;
        }
        if (parameter.equals("mode")) {
            return true;
        }
        if (mode == Mode.SIMPLE) {
            return false; // the simple geometry's
        }
        // The locator height is offered only for layouts whose solid() is true, even in HARDPOINTS
        // mode.
        if (parameter.equals("locatorHeightM")) {
            return layout.solid();
        }
        // Any other name is shown only if the current layout uses it, so points kept from an
        // earlier layout stay hidden.
        return pointsOf(layout).contains(parameter);
    }

    /**
     * Pairs each name in POINTS with the array at the same index in all, so the two orders must
     * match exactly; the LinkedHashMap keeps that order for parameters and values. locatorHeightM
     * is not a point and is left out.
     */
    Map<String, double[]> points() {
        Map<String, double[]> points = new LinkedHashMap<>();
        double[][] all = {lowerFront, lowerRear, lowerBall, lowerRearBall, upperFront, upperRear,
                upperBall, upperRearBall, strutTop, strutLower, tieInner, tieOuter, springBody,
                springLower, pivotA, pivotB, upperLinkBody, upperLinkAxle, lowerLinkBody,
                lowerLinkAxle};
        for (int i = 0; i < POINTS.size(); i++) {
            points.put(POINTS.get(i), all[i]);
        }
        return points;
    }

    /** Every point, in its fixed order. */
    static final List<String> POINTS = List.of("lowerFront", "lowerRear", "lowerBall",
            "lowerRearBall", "upperFront", "upperRear", "upperBall", "upperRearBall",
            "strutTop", "strutLower", "tieInner", "tieOuter", "springBody", "springLower",
            "pivotA", "pivotB", "upperLinkBody", "upperLinkAxle", "lowerLinkBody", "lowerLinkAxle");

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // In SIMPLE mode stored points are not validated at all.
        if (mode == Mode.SIMPLE) {
            return issues;
        }
        for (String point : pointsOf(layout)) {
            // points() is rebuilt for each lookup; the key is always present because pointsOf
            // lists only names from POINTS.
            double[] xyz = points().get(point);
            // A point passes when blank, or when it has exactly three finite coordinates each
            // within 3 m of the hub; e.g. {0.1, -0.2, 4.0} fails on the 4.0 and {0.1, 0.2} fails
            // on its length.
            if (xyz.length == 0 || xyz.length == 3 && !Arrays.stream(xyz)
                    .anyMatch(v -> !Double.isFinite(v) || Math.abs(v) > 3.0)) {
                continue; // left to the simple geometry, or a point
            }
            issues.add(DesignIssue.invalid(point,
                    "A point is three numbers, x y z from the hub, within 3 m (or blank for the simple geometry's)"));
        }
        // Checked only for solid layouts and only when given; e.g. 2.5 or -0.1 is reported.
        if (layout.solid() && !Double.isNaN(locatorHeightM)
                && !(locatorHeightM >= 0.0 && locatorHeightM <= 2.0)) {
            issues.add(DesignIssue.invalid("locatorHeightM",
                    "The locator is 0 to 2 m above the ground (blank: the simple geometry's)"));
        }
        return issues;
    }

    @Override
    public double massKg() {
        // The hardpoints add no mass.
        return 0.0;
    }

    /** One point, out of the resolved hardpoints, by name. */
    static Vec3d resolved(String name, Hardpoints hardpoints) {
        // Switches on the concrete Hardpoints type and maps editor names to its accessors; a name
        // that type lacks gives null.
        return switch (hardpoints) {
            case Hardpoints.DoubleWishbone db -> switch (name) {
                case "lowerFront" -> db.lowerFront();
                case "lowerRear" -> db.lowerRear();
                case "lowerBall" -> db.lowerBall();
                case "upperFront" -> db.upperFront();
                case "upperRear" -> db.upperRear();
                case "upperBall" -> db.upperBall();
                case "tieInner" -> db.tieInner();
                case "tieOuter" -> db.tieOuter();
                case "springBody" -> db.springBody();
                case "springLower" -> db.springArm();
                default -> null;
            };
            case Hardpoints.MultiLink ml -> switch (name) {
                // Link indices follow the order hardpoints() builds them in: 0 lower front, 1
                // lower rear, 2 upper front, 3 upper rear, 4 tie rod, each running from its body
                // point to its upright point.
                case "lowerFront" -> ml.links().get(0).body();
                case "lowerBall" -> ml.links().get(0).upright();
                case "lowerRear" -> ml.links().get(1).body();
                case "lowerRearBall" -> ml.links().get(1).upright();
                case "upperFront" -> ml.links().get(2).body();
                case "upperBall" -> ml.links().get(2).upright();
                case "upperRear" -> ml.links().get(3).body();
                case "upperRearBall" -> ml.links().get(3).upright();
                case "tieInner" -> ml.links().get(4).body();
                case "tieOuter" -> ml.links().get(4).upright();
                case "springBody" -> ml.springBody();
                case "springLower" -> ml.springUpright();
                default -> null;
            };
            case Hardpoints.MacPherson mp -> switch (name) {
                case "strutTop" -> mp.strutTop();
                case "strutLower" -> mp.strutLower();
                case "lowerFront" -> mp.lowerFront();
                case "lowerRear" -> mp.lowerRear();
                case "lowerBall" -> mp.lowerBall();
                case "tieInner" -> mp.tieInner();
                case "tieOuter" -> mp.tieOuter();
                default -> null;
            };
            case Hardpoints.TrailingArm arm -> switch (name) {
                case "pivotA" -> arm.pivotA();
                case "pivotB" -> arm.pivotB();
                case "springBody" -> arm.springBody();
                case "springLower" -> arm.springArm();
                default -> null;
            };
            case Hardpoints.SolidAxle axle -> switch (name) {
                case "upperLinkBody" -> axle.upperBody();
                case "upperLinkAxle" -> axle.upperAxle();
                case "lowerLinkBody" -> axle.lowerBody();
                case "lowerLinkAxle" -> axle.lowerAxle();
                case "springBody" -> axle.springBody();
                case "springLower" -> axle.springAxle();
                default -> null;
            };
        };
    }

    /** The hub plus the given offset, or the fallback when no full point is given. */
    private static Vec3d at(double[] offset, Vec3d hub, Vec3d fallback) {
        // Any length other than 3, blank included, takes the fallback; e.g. hub (0, 0.3, 0.8) plus
        // {0.1, -0.05, 0.2} gives (0.1, 0.25, 1.0).
        return offset.length == 3 ? hub.add(new Vec3d(offset[0], offset[1], offset[2])) : fallback;
    }

    /**
     * The resolved hardpoints: each point the design gives, the simple geometry's
     * otherwise, built from the dimensions of {@code s}.
     */
    public Hardpoints hardpoints(Vec3d hub, double trackM, double tyreRadiusM, SuspensionDesign s) {
        // A multi-link starts from the double wishbone's simple geometry and is turned into links
        // below.
        Suspension.Type geometry = layout == Suspension.Type.MULTI_LINK ? Suspension.Type.DOUBLE_WISHBONE : layout;
        Hardpoints simple = Hardpoints.fromSimple(geometry, trackM, hub, tyreRadiusM, s.swingArmM(),
                s.linkHeightM(), Math.toRadians(s.sweepDeg()));
        return switch (simple) {
            case Hardpoints.DoubleWishbone db -> {
                var lf = at(lowerFront, hub, db.lowerFront());
                var lr = at(lowerRear, hub, db.lowerRear());
                var lb = at(lowerBall, hub, db.lowerBall());
                var uf = at(upperFront, hub, db.upperFront());
                var ur = at(upperRear, hub, db.upperRear());
                var ub = at(upperBall, hub, db.upperBall());
                var ti = at(tieInner, hub, db.tieInner());
                var to = at(tieOuter, hub, db.tieOuter());
                var sb = at(springBody, hub, db.springBody());
                var sl = at(springLower, hub, db.springArm());
                // A multi-link layout also reaches this case because of the substitution above, so
                // only true double wishbones stop here.
                if (layout != Suspension.Type.MULTI_LINK) {
                    yield new Hardpoints.DoubleWishbone(hub, lf, lr, lb, uf, ur, ub, ti, to, sb, sl);
                }
                // Blank rear balls fall back to the resolved front balls, so with none given the
                // front and rear links of each arm meet the upright at one point.
                var lrb = at(lowerRearBall, hub, lb);
                var urb = at(upperRearBall, hub, ub);
                yield new Hardpoints.MultiLink(hub,
                        List.of(new Hardpoints.Link(lf, lb), new Hardpoints.Link(lr, lrb),
                                new Hardpoints.Link(uf, ub), new Hardpoints.Link(ur, urb),
                                new Hardpoints.Link(ti, to)),
                        sb, sl);
            }
            case Hardpoints.MacPherson mp -> new Hardpoints.MacPherson(hub,
                    at(strutTop, hub, mp.strutTop()), at(strutLower, hub, mp.strutLower()),
                    at(lowerFront, hub, mp.lowerFront()), at(lowerRear, hub, mp.lowerRear()),
                    at(lowerBall, hub, mp.lowerBall()),
                    at(tieInner, hub, mp.tieInner()), at(tieOuter, hub, mp.tieOuter()));
            case Hardpoints.TrailingArm arm -> new Hardpoints.TrailingArm(hub,
                    at(pivotA, hub, arm.pivotA()), at(pivotB, hub, arm.pivotB()),
                    at(springBody, hub, arm.springBody()), at(springLower, hub, arm.springArm()));
            // The locator's height is the design's, in metres above the ground; when blank
            // (NaN) the simple geometry's own is kept.
            case Hardpoints.SolidAxle axle -> new Hardpoints.SolidAxle(hub,
                    Double.isNaN(locatorHeightM) ? axle.locatorY() : hub.y() - tyreRadiusM + locatorHeightM,
                    at(upperLinkBody, hub, axle.upperBody()),
                    at(upperLinkAxle, hub, axle.upperAxle()),
                    at(lowerLinkBody, hub, axle.lowerBody()),
                    at(lowerLinkAxle, hub, axle.lowerAxle()),
                    at(springBody, hub, axle.springBody()),
                    at(springLower, hub, axle.springAxle()));
            // A MultiLink from fromSimple is returned as built, with none of the design's points
            // applied.
            case Hardpoints.MultiLink multiLink -> multiLink;
        };
    }

    // -- persistence ---------------------------------------------------------

    @Override
    public Map<String, Object> parameters() {
        // Enum names are written in lower case; blank points and a NaN locator height are left
        // out, and read turns missing keys back into blank values.
        Map<String, Object> values = Fields.object(
                "layout", layout.name().toLowerCase(Locale.ROOT),
                "mode", mode.name().toLowerCase(Locale.ROOT));
        for (var point : points().entrySet()) {
            if (point.getValue().length == 0) {
                continue;
            }
            List<Object> xyz = new ArrayList<>();
            for (double v : point.getValue()) {
                xyz.add(v);
            }
            values.put(point.getKey(), xyz);
        }
        if (!Double.isNaN(locatorHeightM)) {
            values.put("locatorHeightM", locatorHeightM);
        }
        return values;
    }

    private static double[] point(Fields f, String key) {
        // A missing key gives an empty list, hence a blank point; each entry is cast to Number, so
        // a non-numeric entry throws ClassCastException. Lengths other than 3 are kept as read and
        // reported by check in HARDPOINTS mode.
        List<Object> list = f.list(key, List.of());
        double[] value = new double[list.size()];
        for (int i = 0; i < value.length; i++) {
            value[i] = ((Number) list.get(i)).doubleValue();
        }
        return value; // empty: left to the simple geometry
    }

    /** Reads a design; missing points are left blank, the layout defaults to MacPherson and the mode to simple. */
    public static HardpointsDesign read(String name, Fields f) {
        // Arguments follow the record's component order, with locatorHeightM between pivotB and
        // the solid-axle links.
        return new HardpointsDesign(
                name,
                EngineComponent.Rules.choice(f, "layout", Suspension.Type.class,
                        Suspension.Type.MACPHERSON),
                EngineComponent.Rules.choice(f, "mode", Mode.class, Mode.SIMPLE),
                point(f, "lowerFront"), point(f, "lowerRear"), point(f, "lowerBall"),
                point(f, "lowerRearBall"), point(f, "upperFront"), point(f, "upperRear"),
                point(f, "upperBall"), point(f, "upperRearBall"), point(f, "strutTop"),
                point(f, "strutLower"), point(f, "tieInner"), point(f, "tieOuter"),
                point(f, "springBody"), point(f, "springLower"), point(f, "pivotA"),
                point(f, "pivotB"), f.number("locatorHeightM", Double.NaN),
                point(f, "upperLinkBody"), point(f, "upperLinkAxle"),
                point(f, "lowerLinkBody"), point(f, "lowerLinkAxle"));
    }

    private Object[] values() {
        // Gathers the scalars and every point array so deepEquals and deepHashCode compare array
        // contents, where the record's generated equals would compare arrays by reference; a boxed
        // NaN locator equals another NaN through Double.equals, so two blank designs match.
        List<Object> values = new ArrayList<>(List.of(name, layout, mode, locatorHeightM));
        values.addAll(points().values());
        return values.toArray();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HardpointsDesign b && Arrays.deepEquals(values(), b.values());
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(values());
    }

    @Override
    public String toString() {
        // Only layout and mode are printed.
        return "HardpointsDesign[" + layout + ", " + mode + "]";
    }
}

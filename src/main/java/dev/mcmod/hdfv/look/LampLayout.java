package dev.mcmod.hdfv.look;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.body.BodyShape;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.look.LampLayout.Placed;
import dev.mcmod.hdfv.look.LampRules.Role;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.body.BodyModuleDesign;
import dev.mcmod.hdfv.part.body.BodySettingsDesign;

import java.util.ArrayList;
import java.util.List;

/**
 * Lamp records to where they stand on the body. A lamp on an end face is set against that end's
 * station; a lamp on the side takes the body's outward normal as its face, and its housing gets a real
 * height. The rule check keeps the red navigation light to port and the green to starboard, so a
 * badly-set light is reported as an issue. Everything here is measured off the designed surface.
 */
public final class LampLayout {
    public static final int HEAD = 0xFFFFF1DC;
    public static final int RED = 0xFFFF2A1A;
    public static final int WHITE = 0xFFF4F6FF;
    public static final int NAV_RED = 0xFFFF2015;
    public static final int NAV_GREEN = 0xFF2BFF5A;
    public static final int AMBER = 0xFFFFA020;

    private LampLayout() {}

    /** A lamp resolved to its position, facing, colours and light cone on the body. */
    public record Placed(LampSpec.Style style, LampRules.Role role, Vec3d at, Vec3d out, Vec3d along, double sizeM,
            int light, int housing, Vec3d axis, double radiusM, boolean beam, double spreadDeg, double rangeM,
            double standM, Vec3d foot, LampSpec spec, boolean mirror) {}

    /**
     * How far in the side rolls over at this station; 0 unless the station is a closed car module of
     * some size.
     */
    public static double rollOver(BodyDesign d, BodyShape.Station st) {
        // A station whose module index runs past the list falls on the last module; the list must
        // hold at least one module.
        int module = Math.min(st.module(), d.modules().size() - 1);
        BodyModuleDesign m = d.modules().get(module);
        if (m.kind().family != BodyModuleDesign.Family.CAR || m.open() || st.areaM2() < 0.05) {
            return 0.0;
        }
        // Almost a fifth of the smaller of half-width and height, capped at 0.09 m. A 1.8 m wide,
        // 1.4 m tall end gives 0.18 × 0.9 = 0.162, so 0.09; a 0.4 m wide end gives 0.036.
        return Math.min(0.09, 0.18 * Math.min(0.5 * st.widthM(), st.topM() - st.bottomM()));
    }

    /**
     * Half the width at this end at this height, less the roll-over, and never under 0.05. The across
     * coordinate of an end lamp is measured on this.
     */
    static double half(BodyDesign d, BodySurface s, int end, double y) {
        double roll = rollOver(d, s.stations.get(end));
        // The 0.05 floor keeps a pointed end from giving zero, which placeAt divides by.
        return Math.max(Math.abs(s.hit(end, s.portAngleAt(end, y)).z()) - roll, 0.05);
    }

    /**
     * What a body lights itself with until the designer takes the list over: heads and tails at the
     * ends of a car (or {@link FrontLayout}'s lamps on a large or deck front), beacons and a white tail
     * light on an aircraft, and side, masthead and stern lights on a boat.
     */
    public static List<LampSpec> auto(BodyDesign d, BodySurface s, double waterline) {
        List<LampSpec> out = new ArrayList<>();
        BodyShape shape = s.shape;
        int last = s.xs.length - 1;
        double area = shape.particulars().frontalAreaM2();
        // The front end is done first, so front lamps come before rear ones in the list.
        for (int end : new int[]{last, 0}) {
            BodyShape.Station st = s.stations.get(end);
            BodyModuleDesign m = d.modules().get(Math.min(st.module(), d.modules().size() - 1));
            if (m.kind().family != BodyModuleDesign.Family.CAR) {
                continue;
            }
            boolean front = end == last;
            if (front && (st.areaM2() >= 0.06 * area || m.kind() == BodyModuleDesign.Kind.DECK)) {
                // A large or deck front takes its lamps from the front assembly itself.
                out.addAll(FrontLayout.lamps(d, s));
                continue;
            }
            Role role = front ? Role.HEAD_LOW : Role.TAIL_BRAKE;
            var style = front ? LampSpec.Style.PROJECTOR : LampSpec.Style.TAIL;
            // Each end at its own height, as a fraction of the hull at that station.
            double up = front ? 0.58 : 0.62;
            if (st.areaM2() >= 0.06 * area) {
                // A pair on the end face, sized off the half-width at the lamp's height.
                double hw = half(d, s, end, st.bottomM() + up * (st.topM() - st.bottomM()));
                out.add(new LampSpec(role, style, front ? LampSpec.Face.FRONT : LampSpec.Face.REAR, 0.0, 0.0,
                        -0.72, up, 0.0, true, (front ? 0.4 : 0.38) * hw, "", "", 0.0, 0.0));
                continue;
            }
            // A small end face: the pair goes on the side 0.30 m in from the tip, yawed toward the road.
            double x = Math.clamp(front ? s.front() - 0.30 : s.rear() + 0.30, s.rear(), s.front());
            double y = s.bottom(x) + up * (s.top(x) - s.bottom(x));
            double t = s.sideAngle(x, y, false);
            Vec3d n = s.normal(x, t);
            // The heading of the side normal in degrees; the yaw turns the lamp back by it, toward
            // straight ahead at the front and straight back at the rear, limited to 60 degrees
            // either way.
            double from = Math.toDegrees(Math.atan2(-n.z(), n.x()));
            double yaw = Math.clamp(front ? -from : 180 - from, -60, 60);
            out.add(new LampSpec(role, style, LampSpec.Face.SIDE, x, t, 0.0, 0.0, 0.0, true,
                    Math.clamp(0.25 * s.width(x), 0.06, 0.20), "", "", yaw, 0.0));
        }
        for (int i = 0; i < d.modules().size(); i++) {
            BodyModuleDesign m = d.modules().get(i);
            if (m.kind().family != BodyModuleDesign.Family.AIRCRAFT) {
                continue;
            }
            if (m.kind() == BodyModuleDesign.Kind.CABIN && !m.open()) {
                // A fifth of the way forward from the cabin's rear.
                double x = shape.moduleRearX(i) + 0.2 * (shape.moduleFrontX(i) - shape.moduleRearX(i));
                // Both t = π and t = 0 map to themselves under the 2π − t mirror, so these are two
                // single lamps, not a pair.
                out.add(new LampSpec(Role.BEACON, LampSpec.Style.BEACON, LampSpec.Face.SIDE, x,
                        Math.PI, 0.0, 0.0, 0.0, false, 0.12, "", "", 0.0, 0.0));
                out.add(new LampSpec(Role.BEACON, LampSpec.Style.BEACON, LampSpec.Face.SIDE, x,
                        0.0, 0.0, 0.0, 0.0, false, 0.12, "", "", 0.0, 0.0));
            }
            // Only the first module, and only when it is an aircraft module, gets the tail light.
            if (i == 0) {
                // A white tail light on the rear face, at the rear station's centroid height.
                BodyShape.Station st = s.stations.get(0);
                double h = st.topM() - st.bottomM();
                // A station of no height puts the light halfway up.
                double up = h > 1e-9 ? (st.centroidYM() - st.bottomM()) / h : 0.5;
                out.add(new LampSpec(Role.NAV_WHITE, LampSpec.Style.NAV, LampSpec.Face.REAR, 0.0, 0.0,
                        0.0, up, 0.0, false, 0.10, "", "", 0.0, 0.0));
            }
        }
        // A waterline of negative infinity means none, and no boat lights are made.
        if (d.settings().purpose() == BodySettingsDesign.Purpose.BOAT && waterline > Double.NEGATIVE_INFINITY) {
            double x0 = Double.POSITIVE_INFINITY;
            double x1 = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < d.modules().size(); i++) {
                if (d.modules().get(i).kind().family == BodyModuleDesign.Family.BOAT) {
                    x0 = Math.min(x0, shape.moduleRearX(i));
                    x1 = Math.max(x1, shape.moduleFrontX(i));
                }
            }
            // Only true when at least one boat module was found.
            if (x1 > x0) {
                // 0.7 m back from the bow, but never nearer than 0.2 m to the stern.
                double xb = Math.max(x0 + 0.2, x1 - 0.7);
                double tp = s.sideAngle(xb, s.top(xb) - 0.06, false);
                out.add(new LampSpec(Role.SIDE_RED, LampSpec.Style.NAV, LampSpec.Face.SIDE, xb,
                        tp, 0.0, 0.0, 0.0, false, 0.12, "", "", 0.0, 0.0));
                // Green is set by hand at red's mirror angle rather than by pairing, since check()
                // reports a paired navigation light.
                out.add(new LampSpec(Role.SIDE_GREEN, LampSpec.Style.NAV, LampSpec.Face.SIDE, xb,
                        2 * Math.PI - tp, 0.0, 0.0, 0.0, false, 0.12, "", "", 0.0, 0.0));
                // A masthead light on a stand near the bow, and a stern light on the rear face.
                double xm = Math.max(x0 + 0.3, x1 - 1.0);
                // Its 0.8 is the stand height; t = π is its own mirror.
                out.add(new LampSpec(Role.MASTHEAD, LampSpec.Style.NAV, LampSpec.Face.SIDE, xm,
                        Math.PI, 0.0, 0.0, 0.8, false, 0.10, "", "", 0.0, 0.0));
                BodyShape.Station st = s.stations.get(0);
                double h = st.topM() - st.bottomM();
                // Just below the top of the hull near the stern.
                double y = s.top(x0 + 0.05) - 0.05;
                out.add(new LampSpec(Role.STERN, LampSpec.Style.NAV, LampSpec.Face.REAR, 0.0, 0.0,
                        0.0, h > 1e-9 ? Math.clamp((y - st.bottomM()) / h, 0, 1) : 0.5, 0.0, false, 0.10,
                        "", "", 0.0, 0.0));
            }
        }
        return out;
    }

    /**
     * The list as they draw: the stored one when the designer has taken it over, else
     * what the body lights itself with, and in both cases a paired lamp drawn on both sides.
     */
    public static List<Placed> of(BodyDesign d, BodySurface s, double waterline) {
        // A designer's list is used as it stands; none of the automatic lamps are added to it.
        List<LampSpec> specs = d.settings().ownLamps() ? d.settings().lamps() : auto(d, s, waterline);
        List<Placed> out = new ArrayList<>();
        for (LampSpec l : specs) {
            // The unmirrored lamp always comes before its mirror.
            out.add(place(d, s, l, false));
            if (l.pair()) {
                out.add(place(d, s, l, true));
            }
        }
        return out;
    }

    /**
     * A lamp where its coordinates put it, measured to the hull as built.
     */
    public static Placed place(BodyDesign d, BodySurface s, LampSpec l, boolean mirror) {
        Vec3d at;
        Vec3d out;
        int side;
        switch (l.face()) {
            case FRONT, REAR -> {
                boolean front = l.face() == LampSpec.Face.FRONT;
                int end = front ? s.xs.length - 1 : 0;
                var st = s.stations.get(end);
                double across = mirror ? -l.across() : l.across();
                double y = st.bottomM() + l.up() * (st.topM() - st.bottomM());
                double roll = rollOver(d, st);
                // End lamps face straight along the body's X axis, out of their end.
                at = new Vec3d(st.xM() + (front ? roll : -roll), y, across * half(d, s, end, y));
                out = new Vec3d(front ? 1.0 : -1.0, 0.0, 0.0);
                // A front lamp at or below the top of a bumper stands out on the bumper.
                if (front) {
                    var f = FrontLayout.face(d, s);
                    // Only lamps at or below the bumper top, within 1e-9, are moved out to the
                    // bumper face.
                    if (f != null && f.bumper() && y <= f.bumperTop() + 1e-9) {
                        at = at.add(new Vec3d(f.bumperOut(), 0.0, 0.0));
                    }
                }
                // A lamp with across exactly 0 counts as on the centreline.
                side = across < 0 ? -1 : across > 0 ? 1 : 0;
            }
            default -> {
                // Mirroring reflects the angle as 2π − t; an angle of 0 or π stays where it is.
                double t = mirror ? 2 * Math.PI - l.t() : l.t();
                at = s.point(l.x(), t);
                // The lamp's face is the body's outward normal at the point it is set against.
                out = s.normal(l.x(), t);
                // A forward- or rear-facing lamp on a near-horizontal surface is raised by half its
                // housing and turned to face along the road.
                int way = facing(l.role());
                // A normal with more than 0.7 of its length vertical marks a near-horizontal
                // surface.
                if (Math.abs(out.y()) > 0.7 && way != 0) {
                    at = at.add(new Vec3d(0, Math.signum(out.y()) * 0.5 * housingHeight(l.style(), l.sizeM()), 0));
                    out = new Vec3d(way, 0, 0);
                }
                // A normal within 0.97 of an axis is snapped onto it.
                if (Math.abs(out.y()) > 0.97) {
                    out = new Vec3d(0, Math.signum(out.y()), 0);
                }
                if (Math.abs(out.z()) > 0.97) {
                    out = new Vec3d(0, 0, Math.signum(out.z()));
                }
                // Within 0.01 m of z = 0 counts as the centreline.
                side = at.z() < -0.01 ? -1 : at.z() > 0.01 ? 1 : 0;
            }
        }
        // A lamp on a stand is raised by the stand's height and faces up.
        Vec3d foot = at;
        if (l.standM() > 0) {
            at = at.add(Vec3d.Y.scale(l.standM()));
            // A stand overrides every facing worked out above.
            out = Vec3d.Y;
        }
        // Aim: pitch about the lamp's horizontal across axis first, then yaw about Y.
        double yaw = Math.toRadians(mirror ? -l.yawDeg() : l.yawDeg());
        double pitch = Math.toRadians(l.pitchDeg());
        if (yaw != 0 || pitch != 0) {
            Vec3d across = Vec3d.Y.cross(out);
            // When the lamp faces straight up or down, Y × out is zero, so Z serves as the pitch
            // axis.
            if (across.lengthSquared() < 1e-9) {
                across = Vec3d.Z;
            }
            Vec3d rot = Orientation.rotationVector(Vec3d.Y.scale(yaw))
                    .rotate(Orientation.rotationVector(across.normalized().scale(pitch)).rotate(out));
            out = rot.normalized();
        }
        // For a lamp facing along X, "along" is Y for the white tail and stern lights and Z for
        // others; a tail-style lamp flips Z with its side. Any other lamp takes X.
        Vec3d along = Math.abs(out.x()) > 0.9
                ? l.role() == LampRules.Role.NAV_WHITE || l.role() == LampRules.Role.STERN ? Vec3d.Y
                : l.style() == LampSpec.Style.TAIL ? new Vec3d(0, 0, side == 0 ? 1 : side) : Vec3d.Z
                : Vec3d.X;
        // An empty colour string means the role's default colour, and a white housing.
        int light = l.lightColor().isEmpty() ? colour(l.role()) : RecordEditor.argb(l.lightColor());
        int housing = l.housingColor().isEmpty() ? 0xFFFFFFFF : RecordEditor.argb(l.housingColor());
        boolean beam = l.role() == LampRules.Role.HEAD_LOW
                || l.role() == LampRules.Role.HEAD_HIGH || l.role() == LampRules.Role.FOG;
        // The light's axis and radius by role; headlights and fogs aim slightly down.
        Vec3d axis;
        double radius;
        switch (l.role()) {
            case HEAD_LOW -> {
                axis = out.add(Vec3d.Y.scale(-0.07));
                radius = 0.07;
            }
            case HEAD_HIGH -> {
                axis = out.add(Vec3d.Y.scale(-0.015));
                radius = 0.06;
            }
            case SIDE_RED, SIDE_GREEN -> {
                // Half the side light's sector off the bow, on the lamp's own side (red to port when
                // it sits on the centreline).
                axis = bearing(56.25, side == 0 ? (l.role() == LampRules.Role.SIDE_RED ? -1 : 1) : side);
                radius = 0.05;
            }
            case BEACON, STROBE -> {
                axis = out;
                radius = 0.07;
            }
            case FOG -> {
                axis = out.add(Vec3d.Y.scale(-0.12));
                radius = 0.05;
            }
            case REVERSE -> {
                axis = out;
                radius = 0.04;
            }
            case MASTHEAD -> {
                // Straight ahead, whatever way the lamp itself faces.
                axis = Vec3d.X;
                radius = 0.05;
            }
            default -> {
                axis = out;
                radius = 0.05;
            }
        }
        // Only beams reach out; the rest have no range.
        double range = l.role() == LampRules.Role.HEAD_HIGH ? 110.0
                : l.role() == LampRules.Role.FOG ? 20.0
                : beam ? 45.0 : 0.0;
        return new Placed(l.style(), l.role(), at, out, along, l.sizeM(), light, housing, axis, radius, beam,
                spread(l.role()), range, l.standM(), foot, l, mirror);
    }

    /**
     * The lamp moved to a point on the hull: onto an end face when the point is at or beyond that end's
     * station (across and up measured on it), otherwise onto the side where the surface locates it.
     */
    public static LampSpec placeAt(BodyDesign d, BodySurface s, Vec3d p, LampSpec lamp) {
        int last = s.xs.length - 1;
        for (int end : new int[]{last, 0}) {
            var st = s.stations.get(end);
            boolean front = end == last;
            // An end with under 0.02 m² of area is never used; a point counts as on an end when it
            // is at most 0.02 m inside that end's station. The front is tried first.
            if (st.areaM2() < 0.02 || (front ? p.x() < st.xM() - 0.02 : p.x() > st.xM() + 0.02)) {
                continue;
            }
            double h = st.topM() - st.bottomM();
            double up = h > 1e-9 ? Math.clamp((p.y() - st.bottomM()) / h, 0, 1) : 0.5;
            // half() is never under 0.05, so the division holds even at a pointed end.
            double across = Math.clamp(p.z() / half(d, s, end, p.y()), -1, 1);
            return lamp.moved(front ? LampSpec.Face.FRONT : LampSpec.Face.REAR, 0, 0, across, up);
        }
        var l = s.locate(p);
        // A point on neither end goes onto the side, at the surface's own x and angle.
        return lamp.moved(LampSpec.Face.SIDE, l.x(), l.t(), 0, 0);
    }

    /** A unit bearing {@code deg} off the bow, to starboard for +1. */
    public static Vec3d bearing(double deg, int side) {
        double a = Math.toRadians(deg);
        // 56.25 degrees gives (0.556, 0, ±0.831).
        return new Vec3d(Math.cos(a), 0, side * Math.sin(a));
    }

    /**
     * The rule for a designer's own lamps: a navigation light on the wrong side, or paired onto both
     * sides, is an issue. COLREGS rule 21: red to port, green to starboard.
     */
    public static void check(List<DesignIssue> issues, String parameter, BodyDesign d, BodySurface s) {
        if (!d.settings().ownLamps()) {
            return;
        }
        List<LampSpec> lamps = d.settings().lamps();
        for (int i = 0; i < lamps.size(); i++) {
            LampSpec l = lamps.get(i);
            boolean red = l.role() == LampRules.Role.NAV_RED || l.role() == LampRules.Role.SIDE_RED;
            boolean green = l.role() == LampRules.Role.NAV_GREEN || l.role() == LampRules.Role.SIDE_GREEN;
            if (!red && !green) {
                continue;
            }
            // Paired red or green is reported whatever its position, and the lamp is not placed.
            if (l.pair()) {
                issues.add(new DesignIssue(DesignIssue.Kind.EXTRAPOLATION, parameter + "." + i + ".pair", 1, 0, 0,
                        "COLREGS rule 21", "A " + (red ? "red" : "green") + " navigation light on both sides"));
                continue;
            }
            Placed p = place(d, s, l, false);
            // Positive z is starboard; a 0.02 m band around the centreline is let pass.
            if ((red && p.at().z() > 0.02) || (green && p.at().z() < -0.02)) {
                issues.add(new DesignIssue(DesignIssue.Kind.EXTRAPOLATION, parameter + "." + i + ".t",
                        p.at().z(), red ? Double.NEGATIVE_INFINITY : 0, red ? 0 : Double.POSITIVE_INFINITY,
                        "COLREGS rule 21",
                        red ? "A red light to starboard: red is to port" : "A green light to port: green is to starboard"));
            }
        }
    }

    /** The colour a role wears when it does not say otherwise. */
    static int colour(Role r) {
        return switch (r) {
            case HEAD_LOW, HEAD_HIGH -> HEAD;
            case TAIL_BRAKE -> RED;
            case NAV_RED, SIDE_RED, BEACON -> NAV_RED;
            case NAV_GREEN, SIDE_GREEN -> NAV_GREEN;
            default -> WHITE;
        };
    }

    /**
     * The cone a lamp throws, in degrees, by what it is for. Heads and fogs are directed, a navigation
     * light covers its sector, and anything not listed shines all round.
     */
    static double spread(Role r) {
        return switch (r) {
            case HEAD_LOW -> 22.0;
            case HEAD_HIGH -> 9.0;
            case TAIL_BRAKE -> 180.0;
            case NAV_RED, NAV_GREEN -> 110.0;
            case SIDE_RED, SIDE_GREEN -> 112.5;
            case FOG -> 70.0;
            case REVERSE -> 160.0;
            case NAV_WHITE -> 140.0;
            case MASTHEAD -> 225.0;
            case STERN -> 135.0;
            default -> 360.0;
        };
    }

    /**
     * Which way along the body a role looks: +1 forward for heads and fogs, -1 backward for tail and
     * reverse lights, 0 for the rest.
     */
    static int facing(Role r) {
        return switch (r) {
            case HEAD_LOW, HEAD_HIGH, FOG -> 1;
            case TAIL_BRAKE, REVERSE -> -1;
            default -> 0;
        };
    }

    /**
     * A lamp housing's height off the hull for its style and size.
     */
    public static double housingHeight(LampSpec.Style style, double sizeM) {
        return switch (style) {
            case STRIP -> sizeM * 0.12;
            case BAR -> sizeM * 0.16;
            case SQUARE -> sizeM * 0.6;
            case CLUSTER -> sizeM * 0.25;
            default -> sizeM;
        };
    }

    static final double POINTED_BACK_M = 0.30;

    public static final double FACE_SHARE = 0.06;
}

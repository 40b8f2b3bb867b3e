package dev.mcmod.hdfv.refit;

import dev.mcmod.aerocore.api.body.BodyShape;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.design.Designs;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.look.BodyLayout;
import dev.mcmod.hdfv.look.BodySurface;
import dev.mcmod.hdfv.look.LampLayout;
import dev.mcmod.hdfv.look.LampSpec;
import dev.mcmod.hdfv.paint.Repaint;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.chassis.ChassisDesign;
import dev.mcmod.hdfv.part.drive.GearboxDesign;
import dev.mcmod.hdfv.part.drive.TransferCaseDesign;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.part.engine.ShaftTurbineDesign;
import dev.mcmod.hdfv.part.engine.TurbofanDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.LandingGearDesign;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Which settings of a {@link PartDesign} the refit desk may offer, and
 * writing edits to them back into a blueprint.
 *
 * <p>{@link Designs} gives every part its parameter pages; this keeps a
 * short list per part type of the parameters that may be changed on an
 * existing vehicle, each with a {@link Category}.</p>
 */
public final class Refit {

    private Refit() {}

    /**
     * What kind of change an entry makes.
     */
    public enum Category {
        /** Changes the generated shape. */
        SHAPE,
        /** Changes the generated size. */
        SIZE,
        /** Adds or changes body kit panels. */
        KIT,
        /** Changes a wheel's rim or tyre look. */
        RIM,
        /** Changes tuning values. */
        TUNE;
    }

    /**
     * One value the driver may be offered, by the page that holds it
     * and the key that names it there.
     *
     * @param page     the {@link Designs#pages} name it lives on
     * @param param    its key on that page
     * @param category what kind of change it is
     */
    public record Adjustable(String page, String param, Category category) {}

    /**
     * Which parameters on a page are refittable.
     *
     * <p>A page ending in {@code *} matches every page starting with the
     * text before it.</p>
     */
    private record Rule(String page, Set<String> params, Category category) {
        boolean matches(String p) {
            // A page ending in "*" is a prefix: "module*" matches "module0" and "moduleRear". Any
            // other page must match exactly.
            return page.endsWith("*") ? p.startsWith(page.substring(0, page.length() - 1)) : page.equals(p);
        }
    }

    private static Rule rule(String page, Category c, String... params) {
        return new Rule(page, Set.of(params), c);
    }

    /**
     * "module*" and "kit" each have two rules with disjoint keys. If a key were in two rules for
     * the same page, the first rule in this list would set its category, because adjustables stops
     * at the first match.
     */
    private static final List<Rule> BODY = List.of(
        rule("settings", Category.SHAPE, "noseBluntness", "archRadiusM"),
        rule("module*", Category.SHAPE, "section", "upperExponent", "lowerExponent",
            "deadriseDeg", "flareDeg", "beltFraction", "roofWidthRatio", "cornerRadiusM", "fullness",
            "stepM"),
        rule("module*", Category.SIZE, "lengthM", "widthM", "heightM", "bottomM", "fuelM3", "cargoM3",
            "seats", "seatsAbreast", "seatPitchM"),
        rule("kit", Category.KIT, "bumper", "damM", "splitterM", "skirtM", "flareM", "diffuserDeg",
            "diffuserLengthM", "spoilerM", "wingSpanM", "wingChordM", "wingAngleDeg", "wingHeightM",
            "endplateM", "roofRack", "scoopM", "exhaustTips", "exhaustDiameterM"),
        rule("kit", Category.KIT, "material", "paintColor"),
        // Front fascia features.
        rule("front", Category.SHAPE, "grille", "grilleWidth", "grilleHeight", "grilleSlats",
            "grilleColor", "emblem", "headlamps", "lampWidth", "lampHeight", "lampWrapM", "bumper",
            "bumperHeight", "bumperOutM", "bumperColor", "intake", "intakeHeightM", "fog", "bulgeM"));

    /**
     * "station*" covers every numbered station page, so stations added or removed on a design need
     * no change here.
     */
    private static final List<Rule> CHASSIS = List.of(
        rule("frame", Category.SIZE, "lengthM", "railSpacingM", "railSpacingRearM"),
        rule("station*", Category.SIZE, "xM"));

    /**
     * "tyre", "wheel" and "layout" are split across categories. Their key sets must stay disjoint
     * per page, or the later rule's category is never used.
     */
    private static final List<Rule> AXLE = List.of(
        rule("tyre", Category.SIZE, "sectionWidthM", "aspectRatio", "rimDiameterIn"),
        rule("wheel", Category.SIZE, "rimWidthIn"),
        rule("layout", Category.SIZE, "trackM"),
        rule("wheel", Category.RIM, "rimFinish", "rimStyle", "rimColor", "lipDepthM", "spokes"),
        rule("tyre", Category.RIM, "sideText", "sideTextColor"),
        rule("tyre", Category.TUNE, "pressurePa"),
        rule("layout", Category.TUNE, "hubDropM", "antiRollNPerM"),
        rule("suspension", Category.TUNE, "designCompressionM", "springRateNPerM", "bumpNsPerM",
            "reboundNsPerM", "camberDeg", "toeDeg", "rideLowM", "rideHighM", "levelRatePerS"),
        rule("differential", Category.TUNE, "finalRatio", "preloadNm", "lockFactor"));

    // Landing gear: the tyre and wheel half of the axle list.
    private static final List<Rule> GEAR = List.of(
        rule("tyre", Category.SIZE, "sectionWidthM", "aspectRatio", "rimDiameterIn"),
        rule("wheel", Category.SIZE, "rimWidthIn"),
        rule("wheel", Category.RIM, "rimFinish", "rimStyle", "rimColor", "lipDepthM", "spokes"),
        rule("tyre", Category.RIM, "sideText", "sideTextColor"),
        rule("tyre", Category.TUNE, "pressurePa"));

    /**
     * Both "control" and "cvtControl" list "lockupRpm". They are different pages, so each is
     * matched on its own.
     */
    private static final List<Rule> GEARBOX = List.of(rule("gears", Category.TUNE, "forwardRatios", "reverseRatio"),
            // Shift timing and shift points.
        rule("control", Category.TUNE, "shiftTimeS", "upLightRpm", "upFullRpm", "downLightRpm",
            "downFullRpm", "lockupRpm", "launchRpm"),
            // CVT ratio range.
        rule("variator", Category.TUNE, "lowRatio", "highRatio"),
            // CVT shift law and lockup.
        rule("cvtControl", Category.TUNE, "lightRpm", "fullRpm", "lockupRpm"));

    private static final List<Rule> TRANSFER = List.of(rule("design", Category.TUNE, "lowRatio", "frontShare", "preloadShare"));

    private static final List<Rule> PISTON = List.of(
        rule("ignition", Category.TUNE, "knockControl", "maxAdvanceDeg", "revLimitRpm", "idleRpm"),
        rule("fuelSystem", Category.TUNE, "fullLoadLambda", "partLoadLambda"),
        rule("camshaft", Category.TUNE, "intakeCentrelineDeg", "exhaustCentrelineDeg"),
        rule("turbo", Category.TUNE, "maxBoostRatio"));

    /** The control settings shared by every turbine engine. */
    private static final List<Rule> JET = List.of(
            rule("control",
                    Category.TUNE, "turbineInletK", "idleFraction", "maxSpeedFraction",
                    "accelerationSchedule", "surgeReserve"));

    /**
     * Any design type not listed gets an empty list, so it has nothing adjustable. Every turbine
     * type shares the JET control rules.
     */
    private static List<Rule> rules(PartDesign d) {
        return switch (d) {
            case BodyDesign b -> BODY;
            case ChassisDesign c -> CHASSIS;
            case AxleDesign a -> AXLE;
            case LandingGearDesign l -> GEAR;
            case GearboxDesign g -> GEARBOX;
            case TransferCaseDesign t -> TRANSFER;
            case PistonEngineDesign p -> PISTON;
            case JetEngineDesign j -> JET;
            case TurbofanDesign t -> JET;
            case ShaftTurbineDesign s -> JET;
            default -> List.of();
        };
    }

    /**
     * Every value on this part the driver may be offered, or none.
     */
    public static List<Adjustable> adjustables(PartDesign d) {
        // Entries follow the order of Designs.pages and of the parameters on each page, not the
        // order of the rules.
        List<Adjustable> out = new ArrayList<>();
        List<Rule> rules = rules(d);
        // With no rules, the pages are never read.
        if (rules.isEmpty()) return out;

        for (String page : Designs.pages(d)) {
            for (RecordEditor.Parameter p : Designs.parameters(d, page)) {
                for (Rule r : rules) {
                    if (r.matches(page) && r.params().contains(p.name())) {
                        out.add(new Adjustable(page, p.name(), r.category()));
                        // Stops a key from being listed twice when more than one rule on the page
                        // names it.
                        break;
                    }
                }
            }
        }
        return out;
    }

    /** {@link #adjustables(PartDesign)} of one category. */
    public static List<Adjustable> adjustables(PartDesign d, Category c) {
        return adjustables(d).stream().filter(a -> a.category() == c).toList();
    }

    /**
     * Whether the part has anything adjustable or can be repainted.
     */
    public static boolean refittable(PartDesign d) {
        // A part with no adjustable values is still refittable if it can be repainted.
        return !adjustables(d).isEmpty() || Repaint.paintable(d);
    }

    /**
     * Writes one parameter of a part, if it is listed as adjustable, and
     * refuses a result that fails its design check.
     */
    public static VehicleBlueprint set(VehicleBlueprint b, String part, String page, String param, String text) {
        VehicleBlueprint.Entry e = b.part(part);
        if (e == null) throw new IllegalArgumentException("No part " + part);
        // Only a listed adjustable can be changed.
        boolean allowed = adjustables(e.design()).stream()
                .anyMatch(a -> a.page().equals(page) && a.param().equals(param));
        if (!allowed) {
            throw new IllegalArgumentException(page + "." + param + " is not adjustable on a "
                + e.design().type());
        }

        // The design check runs on the edited copy before it is put into the blueprint. On an
        // INVALID result the call throws and no blueprint is returned.
        PartDesign next = Designs.set(e.design(), page, param, text);
        refuseInvalid(next);
        return Repaint.withPart(b, part, next);
    }

    /** The lamps a body carries: its own list if it has one, otherwise
        the automatic {@link LampLayout#auto} layout. */
    public static List<LampSpec> lamps(BodyDesign d) {
        // The automatic layout is rebuilt from the body shape on every call. Nothing is cached.
        if (d.settings().ownLamps()) return d.settings().lamps();
        BodyShape shape = d.shape();
        BodySurface s = new BodySurface(shape);
        return LampLayout.auto(d, s, new BodyLayout(d, shape, s).waterline);
    }

    /**
     * Sets the lamps a body carries and refuses a result that fails its
     * design check.
     */
    public static VehicleBlueprint withLamps(VehicleBlueprint b, String part, List<LampSpec> lamps) {
        VehicleBlueprint.Entry e = b.part(part);
        // A missing part and a part that is not a body give the same error.
        if (e == null || !(e.design() instanceof BodyDesign d)) {
            throw new IllegalArgumentException("No body " + part);
        }
        BodyDesign next = d.withSettings(d.settings().withLamps(lamps));
        refuseInvalid(next);
        return Repaint.withPart(b, part, next);
    }

    /**
     * Rescales every part by {@code to / now} and refuses a result in which
     * any part fails its design check.
     */
    public static VehicleBlueprint rescale(VehicleBlueprint b, double now, double to) {
        // The conditions are written as negated comparisons, so NaN is rejected as well. NaN > 0.0
        // is false. Infinity is caught by isFinite.
        if (!(now > 0.0) || !(to > 0.0) || !Double.isFinite(now) || !Double.isFinite(to)) {
            throw new IllegalArgumentException("A scale is positive");
        }
        // An unchanged scale returns the same blueprint without running any design check.
        if (now == to) return b;

        // The factor is relative to the current scale: going from 1.0 to 1.5 scales every part by
        // 1.5, and going from 1.5 back to 1.0 scales it by about 0.667.
        VehicleBlueprint next = Scaling.scaled(b, to / now);
        // Every part is checked, and the first INVALID part found stops the rescale.
        for (VehicleBlueprint.Entry e : next.parts()) refuseInvalid(e.design());
        return next;
    }

    /**
     * Only issues of kind INVALID refuse a design; issues of other kinds pass. The first INVALID
     * issue in check order is the one reported.
     */
    static void refuseInvalid(PartDesign d) {
        for (DesignIssue i : d.check()) {
            if (i.kind() == DesignIssue.Kind.INVALID) {
                throw new IllegalArgumentException(
                    d.name() + ": " + i.parameter() + ": " + i.message());
            }
        }
    }

    /**
     * Whether an edit left the vehicle itself alone: the same parts of the
     * same types with the same bindings, the same connections, and each
     * part attached at the same place with the same rotation.
     */
    public static boolean sameVehicle(VehicleBlueprint before, VehicleBlueprint next) {
        // Parts are compared by position. The same parts in a different order count as a different
        // vehicle.
        if (before.parts().size() != next.parts().size()
                || !before.connections().equals(next.connections())) return false;

        for (int i = 0; i < before.parts().size(); i++) {
            VehicleBlueprint.Entry a = before.parts().get(i);
            VehicleBlueprint.Entry b = next.parts().get(i);
            // Only the design type is compared here, not its parameters. Any parameter edit leaves
            // the vehicle the same.
            if (!a.id().equals(b.id()) || !a.design().type().equals(b.design().type())
                    || !a.bindings().equals(b.bindings())) return false;

            Mount m = a.mount();
            Mount n = b.mount();
            // Angles are compared as exact doubles, so any difference at all in a rotation counts
            // as a move.
            if (!Objects.equals(m.attachPart(), n.attachPart())
                    || !Objects.equals(m.attachPoint(), n.attachPoint())
                    || m.yawDeg() != n.yawDeg()
                    || m.pitchDeg() != n.pitchDeg()
                    || m.rollDeg() != n.rollDeg()) return false;
        }
        return true;
    }

    /** Ids of the parts that are new or whose design or mount changed. */
    public static List<String> changed(VehicleBlueprint before, VehicleBlueprint next) {
        List<String> out = new ArrayList<>();
        for (VehicleBlueprint.Entry e : next.parts()) {
            // Loops over the new blueprint only, so parts that were removed are not reported.
            VehicleBlueprint.Entry was = before.part(e.id());
            if (was == null
                    || !Designs.write(was.design()).equals(Designs.write(e.design()))
                    || !was.mount().equals(e.mount())) out.add(e.id());
        }
        return out;
    }

    /**
     * Every adjustable value on a vehicle, by part id; parts with none
     * are left out.
     */
    public static Map<String, List<Adjustable>> adjustables(VehicleBlueprint b) {
        // LinkedHashMap keeps the blueprint's part order for the desk.
        Map<String, List<Adjustable>> out = new LinkedHashMap<>();
        for (VehicleBlueprint.Entry e : b.parts()) {
            List<Adjustable> a = adjustables(e.design());
            if (!a.isEmpty()) out.put(e.id(), a);
        }
        return out;
    }
}

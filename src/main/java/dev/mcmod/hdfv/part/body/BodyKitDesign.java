package dev.mcmod.hdfv.part.body;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineComponent;
import dev.mcmod.hdfv.part.engine.EngineMaterial;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A body-kit plan: bumpers, add-ons, wing, and exhaust. The kit reports no mass of its own ({@link #massKg} is
 * zero).
 *
 * @param bumper         stock, sport, or off-road
 * @param damM           air-dam depth, m
 * @param splitterM      front-splitter length forward of the bumper, m
 * @param skirtM         side-skirt drop, m
 * @param flareM         wheel-arch flare each side, m
 * @param diffuserDeg    rear diffuser ramp angle, degrees
 * @param diffuserLengthM diffuser length, m
 * @param spoilerM       lip-spoiler rise over the deck, m
 * @param wingSpanM      rear-wing span, m (zero: no wing)
 * @param wingChordM     rear-wing chord, m
 * @param wingAngleDeg   wing angle of incidence, degrees
 * @param wingHeightM    wing height above the deck, m
 * @param endplateM      wing-endplate depth, m
 * @param roofRack       roof rack
 * @param scoopM         hood-scoop depth, m
 * @param exhaustTips    exhaust-tip count
 * @param exhaustDiameterM exhaust-tip bore, m
 * @param paintColor     paint, #RRGGBB or blank
 */
public record BodyKitDesign(
        String name,
        Bumper bumper,
        double damM,
        double splitterM,
        double skirtM,
        double flareM,
        double diffuserDeg,
        double diffuserLengthM,
        double spoilerM,
        double wingSpanM,
        double wingChordM,
        double wingAngleDeg,
        double wingHeightM,
        double endplateM,
        RoofRack roofRack,
        double scoopM,
        int exhaustTips,
        double exhaustDiameterM,
        EngineMaterial material,
        String paintColor) implements EngineComponent, RecordEditor.Shown {

    /** Part-type id. */
    public static final String TYPE = "hdfv:body_kit";

    /** Workshop page. */
    public static final String PAGE = "kit";

    /** Skirt drop at which the skirts seal fully, m. */
    public static final double SKIRT_FULL_M = 0.10;

    /** Sealing a full skirt drop gives. */
    public static final double SKIRT_SEAL = 0.6;

    /** Maximum wing camber as a fraction of chord. */
    public static final double WING_CAMBER = 0.06;

    /** Wing thickness-to-chord ratio. */
    public static final double WING_THICKNESS = 0.12;

    /** Bumper flavour. */
    public enum Bumper {
        /** Stock bumpers. */
        STOCK,
        /** Sport bumpers. */
        SPORT,
        /** Off-road bumpers. */
        OFFROAD
    }

    /** Roof-rack style. */
    public enum RoofRack {
        /** No roof rack. */
        NONE,
        /** Crossbars. */
        BARS,
        /** A full basket. */
        BASKET
    }

    /** The stock kit. */
    public static final BodyKitDesign NONE = new BodyKitDesign("kit", Bumper.STOCK,
            0, 0, 0, 0, 0, 0.5, 0, 0, 0.25, 8, 0.25, 0.15, RoofRack.NONE, 0, 0, 0.08, EngineMaterial.GFRP, "");

    /** Compact canonical ctor; a null paint becomes blank. */
    public BodyKitDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(bumper, "bumper");
        Objects.requireNonNull(roofRack, "roofRack");
        Objects.requireNonNull(material, "material");
        // A blank paint passes isColor with blanks allowed and lets none() match NONE, whose paint
        // is blank.
        if (paintColor == null) paintColor = "";
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** Whether this kit matches the stock kit, whatever its name. */
    public boolean none() {
        // Renaming to "kit" first makes the name drop out, so the record equality compares every
        // other component with NONE's. Record equality compares doubles as Double.compare does, so
        // a depth of -0.0 does not count as stock.
        return withName("kit").equals(NONE);
    }

    /** A copy under {@code n}. */
    private BodyKitDesign withName(String n) {
        return new BodyKitDesign(n, bumper, damM, splitterM, skirtM, flareM, diffuserDeg, diffuserLengthM, spoilerM,
                wingSpanM, wingChordM, wingAngleDeg, wingHeightM, endplateM, roofRack, scoopM, exhaustTips,
                exhaustDiameterM, material, paintColor);
    }

    /** Whether the kit fits a rear wing at all. */
    public boolean wing() {
        return wingSpanM > 0;
    }

    /** Whether the kit fits a rear diffuser at all. */
    public boolean diffuser() {
        return diffuserDeg > 0;
    }

    /** The sealing the skirts give — grows with skirt drop, caps at {@link #SKIRT_SEAL}. */
    public double sealing() {
        // The drop is taken as a fraction of SKIRT_FULL_M and clamped to 0..1. A 0.05 m drop gives
        // 0.6 × 0.5 = 0.3, any drop of 0.10 m or more gives 0.6, and a negative drop gives 0.
        return SKIRT_SEAL * Math.clamp(skirtM / SKIRT_FULL_M, 0, 1);
    }

    /**
     * Which fields the editor offers — dimensions follow the switches above them.
     *
     * @param parameter the parameter key
     * @return whether it applies to the built part
     */
    @Override
    public boolean shows(String parameter) {
        return switch (parameter) {
            case "damM", "splitterM", "skirtM", "flareM", "spoilerM", "wingSpanM", "scoopM", "diffuserDeg" -> true;
            // Wing dimensions are offered only while the span is positive, matching the checks
            // that run under wing().
            case "wingChordM", "wingAngleDeg", "wingHeightM", "endplateM" -> wing();
            case "diffuserLengthM" -> diffuser();
            case "exhaustDiameterM" -> exhaustTips > 0;
            // Keys not listed, such as bumper, roofRack, material, exhaustTips and paintColor, are
            // always shown.
            default -> true;
        };
    }

    @Override
    public List<DesignIssue> check() {
        var issues = new java.util.ArrayList<DesignIssue>();
        for (var depth : new String[][]{{"damM"}, {"splitterM"}, {"skirtM"}, {"flareM"}, {"spoilerM"}, {"wingSpanM"}, {"scoopM"}})
            if (!(value(depth[0]) >= 0) || !Double.isFinite(value(depth[0]))) {
                issues.add(DesignIssue.invalid(depth[0], depth[0] + " must not be negative"));
            }
        // Both tests are negated comparisons, so a NaN angle is rejected. The upper end, 30, is
        // excluded.
        if (!(diffuserDeg >= 0) || !(diffuserDeg < 30))
            issues.add(DesignIssue.invalid("diffuserDeg", "A diffuser's ramp rises 0 to 30 degrees"));
        // The diffuser length is checked only when a ramp is fitted, in line with what shows()
        // offers.
        if (diffuser()) EngineComponent.Rules.positive(issues, "diffuserLengthM", diffuserLengthM);
        if (wing()) {
            EngineComponent.Rules.positive(issues, "wingChordM", wingChordM);
            EngineComponent.Rules.positive(issues, "wingHeightM", wingHeightM);
            EngineComponent.Rules.nonnegative(issues, "endplateM", endplateM);
            if (!(wingAngleDeg >= -10) || !(wingAngleDeg <= 30))
                issues.add(DesignIssue.invalid("wingAngleDeg", "A wing's angle is -10 to 30 degrees"));
            // The chord guard avoids dividing by zero; a zero or negative chord is already
            // reported just above. For example, a span of 0.2 over a chord of 0.25 gives a ratio
            // of 0.8 and is flagged.
            if (wingChordM > 0 && wingSpanM / wingChordM < 1)
                issues.add(DesignIssue.invalid("wingSpanM", "A wing spans at least its chord"));
        }
        EngineComponent.Rules.count(issues, "exhaustTips", exhaustTips, 0, 8);
        // With no tips the diameter goes unchecked, so the stock 0.08 m bore rides along unused.
        if (exhaustTips > 0) EngineComponent.Rules.positive(issues, "exhaustDiameterM", exhaustDiameterM);
        material.check(issues, "material");
        if (!RecordEditor.isColor(paintColor, true))
            issues.add(DesignIssue.invalid("paintColor", "A colour is #RRGGBB, or blank"));
        // This narrower 0 to 20 degree range sits on top of the 0 to 30 bound above. A 25-degree
        // ramp passes that bound but lands outside this one.
        DesignIssue.range(issues, "diffuserDeg", diffuserDeg, 0, 20, "diffusers the floor model follows (Cooper et al.)");
        DesignIssue.range(issues, "damM", damM, 0, 0.15, "air dams on road cars");
        DesignIssue.range(issues, "spoilerM", spoilerM, 0, 0.12, "lip spoilers (Hucho)");
        return issues;
    }

    /** The named depth. */
    private double value(String key) {
        return switch (key) {
            case "damM" -> damM;
            case "splitterM" -> splitterM;
            case "skirtM" -> skirtM;
            case "flareM" -> flareM;
            case "spoilerM" -> spoilerM;
            case "wingSpanM" -> wingSpanM;
            // Every key not listed above falls through to scoopM, so a key added to the loop in
            // check() without a case here is silently checked against the scoop.
            default -> scoopM;
        };
    }

    @Override
    public double massKg() {
        return 0;
    }

    @Override
    public Map<String, Object> parameters() {
        // Locale.ROOT keeps the lowercased enum names independent of the default locale.
        return Fields.object("bumper", bumper.name().toLowerCase(java.util.Locale.ROOT),
                "damM", damM, "splitterM", splitterM, "skirtM", skirtM, "flareM", flareM,
                "diffuserDeg", diffuserDeg, "diffuserLengthM", diffuserLengthM, "spoilerM", spoilerM,
                "wingSpanM", wingSpanM, "wingChordM", wingChordM, "wingAngleDeg", wingAngleDeg,
                "wingHeightM", wingHeightM, "endplateM", endplateM,
                "roofRack", roofRack.name().toLowerCase(java.util.Locale.ROOT), "scoopM", scoopM,
                "exhaustTips", exhaustTips, "exhaustDiameterM", exhaustDiameterM,
                "material", material.toJson(), "paintColor", paintColor);
    }

    /**
     * Plan a kit from saved fields — depths defaulted to the stock kit.
     *
     * @param n the display name
     * @param f the parsed fields
     * @return the kit
     */
    static BodyKitDesign read(String n, Fields f) {
        // Every field missing from the save takes the stock kit's value. That includes non-zero
        // wing, diffuser and exhaust dimensions, which stay inert while their switches are off.
        var d = NONE;
        return new BodyKitDesign(n,
                EngineComponent.Rules.choice(f, "bumper", Bumper.class, d.bumper),
                f.number("damM", d.damM), f.number("splitterM", d.splitterM),
                f.number("skirtM", d.skirtM), f.number("flareM", d.flareM),
                f.number("diffuserDeg", d.diffuserDeg), f.number("diffuserLengthM", d.diffuserLengthM),
                f.number("spoilerM", d.spoilerM), f.number("wingSpanM", d.wingSpanM),
                f.number("wingChordM", d.wingChordM), f.number("wingAngleDeg", d.wingAngleDeg),
                f.number("wingHeightM", d.wingHeightM), f.number("endplateM", d.endplateM),
                EngineComponent.Rules.choice(f, "roofRack", RoofRack.class, d.roofRack),
                f.number("scoopM", d.scoopM), f.integer("exhaustTips", d.exhaustTips),
                f.number("exhaustDiameterM", d.exhaustDiameterM),
                EngineComponent.Rules.material(f, "material", d.material),
                f.string("paintColor", d.paintColor));
    }
}

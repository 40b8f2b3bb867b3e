package dev.mcmod.hdfv.part.body;

import dev.mcmod.aerocore.api.mesh.Finish;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.part.BodyPart;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.fluid.FuelGrades;
import dev.mcmod.hdfv.fluid.HdfvFluids;
import dev.mcmod.hdfv.look.Finishes;
import dev.mcmod.hdfv.look.LampSpec;
import dev.mcmod.hdfv.look.Lettering;
import dev.mcmod.hdfv.look.Sticker;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The creator's settings for a vehicle's body.
 *
 * @param name             the component's name inside its vehicle
 * @param purpose          what kind of vehicle the body belongs to
 * @param noseBluntness    how blunt the body's front end is, 0 to 1
 * @param hydro            how the body meets water
 * @param loadFactor       the structure's load factor, 1 to 12
 * @param occupantKg       mass carried per occupant
 * @param cargoDensityKgM3 cargo density, kg/m³
 * @param cargoFill        how full the holds are, 0 to 1
 * @param fuelFill         how full the tanks are, 0 to 1
 * @param fuel             the fuel the integral tanks hold
 * @param extraDragAreaM2  additional drag area, m²
 * @param designSpeedMps   the design speed, m/s
 * @param category         the design category
 * @param supportedKg      the mass the body carries
 * @param supportedAt      where along the body that mass is carried, 0 (the
 *                         rear end) to 1 (the nose)
 * @param paintColor       the main colour, "#RRGGBB"
 * @param accentColor      the accent colour, "#RRGGBB"
 * @param lowerColor       the lower colour, "#RRGGBB"
 * @param paintFinish      the main paint's finish
 * @param glassColor       the glass tint, "#RRGGBB", or blank
 * @param glassOpacity     the glass opacity, 0.05 (almost clear) to 1 (opaque)
 * @param registrationText the registration text, as {@link Lettering#clean} keeps it
 * @param stripes          the stripes painted on the body
 * @param stripeColor      the stripe colour, "#RRGGBB", or blank
 * @param archRadiusM      a wheel arch's radius, in m, 0.2 to 1.2
 * @param onFrame          whether the body sits on a frame
 * @param stickers         decals layered over the paint
 * @param lamps            this body's own lamp arrangement, or {@code null}
 */
public record BodySettingsDesign(
        String name,
        Purpose purpose,
        double noseBluntness,
        BodyPart.Hydro hydro,
        double loadFactor,
        double occupantKg,
        double cargoDensityKgM3,
        double cargoFill,
        double fuelFill,
        String fuel,
        double extraDragAreaM2,
        double designSpeedMps,
        Category category,
        double supportedKg,
        double supportedAt,
        String paintColor,
        String accentColor,
        String lowerColor,
        PaintFinish paintFinish,
        String glassColor,
        double glassOpacity,
        String registrationText,
        Stripes stripes,
        String stripeColor,
        double archRadiusM,
        boolean onFrame,
        List<Sticker> stickers,
        List<LampSpec> lamps
) implements EngineComponent, RecordEditor.Shown {
    /** The definition-document type id of this component. */
    public static final String TYPE = "hdfv:body_settings";

    /** What kind of vehicle the body belongs to. */
    public enum Purpose {
        AIRCRAFT,
        BOAT,
        CAR
    }

    /** The design category, each with its factor. */
    public enum Category {
        /**
         * The factor falls by 0.2 per category, from 1.0 for A to 0.4 for D.
         */
        A(1.0), B(0.8), C(0.6), D(0.4);

        public final double factor;

        Category(double factor) {
            this.factor = factor;
        }
    }

    /**
     * The five paint finishes, each with its mesh material.
     */
    public enum PaintFinish {
        STANDARD,
        GLOSS,
        METALLIC,
        PEARL,
        MATTE;

        /**
         * The paint material of this finish.
         */
        public Finish finish() {
            // The switch has no default, so adding a finish fails to compile until it is given a
            // material here.
            return switch (this) {
                case STANDARD -> Finishes.PAINT;
                case GLOSS -> Finishes.PAINT_GLOSS;
                case METALLIC -> Finishes.PAINT_METALLIC;
                case PEARL -> Finishes.PAINT_PEARL;
                case MATTE -> Finishes.PAINT_MATTE;
            };
        }
    }

    /**
     * The stripes painted along the body.
     */
    public enum Stripes {
        AUTO,
        NONE,
        SIDE,
        TWIN,
        CHEAT
    }

    /** The default glass opacity. */
    public static final double GLASS_OPACITY = 0.35;

    /** The default wheel-arch radius, in metres. */
    public static final double ARCH_RADIUS_M = 0.37;

    /**
     * Constructor without the look settings: standard paint finish, default
     * glass, no registration text, automatic stripes, the default arch radius.
     */
    public BodySettingsDesign(String name, Purpose purpose, double noseBluntness,
                              BodyPart.Hydro hydro, double loadFactor, double occupantKg,
                              double cargoDensityKgM3, double cargoFill, double fuelFill,
                              String fuel, double extraDragAreaM2, double designSpeedMps,
                              Category category, double supportedKg, double supportedAt,
                              String paintColor, String accentColor, String lowerColor) {
        // Blank glass and stripe colours are accepted by check(). This leaves the look at its
        // defaults, with no frame, no stickers and no own lamps.
        this(name, purpose, noseBluntness, hydro, loadFactor, occupantKg, cargoDensityKgM3,
                cargoFill, fuelFill, fuel, extraDragAreaM2, designSpeedMps, category,
                supportedKg, supportedAt, paintColor, accentColor, lowerColor,
                PaintFinish.STANDARD, "", GLASS_OPACITY, "", Stripes.AUTO, "",
                ARCH_RADIUS_M);
    }

    /** Constructor without frame and stickers: not on a frame, no stickers. */
    public BodySettingsDesign(String name, Purpose purpose, double noseBluntness,
                              BodyPart.Hydro hydro, double loadFactor, double occupantKg,
                              double cargoDensityKgM3, double cargoFill, double fuelFill,
                              String fuel, double extraDragAreaM2, double designSpeedMps,
                              Category category, double supportedKg, double supportedAt,
                              String paintColor, String accentColor, String lowerColor,
                              PaintFinish paintFinish, String glassColor, double glassOpacity,
                              String registrationText, Stripes stripes, String stripeColor,
                              double archRadiusM) {
        // With onFrame false and an empty sticker list, parameters() writes neither entry.
        this(name, purpose, noseBluntness, hydro, loadFactor, occupantKg, cargoDensityKgM3,
                cargoFill, fuelFill, fuel, extraDragAreaM2, designSpeedMps, category,
                supportedKg, supportedAt, paintColor, accentColor, lowerColor, paintFinish,
                glassColor, glassOpacity, registrationText, stripes, stripeColor,
                archRadiusM, false, List.of());
    }

    /** Constructor without own lamps. */
    public BodySettingsDesign(String name, Purpose purpose, double noseBluntness,
                              BodyPart.Hydro hydro, double loadFactor, double occupantKg,
                              double cargoDensityKgM3, double cargoFill, double fuelFill,
                              String fuel, double extraDragAreaM2, double designSpeedMps,
                              Category category, double supportedKg, double supportedAt,
                              String paintColor, String accentColor, String lowerColor,
                              PaintFinish paintFinish, String glassColor, double glassOpacity,
                              String registrationText, Stripes stripes, String stripeColor,
                              double archRadiusM, boolean onFrame, List<Sticker> stickers) {
        // Null lamps here means ownLamps() is false.
        this(name, purpose, noseBluntness, hydro, loadFactor, occupantKg, cargoDensityKgM3,
                cargoFill, fuelFill, fuel, extraDragAreaM2, designSpeedMps, category,
                supportedKg, supportedAt, paintColor, accentColor, lowerColor, paintFinish,
                glassColor, glassOpacity, registrationText, stripes, stripeColor, archRadiusM,
                onFrame, stickers, null);
    }

    /**
     * Every reference component is null-checked here except the three main colours, which are only
     * tested by check(), and lamps, where null has a meaning of its own.
     */
    public BodySettingsDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(purpose, "purpose");
        Objects.requireNonNull(hydro, "hydro");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(fuel, "fuel");
        Objects.requireNonNull(paintFinish, "paintFinish");
        Objects.requireNonNull(glassColor, "glassColor");
        Objects.requireNonNull(registrationText, "registrationText");
        Objects.requireNonNull(stripes, "stripes");
        Objects.requireNonNull(stripeColor, "stripeColor");
        // Stickers may not be null. The list is copied so the record never shares the caller's
        // list, and the copy rejects null elements.
        stickers = List.copyOf(Objects.requireNonNull(stickers, "stickers"));
        // A null lamps list is kept as null, since that is what ownLamps() reports as "no own
        // arrangement". A non-null list is copied, so later changes to the caller's list don't
        // reach this record. An empty list stays empty and still counts as own lamps.
        if (lamps != null) lamps = List.copyOf(lamps);
    }

    /** Whether this body keeps its own lamp arrangement. */
    public boolean ownLamps() {
        // Only null counts as "no own lamps". An empty list still counts as own lamps.
        return lamps != null;
    }

    /**
     * This record with the lamp arrangement replaced.
     */
    public BodySettingsDesign withLamps(List<LampSpec> newLamps) {
        // Passing null drops the own arrangement. A non-null list goes through the canonical
        // constructor and is copied there.
        return new BodySettingsDesign(name, purpose, noseBluntness, hydro, loadFactor, occupantKg,
                cargoDensityKgM3, cargoFill, fuelFill, fuel, extraDragAreaM2, designSpeedMps,
                category, supportedKg, supportedAt, paintColor, accentColor, lowerColor,
                paintFinish, glassColor, glassOpacity, registrationText, stripes, stripeColor,
                archRadiusM, onFrame, stickers, newLamps);
    }

    /** The default settings for each purpose. */
    public static BodySettingsDesign of(Purpose purpose) {
        // These defaults also seed read(), so changing one changes how documents that omit that
        // field are read. A car's hydro is DISPLACEMENT, which waterModel() would force anyway.
        return switch (purpose) {
            case AIRCRAFT -> new BodySettingsDesign("settings", purpose, 0.25,
                    BodyPart.Hydro.AUTO, 3.8, 85.0, 200.0, 0.5, 0.5,
                    "kerosene", 0.0, 25.0, Category.C, 0.0, 0.5,
                    "#F3F4F6", "#1F3B73", "#B3BAC2");
            case BOAT -> new BodySettingsDesign("settings", purpose, 0.05,
                    BodyPart.Hydro.AUTO, 4.0, 85.0, 200.0, 0.5, 0.5,
                    "gasoline", 0.0, 15.0, Category.C, 0.0, 0.5,
                    "#F4F4F0", "#1C2F52", "#8E2F2A");
            case CAR -> new BodySettingsDesign("settings", purpose, 0.6,
                    BodyPart.Hydro.DISPLACEMENT, 3.0, 75.0, 200.0, 0.5, 0.5,
                    "gasoline", 0.0, 15.0, Category.D, 0.0, 0.5,
                    "#1D4F91", "#1D4F91", "#1D1F22");
        };
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean shows(String parameter) {
        return switch (parameter) {
            // Hydro, design speed and category are hidden for cars. Arch radius and frame are
            // shown only for cars.
            case "hydro", "designSpeedMps", "category" -> purpose != Purpose.CAR;
            case "archRadiusM", "onFrame" -> purpose == Purpose.CAR;
            // the stripe colour only means something where stripes can be on
            case "stripeColor" -> stripes != Stripes.AUTO && stripes != Stripes.NONE;
            default -> true;
        };
    }

    /** The fuel's density, kg/m³, or 800 for an unknown fuel. */
    public double fuelDensity() {
        // This uses HdfvFluids, while check() uses FuelGrades. The density is always a number,
        // falling back to 800, even for a fuel that check() rejects.
        var spec = HdfvFluids.of(fuel);
        return spec == null ? 800.0 : spec.densityKgPerM3();
    }

    /** The body's water model: a car always gets the displacement model. */
    public BodyPart.Hydro waterModel() {
        // For a car the stored hydro value is ignored, which is why shows() hides it for cars.
        return purpose == Purpose.CAR ? BodyPart.Hydro.DISPLACEMENT : hydro;
    }

    @Override
    public List<DesignIssue> check() {
        var issues = new ArrayList<DesignIssue>();
        // Each range test is written as !(x >= lo) || !(x <= hi) rather than x < lo || x > hi so
        // that NaN fails it too: every comparison with NaN is false, so NaN would slip through the
        // plain form. The other range tests below follow the same pattern.
        if (!(noseBluntness >= 0.0) || !(noseBluntness <= 1.0))
            issues.add(DesignIssue.invalid("noseBluntness", "Nose bluntness is 0 to 1"));
        if (!(loadFactor >= 1.0) || !(loadFactor <= 12.0))
            issues.add(DesignIssue.invalid("loadFactor", "The load factor is 1 to 12"));
        EngineComponent.Rules.nonnegative(issues, "occupantKg", occupantKg);
        EngineComponent.Rules.positive(issues, "cargoDensityKgM3", cargoDensityKgM3);
        if (!(cargoFill >= 0.0) || !(cargoFill <= 1.0))
            issues.add(DesignIssue.invalid("cargoFill", "The holds are 0 to 1 full"));
        if (!(fuelFill >= 0.0) || !(fuelFill <= 1.0))
            issues.add(DesignIssue.invalid("fuelFill", "The tanks are 0 to 1 full"));
        // integral tanks only take fuels kept at ambient temperature and pressure
        var registered = FuelGrades.of(fuel);
        // An unregistered fuel and a registered fuel that isn't stored at ambient conditions get
        // separate messages.
        if (registered == null)
            issues.add(DesignIssue.invalid("fuel", "Not a fuel: " + fuel));
        else if (!FuelGrades.ambient().contains(fuel))
            issues.add(DesignIssue.invalid("fuel",
                    "Integral tanks hold fuel at ambient temperature and pressure: hydrogen needs a cryogenic or high-pressure tank"));
        EngineComponent.Rules.nonnegative(issues, "extraDragAreaM2", extraDragAreaM2);
        EngineComponent.Rules.nonnegative(issues, "designSpeedMps", designSpeedMps);
        EngineComponent.Rules.nonnegative(issues, "supportedKg", supportedKg);
        if (!(supportedAt >= 0.0) || !(supportedAt <= 1.0))
            issues.add(DesignIssue.invalid("supportedAt", "Where it is carried is 0 (the rear end) to 1 (the nose)"));
        // colour codes: # followed by six hexadecimal digits
        for (var c : new String[][]{
                {"paintColor", paintColor}, {"accentColor", accentColor}, {"lowerColor", lowerColor}})
            if (!RecordEditor.isColor(c[1], false))
                issues.add(DesignIssue.invalid(c[0], "A colour is #RRGGBB"));
        // Unlike the three main colours, the glass and stripe colours may be blank.
        if (!RecordEditor.isColor(glassColor, true))
            issues.add(DesignIssue.invalid("glassColor", "A colour is #RRGGBB, or blank"));
        if (!RecordEditor.isColor(stripeColor, true))
            issues.add(DesignIssue.invalid("stripeColor", "A colour is #RRGGBB, or blank"));
        if (!(glassOpacity >= 0.05) || !(glassOpacity <= 1.0))
            issues.add(DesignIssue.invalid("glassOpacity", "The glass is 0.05 (almost clear) to 1 (opaque)"));
        // the text must already be exactly what Lettering.clean keeps
        if (!registrationText.equals(Lettering.clean(registrationText)))
            issues.add(DesignIssue.invalid("registrationText", "Letters A-Z, digits, hyphens and spaces, 10 at most"));
        if (!(archRadiusM >= 0.2) || !(archRadiusM <= 1.2))
            issues.add(DesignIssue.invalid("archRadiusM", "A wheel arch's radius is 0.2 to 1.2 m"));
        Sticker.check(issues, "stickers", stickers, false);
        // Lamps are checked only when the body keeps its own arrangement.
        if (lamps != null) LampSpec.check(issues, "lamps", lamps);
        return issues;
    }

    @Override
    public double massKg() {
        // the settings carry no mass
        return 0.0;
    }

    @Override
    public Map<String, Object> parameters() {
        var m = Fields.object(
                "purpose", purpose.name().toLowerCase(Locale.ROOT),
                "noseBluntness", noseBluntness,
                "hydro", hydro.name().toLowerCase(Locale.ROOT),
                "loadFactor", loadFactor,
                "occupantKg", occupantKg,
                "cargoDensityKgM3", cargoDensityKgM3,
                "cargoFill", cargoFill,
                "fuelFill", fuelFill,
                "fuel", fuel,
                "extraDragAreaM2", extraDragAreaM2,
                "designSpeedMps", designSpeedMps,
                "category", category.name().toLowerCase(Locale.ROOT),
                "supportedKg", supportedKg,
                "supportedAt", supportedAt,
                "paintColor", paintColor,
                "accentColor", accentColor,
                "lowerColor", lowerColor,
                "paintFinish", paintFinish.name().toLowerCase(Locale.ROOT),
                "glassColor", glassColor,
                "glassOpacity", glassOpacity,
                "registrationText", registrationText,
                "stripes", stripes.name().toLowerCase(Locale.ROOT),
                "stripeColor", stripeColor,
                "archRadiusM", archRadiusM
        );
        // optional entries are written only when set
        if (onFrame) m.put("onFrame", true);
        // Only a non-empty sticker list is written, and onFrame is written only when true. When
        // these entries are absent, read falls back to false for onFrame.
        if (!stickers.isEmpty()) m.put("stickers", Sticker.toJson(stickers));
        // Lamps are written whenever they are non-null, even if the list is empty, so an empty own
        // arrangement is not dropped from the written entries.
        if (lamps != null) m.put("lamps", LampSpec.toJson(lamps));
        return m;
    }

    /**
     * The look fields fall back to the same values for every purpose, matching the shortest
     * constructor, not to anything in of(purpose). The name comes from the caller, not from the
     * fields.
     */
    static BodySettingsDesign read(String name, Fields fields) {
        // Purpose is read first because its defaults from of(purpose) fill in every body field the
        // document leaves out. AIRCRAFT is the default purpose.
        var purpose = EngineComponent.Rules.choice(fields, "purpose", Purpose.class, Purpose.AIRCRAFT);
        var d = of(purpose);
        return new BodySettingsDesign(
                name,
                purpose,
                fields.number("noseBluntness", d.noseBluntness),
                EngineComponent.Rules.choice(fields, "hydro", BodyPart.Hydro.class, d.hydro),
                fields.number("loadFactor", d.loadFactor),
                fields.number("occupantKg", d.occupantKg),
                fields.number("cargoDensityKgM3", d.cargoDensityKgM3),
                fields.number("cargoFill", d.cargoFill),
                fields.number("fuelFill", d.fuelFill),
                fields.string("fuel", d.fuel),
                fields.number("extraDragAreaM2", d.extraDragAreaM2),
                fields.number("designSpeedMps", d.designSpeedMps),
                EngineComponent.Rules.choice(fields, "category", Category.class, d.category),
                fields.number("supportedKg", d.supportedKg),
                fields.number("supportedAt", d.supportedAt),
                fields.string("paintColor", d.paintColor),
                fields.string("accentColor", d.accentColor),
                fields.string("lowerColor", d.lowerColor),
                EngineComponent.Rules.choice(fields, "paintFinish", PaintFinish.class, PaintFinish.STANDARD),
                fields.string("glassColor", ""),
                fields.number("glassOpacity", GLASS_OPACITY),
                fields.string("registrationText", ""),
                EngineComponent.Rules.choice(fields, "stripes", Stripes.class, Stripes.AUTO),
                fields.string("stripeColor", ""),
                fields.number("archRadiusM", ARCH_RADIUS_M),
                fields.bool("onFrame", false),
                Sticker.list(fields, "stickers"),
                LampSpec.list(fields, "lamps")
        );
    }
}

/*
 * Holds the inputs of a wing's load-carrying structure and checks them: spar positions as shares
 * of the chord, cap, web, skin and rib sizes, the mass the wing carries with its load factor, two
 * materials and a livery. box() and materials() repackage these fields for the WingStructure
 * analysis, and designLiftN() derives the ultimate load the span must carry. check() collects
 * every out-of-range input as a DesignIssue. parameters() writes the fields by key and read()
 * rebuilds a design from such keys, with its own default for each.
 */
package dev.mcmod.hdfv.part.air;

import dev.mcmod.aerocore.api.aero.WingStructure;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.look.Sticker;
import dev.mcmod.hdfv.part.body.BodySettingsDesign;
import dev.mcmod.hdfv.part.engine.EngineComponent;
import dev.mcmod.hdfv.part.engine.EngineMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The structure-only wing part: the spar box, the covering and the ribs that
 * carry the supported mass, with the materials they are made of.
 *
 * <p>{@link WingStructure} turns the box and the materials into the numbers the
 * analysis works with; this record holds and checks the inputs.
 */
public record WingStructureDesign(String name,
                                  EngineMaterial boxMaterial, EngineMaterial skinMaterial,
                                  double frontSpar, double rearSpar,
                                  double capThicknessM, double webThicknessM, double tipTaper,
                                  double skinThicknessM, double ribSpacingM, double ribThicknessM,
                                  double supportedMassKg, double loadFactor, double massGivenKg,
                                  String paintColor, BodySettingsDesign.PaintFinish paintFinish,
                                  List<Sticker> stickers) implements EngineComponent {

    /**
     * The type id that type() reports for this part.
     */
    public static final String TYPE = "hdfv:wing_structure";

    /** Ultimate = limit x 1.5. */
    public static final double ULTIMATE = 1.5;

    /**
     * The null checks run before any field is stored, so a built record never holds a null
     * reference. List.copyOf stores an unmodifiable copy, so later changes to the caller's list do
     * not reach the design, and it throws on a null sticker.
     */
    public WingStructureDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(boxMaterial, "boxMaterial");
        Objects.requireNonNull(skinMaterial, "skinMaterial");
        Objects.requireNonNull(paintColor, "paintColor");
        Objects.requireNonNull(paintFinish, "paintFinish");
        stickers = List.copyOf(Objects.requireNonNull(stickers, "stickers"));
    }

    /** Without a livery. */
    public WingStructureDesign(String name,
                               EngineMaterial boxMaterial, EngineMaterial skinMaterial,
                               double frontSpar, double rearSpar,
                               double capThicknessM, double webThicknessM, double tipTaper,
                               double skinThicknessM, double ribSpacingM, double ribThicknessM,
                               double supportedMassKg, double loadFactor, double massGivenKg) {
        // Passes on a blank colour and the STANDARD finish to the stickerless constructor below.
        this(name, boxMaterial, skinMaterial, frontSpar, rearSpar, capThicknessM, webThicknessM,
                tipTaper, skinThicknessM, ribSpacingM, ribThicknessM, supportedMassKg, loadFactor,
                massGivenKg, "", BodySettingsDesign.PaintFinish.STANDARD);
    }

    /** Without stickers. */
    public WingStructureDesign(String name,
                               EngineMaterial boxMaterial, EngineMaterial skinMaterial,
                               double frontSpar, double rearSpar,
                               double capThicknessM, double webThicknessM, double tipTaper,
                               double skinThicknessM, double ribSpacingM, double ribThicknessM,
                               double supportedMassKg, double loadFactor, double massGivenKg,
                               String paintColor, BodySettingsDesign.PaintFinish paintFinish) {
        // Completes the chain with an empty sticker list, which parameters() then leaves out.
        this(name, boxMaterial, skinMaterial, frontSpar, rearSpar, capThicknessM, webThicknessM,
                tipTaper, skinThicknessM, ribSpacingM, ribThicknessM, supportedMassKg, loadFactor,
                massGivenKg, paintColor, paintFinish, List.of());
    }

    @Override
    public String type() { return TYPE; }

    /** The box as the analysis reads it. */
    public WingStructure.Box box() {
        // Arguments go to the analysis box by position. All eight are doubles, so reordering them
        // on either side would still compile and swap values.
        return new WingStructure.Box(frontSpar, rearSpar, capThicknessM, webThicknessM,
                tipTaper, skinThicknessM, ribSpacingM, ribThicknessM);
    }

    /** The box's density and stiffness and the covering's density. */
    public WingStructure.Materials materials() {
        // Only the box material's modulus is passed; the covering contributes its density alone.
        return new WingStructure.Materials(boxMaterial.densityKgPerM3(), boxMaterial.modulusPa(),
                skinMaterial.densityKgPerM3());
    }

    /** Ultimate lift the supported mass loads the span at. */
    public double designLiftN() {
        // Multiplies the ultimate factor, the load factor, the mass and standard gravity in m/s².
        // With read()'s defaults this gives 1.5 × 3.8 × 1000 kg × 9.80665 ≈ 55 898 N.
        return ULTIMATE * loadFactor * supportedMassKg * 9.80665;
    }

    @Override
    public List<DesignIssue> check() {
        // Each test is written as a negated range, so a NaN input fails it and is reported. Issues
        // accumulate rather than stopping at the first one.
        List<DesignIssue> issues = new ArrayList<>();
        if (!(frontSpar >= 0.05 && frontSpar <= 0.40))
            issues.add(DesignIssue.invalid("frontSpar", "The front spar must be at 5 to 40 % of the chord"));
        // The rear limit depends on the front spar: with frontSpar 0.15 the rear spar must exceed
        // 0.25 of the chord, so 0.25 itself is reported.
        if (!(rearSpar <= 0.85 && rearSpar > frontSpar + 0.10))
            issues.add(DesignIssue.invalid("rearSpar",
                    "The rear spar must be at least 10 % of the chord behind the front one, at most at 85 %"));
        Rules.positive(issues, "capThicknessM", capThicknessM);
        Rules.positive(issues, "webThicknessM", webThicknessM);
        Rules.positive(issues, "skinThicknessM", skinThicknessM);
        Rules.positive(issues, "ribThicknessM", ribThicknessM);
        if (!(tipTaper > 0 && tipTaper <= 1))
            issues.add(DesignIssue.invalid("tipTaper", "The tip's thickness must be a share (0 to 1) of the root's"));
        // The bound is strict, so a spacing of exactly 0.05 m is reported.
        if (!(ribSpacingM > 0.05))
            issues.add(DesignIssue.invalid("ribSpacingM", "Ribs must be at least 50 mm apart"));
        Rules.nonnegative(issues, "supportedMassKg", supportedMassKg);
        // Only a value inside the hard bounds of 1 to 15 goes on to the range test of 2.5 to 9, so
        // one load factor never draws both issues.
        if (!(loadFactor >= 1 && loadFactor <= 15))
            issues.add(DesignIssue.invalid("loadFactor", "The load factor must be 1 to 15"));
        else
            DesignIssue.range(issues, "loadFactor", loadFactor, 2.5, 9, "limit load factors of FAR 23 and 25 categories to aerobatic and fighter aircraft");
        // Each material adds its own issues under the key it is given, so they point at the right
        // field.
        boxMaterial.check(issues, "boxMaterial");
        skinMaterial.check(issues, "skinMaterial");
        Rules.mass(issues, massGivenKg);
        if (!RecordEditor.isColor(paintColor, true))
            issues.add(DesignIssue.invalid("paintColor", "A colour is #RRGGBB, or blank"));
        Sticker.check(issues, "stickers", stickers, true);
        return issues;
    }

    @Override
    public double massKg() {
        // A NaN given mass counts as zero, so a sum of part masses does not turn NaN because of
        // this part.
        return Double.isNaN(massGivenKg) ? 0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        // The given mass is written under the key massKg, not massGivenKg. The finish is
        // lower-cased with Locale.ROOT, so the text is the same under every default locale.
        Map<String, Object> m = Fields.object(
                "boxMaterial", boxMaterial.toJson(),
                "skinMaterial", skinMaterial.toJson(),
                "frontSpar", frontSpar,
                "rearSpar", rearSpar,
                "capThicknessM", capThicknessM,
                "webThicknessM", webThicknessM,
                "tipTaper", tipTaper,
                "skinThicknessM", skinThicknessM,
                "ribSpacingM", ribSpacingM,
                "ribThicknessM", ribThicknessM,
                "supportedMassKg", supportedMassKg,
                "loadFactor", loadFactor,
                "massKg", Rules.mass(massGivenKg),
                "paintColor", paintColor,
                "paintFinish", paintFinish.name().toLowerCase(Locale.ROOT));
        // Stickers are written only when there are any, so a design without them leaves no empty
        // entry.
        if (!stickers.isEmpty()) m.put("stickers", Sticker.toJson(stickers));
        return m;
    }

    static WingStructureDesign read(String name, Fields f) {
        // Each numeric default passes check()'s bounds: the rear spar at 0.65 lies more than 0.10
        // behind 0.15, the taper is 0.4, the rib spacing 0.4 m and the load factor 3.8.
        return new WingStructureDesign(name,
                Rules.material(f, "boxMaterial", EngineMaterial.ALUMINIUM_2024),
                Rules.material(f, "skinMaterial", EngineMaterial.ALUMINIUM_2024),
                f.number("frontSpar", 0.15),
                f.number("rearSpar", 0.65),
                f.number("capThicknessM", 0.003),
                f.number("webThicknessM", 0.0015),
                f.number("tipTaper", 0.4),
                f.number("skinThicknessM", 0.0006),
                f.number("ribSpacingM", 0.4),
                f.number("ribThicknessM", 0.0006),
                f.number("supportedMassKg", 1000),
                f.number("loadFactor", 3.8),
                Rules.massOr(f),
                f.string("paintColor", ""),
                Rules.choice(f, "paintFinish", BodySettingsDesign.PaintFinish.class, BodySettingsDesign.PaintFinish.STANDARD),
                Sticker.list(f, "stickers"));
    }
}

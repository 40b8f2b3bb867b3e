/*
 * Holds the editable settings of a chassis frame, checks them, writes them to a parameter map and
 * reads them back. `shows` tells an editor which parameters apply to the chosen kind, and
 * `spacingAt` gives the rail spacing at a point along the frame. `read` resolves the kind first
 * and builds that kind's defaults, and any field that is absent takes its value from those
 * defaults. `check` gathers issues into a list instead of throwing. Its rail-wall range comparison
 * runs only after every other rule has passed.
 */
package dev.mcmod.hdfv.part.chassis;

import dev.mcmod.aerocore.api.frame.Section;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineComponent;
import dev.mcmod.hdfv.part.engine.EngineMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Editable chassis frame settings, in metres. The shape is a backbone, a ladder of
 * two rails whose spacing varies along the frame, or a space frame of round tubes.
 */
public record ChassisSettingsDesign(
        String name,
        Kind kind,
        EngineMaterial material,
        double lengthM,
        /** Rail spacing at the end of the frame where x equals the length. */
        double railSpacingM,
        /** Rail spacing at x = 0. */
        double railSpacingRearM,
        RailSection railSection,
        double railHeightM,
        double railWidthM,
        double railWallM,
        /** How far the frame kicks up. */
        double kickUpM,
        /** Where the kick-up starts along the frame. */
        double kickUpX,
        Joint joint,
        double tubeDiameterM,
        double tubeWallM,
        double designGrossKg,
        String paintColor,
        /** Rise of the gooseneck; 0 leaves the ladder deck flat. */
        double neckM,
        /** Where the gooseneck starts along the frame. */
        double neckX
) implements EngineComponent, RecordEditor.Shown {
    public static final String TYPE = "hdfv:chassis_frame";

    @Override
    public boolean shows(String parameter) {
        // Parameters that do not apply to the current kind are hidden. Any name not listed here,
        // including unknown ones, is shown.
        return switch (parameter) {
            // A backbone has a single spacing.
            case "railSpacingRearM" -> kind != Kind.BACKBONE;
            // Only the ladder has a kick-up and a gooseneck.
            case "kickUpM", "kickUpX", "neckM", "neckX" -> kind == Kind.LADDER;
            // A space frame is round tubes, not a rolled rail.
            case "railSection", "railHeightM", "railWidthM", "railWallM" -> kind != Kind.SPACE_FRAME;
            case "tubeDiameterM", "tubeWallM" -> kind == Kind.SPACE_FRAME;
            default -> true;
        };
    }

    public enum Kind { LADDER, BACKBONE, SPACE_FRAME }

    /**
     * Cross-section shapes for the rails.
     */
    public enum RailSection {
        CHANNEL, BOX, RECT_TUBE, ROUND_TUBE, I_BEAM;

        /**
         * The argument order differs between the factories. `box` and `rectTube` take the width
         * first. `ROUND_TUBE` uses `heightM` as its diameter and ignores `widthM`. `BOX` and
         * `I_BEAM` pass `wallM` twice.
         */
        public Section section(double heightM, double widthM, double wallM) {
            return switch (this) {
                case CHANNEL -> Section.channel(heightM, widthM, wallM);
                case BOX -> Section.box(widthM, heightM, wallM, wallM);
                case RECT_TUBE -> Section.rectTube(widthM, heightM, wallM);
                case ROUND_TUBE -> Section.roundTube(heightM, wallM);
                case I_BEAM -> Section.iBeam(heightM, widthM, wallM, wallM);
            };
        }

        /** Whether the section is closed rather than open. */
        public boolean closed() {
            // `CHANNEL` and `I_BEAM` are the only open sections.
            return this == BOX || this == RECT_TUBE || this == ROUND_TUBE;
        }
    }

    public enum Joint {
        WELDED(1.0), RIVETED(0.7), BOLTED(0.5);

        public final double factor;

        Joint(double factor) {
            this.factor = factor;
        }
    }

    /**
     * Only the reference fields are guarded here. Numeric values are not limited, so a record can
     * hold out-of-range numbers until `check` reports them. A null `paintColor` becomes "", so
     * `parameters()` never writes null for it.
     */
    public ChassisSettingsDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(material, "material");
        Objects.requireNonNull(railSection, "railSection");
        Objects.requireNonNull(joint, "joint");
        paintColor = paintColor == null ? "" : paintColor;
    }

    /**
     * The frame without a gooseneck.
     */
    public ChassisSettingsDesign(String name, Kind kind, EngineMaterial material, double lengthM, double railSpacingM,
                                 double railSpacingRearM, RailSection railSection, double railHeightM, double railWidthM,
                                 double railWallM, double kickUpM, double kickUpX, Joint joint, double tubeDiameterM,
                                 double tubeWallM, double designGrossKg, String paintColor) {
        // Passes 0 for both `neckM` and `neckX`, which gives a flat ladder deck. Every preset in
        // `defaults` is built through this constructor.
        this(name, kind, material, lengthM, railSpacingM, railSpacingRearM, railSection, railHeightM, railWidthM,
                railWallM, kickUpM, kickUpX, joint, tubeDiameterM, tubeWallM, designGrossKg, paintColor, 0, 0);
    }

    @Override
    public String type() {
        return TYPE;
    }

    /**
     * One side rail's section.
     */
    public Section rails() {
        // Used for ladder and backbone frames. A space frame builds its members from `tubes()`
        // instead.
        return railSection.section(railHeightM, railWidthM, railWallM);
    }

    /**
     * Space-frame tube section.
     */
    public Section tubes() {
        return Section.roundTube(tubeDiameterM, tubeWallM);
    }

    /**
     * Rail spacing at longitudinal position x.
     */
    public double spacingAt(double x) {
        // The clamp makes positions before 0 or past `lengthM` use the end spacings. With the
        // ladder defaults (length 4.8, rear 1.00, front 0.90), x = 2.4 gives t = 0.5 and a spacing
        // of 1.00 + 0.5 × (0.90 − 1.00) = 0.95. `check` requires `lengthM` of at least 1, so that
        // the division is meaningful.
        double t = Math.clamp(x / lengthM, 0, 1);
        // A backbone ignores x and the rear spacing entirely.
        return kind == Kind.BACKBONE ? railSpacingM : railSpacingRearM + t * (railSpacingM - railSpacingRearM);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // The test is written as a negated range so that NaN fails too, because every comparison
        // with NaN is false. The same form is used in the checks below.
        if (!(lengthM >= 1 && lengthM <= 20)) {
            issues.add(DesignIssue.invalid("lengthM", "A frame is 1 to 20 m long"));
        }
        // Each spacing that is out of range adds its own issue under its own parameter name. Both
        // spacings are checked even for a backbone, whose rear spacing `shows` hides.
        for (String p : List.of("railSpacingM", "railSpacingRearM")) {
            double v = p.equals("railSpacingM") ? railSpacingM : railSpacingRearM;
            if (!(v >= 0.2 && v <= 3)) {
                issues.add(DesignIssue.invalid(p, "The rails stand 0.2 to 3 m apart"));
            }
        }
        if (kind != Kind.SPACE_FRAME) {
            Rules.positive(issues, "railHeightM", railHeightM);
            Rules.positive(issues, "railWidthM", railWidthM);
            // The wall must stay under half the smaller side. With the ladder default of 0.160 ×
            // 0.070, the limit is 0.035, so a 0.004 wall passes.
            if (!(railWallM > 0 && railWallM < 0.5 * Math.min(railHeightM, railWidthM))) {
                issues.add(DesignIssue.invalid("railWallM", "The wall is thinner than half the section"));
            }
        } else {
            Rules.positive(issues, "tubeDiameterM", tubeDiameterM);
            if (!(tubeWallM > 0 && tubeWallM < 0.5 * tubeDiameterM)) {
                issues.add(DesignIssue.invalid("tubeWallM", "The wall is thinner than half the tube"));
            }
        }
        // The kick-up and gooseneck limits apply only to ladders, which matches what `shows`
        // exposes.
        if (kind == Kind.LADDER) {
            if (!(kickUpM >= 0 && kickUpM <= 1)) {
                issues.add(DesignIssue.invalid("kickUpM", "A kick-up rises 0 to 1 m"));
            }
            if (!(kickUpX >= 0 && kickUpX <= lengthM)) {
                issues.add(DesignIssue.invalid("kickUpX", "The kick-up is along the frame"));
            }
            if (!(neckM >= 0 && neckM <= 1.5)) {
                issues.add(DesignIssue.invalid("neckM", "A gooseneck rises 0 to 1.5 m"));
            }
            // `neckX` matters only when there is a rise. With a 4.8 m frame it must lie between 0
            // and 4.3.
            if (neckM > 0 && !(neckX >= 0 && neckX <= lengthM - 0.5)) {
                issues.add(DesignIssue.invalid("neckX", "The gooseneck starts on the frame, 0.5 m short of its front or more"));
            }
        }
        if (!(designGrossKg > 0)) {
            issues.add(DesignIssue.invalid("designGrossKg", "The gross mass is positive"));
        }
        // Only once the design is otherwise valid: compare the rail wall with the usual 2-12 mm.
        if (issues.isEmpty() && kind != Kind.SPACE_FRAME) {
            DesignIssue.range(issues, "railWallM", railWallM, 0.002, 0.012,
                    "pressed and fabricated frame rails (cars 2-4 mm, trucks 6-10 mm)");
        }
        return issues;
    }

    @Override
    public double massKg() {
        return 0;
    }

    @Override
    public java.util.Map<String, Object> parameters() {
        // Enum values are written as lowercase names and the material is written through its own
        // JSON form. The neck fields are added only when `neckM` is nonzero. For a flat frame,
        // `neckX` is therefore dropped, and `read` restores both fields as 0.
        var o = Fields.object(
                "kind", lower(kind), "lengthM", lengthM,
                "railSpacingM", railSpacingM, "railSpacingRearM", railSpacingRearM,
                "railSection", lower(railSection), "railHeightM", railHeightM,
                "railWidthM", railWidthM, "railWallM", railWallM,
                "kickUpM", kickUpM, "kickUpX", kickUpX, "joint", lower(joint),
                "tubeDiameterM", tubeDiameterM, "tubeWallM", tubeWallM,
                "designGrossKg", designGrossKg, "paintColor", paintColor);
        o.put("material", material.toJson());
        if (neckM != 0) {
            o.put("neckM", neckM);
            o.put("neckX", neckX);
        }
        return o;
    }

    private static String lower(Enum<?> e) {
        return e.name().toLowerCase(Locale.ROOT);
    }

    static ChassisSettingsDesign read(String name, Fields f) {
        // The kind is read first and defaults to `LADDER`, so that every other absent field falls
        // back to that kind's preset. The name comes from the argument, not from the preset.
        var d = defaults(Rules.choice(f, "kind", Kind.class, Kind.LADDER));
        return new ChassisSettingsDesign(name, d.kind,
                Rules.material(f, "material", d.material),
                f.number("lengthM", d.lengthM),
                f.number("railSpacingM", d.railSpacingM),
                f.number("railSpacingRearM", d.railSpacingRearM),
                Rules.choice(f, "railSection", RailSection.class, d.railSection),
                f.number("railHeightM", d.railHeightM),
                f.number("railWidthM", d.railWidthM),
                f.number("railWallM", d.railWallM),
                f.number("kickUpM", d.kickUpM),
                f.number("kickUpX", d.kickUpX),
                Rules.choice(f, "joint", Joint.class, d.joint),
                f.number("tubeDiameterM", d.tubeDiameterM),
                f.number("tubeWallM", d.tubeWallM),
                f.number("designGrossKg", d.designGrossKg),
                f.string("paintColor", ""),
                // Absent means no gooseneck: a flat deck.
                f.number("neckM", 0),
                f.number("neckX", 0));
    }

    /**
     * The default frame of the given kind.
     */
    public static ChassisSettingsDesign defaults(Kind kind) {
        // Every preset is named "frame" and has no gooseneck. The ladder is wider at the rear
        // (1.00) than at the front (0.90). The space-frame preset also fills its rail fields with
        // the tube dimensions.
        return switch (kind) {
            case LADDER -> new ChassisSettingsDesign("frame", kind, EngineMaterial.STEEL_1045,
                    4.80, 0.90, 1.00, RailSection.BOX, 0.160, 0.070, 0.004,
                    0.120, 1.600, Joint.WELDED, 0.038, 0.0016, 2_200, "");
            case BACKBONE -> new ChassisSettingsDesign("frame", kind, EngineMaterial.STEEL_1045,
                    3.80, 1.10, 1.10, RailSection.BOX, 0.200, 0.160, 0.003,
                    0, 0, Joint.WELDED, 0.038, 0.0016, 1_100, "");
            case SPACE_FRAME -> new ChassisSettingsDesign("frame", kind, EngineMaterial.STEEL_4340,
                    4.00, 1.20, 1.20, RailSection.ROUND_TUBE, 0.038, 0.038, 0.0016,
                    0, 0, Joint.WELDED, 0.038, 0.0016, 900, "");
        };
    }
}

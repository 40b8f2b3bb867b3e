package dev.mcmod.hdfv.part.wheel;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.wheel.Tyre;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.look.Lettering;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The editable description of one tyre, turned into a physical {@link Tyre} by {@link #tyre()}.
 * {@link #check()} reports out-of-range fields as named issues: hard limits first, then realism
 * bands that depend on the construction.
 *
 * <p>The rim is given in inches, the section width in metres.
 */
public record TyreDesign(
        String name,
        Tyre.Construction construction,
        double sectionWidthM,
        double aspectRatio,
        double rimDiameterIn,
        double pressurePa, //inflation
        double ratedPressurePa,
        Tyre.Tread tread,
        double compoundGrip,
        String sideText, //raised lettering on the sidewall, "" none
        String sideTextColor) //#RRGGBB, or ""

                             implements EngineComponent, RecordEditor.Shown {

    public TyreDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(construction, "construction");
        Objects.requireNonNull(tread, "tread");
        // Null lettering and colour become "", so shows(), check() and parameters() can call
        // isEmpty() and equals() on them without null checks.
        sideText = sideText == null ? "" : sideText;
        sideTextColor = sideTextColor == null ? "" : sideTextColor;
    }

    public TyreDesign(String name, Tyre.Construction construction, double sectionWidthM, double aspectRatio,
                      double rimDiameterIn, double pressurePa, double ratedPressurePa,
                      Tyre.Tread tread, double compoundGrip) {
        this(name, construction, sectionWidthM, aspectRatio, rimDiameterIn, pressurePa, ratedPressurePa,
                tread, compoundGrip, "", "");
    }

    public static final String TYPE = "hdfv:tyre";

    public static final double INCH = 0.0254;

    /**
     * The lettering colour is shown only on a tyre that carries lettering.
     */
    @Override
    public boolean shows(String parameter) {
        // Every parameter other than sideTextColor is always shown.
        return !parameter.equals("sideTextColor") || !sideText.isEmpty();
    }

    @Override
    public String type() {
        return TYPE;
    }

    /**
     * The rim diameter in metres.
     */
    public double rimDiameterM() {
        // For example, 16 in × 0.0254 = 0.4064 m.
        return rimDiameterIn * INCH;
    }

    /**
     * The physical tyre's specification.
     */
    public Tyre.Spec spec() {
        return new Tyre.Spec(construction, sectionWidthM, aspectRatio, rimDiameterM(),
                pressurePa, ratedPressurePa, tread, compoundGrip);
    }

    /**
     * Builds the physical part.
     */
    public Tyre tyre() {
        return new Tyre(spec());
    }

    /**
     * Hard limits first; the rated-pressure and realism checks run only when those pass.
     */
    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();

        // Hard limits: any modelable tyre.
        if (!(sectionWidthM > 0.02) || !(sectionWidthM < 2.0)) {
            issues.add(DesignIssue.invalid("sectionWidthM", "The section width must be 20 mm to 2 m"));
        }
        if (!(aspectRatio > 0.15) || !(aspectRatio <= 1.5)) {
            issues.add(DesignIssue.invalid("aspectRatio", "The aspect ratio must be 0.15 to 1.5"));
        }
        if (!(rimDiameterIn > 2) || !(rimDiameterIn < 118)) {
            issues.add(DesignIssue.invalid("rimDiameterIn", "The rim must be 2 to 118 in"));
        }
        if (!(pressurePa > 10_000) || !(pressurePa < 3_000_000)) {
            issues.add(DesignIssue.invalid("pressurePa", "The pressure must be 10 kPa to 3 MPa"));
        }
        if (!(ratedPressurePa > 10_000) || !(ratedPressurePa < 3_000_000)) {
            issues.add(DesignIssue.invalid("ratedPressurePa", "The rated pressure must be 10 kPa to 3 MPa"));
        }
        if (!(compoundGrip > 0.3) || !(compoundGrip < 2.0)) {
            issues.add(DesignIssue.invalid("compoundGrip", "The compound's grip must be 0.3 to 2"));
        }
        // The text must already be in the form Lettering.clean returns, so any text that clean
        // would change is reported.
        if (!sideText.equals(Lettering.clean(sideText))) {
            issues.add(DesignIssue.invalid("sideText", "Letters A-Z, digits, hyphens and spaces, 10 at most"));
        }
        if (!RecordEditor.isColor(sideTextColor, true)) {
            issues.add(DesignIssue.invalid("sideTextColor", "A colour is #RRGGBB, or blank"));
        }
        // Returning here keeps the pressure comparison and the bands below from adding more issues
        // about values already reported as out of range.
        if (!issues.isEmpty()) {
            return issues;
        }

        // A tyre may not be inflated above its rated pressure.
        if (pressurePa > ratedPressurePa * 1.0001) {
            issues.add(DesignIssue.invalid("pressurePa", "Inflated above the tyre's rated pressure"));
        }

        // Realism bands by construction.
        if (construction == Tyre.Construction.AIRCRAFT) {
            DesignIssue.range(issues, "pressurePa", pressurePa, 150_000, 1_600_000,
                    "aircraft tyres (Goodyear aircraft tire data book: 6.00-6 at 200-300 kPa to airliners near 1.5 MPa)");
        } else {
            DesignIssue.range(issues, "pressurePa", pressurePa, 120_000, 450_000,
                    "road tyres (passenger 180-300 kPa, light truck up to 450 kPa)");
            DesignIssue.range(issues, "aspectRatio", aspectRatio, 0.25, 0.85,
                    "road tyre series /25 to /85");
        }
        return issues;
    }

    /**
     * The tyre's mass, or 0 when it cannot be modelled.
     */
    @Override
    public double massKg() {
        // Any IllegalArgumentException from building the Tyre gives 0, so a design with issues can
        // still be weighed. Other exceptions propagate.
        try {
            return tyre().massKg();
        } catch (IllegalArgumentException unmodelable) {
            return 0;
        }
    }

    /**
     * The stored fields; the lettering and its colour only when set.
     */
    @Override
    public Map<String, Object> parameters() {
        Map<String, Object> m = Fields.object(
                "construction", construction.name().toLowerCase(),
                "sectionWidthM", sectionWidthM,
                "aspectRatio", aspectRatio,
                "rimDiameterIn", rimDiameterIn,
                "pressurePa", pressurePa,
                "ratedPressurePa", ratedPressurePa,
                "tread", tread.name().toLowerCase(),
                "compoundGrip", compoundGrip
        );
        // Empty lettering keys are left out. read() defaults them back to "", so a design written
        // and read back compares equal.
        if (!sideText.isEmpty()) {
            m.put("sideText", sideText);
        }
        if (!sideTextColor.isEmpty()) {
            m.put("sideTextColor", sideTextColor);
        }
        return m;
    }

    /**
     * Reads a tyre, defaulting any missing field.
     */
    public static TyreDesign read(String name, Fields f) {
        // With every field missing, this gives a radial road tyre of 205 mm, series /55, 16 in, at
        // 230 kPa against a 300 kPa rating. That tyre passes every check.
        return new TyreDesign(name,
                EngineComponent.Rules.choice(f, "construction", Tyre.Construction.class,
                        Tyre.Construction.RADIAL),
                f.number("sectionWidthM", 0.205),
                f.number("aspectRatio", 0.55),
                f.number("rimDiameterIn", 16),
                f.number("pressurePa", 230_000),
                f.number("ratedPressurePa", 300_000),
                EngineComponent.Rules.choice(f, "tread", Tyre.Tread.class,
                        Tyre.Tread.ROAD),
                f.number("compoundGrip", 1.0),
                f.string("sideText", ""),
                f.string("sideTextColor", ""));
    }
}

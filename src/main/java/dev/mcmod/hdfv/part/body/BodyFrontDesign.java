/*
 * Describes the look of a vehicle body's front (grille, headlamps, bumper, intake, fog lamps and
 * hood bulge), where an AUTO enum value, a NaN size, a zero slat count or a blank colour matches
 * the AUTO constant. shows() hides the size and colour settings of a feature set to NONE. check()
 * tests only the values that are set. parameters() writes only what differs from AUTO, and read()
 * falls back to AUTO's values, so omitted keys come back as automatic. The part has no mass.
 */
package dev.mcmod.hdfv.part.body;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The body's front: grille, headlamps, bumper, intake, fog lamps and the
 * hood bulge. NaN sizes and blank colours leave the choice to the defaults.
 */
public record BodyFrontDesign(String name, BodyFrontDesign.Grille grille, double grilleWidth, double grilleHeight,
                              int grilleSlats, String grilleColor, boolean emblem,
                              BodyFrontDesign.Headlamps headlamps, double lampWidth, double lampHeight, double lampWrapM,
                              BodyFrontDesign.Bumper bumper, double bumperHeight, double bumperOutM, String bumperColor,
                              BodyFrontDesign.Intake intake, double intakeHeightM, BodyFrontDesign.Fog fog,
                              double bulgeM) implements
        EngineComponent, RecordEditor.Shown, RecordEditor.BlankIsAuto {

    public static final String TYPE = "hdfv:body_front";

    /**
     * PAGE names the AUTO design, and auto() compares under this name.
     */
    public static final String PAGE = "front";

    /**
     * In each enum, AUTO means no choice is made; NONE switches the feature off, and shows() then
     * hides its settings.
     */
    public enum Grille { AUTO, NONE, SLATS, MESH, FULL_WIDTH, SPLIT, PANEL }

    public enum Headlamps { AUTO, NONE, WRAP, SQUARE, ROUND, TWIN_ROUND }

    public enum Bumper { AUTO, NONE, BODY, BLACK, CHROME, STEP }

    public enum Intake { AUTO, NONE, SLOT, WIDE, MESH }

    public enum Fog { AUTO, NONE, ROUND, SQUARE }

    /** Every choice left to the defaults. */
    public static final BodyFrontDesign AUTO = new BodyFrontDesign(PAGE,
            Grille.AUTO, Double.NaN, Double.NaN, 0, "", true,
            Headlamps.AUTO, Double.NaN, Double.NaN, Double.NaN,
            Bumper.AUTO, Double.NaN, Double.NaN, "",
            Intake.AUTO, Double.NaN,
            Fog.AUTO, 0);

    /**
     * Null colours become blank and a NaN bulge becomes 0, so parameters() can call isEmpty() and
     * compare bulgeM without a null or NaN case. NaN in the other sizes is kept, because there it
     * marks an automatic value.
     */
    public BodyFrontDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(grille, "grille");
        Objects.requireNonNull(headlamps, "headlamps");
        Objects.requireNonNull(bumper, "bumper");
        Objects.requireNonNull(intake, "intake");
        Objects.requireNonNull(fog, "fog");
        if (grilleColor == null) grilleColor = "";
        if (bumperColor == null) bumperColor = "";
        if (Double.isNaN(bulgeM)) bulgeM = 0;
    }

    @Override
    public String type() { return TYPE; }

    /**
     * Renaming to PAGE first lets a design under any name count as automatic. Record equality
     * compares doubles as Double.compare does, so AUTO's NaN sizes match NaN sizes here.
     */
    public boolean auto() { return withName(PAGE).equals(AUTO); }

    private BodyFrontDesign withName(String newName) {
        return new BodyFrontDesign(newName,
                grille, grilleWidth, grilleHeight, grilleSlats, grilleColor, emblem,
                headlamps, lampWidth, lampHeight, lampWrapM,
                bumper, bumperHeight, bumperOutM, bumperColor,
                intake, intakeHeightM,
                fog, bulgeM);
    }

    @Override
    public boolean shows(String parameter) {
        // A parameter not listed, including an unknown name, is always shown. lampWrapM stays
        // visible under AUTO headlamps as well as WRAP.
        return switch (parameter) {
            case "grilleWidth", "grilleHeight", "grilleSlats", "grilleColor", "emblem"
                    -> grille != Grille.NONE;
            case "lampWidth", "lampHeight" -> headlamps != Headlamps.NONE;
            case "lampWrapM" -> headlamps == Headlamps.WRAP || headlamps == Headlamps.AUTO;
            case "bumperHeight", "bumperOutM", "bumperColor" -> bumper != Bumper.NONE;
            case "intakeHeightM" -> intake != Intake.NONE;
            default -> true;
        };
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // Each one-element row names a field that holds a share. share() maps the name to its
        // value, and a NaN value means automatic, so it is skipped.
        for (String[] s : new String[][]{
                {"grilleWidth"}, {"grilleHeight"}, {"lampWidth"}, {"lampHeight"}, {"bumperHeight"}
        }) {
            double v = share(s[0]);
            // A share must lie above 0 and at most 1: 0.5 passes, while 0 and 1.2 are reported.
            if (!Double.isNaN(v) && !(v > 0 && v <= 1))
                issues.add(DesignIssue.invalid(s[0], "A share is more than 0 and at most 1, or blank"));
        }
        // Each row pairs a metre field with its upper bound as text, which serves both the test
        // and the message. For bumperOutM 0.35 the message reads "bumperOutM is 0 to 0.3 m, or
        // blank".
        for (String[] s : new String[][]{
                {"lampWrapM", "0.6"}, {"bumperOutM", "0.3"}, {"intakeHeightM", "0.6"}, {"bulgeM", "0.15"}
        }) {
            double v = metres(s[0]);
            double max = Double.parseDouble(s[1]);
            if (!Double.isNaN(v) && !(v >= 0 && v <= max))
                issues.add(DesignIssue.invalid(s[0], s[0] + " is 0 to " + s[1] + " m, or blank"));
        }
        // Zero slats is AUTO's value and also the lower bound given here.
        Rules.count(issues, "grilleSlats", grilleSlats, 0, 16);
        if (!RecordEditor.isColor(grilleColor, true))
            issues.add(DesignIssue.invalid("grilleColor", "A colour is #RRGGBB, or blank"));
        if (!RecordEditor.isColor(bumperColor, true))
            issues.add(DesignIssue.invalid("bumperColor", "A colour is #RRGGBB, or blank"));
        return issues;
    }

    /**
     * Only the five names from the loop above reach here. Any other name falls to bumperHeight, so
     * a new share field needs both a loop row and a case.
     */
    private double share(String key) {
        return switch (key) {
            case "grilleWidth" -> grilleWidth;
            case "grilleHeight" -> grilleHeight;
            case "lampWidth" -> lampWidth;
            case "lampHeight" -> lampHeight;
            default -> bumperHeight;
        };
    }

    /**
     * As in share(), any unlisted name returns bulgeM. The constructor keeps bulgeM free of NaN,
     * so the bulge is always tested.
     */
    private double metres(String key) {
        return switch (key) {
            case "lampWrapM" -> lampWrapM;
            case "bumperOutM" -> bumperOutM;
            case "intakeHeightM" -> intakeHeightM;
            default -> bulgeM;
        };
    }

    /**
     * The front only shapes the look and adds no mass.
     */
    @Override
    public double massKg() { return 0; }

    @Override
    public Map<String, Object> parameters() {
        // Only what differs from AUTO is written.
        Map<String, Object> m = new LinkedHashMap<>();
        // Enum names are lower-cased with Locale.ROOT, so the written text does not vary with the
        // default locale.
        if (grille != Grille.AUTO) m.put("grille", grille.name().toLowerCase(Locale.ROOT));
        if (!Double.isNaN(grilleWidth)) m.put("grilleWidth", grilleWidth);
        if (!Double.isNaN(grilleHeight)) m.put("grilleHeight", grilleHeight);
        if (grilleSlats != 0) m.put("grilleSlats", grilleSlats);
        if (!grilleColor.isEmpty()) m.put("grilleColor", grilleColor);
        // emblem is true in AUTO, so only false is written.
        if (!emblem) m.put("emblem", false);
        if (headlamps != Headlamps.AUTO) m.put("headlamps", headlamps.name().toLowerCase(Locale.ROOT));
        if (!Double.isNaN(lampWidth)) m.put("lampWidth", lampWidth);
        if (!Double.isNaN(lampHeight)) m.put("lampHeight", lampHeight);
        if (!Double.isNaN(lampWrapM)) m.put("lampWrapM", lampWrapM);
        if (bumper != Bumper.AUTO) m.put("bumper", bumper.name().toLowerCase(Locale.ROOT));
        if (!Double.isNaN(bumperHeight)) m.put("bumperHeight", bumperHeight);
        if (!Double.isNaN(bumperOutM)) m.put("bumperOutM", bumperOutM);
        if (!bumperColor.isEmpty()) m.put("bumperColor", bumperColor);
        if (intake != Intake.AUTO) m.put("intake", intake.name().toLowerCase(Locale.ROOT));
        if (!Double.isNaN(intakeHeightM)) m.put("intakeHeightM", intakeHeightM);
        if (fog != Fog.AUTO) m.put("fog", fog.name().toLowerCase(Locale.ROOT));
        // bulgeM is never NaN here, so 0 rather than NaN marks the automatic value.
        if (bulgeM != 0) m.put("bulgeM", bulgeM);
        return m;
    }

    static BodyFrontDesign read(String name, Fields f) {
        // Every fallback comes from AUTO, the same reference parameters() uses to leave values
        // out. A missing bulgeM therefore reads as 0.
        BodyFrontDesign d = AUTO;
        return new BodyFrontDesign(name,
                Rules.choice(f, "grille", Grille.class, d.grille),
                f.number("grilleWidth", d.grilleWidth),
                f.number("grilleHeight", d.grilleHeight),
                f.integer("grilleSlats", d.grilleSlats),
                f.string("grilleColor", d.grilleColor),
                f.bool("emblem", d.emblem),
                Rules.choice(f, "headlamps", Headlamps.class, d.headlamps),
                f.number("lampWidth", d.lampWidth),
                f.number("lampHeight", d.lampHeight),
                f.number("lampWrapM", d.lampWrapM),
                Rules.choice(f, "bumper", Bumper.class, d.bumper),
                f.number("bumperHeight", d.bumperHeight),
                f.number("bumperOutM", d.bumperOutM),
                f.string("bumperColor", d.bumperColor),
                Rules.choice(f, "intake", Intake.class, d.intake),
                f.number("intakeHeightM", d.intakeHeightM),
                Rules.choice(f, "fog", Fog.class, d.fog),
                f.number("bulgeM", d.bulgeM));
    }
}

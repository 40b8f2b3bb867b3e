package dev.mcmod.hdfv.part.body;

import dev.mcmod.aerocore.api.body.BodyStructure;
import dev.mcmod.aerocore.api.body.SectionShape;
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
import java.util.Set;

/**
 * One body module: a length of hull, fuselage or chassis. The aircraft, boat and car parts are
 * {@linkplain Kind kinds} of this one record: the shape is a {@link SectionShape} of a chosen family,
 * the structure a {@code BodyStructure.Module} of the chosen {@link BodyStructure.Build}.
 *
 * @param name a body-local name
 * @param kind the part the module models
 * @param lengthM fore-aft extent [m]
 * @param section the rear-end section family
 * @param widthM rear-end width [m]
 * @param heightM rear-end full depth [m]
 * @param bottomM rear-end bottom height [m]
 * @param upperExponent upper superellipse exponent (rounded)
 * @param lowerExponent lower superellipse exponent (rounded)
 * @param deadriseDeg deadrise [deg] (chined)
 * @param flareDeg flare [deg] (chined)
 * @param beltFraction belt line as a fraction of the height (cabin)
 * @param roofWidthRatio roof width as a fraction of the width (cabin)
 * @param cornerRadiusM top corner radius [m] (cabin)
 * @param fullness fullness, 0.25 to 4
 * @param stepM step height [m]; 0 no step
 * @param build the structural class
 * @param material the structural material
 * @param skinM skin thickness [m]
 * @param stringerShare stringer share
 * @param frameSpacingM frame spacing [m]
 * @param frameAreaM2 frame area [m^2]
 * @param stiffenerSpacingM stiffener spacing [m]
 * @param floorKgM2 floor mass [kg/m^2]
 * @param pressurePa design pressure differential [Pa]
 * @param seats seat count; 0 none
 * @param seatsAbreast seats per row
 * @param seatPitchM row pitch [m]
 * @param cargoM3 cargo volume [m^3]
 * @param fuelM3 fuel volume [m^3]
 * @param doors door count
 * @param doorWidthM each door [m]
 * @param doorHeightM each door [m]
 * @param windowShare glazed share of each side, 0..0.6
 * @param open an open top
 * @param sillM open edge height [m]
 * @param wing wing attachment
 * @param mast a mast foot (boat)
 * @param paintColor body-local paint override, blank for the body's colour
 * @param engineBay an engine bay (car)
 * @param axle this module carries an axle
 * @param axleAt axle position along the module, 0 front end to 1 rear end
 */
public record BodyModuleDesign(
        String name,
        Kind kind,
        double lengthM,
        Section section,
        double widthM,
        double heightM,
        double bottomM,
        double upperExponent,
        double lowerExponent,
        double deadriseDeg,
        double flareDeg,
        double beltFraction,
        double roofWidthRatio,
        double cornerRadiusM,
        double fullness,
        double stepM,
        BodyStructure.Build build,
        EngineMaterial material,
        double skinM,
        double stringerShare,
        double frameSpacingM,
        double frameAreaM2,
        double stiffenerSpacingM,
        double floorKgM2,
        double pressurePa,
        int seats,
        int seatsAbreast,
        double seatPitchM,
        double cargoM3,
        double fuelM3,
        int doors,
        double doorWidthM,
        double doorHeightM,
        double windowShare,
        boolean open,
        double sillM,
        WingMount wing,
        boolean mast,
        String paintColor,
        boolean engineBay,
        boolean axle,
        double axleAt)
        implements EngineComponent, RecordEditor.Shown
{
    public static final String TYPE = "hdfv:body_module";

    /** The modelled part. */
    public enum Kind
    {
        // Aircraft
        NOSE(Family.AIRCRAFT),
        COCKPIT(Family.AIRCRAFT),
        CABIN(Family.AIRCRAFT),
        CARGO(Family.AIRCRAFT),
        TAIL_CONE(Family.AIRCRAFT),
        TAIL_BOOM(Family.AIRCRAFT),
        // Boat
        BOW(Family.BOAT),
        FOREBODY(Family.BOAT),
        STEP(Family.BOAT),
        AFTERBODY(Family.BOAT),
        STERN(Family.BOAT),
        // Car
        HOOD(Family.CAR),
        PASSENGER_CELL(Family.CAR),
        TRUNK(Family.CAR),
        CAB_OVER(Family.CAR),
        DECK(Family.CAR);

        public final Family family;
        Kind(Family family)
        {
            this.family = family;
        }
    }

    /** The vehicle family a kind belongs to. */
    public enum Family
    {
        AIRCRAFT, BOAT, CAR
    }

    /** The cross-section family. */
    public enum Section
    {
        ROUNDED, CHINED, CABIN
    }

    /** How a wing attaches to the module (aircraft). */
    public enum WingMount
    {
        NONE, LOW, MID, HIGH
    }

    public BodyModuleDesign
    {
        // These are required so that rear(), structure(), lower() and the switches here can
        // dereference them.
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(section, "section");
        Objects.requireNonNull(build, "build");
        Objects.requireNonNull(material, "material");
        Objects.requireNonNull(wing, "wing");
        // Null is stored as blank, meaning the body's colour. This way parameters() and the colour
        // check never see null.
        if (paintColor == null) paintColor = "";
    }

    @Override
    public String type()
    {
        return TYPE;
    }

    /**
     * The rear-end cross-section.
     *
     * @return the section shape
     */
    public SectionShape rear()
    {
        // Each Section value needs a case here. A new one must also be handled in shows() and
        // check().
        return switch (section)
        {
            case ROUNDED -> new SectionShape.Rounded(widthM, heightM, bottomM, upperExponent, lowerExponent);
            case CHINED -> new SectionShape.Chined(widthM, heightM, bottomM, deadriseDeg, flareDeg);
            case CABIN -> new SectionShape.Cabin(widthM, heightM, bottomM, beltFraction, roofWidthRatio, cornerRadiusM);
        };
    }

    /**
     * The module's structural description.
     *
     * @return the structure
     */
    public BodyStructure.Module structure()
    {
        return new BodyStructure.Module(build, material.densityKgPerM3(), material.yieldPa(),
                material.modulusPa(), skinM, stringerShare, frameSpacingM, frameAreaM2, floorKgM2,
                doors, doorWidthM, doorHeightM, windowShare, pressurePa);
    }

    /**
     * Seat rows at the pitch.
     *
     * @return the row count, 0 without seats
     */
    public int rows()
    {
        if (seats <= 0) return 0;
        // Ceiling division, so a partial row still counts as a row. For example, 7 seats at 2
        // abreast give (7 + 1) / 2 = 4 rows. Clamping the divisor to at least 1 keeps a zero or
        // negative seatsAbreast from dividing by zero; check() reports that value separately.
        return (seats + Math.max(seatsAbreast, 1) - 1) / Math.max(seatsAbreast, 1);
    }

    // === Editor ===

    @Override
    public boolean shows(String parameter)
    {
        return switch (parameter)
        {
            // Hiding a field affects only the editor. Hidden values are still stored and written
            // by parameters(), and check() skips only the ones tied to another section.
            case "upperExponent", "lowerExponent" -> section == Section.ROUNDED;
            case "deadriseDeg", "flareDeg" -> section == Section.CHINED;
            case "beltFraction", "roofWidthRatio", "cornerRadiusM" -> section == Section.CABIN;
            // The pressure field is hidden for a space frame, but check() still requires it to be
            // non-negative.
            case "pressurePa" -> build != BodyStructure.Build.SPACE_FRAME;
            case "seatsAbreast", "seatPitchM" -> seats > 0;
            case "doorWidthM", "doorHeightM" -> doors > 0;
            case "sillM" -> open;
            case "axleAt" -> axle;
            default -> true;
        };
    }

    @Override
    public List<DesignIssue> check()
    {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.positive(issues, "lengthM", lengthM);
        Rules.positive(issues, "widthM", widthM);
        Rules.positive(issues, "heightM", heightM);
        // The bottom may be zero or negative; only a finite value is required.
        if (!Double.isFinite(bottomM))
            issues.add(DesignIssue.invalid("bottomM", "The bottom must be a height"));
        // The range tests are written as negated comparisons, so a NaN fails them and is reported.
        // A plain "x < 1 || x > 20" would let NaN through. The same pattern runs through the whole
        // method. A bad lower exponent is also reported under "upperExponent".
        if (section == Section.ROUNDED
                && (!(upperExponent >= 1) || !(upperExponent <= 20) || !(lowerExponent >= 1) || !(lowerExponent <= 20)))
            issues.add(DesignIssue.invalid("upperExponent", "Section exponents are 1 to 20"));
        if (section == Section.CHINED)
        {
            if (!(deadriseDeg >= 0) || !(deadriseDeg < 60))
                issues.add(DesignIssue.invalid("deadriseDeg", "Deadrise must be 0 to 60 degrees"));
            if (!(flareDeg >= -30) || !(flareDeg <= 45))
                issues.add(DesignIssue.invalid("flareDeg", "Flare must be -30 to 45 degrees"));
        }
        if (section == Section.CABIN)
        {
            // The lower bounds are exclusive, so exactly 0.2 is rejected, although the messages
            // give 0.2 as the lower limit.
            if (!(beltFraction > 0.2) || !(beltFraction <= 1))
                issues.add(DesignIssue.invalid("beltFraction", "The belt line is 0.2 to 1 of the height"));
            if (!(roofWidthRatio > 0.2) || !(roofWidthRatio <= 1))
                issues.add(DesignIssue.invalid("roofWidthRatio", "The roof is 0.2 to 1 of the width"));
            Rules.nonnegative(issues, "cornerRadiusM", cornerRadiusM);
        }
        if (!(fullness >= 0.25) || !(fullness <= 4))
            issues.add(DesignIssue.invalid("fullness", "Fullness is 0.25 to 4"));
        Rules.nonnegative(issues, "stepM", stepM);
        // The step may be at most 30 % of the module's full depth. For example, 1.5 m allows 0.45
        // m.
        if (stepM > 0.3 * heightM)
            issues.add(DesignIssue.invalid("stepM", "A step is at most 30 % of the depth"));
        // Structure.
        Rules.positive(issues, "skinM", skinM);
        Rules.nonnegative(issues, "stringerShare", stringerShare);
        Rules.positive(issues, "frameSpacingM", frameSpacingM);
        Rules.nonnegative(issues, "frameAreaM2", frameAreaM2);
        Rules.positive(issues, "stiffenerSpacingM", stiffenerSpacingM);
        Rules.nonnegative(issues, "floorKgM2", floorKgM2);
        Rules.nonnegative(issues, "pressurePa", pressurePa);
        // Fit: seats and equipment against the module and the section.
        Rules.count(issues, "seats", seats, 0, 400);
        // The seat layout is checked only when there are seats. With no seats, seatsAbreast and
        // seatPitchM may hold anything, and the editor hides them too.
        if (seats > 0)
        {
            Rules.count(issues, "seatsAbreast", seatsAbreast, 1, 12);
            Rules.positive(issues, "seatPitchM", seatPitchM);
            // The 1e-9 tolerance lets an exact fit pass despite floating-point rounding. For
            // example, 3 rows at 0.8 m need 2.4 m, and that fits a 3.0 m module.
            if (rows() * seatPitchM > lengthM + 1e-9)
                issues.add(DesignIssue.invalid("seats", rows() + " rows at " + seatPitchM + " m need "
                        + rows() * seatPitchM + " m; the module is " + lengthM + " m"));
            // Each seat abreast is taken as 0.45 m of width, so 4 abreast need 1.8 m. This runs
            // even when seatsAbreast is outside 1 to 12, which then gives two issues.
            if (seatsAbreast * 0.45 > widthM)
                issues.add(DesignIssue.invalid("seatsAbreast", seatsAbreast + " seats abreast need "
                        + seatsAbreast * 0.45 + " m of width"));
        }
        Rules.nonnegative(issues, "cargoM3", cargoM3);
        Rules.nonnegative(issues, "fuelM3", fuelM3);
        Rules.count(issues, "doors", doors, 0, 8);
        // The door size is checked only when there are doors, matching the editor, which hides it
        // otherwise.
        if (doors > 0)
        {
            Rules.positive(issues, "doorWidthM", doorWidthM);
            Rules.positive(issues, "doorHeightM", doorHeightM);
            // Doors may sit on both sides, so their combined width may reach twice the length. For
            // example, 4 doors of 0.95 m (3.8 m) fit a 2.4 m module (4.8 m).
            if (doors * doorWidthM > 2 * lengthM)
                issues.add(DesignIssue.invalid("doors", "The doors do not fit along the module's sides"));
            if (doorHeightM > heightM)
                issues.add(DesignIssue.invalid("doorHeightM", "A door is higher than the module"));
        }
        if (!(windowShare >= 0) || !(windowShare <= 0.6))
            issues.add(DesignIssue.invalid("windowShare", "Windows are 0 to 60 % of the sides"));
        // The sill is checked only for an open top, and must lie between 0 and the module's own
        // depth.
        if (open && (!(sillM >= 0) || !(sillM <= heightM)))
            issues.add(DesignIssue.invalid("sillM", "The open edge is within the module's height"));
        if (!RecordEditor.isColor(paintColor, true))
            issues.add(DesignIssue.invalid("paintColor", "A colour is #RRGGBB, or blank for the body's main colour"));
        if (axle && (!(axleAt >= 0) || !(axleAt <= 1)))
            issues.add(DesignIssue.invalid("axleAt", "The axle is 0 (front end) to 1 (rear end) along the module"));
        return issues;
    }

    /** @return 0 */
    @Override
    public double massKg()
    {
        return 0;
    }

    @Override
    public Map<String, Object> parameters()
    {
        // The name is not written here; read() takes it from the caller. Enums are written in
        // lower case.
        Map<String, Object> m = Fields.object("kind", lower(kind), "lengthM", lengthM, "section", lower(section),
                "widthM", widthM, "heightM", heightM, "bottomM", bottomM,
                "upperExponent", upperExponent, "lowerExponent", lowerExponent,
                "deadriseDeg", deadriseDeg, "flareDeg", flareDeg,
                "beltFraction", beltFraction, "roofWidthRatio", roofWidthRatio, "cornerRadiusM", cornerRadiusM,
                "fullness", fullness, "stepM", stepM, "build", lower(build));
        m.put("material", material.toJson());
        m.putAll(Fields.object(
                "skinM", skinM, "stringerShare", stringerShare, "frameSpacingM", frameSpacingM,
                "frameAreaM2", frameAreaM2, "stiffenerSpacingM", stiffenerSpacingM, "floorKgM2", floorKgM2,
                "pressurePa", pressurePa,
                "seats", seats, "seatsAbreast", seatsAbreast, "seatPitchM", seatPitchM,
                "cargoM3", cargoM3, "fuelM3", fuelM3,
                "doors", doors, "doorWidthM", doorWidthM, "doorHeightM", doorHeightM,
                "windowShare", windowShare, "open", open, "sillM", sillM,
                "wing", lower(wing), "mast", mast, "paintColor", paintColor,
                "engineBay", engineBay, "axle", axle, "axleAt", axleAt));
        return m;
    }

    private static String lower(Enum<?> e)
    {
        // Locale.ROOT keeps the written names independent of the default locale. Under a Turkish
        // locale "CABIN" would lower to a dotless i and no longer match on reading.
        return e.name().toLowerCase(Locale.ROOT);
    }

    static BodyModuleDesign read(String name, Fields fields)
    {
        Kind kind = Rules.choice(fields, "kind", Kind.class, Kind.CABIN);
        // Missing fields fall back to the defaults of the read kind. With no preceding module
        // those use the generic family dimensions. A missing kind reads as CABIN.
        BodyModuleDesign def = defaults(kind, null);
        return new BodyModuleDesign(name, kind,
                fields.number("lengthM", def.lengthM),
                Rules.choice(fields, "section", Section.class, def.section),
                fields.number("widthM", def.widthM),
                fields.number("heightM", def.heightM),
                fields.number("bottomM", def.bottomM),
                fields.number("upperExponent", def.upperExponent),
                fields.number("lowerExponent", def.lowerExponent),
                fields.number("deadriseDeg", def.deadriseDeg),
                fields.number("flareDeg", def.flareDeg),
                fields.number("beltFraction", def.beltFraction),
                fields.number("roofWidthRatio", def.roofWidthRatio),
                fields.number("cornerRadiusM", def.cornerRadiusM),
                fields.number("fullness", def.fullness),
                fields.number("stepM", def.stepM),
                Rules.choice(fields, "build", BodyStructure.Build.class, def.build),
                Rules.material(fields, "material", def.material),
                fields.number("skinM", def.skinM),
                fields.number("stringerShare", def.stringerShare),
                fields.number("frameSpacingM", def.frameSpacingM),
                fields.number("frameAreaM2", def.frameAreaM2),
                fields.number("stiffenerSpacingM", def.stiffenerSpacingM),
                fields.number("floorKgM2", def.floorKgM2),
                fields.number("pressurePa", def.pressurePa),
                fields.integer("seats", def.seats),
                fields.integer("seatsAbreast", def.seatsAbreast),
                fields.number("seatPitchM", def.seatPitchM),
                fields.number("cargoM3", def.cargoM3),
                fields.number("fuelM3", def.fuelM3),
                fields.integer("doors", def.doors),
                fields.number("doorWidthM", def.doorWidthM),
                fields.number("doorHeightM", def.doorHeightM),
                fields.number("windowShare", def.windowShare),
                fields.bool("open", def.open),
                fields.number("sillM", def.sillM),
                Rules.choice(fields, "wing", WingMount.class, def.wing),
                fields.bool("mast", def.mast),
                fields.string("paintColor", ""),
                fields.bool("engineBay", def.engineBay),
                fields.bool("axle", def.axle),
                fields.number("axleAt", def.axleAt));
    }

    /** Kinds that carry a hull step. */
    static final Set<Kind> STEPPED = Set.of(Kind.STEP);

    /**
     * The kind's defaults: width, height and bottom follow the given module when present,
     * otherwise generic for the family.
     *
     * @param kind the part
     * @param after the module this one follows, or null
     * @return the defaults
     */
    public static BodyModuleDesign defaults(Kind kind, BodyModuleDesign after)
    {
        // Generic full width and depth by family, taken from the preceding module when present.
        double width = after != null ? after.widthM : switch (kind.family)
        {
            case AIRCRAFT -> 1.4;
            case BOAT -> 1.6;
            case CAR -> 1.8;
        };
        double height = after != null ? after.heightM : switch (kind.family)
        {
            case AIRCRAFT -> 1.5;
            case BOAT -> 0.9;
            case CAR -> 1.4;
        };
        // Car modules start 0.15 m above zero; aircraft and boat modules start at zero.
        double bottom = after != null ? after.bottomM : (kind.family == Family.CAR ? 0.15 : 0.0);
        String name = kind.name().toLowerCase(Locale.ROOT);
        EngineMaterial alu = EngineMaterial.ALUMINIUM_2024;
        EngineMaterial frp = EngineMaterial.GFRP;
        EngineMaterial steel = EngineMaterial.STEEL_1045;
        BodyStructure.Build semi = BodyStructure.Build.SEMI_MONOCOQUE;
        BodyStructure.Build mono = BodyStructure.Build.MONOCOQUE;
        // Arguments are positional and must follow the record's component order. Reordering or
        // inserting a component means changing every case below. These defaults are not checked
        // here. With a small preceding module some of them fail check(): a preceding depth of 1.2
        // m, for example, is lower than CABIN's 1.3 m door.
        return switch (kind)
        {
            // Aircraft: round sections.
            case NOSE -> new BodyModuleDesign(name, kind, 1.5, Section.ROUNDED, width, height, bottom,
                    2.5, 2.5, 20, 0, 0.55, 0.75, 0.10, 2.0, 0, semi, alu, 0.001, 0.3, 0.5, 0.00012, 0.50,
                    0, 0, 0, 2, 0.9, 0, 0, 0, 0.9, 1.1, 0, false, 0, WingMount.NONE, false, "", false, false, 0.5);
            // 2 seats abreast make 1 row of 0.9 m in a 2.0 m module. Two 0.9 m doors fit along 4.0
            // m of sides.
            case COCKPIT -> new BodyModuleDesign(name, kind, 2.0, Section.ROUNDED, width, height, bottom,
                    2.5, 2.5, 20, 0, 0.55, 0.75, 0.10, 1.0, 0, semi, alu, 0.001, 0.3, 0.5, 0.00012, 0.50,
                    10, 0, 2, 2, 0.9, 0, 0, 2, 0.9, 1.1, 0.3, false, 0, WingMount.NONE, false, "", false, false, 0.5);
            // 6 seats at 2 abreast make 3 rows; at 0.8 m pitch these need 2.4 m of the 3.0 m.
            case CABIN -> new BodyModuleDesign(name, kind, 3.0, Section.ROUNDED, width, height, bottom,
                    2.5, 2.5, 20, 0, 0.55, 0.75, 0.10, 1.0, 0, semi, alu, 0.001, 0.3, 0.5, 0.00012, 0.50,
                    12, 0, 6, 2, 0.8, 0, 0, 1, 1.2, 1.3, 0.15, false, 0, WingMount.NONE, false, "", false, false, 0.5);
            case CARGO -> new BodyModuleDesign(name, kind, 3.0, Section.ROUNDED, width, height, bottom,
                    3.0, 3.0, 20, 0, 0.55, 0.75, 0.10, 1.0, 0, semi, alu, 0.0012, 0.3, 0.5, 0.00015, 0.50,
                    20, 0, 0, 2, 0.8, 6.0, 0, 1, 1.6, 1.4, 0, false, 0, WingMount.NONE, false, "", false, false, 0.5);
            // The rear end is 25 % of the width and 30 % of the depth, with the bottom raised by
            // 55 % of the depth, so its top sits at 85 % of the depth. For example, 1.4 × 1.5 m at
            // bottom 0 gives 0.35 × 0.45 m at bottom 0.825 m, with the top at 1.275 m.
            case TAIL_CONE -> new BodyModuleDesign(name, kind, 3.5, Section.ROUNDED, 0.25 * width,
                    0.30 * height, bottom + 0.55 * height, 2.0, 2.0, 20, 0, 0.55, 0.75, 0.10, 1.3, 0,
                    semi, alu, 0.0008, 0.25, 0.5, 0.0001, 0.50, 0, 0, 0, 2, 0.8, 0, 0, 0, 0.8, 1.0, 0, false, 0, WingMount.NONE, false, "", false, false, 0.5);
            // A fixed 0.45 × 0.50 m section whatever precedes it. Its top sits 0.10 m below the
            // preceding top.
            case TAIL_BOOM -> new BodyModuleDesign(name, kind, 6.0, Section.ROUNDED, 0.45, 0.50,
                    bottom + height - 0.60, 2.0, 2.0, 20, 0, 0.55, 0.75, 0.10, 1.0, 0, mono, alu, 0.0012,
                    0.2, 0.6, 8e-5, 0.60, 0, 0, 0, 2, 0.8, 0, 0, 0, 0.8, 1.0, 0, false, 0, WingMount.NONE, false, "", false, false, 0.5);
            // Boat: chined sections.
            case BOW -> new BodyModuleDesign(name, kind, 1.5, Section.CHINED, width, height, bottom,
                    2.0, 2.0, 28, 8, 0.55, 0.75, 0.10, 2.0, 0, mono, frp, 0.006, 0.0, 0.5, 0.0, 0.50,
                    0, 0, 0, 2, 0.8, 0, 0, 0, 0.8, 1.0, 0, false, 0, WingMount.NONE, false, "", false, false, 0.5);
            case FOREBODY -> new BodyModuleDesign(name, kind, 2.5, Section.CHINED, width, height, bottom,
                    2.0, 2.0, 22, 6, 0.55, 0.75, 0.10, 1.0, 0, mono, frp, 0.006, 0.0, 0.5, 0.0, 0.50,
                    0, 0, 0, 2, 0.8, 0, 0, 0, 0.8, 1.0, 0, false, 0, WingMount.NONE, false, "", false, false, 0.5);
            // The bottom is raised by 4 % of the width and the depth is reduced by the same
            // amount, so the top line is unchanged and stepM equals the raise. For example, a 1.6
            // m width gives a 0.064 m step and a 0.836 m depth, within the 30 % step limit.
            case STEP -> new BodyModuleDesign(name, kind, 0.2, Section.CHINED, width, height - 0.04 * width,
                    bottom + 0.04 * width, 2.0, 2.0, 20, 6, 0.55, 0.75, 0.10, 1.0, 0.04 * width,
                    mono, frp, 0.006, 0.0, 0.5, 0.0, 0.50, 0, 0, 0, 2, 0.8, 0, 0, 0, 0.8, 1.0, 0, false, 0, WingMount.NONE, false, "", false, false, 0.5);
            // The bottom is raised by 8 % of the depth and the depth is reduced to match, keeping
            // the top line. The width narrows to 85 %.
            case AFTERBODY -> new BodyModuleDesign(name, kind, 2.5, Section.CHINED, 0.85 * width,
                    height - 0.08 * height, bottom + 0.08 * height, 2.0, 2.0, 18, 6, 0.55, 0.75, 0.10,
                    1.0, 0, mono, frp, 0.005, 0.0, 0.5, 0.0, 0.50, 0, 0, 0, 2, 0.8, 0, 0, 0, 0.8, 1.0, 0, false, 0, WingMount.NONE, false, "", false, false, 0.5);
            case STERN -> new BodyModuleDesign(name, kind, 0.8, Section.CHINED, width, height, bottom,
                    2.0, 2.0, 16, 6, 0.55, 0.75, 0.10, 1.0, 0, mono, frp, 0.006, 0.0, 0.5, 0.0, 0.50,
                    0, 0, 0, 2, 0.8, 0, 0, 0, 0.8, 1.0, 0, false, 0, WingMount.NONE, false, "", false, false, 0.5);
            // Car.
            case HOOD -> new BodyModuleDesign(name, kind, 1.1, Section.CABIN, width, 0.65 * height, bottom,
                    2.0, 2.0, 20, 0, 1.0, 0.9, 0.12, 2.0, 0, mono, steel, 0.0008, 0.2, 0.5, 0.0002, 0.50,
                    0, 0, 0, 2, 0.9, 0, 0.06, 0, 0.9, 1.1, 0, false, 0, WingMount.NONE, false, "", true, true, 0.7);
            // 4 seats make 2 rows of 0.95 m (1.9 m of 2.4 m). Four 0.95 m doors need 3.8 m of 4.8
            // m of sides.
            case PASSENGER_CELL -> new BodyModuleDesign(name, kind, 2.4, Section.CABIN, width, height,
                    bottom, 2.0, 2.0, 20, 0, 0.55, 0.75, 0.12, 1.0, 0, mono, steel, 0.0008, 0.2, 0.5, 0.0002, 0.50,
                    15, 0, 4, 2, 0.95, 0, 0, 4, 0.95, 1.05, 0.35, false, 0, WingMount.NONE, false, "", false, false, 0.5);
            case TRUNK -> new BodyModuleDesign(name, kind, 1.0, Section.CABIN, width, 0.75 * height,
                    bottom, 2.0, 2.0, 20, 0, 0.75, 0.85, 0.12, 1.0, 0, mono, steel, 0.0008, 0.2, 0.5, 0.0002, 0.50,
                    10, 0, 0, 2, 0.9, 0.45, 0, 0, 0.9, 1.0, 0, false, 0, WingMount.NONE, false, "", false, true, 0.3);
            // At least 2.45 m wide and 2.60 m deep, whatever precedes it. Its 1.35 m doors
            // therefore fit in depth.
            case CAB_OVER -> new BodyModuleDesign(name, kind, 2.25, Section.CABIN,
                    Math.max(width, 2.45), Math.max(height, 2.60), bottom, 2.0, 2.0, 20, 0, 0.42, 0.94,
                    0.15, 1.0, 0, mono, steel, 0.0012, 0.2, 0.5, 0.0002, 0.50, 15, 0, 2, 2, 0.9, 0, 0, 2, 1.0, 1.35, 0.3, false, 0, WingMount.NONE, false, "", false, true, 0.32);
            // A flat 0.25 m deep section, at least 2.5 m wide.
            case DECK -> new BodyModuleDesign(name, kind, 3.0, Section.CABIN, Math.max(width, 2.5),
                    0.25, bottom, 2.0, 2.0, 20, 0, 1.0, 1.0, 0.02, 1.0, 0, mono, steel, 0.006, 0.2, 0.5, 0.0002, 0.50,
                    60, 0, 0, 2, 0.9, 0, 0, 0, 0.9, 1.0, 0, false, 0, WingMount.NONE, false, "", false, false, 0.5);
        };
    }
}

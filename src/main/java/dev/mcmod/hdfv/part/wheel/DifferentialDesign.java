package dev.mcmod.hdfv.part.wheel;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.part.AxlePart;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The final drive of a powered axle: ratio, bevel-gear efficiency, the differential's type (open,
 * limited-slip, viscous, Torsen, plus a locker flag), and the mass of the gear housing. The ratio also
 * gives the drive's inertia reflected back to its input (which the drivetrain's rotor needs).
 *
 * @param driven whether this is a powered axle's drive; {@code false} on a trailing axle (no shaft to it)
 * @param massGivenKg the part's total mass, or NaN to compute it
 */
public record DifferentialDesign(String name, boolean driven, double finalRatio, double efficiency,
                                 boolean transverse, AxlePart.Differential differential, double preloadNm,
                                 double lockFactor, double biasRatio, double viscousNmsPerRad,
                                 boolean lockable, double massGivenKg) implements EngineComponent, RecordEditor.Shown {

    public static final String TYPE = "hdfv:differential";

    public DifferentialDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(differential, "differential");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean shows(String parameter) {
        if (parameter.equals("driven"))
            return true;
        if (!driven)
            return parameter.equals("massGivenKg");
        return switch (parameter) {
            // Each differential type's own tuning field is shown only for that type.
            case "preloadNm", "lockFactor" -> differential == AxlePart.Differential.CLUTCH;
            case "biasRatio" -> differential == AxlePart.Differential.TORSEN;
            case "viscousNmsPerRad" -> differential == AxlePart.Differential.VISCOUS;
            // A spool is always locked, so its lock flag is hidden.
            case "lockable" -> differential != AxlePart.Differential.SPOOL;
            default -> true;
        };
    }

    /** The drive's inertia reflected back to the diff's input, kg*m^2 (falls as the square of the ratio). */
    public double inputInertiaKgM2() {
        // A fixed 0.004 plus 0.06 over the ratio squared. At the default 3.9 this is 0.004 + 0.06
        // / 15.21, about 0.0079 kg*m^2.
        return 0.004 + 0.06 / (finalRatio * finalRatio);
    }

    /** The runtime drive, or null on an axle nothing powers. */
    public AxlePart.Drive drive() {
        if (!driven) return null;
        // A spool is always locked, so it takes no lock flag.
        return new AxlePart.Drive(finalRatio, efficiency, inputInertiaKgM2(), differential, preloadNm,
                lockFactor, biasRatio, viscousNmsPerRad,
                lockable && differential != AxlePart.Differential.SPOOL, transverse);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.mass(issues, massGivenKg);
        // An undriven axle is checked only for its mass; its ratio and type fields are never
        // validated.
        if (!driven) return issues;
        // The negated comparisons also reject NaN.
        if (!(finalRatio > 0.5) || !(finalRatio < 20.0))
            issues.add(DesignIssue.invalid("finalRatio", "The final drive ratio must be 0.5 to 20"));
        if (!(efficiency > 0.5) || !(efficiency <= 1.0))
            issues.add(DesignIssue.invalid("efficiency", "The efficiency must be 0.5 to 1"));
        switch (differential) {
            case CLUTCH -> {
                Rules.nonnegative(issues, "preloadNm", preloadNm);
                Rules.nonnegative(issues, "lockFactor", lockFactor);
            }
            case TORSEN -> {
                if (!(biasRatio >= 1.0) || !(biasRatio <= 10.0))
                    issues.add(DesignIssue.invalid("biasRatio", "The bias ratio must be 1 to 10"));
            }
            case VISCOUS -> Rules.positive(issues, "viscousNmsPerRad", viscousNmsPerRad);
            default -> { } // the other types carry no free parameter
        }
        // Typical ranges are added only once every hard limit passes.
        if (!issues.isEmpty()) return issues;
        // Typical ranges for road-car final drives and Torsen bias ratios.
        DesignIssue.range(issues, "finalRatio", finalRatio, 2.5, 5.5,
                "road cars' final drives (2.5-4.5; off-roaders to 5.4)");
        if (differential == AxlePart.Differential.TORSEN)
            DesignIssue.range(issues, "biasRatio", biasRatio, 2.0, 5.0,
                    "Torsen T-1 to T-3 bias ratios");
        return issues;
    }

    /**
     * The drive's mass for an axle of a given track; a given mass wins. An undriven solid axle is a beam
     * across the track; a driven one also houses the gears, and limited-slip units weigh a little more.
     *
     * @param trackM the axle track, metres
     * @param solid whether the axle is solid (a beam across the track)
     */
    public double massKg(double trackM, boolean solid) {
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        // An undriven solid axle is a 12 kg-per-metre beam across the track; an undriven
        // independent one adds nothing.
        if (!driven) return solid ? 12.0 * trackM : 0.0;
        // A driven solid axle of 1.5 m track is 35 + 18 = 53 kg; an independent one is 18 kg when
        // transverse and 35 kg otherwise.
        double housing = solid ? 35.0 + 12.0 * trackM : (transverse ? 8 : 25) + 10;
        boolean limited = differential == AxlePart.Differential.CLUTCH || differential == AxlePart.Differential.TORSEN;
        // Clutch and Torsen units add 3 kg over every other type.
        return housing + (limited ? 3 : 0);
    }

    @Override
    public double massKg() {
        // Without a given mass this form reports 0, since the computed mass needs the axle's
        // track, which only massKg(trackM, solid) takes.
        return Double.isNaN(massGivenKg) ? 0.0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "driven", driven,
                "finalRatio", finalRatio,
                "efficiency", efficiency,
                "transverse", transverse,
                "differential", differential.name().toLowerCase(),
                "preloadNm", preloadNm,
                "lockFactor", lockFactor,
                "biasRatio", biasRatio,
                "viscousNmsPerRad", viscousNmsPerRad,
                "lockable", lockable,
                "massKg", Rules.mass(massGivenKg)
        );
    }

    /** Reads a design; range problems are left to {@link #check}. */
    public static DifferentialDesign read(String name, Fields f) {
        return new DifferentialDesign(
                name,
                f.bool("driven", false),
                f.number("finalRatio", 3.9),
                f.number("efficiency", 0.96),
                f.bool("transverse", false),
                Rules.choice(f, "differential", AxlePart.Differential.class, AxlePart.Differential.OPEN),
                f.number("preloadNm", 50.0),
                f.number("lockFactor", 0.3),
                f.number("biasRatio", 3.0),
                f.number("viscousNmsPerRad", 30.0),
                f.bool("lockable", false),
                Rules.massOr(f)
        );
    }

    /** An undriven axle's drive: an open differential that nothing powers. */
    public static DifferentialDesign none() {
        // Being undriven, it yields no runtime drive and checks only its mass; the other values
        // match read's defaults.
        return new DifferentialDesign("differential", false, 3.9, 0.96, false,
                AxlePart.Differential.OPEN, 50.0, 0.3, 3.0, 30.0, false, Double.NaN);
    }
}

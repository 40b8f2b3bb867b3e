/*
 * Describes a vehicle transfer case as a record of its parameters and turns it into a TransferPart
 * for the simulation. read builds the record from stored fields with defaults, and parameters
 * writes the same values back out. shows hides the values that the chosen kind and centre
 * differential ignore. compile runs check first and throws on any invalid value, because spec and
 * mass assume sane numbers. The torque rating drives the size through scale, which sets both the
 * estimated mass and the box that mass is spread over.
 */
package dev.mcmod.hdfv.part.drive;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.TransferPart;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.air.Components;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A transfer case: part-time, full-time with a centre differential, or an on-demand coupling. */
public record TransferCaseDesign(
        String name,
        TransferPart.Kind kind,
        double lowRatio,
        double efficiency,
        double frontShare,
        TransferPart.Centre centre,
        double biasRatio,
        double viscousNmsPerRad,
        boolean lockable,
        boolean frontPrimary,
        double couplingNmsPerRad,
        double couplingMaxNm,
        double preloadShare,
        double preloadBelowRpm,
        double torqueRatingNm,
        boolean transverse,
        double massGivenKg)
        implements PartDesign, RecordEditor.Shown {

    public static final String TYPE = "hdfv:transfer_case";

    /**
     * Only the references are checked here; the numbers are accepted as given and judged later by
     * check, so a design with bad values can still be built and edited. centre is required even
     * for kinds that ignore it.
     */
    public TransferCaseDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(centre, "centre");
    }

    /** Shows only the parameters that apply to the chosen kind and centre differential. */
    @Override
    public boolean shows(String parameter) {
        // Parameter names must match the record's component names exactly; any name not listed,
        // such as lowRatio or torqueRatingNm, is always shown.
        return switch (parameter) {
            // A part-timer has no centre differential on the page
            case "frontShare", "centre", "lockable" ->
                kind == TransferPart.Kind.FULL_TIME;
            case "biasRatio" ->
                kind == TransferPart.Kind.FULL_TIME && centre == TransferPart.Centre.TORSEN;
            case "viscousNmsPerRad" ->
                kind == TransferPart.Kind.FULL_TIME && centre == TransferPart.Centre.VISCOUS;
            case "frontPrimary", "couplingNmsPerRad", "couplingMaxNm", "preloadShare", "preloadBelowRpm" ->
                kind == TransferPart.Kind.ON_DEMAND;
            default -> true;
        };
    }

    /** The size relative to a 400 N m case. */
    public double scale() {
        // Math.max keeps a zero or negative rating from giving a zero or negative size, though a
        // NaN rating still comes through as NaN; for example 800 N m gives 2.0 and 200 N m gives
        // 0.5.
        return Math.max(torqueRatingNm, 1) / 400.0;
    }

    public TransferPart.Spec spec() {
        // Only a full-time case passes its own front share on; the other kinds get an even 0.5.
        // The last three size values grow linearly with scale: 0.005, 0.005 and 0.004 at 400 N m,
        // twice that at 800 N m.
        double s = scale();
        return new TransferPart.Spec(kind, lowRatio, efficiency,
                kind == TransferPart.Kind.FULL_TIME ? frontShare : 0.5, centre, biasRatio, viscousNmsPerRad,
                lockable, couplingNmsPerRad, couplingMaxNm, frontPrimary,
                0.005 * s, 0.005 * s, 0.004 * s, transverse);
    }

    /** The given mass, or an estimate by kind and size, with extra for a low range on a full-time or on-demand case.
     *
     * @return Given, or the estimate
     */
    public double totalMassKg() {
        if (!Double.isNaN(massGivenKg)) {
            return massGivenKg;
        }
        double base = switch (kind) {
            case PART_TIME -> 35;
            case FULL_TIME -> 32;
            case ON_DEMAND -> 18;
        };
        // The base grows with scale to the power 0.6; a full-time case rated 800 N m with a 2.72
        // low range gives 32 × 2^0.6 ≈ 48.5 plus 8, about 56.5 kg, while a part-time case never
        // gets the extra 8.
        return base * Math.pow(scale(), 0.6) + (kind != TransferPart.Kind.PART_TIME && lowRatio > 1 ? 8 : 0);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // Each test is a negated comparison so that NaN fails it and is reported. A low ratio of
        // exactly 1 passes and means no low range.
        if (!(lowRatio >= 1) || !(lowRatio <= 6)) {
            issues.add(DesignIssue.invalid("lowRatio", "The low range must be 1 (none) to 6"));
        }
        if (!(efficiency > 0.5) || !(efficiency <= 1)) {
            issues.add(DesignIssue.invalid("efficiency", "The efficiency must be 0.5 to 1"));
        }
        if (!(torqueRatingNm > 5) || !(torqueRatingNm < 20000)) {
            issues.add(DesignIssue.invalid("torqueRatingNm", "The rating must be 5 N m to 20 kN m"));
        }
        EngineComponent.Rules.mass(issues, massGivenKg);
        // Only the kind in use has its own fields checked, so a part-time case ignores the centre
        // and coupling values entirely.
        switch (kind) {
            case FULL_TIME -> {
                if (!(frontShare > 0.05) || !(frontShare < 0.95)) {
                    issues.add(DesignIssue.invalid("frontShare", "The front's share must be 0.05 to 0.95"));
                }
                if (centre == TransferPart.Centre.TORSEN && (!(biasRatio >= 1) || !(biasRatio <= 10))) {
                    issues.add(DesignIssue.invalid("biasRatio", "The bias ratio must be 1 to 10"));
                }
                if (centre == TransferPart.Centre.VISCOUS) {
                    EngineComponent.Rules.positive(issues, "viscousNmsPerRad", viscousNmsPerRad);
                }
            }
            case ON_DEMAND -> {
                EngineComponent.Rules.nonnegative(issues, "couplingNmsPerRad", couplingNmsPerRad);
                EngineComponent.Rules.positive(issues, "couplingMaxNm", couplingMaxNm);
                if (!(preloadShare >= 0) || !(preloadShare <= 1)) {
                    issues.add(DesignIssue.invalid("preloadShare", "The preload share must be 0 to 1"));
                }
                EngineComponent.Rules.nonnegative(issues, "preloadBelowRpm", preloadBelowRpm);
            }
            default -> {
            }
        }
        // Invalid values end the check here, so the comparisons with typical ranges below only run
        // on an otherwise valid design.
        if (!issues.isEmpty()) {
            return issues;
        }
        if (lowRatio > 1) {
            DesignIssue.range(issues, "lowRatio", lowRatio, 1.9, 4.3,
                    "transfer case low ranges (NP231 2.72, NV241OR 4.0, Land Cruiser 2.57)");
        }
        if (kind == TransferPart.Kind.FULL_TIME) {
            DesignIssue.range(issues, "frontShare", frontShare, 0.3, 0.5,
                    "full-time splits (Audi quattro 40/60, Land Cruiser 40/60, 50/50 bevel)");
        }
        return issues;
    }

    public MassProperties mass() {
        // The box is 0.4 by 0.3 by 0.3 at the 400 N m size, and each side grows with the cube root
        // of scale so the volume follows the rating: at 3200 N m, scale 8, the sides double to 0.8
        // by 0.6 by 0.6.
        return Components.box(totalMassKg(), Vec3d.ZERO,
                new Vec3d(0.4, 0.3, 0.3).scale(Math.cbrt(scale())));
    }

    @Override
    public Part compile() {
        List<DesignIssue> issues = check();
        DesignException.throwIfInvalid(issues);
        // The issues that did not stop the build are passed on to the part through
        // Components.extrapolations.
        return ShiftRules.transfer(this, new TransferPart(this, spec(), mass(), Components.extrapolations(issues)));
    }

    @Override
    public String type() {
        return TYPE;
    }

    public Map<String, Object> parameters() {
        // Enums are written as lowercase names, and every parameter is written whatever the kind,
        // so values hidden by shows survive a save. The given mass goes out under the key massKg.
        return Fields.object(
                "kind", kind.name().toLowerCase(),
                "lowRatio", lowRatio,
                "efficiency", efficiency,
                "frontShare", frontShare,
                "centre", centre.name().toLowerCase(),
                "biasRatio", biasRatio,
                "viscousNmsPerRad", viscousNmsPerRad,
                "lockable", lockable,
                "frontPrimary", frontPrimary,
                "couplingNmsPerRad", couplingNmsPerRad,
                "couplingMaxNm", couplingMaxNm,
                "preloadShare", preloadShare,
                "preloadBelowRpm", preloadBelowRpm,
                "torqueRatingNm", torqueRatingNm,
                "transverse", transverse,
                "massKg", EngineComponent.Rules.mass(massGivenKg));
    }

    public static PartDesign read(Fields f) {
        // Missing fields fall back to a part-time 400 N m case with a 2.72 low range; the
        // full-time and on-demand defaults are filled in too, so switching kind later starts from
        // usable values.
        return new TransferCaseDesign(
                f.string("name", "transfer case"),
                EngineComponent.Rules.choice(f, "kind", TransferPart.Kind.class, TransferPart.Kind.PART_TIME),
                f.number("lowRatio", 2.72),
                f.number("efficiency", 0.97),
                f.number("frontShare", 0.4),
                EngineComponent.Rules.choice(f, "centre", TransferPart.Centre.class, TransferPart.Centre.OPEN),
                f.number("biasRatio", 3.0),
                f.number("viscousNmsPerRad", 40),
                f.bool("lockable", false),
                f.bool("frontPrimary", true),
                f.number("couplingNmsPerRad", 15),
                f.number("couplingMaxNm", 1200),
                f.number("preloadShare", 0.3),
                f.number("preloadBelowRpm", 1500),
                f.number("torqueRatingNm", 400),
                f.bool("transverse", false),
                EngineComponent.Rules.massOr(f));
    }
}

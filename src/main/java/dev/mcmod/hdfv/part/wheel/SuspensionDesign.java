package dev.mcmod.hdfv.part.wheel;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.wheel.Suspension;
import dev.mcmod.aerocore.api.wheel.kinematics.KinematicTable;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A wheel's springing: the mechanism layout, the travel, the spring and damper sized to
 * it, and the static geometry.
 *
 * <p>The spring reads one of two ways. Coil: a fixed rate and design preload. Air: a
 * bellows, its area set by the diameter and its charge by what holds the static load at
 * the design compression, with a {@link Suspension.Levelling levelling valve} that keeps
 * the chosen ride height. An air spring's rate is not asked for; it is obtained at the
 * design point.
 */
public record SuspensionDesign(String name, Suspension.Type layout,
                               double travelM, double designCompressionM,
                               double springRateNPerM, double designLoadKg,
                               double bumpNsPerM, double reboundNsPerM,
                               double swingArmM, double linkHeightM, double sweepDeg,
                               double camberDeg, double toeDeg, double massGivenKg,
                               SuspensionDesign.SpringKind springKind, double bellowsDiameterM,
                               double airVolumeM3, double rideLowM, double rideHighM, double levelRatePerS)
        implements EngineComponent, RecordEditor.Shown {

    public static final String TYPE = "hdfv:suspension";
    public static final double G = 9.80665;
    public static final double ATMOSPHERE_PA = 101_325.0;

    /** The levelling valve's dead band. */
    public static final double DEADBAND_M = 0.004;

    /** The spring: a coil, or an air bellows. */
    public enum SpringKind { COIL, AIR }

    public SuspensionDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(layout, "layout");
        Objects.requireNonNull(springKind, "springKind");
    }

    /** A coil-sprung design; the air fields take their defaults. */
    public SuspensionDesign(String name, Suspension.Type layout, double travelM,
                            double designCompressionM, double springRateNPerM, double designLoadKg,
                            double bumpNsPerM, double reboundNsPerM, double swingArmM,
                            double linkHeightM, double sweepDeg, double camberDeg, double toeDeg,
                            double massGivenKg) {
        // The air values match read()'s defaults.
        this(name, layout, travelM, designCompressionM, springRateNPerM, designLoadKg,
                bumpNsPerM, reboundNsPerM, swingArmM, linkHeightM, sweepDeg, camberDeg, toeDeg,
                massGivenKg, SpringKind.COIL, 0.100, 0.004, 0.040, 0.050, 0.15);
    }

    /** The bellows' effective area. */
    public double bellowsAreaM2() {
        return Math.PI * bellowsDiameterM * bellowsDiameterM / 4.0;
    }

    /** The absolute air pressure that holds the static load. */
    public double airDesignPa() {
        // This is gauge pressure from load over area, plus the atmosphere. At 400 kg on 100 mm,
        // 3922.7 N / 7.854e-3 m² ≈ 499 kPa gauge, about 601 kPa absolute.
        return ATMOSPHERE_PA + designLoadKg * G / bellowsAreaM2();
    }

    /** The leg's spring: the coil, or the bellows charged so that, compressed polytropically,
     *  it holds the design load at the design compression. */
    public Suspension.Spring spring() {
        if (springKind == SpringKind.COIL) return Suspension.Spring.coil(springRateNPerM, preloadN());
        double area = bellowsAreaM2();
        // This is the pressure at zero compression with p·V^1.3 held constant: p0 = p_design·((V −
        // A·c)/V)^1.3. With the defaults and c = 0.11 m, (0.004 − 8.64e-4)/0.004 ≈ 0.784, raised
        // to 1.3 ≈ 0.729, so p0 ≈ 438 kPa. V must exceed A·c or the power is NaN.
        double droop = airDesignPa() * Math.pow((airVolumeM3 - area * designCompressionM) / airVolumeM3, 1.3);
        return Suspension.Spring.air(area, airVolumeM3, droop);
    }

    public double springRateAtDesign() {
        // A coil's rate is fixed, while an air spring's is read off its curve at the design
        // compression.
        return springKind == SpringKind.COIL ? springRateNPerM : spring().rate(designCompressionM);
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean shows(String parameter) {
        // A field is shown only when the layout or spring kind uses it. check() tests swingArmM by
        // this same rule.
        return switch (parameter) {
            // Only the layouts that swing an arm use its length.
            case "swingArmM" -> switch (layout) {
                case DOUBLE_WISHBONE, MULTI_LINK, MACPHERSON, SEMI_TRAILING_ARM, SWING_AXLE -> true;
                default -> false;
            };
            case "linkHeightM" -> layout != Suspension.Type.TRAILING_ARM
                    && layout != Suspension.Type.SWING_AXLE;
            case "sweepDeg" -> layout == Suspension.Type.SEMI_TRAILING_ARM;
            case "springRateNPerM" -> springKind == SpringKind.COIL;
            case "bellowsDiameterM", "airVolumeM3", "rideLowM", "rideHighM", "levelRatePerS"
                    -> springKind == SpringKind.AIR;
            default -> true;
        };
    }

    /** The coil's preload: what the design load needs beyond the spring's force at the
     *  design compression. */
    public double preloadN() {
        // The preload is clamped at zero, and check() reports the load that would need a negative
        // one. With the defaults, 3922.7 − 25,000·0.11 ≈ 1172.7 N.
        return Math.max(designLoadKg * G - springRateNPerM * designCompressionM, 0.0);
    }

    public Suspension suspension(double trackM, double wheelCentreM) {
        // This overload passes no kinematic table.
        return suspension(trackM, wheelCentreM, null);
    }

    /** The corner's suspension. A coil with no kinematic table gets the plain linear leg;
     *  anything else gets the full form with the table and, for air, the levelling valve. */
    public Suspension suspension(double trackM, double wheelCentreM, KinematicTable kinematics) {
        var geometry = Suspension.Geometry.of(layout, trackM, wheelCentreM, swingArmM, linkHeightM,
                Math.toRadians(sweepDeg));
        // Only a coil without a table takes the short form. An air spring always takes the full
        // one, with or without a table.
        if (springKind == SpringKind.COIL && kinematics == null) {
            return new Suspension(geometry, Suspension.Spring.coil(springRateNPerM, preloadN()),
                    Suspension.Damper.linear(bumpNsPerM, reboundNsPerM), travelM, Math.toRadians(camberDeg),
                    designCompressionM);
        }
        // An air spring levels itself to the chosen ride height.
        var levelling = springKind == SpringKind.AIR
                ? new Suspension.Levelling(rideLowM, rideHighM, levelRatePerS, levelRatePerS, DEADBAND_M)
                : null;
        // The same rate is passed twice to the levelling valve, and a coil gets no valve.
        return new Suspension(geometry, spring(), Suspension.Damper.linear(bumpNsPerM, reboundNsPerM),
                travelM, Math.toRadians(camberDeg), designCompressionM, kinematics, levelling);
    }

    /** A corner's suspension mass at a 400 kg corner load, by layout. */
    static double cornerKg(Suspension.Type type) {
        // There is no default branch, so a new Type must be given a figure here or this switch
        // will not compile.
        return switch (type) {
            case MACPHERSON -> 11.0;
            case DOUBLE_WISHBONE -> 14.0;
            case MULTI_LINK -> 16.0;
            case SEMI_TRAILING_ARM -> 10.0;
            case SWING_AXLE -> 8.0;
            case SOLID_LEAF -> 12.0;
            case TWIST_BEAM -> 9.0;
            case TRAILING_ARM -> 9.0;
            case SOLID_PANHARD -> 9.0;
            case SOLID_WATT -> 10.0;
        };
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // Each test is written as !(in range) so that NaN fails it too.
        if (!(travelM > 0.01 && travelM < 1.5)) {
            issues.add(DesignIssue.invalid("travelM", "The travel must be 10 mm to 1.5 m"));
        }
        // This is measured against travelM even when travelM failed above.
        if (!(designCompressionM > 0.0 && designCompressionM < travelM)) {
            issues.add(DesignIssue.invalid("designCompressionM", "The design compression must lie within the travel"));
        }
        if (springKind == SpringKind.COIL) {
            EngineComponent.Rules.positive(issues, "springRateNPerM", springRateNPerM);
        } else {
            // A bellows must not close before the bump stop: with one and a half times the
            // travel pressed in, some of its air must remain.
            if (!(bellowsDiameterM > 0.030 && bellowsDiameterM < 1.0)) {
                issues.add(DesignIssue.invalid("bellowsDiameterM", "A bellows is 30 mm to 1 m across"));
            }
            EngineComponent.Rules.positive(issues, "airVolumeM3", airVolumeM3);
            if (!(rideLowM >= 0.0 && rideLowM < travelM)) {
                issues.add(DesignIssue.invalid("rideLowM", "The low level is within the travel"));
            }
            if (!(rideHighM >= 0.0 && rideHighM < travelM)) {
                issues.add(DesignIssue.invalid("rideHighM", "The high level is within the travel"));
            }
            EngineComponent.Rules.positive(issues, "levelRatePerS", levelRatePerS);
            // This runs only while every field read so far is valid, so the area and volume are
            // sound. With the defaults, 7.854e-3·1.5·0.18 ≈ 2.12e-3 m³ pressed in leaves 1.88e-3
            // of 0.004 m³, well above the 2 % floor. Since the design compression lies within the
            // travel, passing this also keeps spring()'s power positive.
            if (issues.isEmpty()
                    && airVolumeM3 - bellowsAreaM2() * 1.5 * travelM < 0.02 * airVolumeM3) {
                issues.add(DesignIssue.invalid("airVolumeM3",
                        "The bellows would close before the bump stop: give it more air or a smaller diameter"));
            }
        }
        EngineComponent.Rules.positive(issues, "designLoadKg", designLoadKg);
        EngineComponent.Rules.nonnegative(issues, "bumpNsPerM", bumpNsPerM);
        EngineComponent.Rules.nonnegative(issues, "reboundNsPerM", reboundNsPerM);
        // Only a layout that shows the arm checks it — see shows().
        if (shows("swingArmM")) {
            EngineComponent.Rules.nonnegative(issues, "swingArmM", swingArmM);
        }
        if (layout == Suspension.Type.SEMI_TRAILING_ARM && !(sweepDeg >= 0.0 && sweepDeg < 60.0)) {
            issues.add(DesignIssue.invalid("sweepDeg", "The sweep must be 0 to 60 degrees"));
        }
        if (!(Math.abs(camberDeg) <= 10.0)) {
            issues.add(DesignIssue.invalid("camberDeg", "The camber must be within 10 degrees"));
        }
        if (!(Math.abs(toeDeg) <= 3.0)) {
            issues.add(DesignIssue.invalid("toeDeg", "The toe must be within 3 degrees"));
        }
        EngineComponent.Rules.mass(issues, massGivenKg);
        // The ranges and the balance are meaningless until every field reads on its own.
        if (!issues.isEmpty()) return issues;

        // A coil that pushes harder than the load at the design compression would need a
        // negative preload.
        if (springKind == SpringKind.COIL
                && designLoadKg * G < springRateNPerM * designCompressionM) {
            issues.add(DesignIssue.invalid("designLoadKg",
                    "The spring alone pushes harder than the load at the design compression: soften it or load it more"));
        }
        // A zero bump damping would divide by zero, so it counts as a ratio of 1. With the
        // defaults, 3500/1500 ≈ 2.33.
        DesignIssue.range(issues, "reboundOverBump",
                bumpNsPerM > 0.0 ? reboundNsPerM / bumpNsPerM : 1.0, 1.0, 4.0,
                "dampers rebound 1.5-3 times as hard as they bump (Milliken, Race Car Vehicle Dynamics)");
        // This band is narrower than the ±10° limit above.
        DesignIssue.range(issues, "camberDeg", camberDeg, -4.0, 1.0, "road cars' static camber");
        return issues;
    }

    @Override
    public double massKg() {
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        // Scaled from the layout's figure at a 400 kg corner; a given mass replaces it.
        return cornerKg(layout) * Math.pow(Math.max(designLoadKg, 1.0) / 400.0, 0.7);
    }

    @Override
    public Map<String, Object> parameters() {
        var map = Fields.object(
                "layout", layout.name().toLowerCase(),
                "travelM", travelM,
                "designCompressionM", designCompressionM,
                "springRateNPerM", springRateNPerM,
                "designLoadKg", designLoadKg,
                "bumpNsPerM", bumpNsPerM,
                "reboundNsPerM", reboundNsPerM,
                "swingArmM", swingArmM,
                "linkHeightM", linkHeightM,
                "sweepDeg", sweepDeg,
                "camberDeg", camberDeg,
                "toeDeg", toeDeg,
                "massKg", EngineComponent.Rules.mass(massGivenKg));
        // The air fields are written only for an air spring.
        if (springKind == SpringKind.AIR) {
            // springKind is left out for a coil; read() defaults it to COIL, so a coil reads back
            // the same.
            map.putAll(Fields.object(
                    "springKind", "air",
                    "bellowsDiameterM", bellowsDiameterM,
                    "airVolumeM3", airVolumeM3,
                    "rideLowM", rideLowM,
                    "rideHighM", rideHighM,
                    "levelRatePerS", levelRatePerS));
        }
        return map;
    }

    public static SuspensionDesign read(String name, Fields f) {
        return new SuspensionDesign(
                name,
                EngineComponent.Rules.choice(f, "layout", Suspension.Type.class, Suspension.Type.MACPHERSON),
                f.number("travelM", 0.18),
                f.number("designCompressionM", 0.11),
                f.number("springRateNPerM", 25_000.0),
                f.number("designLoadKg", 400.0),
                f.number("bumpNsPerM", 1500.0),
                f.number("reboundNsPerM", 3500.0),
                f.number("swingArmM", 0.0),
                f.number("linkHeightM", -1.0),
                f.number("sweepDeg", 20.0),
                f.number("camberDeg", -0.5),
                f.number("toeDeg", 0.0),
                EngineComponent.Rules.massOr(f),
                EngineComponent.Rules.choice(f, "springKind", SpringKind.class, SpringKind.COIL),
                f.number("bellowsDiameterM", 0.100),
                f.number("airVolumeM3", 0.004),
                f.number("rideLowM", 0.040),
                f.number("rideHighM", 0.050),
                f.number("levelRatePerS", 0.15));
    }
}

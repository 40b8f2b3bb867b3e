package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.ValveLift;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Camshaft timing, in crank degrees: each valve's duration, its peak lift and where that
 * peak sits, and how many bearings carry the shaft.
 *
 * @param name                 the part's name
 * @param intakeDurationDeg    how long the inlet valve stays off its seat
 * @param intakeLiftM          its peak lift
 * @param intakeCentrelineDeg  where that peak sits, after top dead centre
 * @param exhaustDurationDeg   how long the outlet valve stays off its seat
 * @param exhaustLiftM         its peak lift
 * @param exhaustCentrelineDeg where that peak sits, before top dead centre
 * @param fullness             how full the lift profile is; at least 2
 * @param bearingsPerShaft     the journals carrying each shaft
 * @param material             the shaft's material
 * @param massGivenKg          if given, the overall mass
 */
public record CamshaftDesign(String name,
                             double intakeDurationDeg, double intakeLiftM, double intakeCentrelineDeg,
                             double exhaustDurationDeg, double exhaustLiftM, double exhaustCentrelineDeg,
                             double fullness, int bearingsPerShaft,
                             EngineMaterial material, double massGivenKg)
        implements EngineComponent {

    public static final String TYPE = "hdfv:camshaft";

    /**
     * Only the references are checked here; the numbers are left to check(), so a design that
     * fails validation can still be built and reported.
     */
    public CamshaftDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(material, "material");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        for (String k : new String[] {"intakeDurationDeg", "exhaustDurationDeg"}) {
            double d = k.startsWith("in") ? intakeDurationDeg : exhaustDurationDeg;
            // Both bounds are exclusive and a NaN fails them, so such a duration is reported
            // invalid rather than ranged; outside 200–320 it only draws a warning.
            if (d > 60 && d < 400) {
                DesignIssue.range(issues, k, d, 200, 320, "road and race cams (seat to seat)");
            } else {
                issues.add(DesignIssue.invalid(k, "Duration must be between 60 and 400 crank degrees"));
            }
        }
        Rules.positive(issues, "intakeLiftM", intakeLiftM);
        Rules.positive(issues, "exhaustLiftM", exhaustLiftM);
        // The finite test keeps infinity out; a NaN already fails the first comparison.
        if (fullness >= 2 && Double.isFinite(fullness)) {
            DesignIssue.range(issues, "fullness", fullness, 2, 5, "cam profiles a follower can track");
        } else {
            issues.add(DesignIssue.invalid("fullness", "Fullness must be at least 2"));
        }
        // Only a non-finite centreline is invalid; outside 90–130 it is just warned about.
        if (Double.isFinite(intakeCentrelineDeg) && Double.isFinite(exhaustCentrelineDeg)) {
            DesignIssue.range(issues, "intakeCentrelineDeg", intakeCentrelineDeg, 90, 130,
                    "usual intake centrelines");
            DesignIssue.range(issues, "exhaustCentrelineDeg", exhaustCentrelineDeg, 90, 130,
                    "usual exhaust centrelines");
        } else {
            issues.add(DesignIssue.invalid("centreline", "Centrelines must be finite"));
        }
        Rules.count(issues, "bearingsPerShaft", bearingsPerShaft, 2, 12);
        material.check(issues, "material");
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** The inlet lift as the {@link ValveLift} the engine uses, at a phase offset. */
    public ValveLift intakeLift(double phaseDeg) {
        // The peak sits centreline degrees after −360, the top dead centre the exhaust is measured
        // back from at +360; with 110 and no phase, it is at −250°. The phase shifts both valves
        // alike.
        return new ValveLift(Math.toRadians(-360 + intakeCentrelineDeg + phaseDeg),
                             Math.toRadians(intakeDurationDeg), intakeLiftM, fullness);
    }

    /** The exhaust lift, at a phase offset. */
    public ValveLift exhaustLift(double phaseDeg) {
        // With a 110 centreline and no phase the peak sits at 250°.
        return new ValveLift(Math.toRadians(360 - exhaustCentrelineDeg + phaseDeg),
                             Math.toRadians(exhaustDurationDeg), exhaustLiftM, fullness);
    }

    /** Degrees both valves are off their seats at once: positive across top dead centre. */
    public double overlapDeg() {
        // Half of each duration less its centreline: durations of 260 with centrelines of 110 give
        // 130 − 110 twice, 40°. A negative result means a gap between the valves.
        return intakeDurationDeg / 2 - intakeCentrelineDeg
             + exhaustDurationDeg / 2 - exhaustCentrelineDeg;
    }

    /** Its mass when none is given: a 25 mm shaft along the block, with a margin for each
     *  cylinder's valves. */
    public double massFor(EngineBlockDesign block, int valvesPerCylinder) {
        // A given mass always wins over the estimate.
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        // The 25 mm shaft's cross-section in m², times the block's length.
        double shaft = 0.0004908738521234052 * block.length();
        return material.densityKgPerM3() * shaft * (1 + 0.3 * valvesPerCylinder
                * block.cylindersPerBank() / Math.max(1, block.cylindersPerBank()));
    }

    @Override
    public double massKg() {
        // Without a given mass this reports 0; the estimate needs the block and comes from
        // massFor.
        return Double.isNaN(massGivenKg) ? 0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("intakeDurationDeg", intakeDurationDeg, "intakeLiftM", intakeLiftM,
                "intakeCentrelineDeg", intakeCentrelineDeg,
                "exhaustDurationDeg", exhaustDurationDeg, "exhaustLiftM", exhaustLiftM,
                "exhaustCentrelineDeg", exhaustCentrelineDeg, "fullness", fullness,
                "bearingsPerShaft", bearingsPerShaft, "material", material.toJson(),
                "massKg", Rules.mass(massGivenKg));
    }

    static CamshaftDesign read(String name, Fields f) {
        // Defaults are 110° centrelines, fullness 3, five bearings and ductile iron; durations and
        // lifts have none.
        return new CamshaftDesign(name,
                f.number("intakeDurationDeg"), f.number("intakeLiftM"),
                f.number("intakeCentrelineDeg", 110),
                f.number("exhaustDurationDeg"), f.number("exhaustLiftM"),
                f.number("exhaustCentrelineDeg", 110), f.number("fullness", 3),
                f.integer("bearingsPerShaft", 5),
                Rules.material(f, "material", EngineMaterial.DUCTILE_IRON),
                Rules.massOr(f));
    }
}

/*
 * Describes a continuously variable transmission's variator as a record of its ratios, ratio rate
 * and belt geometry, with check for validity, parameters and read for storage, and beltNm for the
 * belt's torque capacity.
 */
package dev.mcmod.hdfv.part.drive;

import dev.mcmod.aerocore.api.drive.Driveline;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A continuously variable transmission's variator: the ratio spread, how fast it changes, and the belt's grip. */
public record VariatorDesign(
        String name, double lowRatio, double highRatio, double reverseRatio, double ratioRatePerS,
        double frictionCoefficient, double clampForceN, double runningRadiusM, double halfAngleDeg)
        implements EngineComponent {

    public static final String TYPE = "hdfv:variator";

    public VariatorDesign {
        Objects.requireNonNull(name, "name");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** Capacity, from the clamp and the faces. */
    public double beltNm() {
        // The half-angle is stored in degrees and converted to radians for Driveline.beltCapacity;
        // the other values go in as stored.
        return Driveline.beltCapacity(frictionCoefficient, clampForceN, runningRadiusM, Math.toRadians(halfAngleDeg));
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // NaN fails either bound
        if (!(lowRatio > 0.3) || !(lowRatio < 10)) {
            issues.add(DesignIssue.invalid("lowRatio", "The lowest ratio must be 0.3 to 10"));
        }
        // The high ratio is the small, fast end, so it must sit below the low ratio; the defaults
        // 2.6 and 0.38 satisfy this.
        if (!(highRatio > 0.2) || !(highRatio < lowRatio)) {
            issues.add(DesignIssue.invalid("highRatio", "The highest ratio must be below the lowest"));
        }
        // Reverse is given as a negative ratio, so the valid band runs from -5 up to -0.2, both
        // ends excluded.
        if (!(reverseRatio < -0.2) || !(reverseRatio > -5)) {
            issues.add(DesignIssue.invalid("reverseRatio", "The reverse set's ratio must be -0.2 to -5"));
        }
        EngineComponent.Rules.positive(issues, "ratioRatePerS", ratioRatePerS);
        if (!(frictionCoefficient > 0.03) || !(frictionCoefficient < 0.3)) {
            issues.add(DesignIssue.invalid("frictionCoefficient", "The friction coefficient must be 0.03 to 0.3"));
        }
        EngineComponent.Rules.positive(issues, "clampForceN", clampForceN);
        if (!(runningRadiusM > 0.01) || !(runningRadiusM < 0.3)) {
            issues.add(DesignIssue.invalid("runningRadiusM", "The running radius must be 10 to 300 mm"));
        }
        if (!(halfAngleDeg > 5) || !(halfAngleDeg < 20)) {
            issues.add(DesignIssue.invalid("halfAngleDeg", "The pulleys' half-angle must be 5 to 20 degrees"));
        }
        // Returning here guarantees highRatio is above 0.2 before the spread divides by it. The
        // spread is low over high: the defaults give 2.6 / 0.38 ≈ 6.84, inside 4 to 8.
        if (!issues.isEmpty()) {
            return issues;
        }
        // Compares the spread with production CVTs
        DesignIssue.range(issues, "ratioSpread", lowRatio / highRatio, 4.0, 8.0,
                "CVT ratio spreads (Jatco CVT8 7.0, CVT7 7.3; early boxes 5-6)");
        return issues;
    }

    @Override
    public double massKg() {
        // The variator reports 0 kg through massKg.
        return 0;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("lowRatio", lowRatio, "highRatio", highRatio, "reverseRatio", reverseRatio,
                "ratioRatePerS", ratioRatePerS, "frictionCoefficient", frictionCoefficient,
                "clampForceN", clampForceN, "runningRadiusM", runningRadiusM, "halfAngleDeg", halfAngleDeg);
    }

    public static VariatorDesign read(String name, Fields f) {
        // The name comes from the caller rather than the fields, matching parameters, which does
        // not write it.
        return new VariatorDesign(name, f.number("lowRatio", 2.6), f.number("highRatio", 0.38),
                f.number("reverseRatio", -1), f.number("ratioRatePerS", 0.5),
                f.number("frictionCoefficient", 0.095), f.number("clampForceN", 40000),
                f.number("runningRadiusM", 0.03), f.number("halfAngleDeg", 11));
    }
}

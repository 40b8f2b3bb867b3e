/*
 * Models a manual box's synchroniser cone as a record of cone count, friction, shift force and
 * cone geometry. `torqueNm` passes these values to `Driveline.synchroniserTorque` to get the cone
 * torque. `check` reports hard limit errors first and moves on to the half-angle band only when
 * none were found. `parameters` and `read` use the same field names, and `read` fills in defaults
 * for missing fields.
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

/**
 * A manual box's synchroniser cone; its capacity comes from `Driveline.synchroniserTorque`.
 *
 * @param name             The part's name.
 * @param cones            The number of friction cones (1 to 3).
 * @param frictionCoefficient The cone's friction coefficient.
 * @param axialForceN      The axial shift force (N).
 * @param meanDiameterM    The cone's mean diameter (m).
 * @param halfAngleDeg     The cone's half-angle (degrees).
 */
public record SynchroDesign(String name, int cones, double frictionCoefficient,
        double axialForceN, double meanDiameterM, double halfAngleDeg) implements EngineComponent {
    public static final String TYPE = "hdfv:synchro";

    public SynchroDesign {
        Objects.requireNonNull(name, "name");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** The synchronising torque of the cones (N*m). */
    public double torqueNm() {
        // The half-angle is stored in degrees but passed in radians.
        return Driveline.synchroniserTorque(cones, frictionCoefficient, axialForceN,
                meanDiameterM, Math.toRadians(halfAngleDeg));
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        EngineComponent.Rules.count(issues, "cones", cones, 1, 3);
        // Each test is written as a negated comparison, so a NaN value fails it as well, since
        // every comparison with NaN is false.
        if (!(frictionCoefficient > 0.02) || !(frictionCoefficient < 0.5)) {
            issues.add(DesignIssue.invalid("frictionCoefficient", "The friction coefficient must be 0.02 to 0.5"));
        }
        EngineComponent.Rules.positive(issues, "axialForceN", axialForceN);
        if (!(meanDiameterM > 0.01) || !(meanDiameterM < 0.5)) {
            issues.add(DesignIssue.invalid("meanDiameterM", "The cone must be 10 to 500 mm across"));
        }
        if (!(halfAngleDeg > 3) || !(halfAngleDeg < 30)) {
            issues.add(DesignIssue.invalid("halfAngleDeg", "The cone's half-angle must be 3 to 30 degrees"));
        }
        // Returning early keeps the half-angle band note from being added to a design that already
        // has hard errors.
        if (!issues.isEmpty()) {
            return issues;
        }
        // This band of 5.5 to 8 degrees is narrower than the hard limit of 3 to 30 checked above;
        // the default of 6.5 lies inside it.
        DesignIssue.range(issues, "halfAngleDeg", halfAngleDeg, 5.5, 8,
                "synchroniser cones of 6-7.5 degrees (below they stick, above they slip)");
        return issues;
    }

    @Override
    public double massKg() {
        return 0;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "cones", cones, "frictionCoefficient", frictionCoefficient,
                "axialForceN", axialForceN, "meanDiameterM", meanDiameterM,
                "halfAngleDeg", halfAngleDeg);
    }

    public static SynchroDesign read(String name, Fields f) {
        // The defaults of 0.10 friction, 70 mm and 6.5 degrees all pass the limits in `check`.
        return new SynchroDesign(name,
                f.integer("cones", 1),
                f.number("frictionCoefficient", 0.10),
                f.number("axialForceN", 600), f.number("meanDiameterM", 0.07),
                f.number("halfAngleDeg", 6.5));
    }
}

/*
 * Describes the intake: runner size, plenum volume, the throttle bank and filter loss. check
 * validates the geometry, and throttleArea gives the combined throttle opening. massFor estimates
 * a mass from the geometry and the cylinder count unless a mass is given, whereas massKg reports
 * only a given mass. read and parameters convert the record to and from saved fields.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The intake plumbing: one runner per cylinder feeding a plenum behind a throttle
 * bank.
 */
public record IntakeDesign(String name, double runnerLengthM, double runnerDiameterM, double plenumVolumeM3,
                           double throttleDiameterM, int throttleBodies, double filterLoss,
                           double massGivenKg) implements EngineComponent {
    public static final String TYPE = "hdfv:intake";

    public IntakeDesign {
        Objects.requireNonNull(name, "name");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.nonnegative(issues, "runnerLengthM", runnerLengthM);
        // A runner length of zero is allowed and means no runners, so a diameter is required only
        // when the length is positive.
        if (runnerLengthM > 0) Rules.positive(issues, "runnerDiameterM", runnerDiameterM);
        Rules.positive(issues, "plenumVolumeM3", plenumVolumeM3);
        Rules.positive(issues, "throttleDiameterM", throttleDiameterM);
        Rules.count(issues, "throttleBodies", throttleBodies, 1, 16);
        Rules.nonnegative(issues, "filterLoss", filterLoss);
        DesignIssue.range(issues, "runnerLengthM", runnerLengthM, 0.0, 0.8,
                "intake runners (lumped model; wave tuning of very long runners not modelled)");
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** Total open area of the throttle bodies. */
    public double throttleArea() {
        // One default 60 mm body gives π·0.06²/4 ≈ 0.00283 m².
        return throttleBodies * Math.PI * throttleDiameterM * throttleDiameterM / 4;
    }

    /**
     * Mass of the intake for {@code cylinders} runners, unless a mass is given: runners and
     * plenum as 3 mm aluminium walls, plus 1 kg per throttle body.
     */
    public double massFor(int cylinders) {
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        // Runners are tubes with a 3 mm wall, each with side area π·d·L. The plenum is a cube of
        // the given volume with six faces of side cbrt(V). With the defaults and 4 cylinders, the
        // runners give 0.000407 m³ of wall and the plenum 0.000374 m³. At 2700 kg/m³ that is about
        // 2.11 kg, and the one throttle body brings the total to about 3.11 kg.
        double runners = cylinders * Math.PI * runnerDiameterM * runnerLengthM * 0.003;
        double plenum = 6 * Math.cbrt(plenumVolumeM3) * Math.cbrt(plenumVolumeM3) * 0.003;
        return 2700 * (runners + plenum) + throttleBodies;
    }

    @Override
    public double massKg() {
        // Without a given mass this returns 0; the estimate is in massFor because it needs the
        // cylinder count.
        return Double.isNaN(massGivenKg) ? 0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("runnerLengthM", runnerLengthM, "runnerDiameterM", runnerDiameterM,
                "plenumVolumeM3", plenumVolumeM3, "throttleDiameterM", throttleDiameterM,
                "throttleBodies", throttleBodies, "filterLoss", filterLoss, "massKg", Rules.mass(massGivenKg));
    }

    static IntakeDesign read(String name, Fields f) {
        return new IntakeDesign(name, f.number("runnerLengthM", 0.3), f.number("runnerDiameterM", 0.036),
                f.number("plenumVolumeM3", 0.003), f.number("throttleDiameterM", 0.060),
                f.integer("throttleBodies", 1), f.number("filterLoss", 1.0), Rules.massOr(f));
    }
}

/*
 * Holds a wing planform's geometry, rejects values outside hard limits, and flags values outside
 * the lifting-line bands. It converts the geometry to Wing.Planform for the aerodynamics, and
 * carries no mass of its own.
 */
package dev.mcmod.hdfv.part.air;

import dev.mcmod.aerocore.api.aero.Wing;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A wing planform: span, the two chords, sweep, dihedral, incidence and twist.
 */
public record PlanformDesign(String name, double spanM, double rootChordM, double tipChordM,
        double sweepDeg, double dihedralDeg, double incidenceDeg, double twistDeg, boolean mirrored)
        implements EngineComponent {
    /** Registry id. */
    public static final String TYPE = "hdfv:planform";
    private static final String LIFTING_LINE = "wings the lifting line was checked on (Helmbold, DATCOM)";

    public PlanformDesign {
        Objects.requireNonNull(name, "name");
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** The geometry handed to {@link dev.mcmod.aerocore.api.aero.Wing}. */
    public Wing.Planform planform() {
        return new Wing.Planform(spanM, rootChordM, tipChordM, sweepDeg, dihedralDeg,
                incidenceDeg, twistDeg, mirrored);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.positive(issues, "spanM", spanM);
        Rules.positive(issues, "rootChordM", rootChordM);
        Rules.positive(issues, "tipChordM", tipChordM);
        // The negated comparisons make a NaN angle fail its test, so it is reported as invalid.
        // Sweep excludes exactly 75 degrees, while the other limits include their end values.
        if (!(Math.abs(sweepDeg) < 75))
            issues.add(DesignIssue.invalid("sweepDeg", "Sweep must be within 75 degrees"));
        if (!(Math.abs(dihedralDeg) <= 60))
            issues.add(DesignIssue.invalid("dihedralDeg", "Dihedral must be within 60 degrees"));
        if (!(Math.abs(incidenceDeg) <= 30))
            issues.add(DesignIssue.invalid("incidenceDeg", "Incidence must be within 30 degrees"));
        if (!(Math.abs(twistDeg) <= 30))
            issues.add(DesignIssue.invalid("twistDeg", "Twist must be within 30 degrees"));
        // The bands run only when every hard limit has passed, so planform() is never built from a
        // span or chord that failed its check. Sweep gets a narrower band on its magnitude than
        // its hard limit: a 50 degree sweep is valid but falls outside 0 to 35.
        if (issues.isEmpty()) {
            // Outside these bands the lifting-line results are extrapolations.
            Wing.Planform p = planform();
            DesignIssue.range(issues, "aspectRatio", p.aspectRatio(), 2, 16, LIFTING_LINE);
            DesignIssue.range(issues, "sweepDeg", Math.abs(sweepDeg), 0, 35, LIFTING_LINE
                    + "; tip stall comes early beyond");
            DesignIssue.range(issues, "taper", p.taper(), 0.2, 1, LIFTING_LINE);
        }
        return issues;
    }

    @Override
    public double massKg() {
        return 0;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("spanM", spanM, "rootChordM", rootChordM, "tipChordM", tipChordM,
                "sweepDeg", sweepDeg, "dihedralDeg", dihedralDeg, "incidenceDeg", incidenceDeg,
                "twistDeg", twistDeg, "mirrored", mirrored);
    }

    /** Decode: {@code spanM, rootChordM, tipChordM, sweepDeg?, dihedralDeg?, incidenceDeg?, twistDeg?, mirrored?}. */
    static PlanformDesign read(String name, Fields f) {
        // Span and both chords are read without a default. Sweep, dihedral, incidence and twist
        // default to 0, and mirrored defaults to true.
        return new PlanformDesign(name, f.number("spanM"), f.number("rootChordM"), f.number("tipChordM"),
                f.number("sweepDeg", 0), f.number("dihedralDeg", 0), f.number("incidenceDeg", 0),
                f.number("twistDeg", 0), f.bool("mirrored", true));
    }
}

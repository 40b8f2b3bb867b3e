package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The thing that lights the fire: a spark plug.
 *
 * @param threadDiameterM the plug's thread diameter
 */
public record SparkPlugDesign(String name, double threadDiameterM,
                              double massGivenKg) implements EngineComponent {

    /** The type name this design file section selects. */
    public static final String TYPE = "hdfv:spark_plug";

    /** Mass of a reference plug with a 14 mm thread; other sizes scale by thread area. */
    private static final double REFERENCE_MASS = 0.045;
    /**
     * A 12 mm plug estimates to 0.045 × (12/14)² ≈ 0.033 kg.
     */
    private static final double REFERENCE_THREAD = 0.014;

    public SparkPlugDesign {
        Objects.requireNonNull(name, "name");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        Rules.positive(issues, "threadDiameterM", threadDiameterM);
        // The range is checked only for positive values, so a non-positive diameter is reported
        // once, by the positivity rule.
        if (threadDiameterM > 0) {
            DesignIssue.range(issues, "threadDiameterM", threadDiameterM, 0.008, 0.018,
                    "M8 to M18 plugs");
        }
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    @Override
    public double massKg() {
        // A NaN mass means estimate from the thread, scaling with its area, i.e. the diameter
        // squared.
        return Double.isNaN(massGivenKg)
                ? REFERENCE_MASS * Math.pow(threadDiameterM / REFERENCE_THREAD, 2) : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(new Object[]{
                "threadDiameterM", threadDiameterM, "massKg", Rules.mass(massGivenKg)});
    }

    /** Reads the {@link EngineComponent design file section}. */
    static SparkPlugDesign read(String name, Fields f) {
        return new SparkPlugDesign(name, f.number("threadDiameterM", 0.012), Rules.massOr(f));
    }
}

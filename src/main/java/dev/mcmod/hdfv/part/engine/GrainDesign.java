/*
 * Describes a solid-rocket grain as a stack of equal segments of one propellant and grain kind.
 * grain() hands the geometry to the rocket model, and volumeM3 and propellantKg are derived from
 * that geometry and from the propellant's density. check runs simple field rules first, then lets
 * the rocket model try to build the grain, then applies a BATES proportion hint; each later stage
 * runs only if no issue has been found so far. shows hides the core diameter from the editor for
 * an end burner, and read fills defaults for a four-segment BATES grain of KNSB.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.propellant.Propellant;
import dev.mcmod.aerocore.api.propellant.SolidRocket;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.design.RecordEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A solid rocket motor grain: a stack of equal segments.
 *
 * @param propellant the {@link Propellant} name, KNSB or APCP
 * @param segmentLengthM the length of one segment, not the whole stack
 * @param segments the number of segments in the stack
 */
public record GrainDesign(String name, String propellant, SolidRocket.GrainKind kind, double outerDiameterM,
                          double coreDiameterM, double segmentLengthM, int segments)
        implements EngineComponent, RecordEditor.Shown {
    /** An end burner has no core, so its core diameter is hidden. */
    @Override
    public boolean shows(String parameter) {
        // Every parameter is shown except coreDiameterM, and that one is hidden only when the kind
        // is END_BURNER.
        return !parameter.equals("coreDiameterM")
                || kind != SolidRocket.GrainKind.END_BURNER;
    }

    public static final String TYPE = "hdfv:grain";

    public static final List<String> PROPELLANTS = List.of("knsb", "apcp");

    public GrainDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(propellant, "propellant");
        Objects.requireNonNull(kind, "kind");
    }

    @Override
    public String type() {
        return TYPE;
    }

    public Propellant propellantModel() {
        return Propellant.byName(propellant);
    }

    /** The grain as the rocket model takes it; an end burner gets no core. */
    public SolidRocket.Grain grain() {
        // An end burner always gets a core of 0.0, whatever coreDiameterM holds; the stored value
        // is still written out by parameters.
        return new SolidRocket.Grain(kind, outerDiameterM,
                kind == SolidRocket.GrainKind.END_BURNER ? 0.0 : coreDiameterM, segmentLengthM, segments);
    }

    /** Propellant in the whole stack. */
    public double volumeM3() {
        return grain().volume(0.0);
    }

    public double propellantKg() {
        // This is the only place propellant mass is given, because massKg reports 0 for the grain.
        return volumeM3() * propellantModel().densityKgPerM3();
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        if (!PROPELLANTS.contains(propellant)) {
            issues.add(DesignIssue.invalid("propellant", "The propellant is KNSB or APCP"));
        }
        Rules.positive(issues, "outerDiameterM", outerDiameterM);
        Rules.positive(issues, "segmentLengthM", segmentLengthM);
        Rules.count(issues, "segments", segments, 1, 40);
        if (kind != SolidRocket.GrainKind.END_BURNER
                && !(coreDiameterM > 0 && coreDiameterM < outerDiameterM)) {
            issues.add(DesignIssue.invalid("coreDiameterM", "The core is narrower than the grain"));
        }
        // Building the grain is attempted only when the basic rules passed. Any
        // IllegalArgumentException from the rocket model becomes a coreDiameterM issue carrying
        // the model's message.
        if (issues.isEmpty()) {
            try {
                grain();
            } catch (IllegalArgumentException e) {
                issues.add(DesignIssue.invalid("coreDiameterM", e.getMessage()));
            }
        }
        // The ratio divides the segment length by (3·outer + core)/2. With the defaults that is
        // (0.225 + 0.025)/2 = 0.125 m, and a 0.125 m segment gives 1.0, inside 0.8–1.2.
        if (issues.isEmpty() && kind == SolidRocket.GrainKind.BATES) {
            DesignIssue.range(issues, "segmentLengthOverNeutral",
                    segmentLengthM / ((3 * outerDiameterM + coreDiameterM) / 2), 0.8, 1.2,
                    "neutral-burning BATES segments");
        }
        return issues;
    }

    @Override
    public double massKg() {
        return 0;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("propellant", propellant, "kind", kind.name().toLowerCase(Locale.ROOT),
                "outerDiameterM", outerDiameterM, "coreDiameterM", coreDiameterM,
                "segmentLengthM", segmentLengthM, "segments", segments);
    }

    static GrainDesign read(String name, Fields f) {
        // Segments are read as a number and cast to int, so a saved 4.9 becomes 4.
        return new GrainDesign(name, f.string("propellant", "knsb"),
                Rules.choice(f, "kind", SolidRocket.GrainKind.class, SolidRocket.GrainKind.BATES),
                f.number("outerDiameterM", 0.075), f.number("coreDiameterM", 0.025),
                f.number("segmentLengthM", 0.125), (int) f.number("segments", 4));
    }
}

/*
 * A gear-set part whose forward and reverse ratios are either stated outright or solved by
 * Driveline from planetary tooth counts in one of three layouts. all() yields the forward ratios
 * with the reverse ratio appended last, and ratios() and reverse() split that array. check() tests
 * efficiency and the inputs of the chosen source, and only when those pass does it solve the
 * ratios to test their spread and steps. shows() tells the editor which fields apply to the
 * current source, while read() and of() build sets with default tooth counts.
 */
package dev.mcmod.hdfv.part.drive;

import dev.mcmod.aerocore.api.drive.Driveline;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The gear set inside a gearbox: either its ratios stated directly, or a planetary train given by
 * its tooth counts, from which the ratios are solved.
 */
public record GearsetDesign(
        String name,
        Source source,
        double[] forwardRatios,
        double reverseRatio,
        int sunTeeth,
        int ringTeeth,
        /** Simpson's rear ring. */
        int rearRingTeeth,
        /** The reverse sun of a Ravigneaux or Lepelletier set. */
        int reverseSunTeeth,
        /** Lepelletier's simple planetary. */
        int simpleSunTeeth,
        int simpleRingTeeth,
        double efficiency
) implements EngineComponent, RecordEditor.Shown {

    public static final String TYPE = "hdfv:gearset";

    /** The kinds of gear set the builder can draw. */
    public enum Source {
        /** Ratios stated directly. */
        RATIOS,
        SIMPSON,
        RAVIGNEAUX,
        LEPELLETIER
    }

    public GearsetDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(source, "source");
        // Copying here, and again in the accessor, keeps callers from changing the ratios held by
        // this record; a null array throws here.
        forwardRatios = forwardRatios.clone();
    }

    @Override
    public double[] forwardRatios() {
        return forwardRatios.clone();
    }

    /**
     * A record's generated equals would compare the array by reference, so the ratios are compared
     * by content; Double.compare also makes NaN equal to NaN and 0.0 differ from -0.0.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof GearsetDesign g
                && name.equals(g.name) && source == g.source
                && Arrays.equals(forwardRatios, g.forwardRatios) && Double.compare(reverseRatio, g.reverseRatio) == 0
                && sunTeeth == g.sunTeeth && ringTeeth == g.ringTeeth && rearRingTeeth == g.rearRingTeeth
                && reverseSunTeeth == g.reverseSunTeeth && simpleSunTeeth == g.simpleSunTeeth
                && simpleRingTeeth == g.simpleRingTeeth && Double.compare(efficiency, g.efficiency) == 0;
    }

    @Override
    public int hashCode() {
        // Only some fields are hashed; equal sets still hash alike because every hashed field is
        // also compared in equals.
        return Objects.hash(name, source, Arrays.hashCode(forwardRatios), reverseRatio,
                sunTeeth, ringTeeth, efficiency);
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean shows(String parameter) {
        // Fields not listed, such as name, source and efficiency, are always shown; a SIMPSON set
        // shows sunTeeth, ringTeeth and rearRingTeeth but hides reverseSunTeeth.
        return switch (parameter) {
            case "forwardRatios", "reverseRatio" -> source == Source.RATIOS;
            case "sunTeeth", "ringTeeth" -> source != Source.RATIOS;
            case "rearRingTeeth" -> source == Source.SIMPSON;
            case "reverseSunTeeth" -> source == Source.RAVIGNEAUX || source == Source.LEPELLETIER;
            case "simpleSunTeeth", "simpleRingTeeth" -> source == Source.LEPELLETIER;
            default -> true;
        };
    }

    private double[] all() {
        // The last element is read as reverse by ratios() and reverse(), so each solver result is
        // used in that same layout.
        return switch (source) {
            case RATIOS -> {
                // copyOf pads one slot, which then takes the reverse ratio: {3.6, 2.1} with -3.5
                // gives {3.6, 2.1, -3.5}.
                double[] r = Arrays.copyOf(forwardRatios, forwardRatios.length + 1);
                r[forwardRatios.length] = reverseRatio;
                yield r;
            }
            case SIMPSON -> Driveline.simpson(sunTeeth, ringTeeth, rearRingTeeth);
            case RAVIGNEAUX -> Driveline.ravigneaux(sunTeeth, reverseSunTeeth, ringTeeth);
            case LEPELLETIER ->
                    Driveline.lepelletier(simpleSunTeeth, simpleRingTeeth, sunTeeth, reverseSunTeeth, ringTeeth);
        };
    }

    /** The forward ratios, numerically: top gear last. */
    public double[] ratios() {
        // The ratios are solved again on every call; nothing is cached.
        double[] a = all();
        return Arrays.copyOf(a, a.length - 1);
    }

    /** The reverse ratio, sign included. */
    public double reverse() {
        double[] a = all();
        return a[a.length - 1];
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // 0.5 itself is rejected and 1.0 accepted; the negated test also rejects NaN.
        if (!(efficiency > 0.5 && efficiency <= 1.0))
            issues.add(DesignIssue.invalid("efficiency", "The efficiency must be 0.5 to 1"));
        switch (source) {
            case RATIOS -> {
                // An empty array is flagged here and the loop below then does nothing.
                if (forwardRatios.length < 1 || forwardRatios.length > 12)
                    issues.add(DesignIssue.invalid("forwardRatios", "1 to 12 forward gears"));
                for (int i = 0; i < forwardRatios.length; i++) {
                    // The loop stops at its first fault, so it adds at most one forwardRatios
                    // issue, on top of any count issue.
                    if (!(forwardRatios[i] > 0.2 && forwardRatios[i] < 20)) {
                        issues.add(DesignIssue.invalid("forwardRatios", "Each ratio must be 0.2 to 20"));
                        break;
                    }
                    // Ratios must fall strictly, so two equal gears such as 1.0, 1.0 fail.
                    if (i > 0 && !(forwardRatios[i] < forwardRatios[i - 1])) {
                        issues.add(DesignIssue.invalid("forwardRatios", "Each gear must be taller than the one before"));
                        break;
                    }
                }
                // Reverse must be negative, strictly between -20 and -0.2.
                if (!(reverseRatio < -0.2 && reverseRatio > -20))
                    issues.add(DesignIssue.invalid("reverseRatio", "The reverse ratio must be -0.2 to -20"));
            }
            case SIMPSON -> {
                planetary(issues, "ringTeeth", sunTeeth, ringTeeth);
                planetary(issues, "rearRingTeeth", sunTeeth, rearRingTeeth);
            }
            case RAVIGNEAUX -> {
                planetary(issues, "ringTeeth", sunTeeth, ringTeeth);
                planetary(issues, "reverseSunTeeth", reverseSunTeeth, ringTeeth);
            }
            case LEPELLETIER -> {
                planetary(issues, "simpleRingTeeth", simpleSunTeeth, simpleRingTeeth);
                planetary(issues, "ringTeeth", sunTeeth, ringTeeth);
                planetary(issues, "reverseSunTeeth", reverseSunTeeth, ringTeeth);
            }
        }
        // A bad efficiency alone also stops here, so spread and steps are only checked once every
        // basic input passes.
        if (!issues.isEmpty()) return issues; // The ratios are not defined until the teeth are usable.
        double[] r = ratios();
        // A single gear has no spread to test; with read's defaults the spread is 3.6 / 0.8 = 4.5.
        if (r.length > 1) {
            // Five-speed manuals run about 4-5; eight to ten-speed automatics about 7-10.
            DesignIssue.range(issues, "ratioSpread", r[0] / r[r.length - 1], 2.5, 10.5,
                    "ratio spreads (five-speed manuals 4-5, eight to ten-speed automatics 7-10)");
        }
        for (int i = 1; i < r.length; i++) {
            // Progressive boxes narrow their steps towards the top: about 1.7 low down, 1.15 up top.
            double stepRatio = r[i - 1] / r[i];
            // Only the first step outside 1.05 to 2.2 is passed on, then the loop ends.
            if (stepRatio > 2.2 || stepRatio < 1.05) {
                DesignIssue.range(issues, "gearStep", stepRatio, 1.05, 2.2,
                        "steps between gears (progressive: about 1.7 low down to 1.15 at the top)");
                break;
            }
        }
        return issues;
    }

    /** A sun needs at least 12 teeth; the ring at least 24 more, and no more than 200. */
    private static void planetary(List<DesignIssue> issues, String parameter, int sun, int ring) {
        // Sun 30 with ring 72 passes since 72 is at least 54; ring 50 would fail. In a Lepelletier
        // set the ring is tested against two suns.
        if (sun < 12 || ring < sun + 24 || ring > 200)
            issues.add(DesignIssue.invalid(parameter,
                    "A planetary set needs at least 12 sun teeth and a ring 24 teeth larger (planets of 12 or more)"));
    }

    @Override
    public double massKg() {
        return 0; // The case mass already carries the gearsets.
    }

    @Override
    public Map<String, Object> parameters() {
        // Each double is boxed into a list for Fields; source is written lowercased.
        List<Object> ratios = new ArrayList<>();
        for (double d : forwardRatios) ratios.add(d);
        return Fields.object(
                "source", source.name().toLowerCase(), "forwardRatios", ratios,
                "reverseRatio", reverseRatio, "sunTeeth", sunTeeth, "ringTeeth", ringTeeth,
                "rearRingTeeth", rearRingTeeth, "reverseSunTeeth", reverseSunTeeth,
                "simpleSunTeeth", simpleSunTeeth, "simpleRingTeeth", simpleRingTeeth,
                "efficiency", efficiency);
    }

    public static GearsetDesign read(String name, Fields f) {
        List<Object> list = f.list("forwardRatios", List.of(3.6, 2.1, 1.4, 1.0, 0.8));
        double[] ratios = new double[list.size()];
        // Every list element must be a Number, or the cast throws.
        for (int i = 0; i < ratios.length; i++) ratios[i] = ((Number) list.get(i)).doubleValue();
        return new GearsetDesign(name,
                EngineComponent.Rules.choice(f, "source", Source.class, Source.RATIOS), ratios,
                f.number("reverseRatio", -3.5), f.integer("sunTeeth", 30),
                f.integer("ringTeeth", 72), f.integer("rearRingTeeth", 72),
                f.integer("reverseSunTeeth", 34), f.integer("simpleSunTeeth", 37),
                f.integer("simpleRingTeeth", 71), f.number("efficiency", 0.96));
    }

    /** A set given by its stated ratios, first gear first. */
    public static GearsetDesign of(double reverse, double efficiency, double... forward) {
        // The tooth counts match read's defaults; they are stored but not used while the source is
        // RATIOS.
        return new GearsetDesign("gears", Source.RATIOS, forward, reverse, 30, 72, 72, 34, 37, 71, efficiency);
    }
}

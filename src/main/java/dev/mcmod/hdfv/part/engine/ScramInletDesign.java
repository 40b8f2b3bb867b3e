package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.SupersonicInlet;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The scramjet's inlet: a series of oblique ramp shocks that compresses the air without ever
 * slowing it below the speed of sound, so that combustion happens supersonic.
 *
 * @param designMach where the ramp angles are optimal ({@link SupersonicInlet#optimalRamps})
 * @param ramps compression ramps
 * @param captureAreaM2 air the cowl catches before compression
 * @param contractionRatio cowl area / throat area; the geometric compression
 * @param internalContraction the internal part of the contraction, from 1 up to the whole contraction
 * @param kineticEnergyEfficiency the fraction of the air's kinetic energy kept through the inlet
 *                                (Heiser & Pratt: 0.95 to 0.98)
 * @param isolatorLengthOverHeight isolator length as multiples of the throat height
 */
public record ScramInletDesign(
        String name, double designMach, int ramps, double captureAreaM2,
        double contractionRatio, double internalContraction, double kineticEnergyEfficiency,
        double isolatorLengthOverHeight, double lengthM,
        EngineMaterial material, double massGivenKg
) implements EngineComponent {

    public static final String TYPE = "hdfv:scram_inlet";

    public ScramInletDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(material, "material");
    }

    @Override public String type() { return TYPE; }

    /** Ramp turning angles, optimal for the design Mach ({@link SupersonicInlet#optimalRamps}). */
    public double[] angles() { return SupersonicInlet.optimalRamps(designMach, Math.max(1, ramps)); }

    /**
     * The defaults give 0.05 / 10 = 0.005 m². check() keeps the ratio above 1.5, so this never
     * divides by zero in a valid design.
     */
    public double throatAreaM2() { return captureAreaM2 / contractionRatio; }

    /** Duct width for a square capture, the scramjet's presented width. */
    public double widthM() { return Math.sqrt(captureAreaM2); }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> i = new ArrayList<>();
        // NaN fails this test and is reported as invalid. Within 3 to 15, values outside 5 to 10
        // go to DesignIssue.range.
        if (designMach >= 3 && designMach <= 15)
            DesignIssue.range(i, "designMach", designMach, 5, 10,
                    "scramjets flown (X-43A, X-51A, HIFiRE)");
        else i.add(DesignIssue.invalid("designMach", "A scramjet's inlet is designed for Mach 3 to 15"));

        Rules.count(i, "ramps", ramps, 1, 4);
        Rules.positive(i, "captureAreaM2", captureAreaM2);
        // The ratio must be strictly above 1.5.
        if (contractionRatio > 1.5 && contractionRatio <= 40)
            DesignIssue.range(i, "contractionRatio", contractionRatio, 5, 20, "scramjet inlets");
        else i.add(DesignIssue.invalid("contractionRatio", "The contraction is 1.5 to 40"));
        // The internal contraction must be strictly below the whole contraction. NaN is rejected.
        if (!(internalContraction >= 1) || !(internalContraction < contractionRatio))
            i.add(DesignIssue.invalid("internalContraction", "The internal contraction is 1 up to the whole contraction"));
        if (kineticEnergyEfficiency > 0.8 && kineticEnergyEfficiency <= 1)
            DesignIssue.range(i, "kineticEnergyEfficiency", kineticEnergyEfficiency, 0.95, 0.98,
                    "Heiser and Pratt's inlets");
        else i.add(DesignIssue.invalid("kineticEnergyEfficiency", "The kinetic energy efficiency is 0.8 to 1"));
        // Zero is allowed and means no isolator. NaN is rejected.
        if (!(isolatorLengthOverHeight >= 0) || !(isolatorLengthOverHeight <= 30))
            i.add(DesignIssue.invalid("isolatorLengthOverHeight", "The isolator is 0 to 30 duct heights"));
        Rules.positive(i, "lengthM", lengthM);
        material.check(i, "material");
        Rules.mass(i, massGivenKg);
        return i;
    }

    @Override
    public double massKg() {
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        double w = widthM();
        // The throat is treated as square, so its height is sqrt(throat area). Defaults: 10 ×
        // sqrt(0.005) ≈ 0.71 m.
        double isolator = isolatorLengthOverHeight * Math.sqrt(throatAreaM2());
        // Four walls of width w over the inlet plus isolator length. Rules.shell(w) must be a
        // thickness in metres for this to come out in kg.
        return 4 * w * (lengthM + isolator) * Rules.shell(w) * material.densityKgPerM3();
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "designMach", designMach,
                "ramps", ramps,
                "captureAreaM2", captureAreaM2,
                "contractionRatio", contractionRatio,
                "internalContraction", internalContraction,
                "kineticEnergyEfficiency", kineticEnergyEfficiency,
                "isolatorLengthOverHeight", isolatorLengthOverHeight,
                "lengthM", lengthM,
                "material", material.toJson(),
                "massKg", Rules.mass(massGivenKg));
    }

    static ScramInletDesign read(String name, Fields f) {
        // The cast truncates a fractional ramp count, so 2.7 becomes 2.
        return new ScramInletDesign(name,
                f.number("designMach", 7),
                (int) f.number("ramps", 2),
                f.number("captureAreaM2", 0.05),
                f.number("contractionRatio", 10),
                f.number("internalContraction", 1.5),
                f.number("kineticEnergyEfficiency", 0.97),
                f.number("isolatorLengthOverHeight", 10),
                f.number("lengthM", 2),
                Rules.material(f, "material", EngineMaterial.INCONEL_718),
                Rules.massOr(f));
    }
}

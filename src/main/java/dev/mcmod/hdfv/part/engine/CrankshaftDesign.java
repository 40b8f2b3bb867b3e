package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The crankshaft: main journals, crankpins, cheek webs, and counterweights,
 * with the flywheel included so {@link #rotatingInertia} covers the whole
 * spinning assembly.
 */
public record CrankshaftDesign(
        String name,
        /** Stroke length in m. */
        double strokeM,
        /** Main-journal diameter in m. */
        double mainDiameterM,
        /** Main-journal width in m. */
        double mainWidthM,
        /** Crankpin diameter in m. */
        double pinDiameterM,
        /** Crankpin width in m. */
        double pinWidthM,
        /** Counterweight mass as a fraction of the rotating mass (~0.7 typical). */
        double counterweightRatio,
        /** Flywheel moment of inertia in kg·m². */
        double flywheelInertiaKgM2,
        EngineMaterial material,
        /** Crankshaft mass override in kg (journals + cheeks + counterweights + flywheel). */
        double massGivenKg
) implements EngineComponent {

    public static final String TYPE = "hdfv:crankshaft";

    /** Flywheel radius in m. */
    private static final double FLYWHEEL_RADIUS = 0.14;

    public CrankshaftDesign {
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
        Rules.positive(issues, "strokeM", strokeM);
        Rules.positive(issues, "mainDiameterM", mainDiameterM);
        Rules.positive(issues, "mainWidthM", mainWidthM);
        Rules.positive(issues, "pinDiameterM", pinDiameterM);
        Rules.positive(issues, "pinWidthM", pinWidthM);
        Rules.nonnegative(issues, "counterweightRatio", counterweightRatio);
        Rules.nonnegative(issues, "flywheelInertiaKgM2", flywheelInertiaKgM2);
        // The range advice applies only to a positive stroke. A non-positive stroke already has
        // its issue from positive().
        if (strokeM > 0.0) {
            DesignIssue.range(issues, "strokeM", strokeM, 0.04, 0.13, "automotive engines");
        }
        DesignIssue.range(issues, "counterweightRatio", counterweightRatio, 0.3, 1.2, "usual counterweighting");
        material.check(issues, "material");
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** The crank radius, half the stroke, m. */
    public double crankRadius() {
        return strokeM / 2.0;
    }

    /** The pin count: one per cylinder, except a vee, which shares one pin per cylinder pair. */
    public static int pins(EngineBlockDesign block) {
        // Integer division: a V8 has 4 pins and a V6 has 3.
        return block.layout() == EngineBlockDesign.Layout.VEE ? block.cylinders() / 2 : block.cylinders();
    }

    /** Cheek (web) thickness, m: 40 % of the pin width. */
    private double webThickness() {
        return 0.4 * pinWidthM;
    }

    /**
     * One cheek's volume, m³: its thickness times the main diameter times its
     * reach from the main axis past the pin.
     */
    private double webVolume() {
        // The reach is the crank radius plus half the main and pin diameters. With stroke 0.086,
        // main 0.06, pin 0.05 and pin width 0.02: thickness 0.008, reach 0.043 + 0.055 = 0.098,
        // volume ≈ 4.7e-5 m³.
        return webThickness() * mainDiameterM * (crankRadius() + (mainDiameterM + pinDiameterM) / 2.0);
    }

    /**
     * Crankshaft mass for a block, kg: main journals, crankpins, cheek webs,
     * the counterweights that answer the eccentric mass, and the flywheel.
     */
    public double massFor(EngineBlockDesign block) {
        // The override covers the whole assembly, so the flywheel is not added to it.
        if (!Double.isNaN(massGivenKg)) return massGivenKg;

        int pins = pins(block);
        double rho = material.densityKgPerM3();

        // There is one main journal per main bearing.
        double mains = block.mainBearings() * Math.PI / 4.0 * mainDiameterM * mainDiameterM * mainWidthM * rho;
        double pin = Math.PI / 4.0 * pinDiameterM * pinDiameterM * pinWidthM * rho;
        double totalWeb = webVolume() * rho;
        double counterweights = counterweightRatio * (pins * (pin + 2.0 * totalWeb * 0.5));

        // Each pin carries two cheek webs.
        return mains + pins * (pin + 2.0 * totalWeb) + counterweights + flywheelMassKg();
    }

    @Override
    public double massKg() {
        // The crank is computed per block via massFor; without one there is no
        // rule for its size, so the standalone estimate is 0.
        return Double.isNaN(massGivenKg) ? 0.0 : massGivenKg;
    }

    /** Flywheel mass derived from its inertia as a solid disc, kg. */
    public double flywheelMassKg() {
        // A solid disc has I = m r² / 2, so m = 2I / r². The default 0.12 kg·m² at 0.14 m gives
        // about 12.2 kg.
        return 2.0 * flywheelInertiaKgM2 / (FLYWHEEL_RADIUS * FLYWHEEL_RADIUS);
    }

    /**
     * Total rotating inertia, kg·m² — mains, pins, webs, counterweights, and
     * the flywheel.
     */
    public double rotatingInertia(EngineBlockDesign block) {
        // Unlike massFor, this ignores the mass override; the inertia is always built from
        // geometry plus the flywheel.
        int pins = pins(block);
        double rho = material.densityKgPerM3();
        double r = crankRadius();

        double mainMass = Math.PI / 4.0 * mainDiameterM * mainDiameterM * mainWidthM * rho;
        double pinMass = Math.PI / 4.0 * pinDiameterM * pinDiameterM * pinWidthM * rho;
        double webMass = webVolume() * rho;
        {
            double webRadius = crankRadius() + (mainDiameterM + pinDiameterM) / 2.0;
            // Journals are treated as solid cylinders on the axis: ½ m (d/2)².
            double mains = block.mainBearings() * 0.5 * mainMass * mainDiameterM * mainDiameterM / 4.0;
            // For pins, the parallel-axis term at the crank radius is added to each pin's own spin
            // about its centre.
            double pinsI = pins * (pinMass * r * r + 0.5 * pinMass * pinDiameterM * pinDiameterM / 4.0);
            // Each web is treated as a rod pivoting at one end (reach² / 3) plus a width term
            // across the main diameter (d² / 12).
            double webs = pins * 2 * webMass * (webRadius * webRadius / 3.0 + mainDiameterM * mainDiameterM / 12.0);
            // Counterweights are taken as point masses at the crank radius.
            double counterweights = counterweightRatio * pins * (pinMass + webMass) * r * r;

            return mains + pinsI + webs + counterweights + flywheelInertiaKgM2;
        }
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "strokeM", strokeM,
                "mainDiameterM", mainDiameterM,
                "mainWidthM", mainWidthM,
                "pinDiameterM", pinDiameterM,
                "pinWidthM", pinWidthM,
                "counterweightRatio", counterweightRatio,
                "flywheelInertiaKgM2", flywheelInertiaKgM2,
                "material", material.toJson(),
                "massKg", Rules.mass(massGivenKg)
        );
    }

    static CrankshaftDesign read(String name, Fields f) {
        return new CrankshaftDesign(
                name,
                f.number("strokeM"),
                f.number("mainDiameterM"),
                f.number("mainWidthM"),
                f.number("pinDiameterM"),
                f.number("pinWidthM"),
                f.number("counterweightRatio", 0.7),
                f.number("flywheelInertiaKgM2", 0.12),
                Rules.material(f, "material", EngineMaterial.STEEL_4340),
                Rules.massOr(f)
        );
    }
}

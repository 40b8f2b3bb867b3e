package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.Turbomachinery;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A compressor module, described by its job and left to the {@linkplain Turbomachinery
 * 1-D sizer} to work; an authored diameter the machine cannot realise is rejected, as is a
 * rotor stressed beyond yield.
 *
 * @param name                 the part's name
 * @param kind                 axial, centrifugal, or axial stages ahead of an impeller
 * @param stages               its stages
 * @param pressureRatio        the whole machine's overall pressure ratio
 * @param airflowKgPerS        the mass flow at design rpm
 * @param polytropicEfficiency its polytropic efficiency
 * @param surgeMargin          its design margin to surge
 * @param tipDiameterM         the tip diameter: the impeller's, in the mixed kind
 * @param hubTipRatio          the hub-to-tip ratio at the face
 * @param axialTipRatio        the axial section's tip diameter as a fraction of the impeller's
 * @param designRpm            the rpm designed at
 * @param blades               the impeller's blades
 * @param material             the rotor forging
 * @param massGivenKg          if given, the bladed stack's mass
 */
public record CompressorDesign(String name, Kind kind, int stages, double pressureRatio,
                               double airflowKgPerS, double polytropicEfficiency, double surgeMargin,
                               double tipDiameterM, double hubTipRatio, double axialTipRatio,
                               double designRpm, int blades,
                               EngineMaterial material, double massGivenKg)
        implements EngineComponent {

    public static final String TYPE = "hdfv:compressor";

    /** The share of the slip-limited work a mixed machine's impeller is given. */
    public static final double IMPELLER_SHARE = 0.75;

    /**
     * Only references are checked here; ranges wait for check().
     */
    public CompressorDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(material, "material");
    }

    public enum Kind { AXIAL, CENTRIFUGAL, AXIAL_CENTRIFUGAL }

    @Override
    public String type() {
        return TYPE;
    }

    /** Its rotor tip, in m/s. */
    public double tipSpeed() {
        return Turbomachinery.tipSpeed(tipDiameterM, designRpm);
    }

    /** The axial section's tip diameter: the impeller's own, for the pure kinds. */
    public double axialTipDiameter() {
        // In the mixed kind, a ratio of 0.6 on a 0.3 m impeller gives a 0.18 m axial section.
        return kind == Kind.AXIAL_CENTRIFUGAL ? axialTipRatio * tipDiameterM : tipDiameterM;
    }

    /** Derived: its length along the shaft, from its blade rows. */
    public double lengthM() {
        // Rows scale with the diameter they sit at: 0.06 of it per axial stage, 0.4 per impeller.
        // The mixed kind counts its stages as axial rows and adds a single impeller.
        return switch (kind) {
            case AXIAL -> 0.06 * tipDiameterM * stages;
            case CENTRIFUGAL -> 0.4 * tipDiameterM * stages;
            case AXIAL_CENTRIFUGAL -> 0.06 * axialTipDiameter() * stages + 0.4 * tipDiameterM;
        };
    }

    /** The axial stages: the whole count, the count ahead of the impeller, or none. */
    public int axialStages() {
        return switch (kind) {
            // In the mixed kind, stages counts only the axial rows ahead of the impeller.
            case AXIAL, AXIAL_CENTRIFUGAL -> stages;
            case CENTRIFUGAL -> 0;
        };
    }

    /** The specific work the overall ratio asks, in joules per kilogram, at standard
     *  temperature. */
    public double designWork() {
        return designWork(288.15);
    }

    /** The specific work at a given inlet temperature. */
    public double designWork(double inletK) {
        return Turbomachinery.compressorWork(pressureRatio, polytropicEfficiency, inletK);
    }

    /** Its flow area at the face (m^2). */
    public double faceArea() {
        // The mixed face is the axial section's, so it uses that smaller diameter and is never
        // treated as centrifugal.
        return kind == Kind.AXIAL_CENTRIFUGAL
                ? Turbomachinery.faceArea(false, axialTipDiameter(), hubTipRatio)
                : Turbomachinery.faceArea(kind == Kind.CENTRIFUGAL, tipDiameterM, hubTipRatio);
    }

    /** The slip factor the blade count leaves the impeller. */
    public double slipFactor() {
        return Turbomachinery.slipFactor(blades);
    }

    /** Derived: the mean stress in its rotor disc, in pascals. */
    public double discStress() {
        return Turbomachinery.discStress(material.densityKgPerM3(), tipSpeed());
    }

    @Override
    public List<DesignIssue> check() {
        // Sea-level standard inlet: 288.15 K and 101325 Pa.
        return check(288.15, 101325);
    }

    /** Validity at given inlet conditions: the work is asked at that inlet temperature, and
     *  the flow face is checked against that inlet's choke flow. */
    public List<DesignIssue> check(double inletK, double inletPa) {
        List<DesignIssue> issues = new ArrayList<>();
        // Stage caps are 3 for centrifugal, 30 for axial, and 10 axial stages in the mixed kind.
        Rules.count(issues, "stages", stages, 1,
                kind == Kind.CENTRIFUGAL ? 3 : kind == Kind.AXIAL ? 30 : 10);
        // Written negated so that a NaN ratio is also invalid.
        if (!(pressureRatio > 1)) {
            issues.add(DesignIssue.invalid("pressureRatio", "A compressor must raise the pressure"));
        }
        Rules.positive(issues, "airflowKgPerS", airflowKgPerS);
        if (polytropicEfficiency > 0.5 && polytropicEfficiency < 1) {
            DesignIssue.range(issues, "polytropicEfficiency", polytropicEfficiency, 0.75, 0.92,
                    "compressors from model engines to modern core compressors");
        } else {
            issues.add(DesignIssue.invalid("polytropicEfficiency", "Efficiency must be between 0.5 and 1"));
        }
        if (surgeMargin > 0 && surgeMargin < 1) {
            DesignIssue.range(issues, "surgeMargin", surgeMargin, 0.1, 0.3, "usual design surge margins");
        } else {
            issues.add(DesignIssue.invalid("surgeMargin", "Surge margin must be between 0 and 1"));
        }
        Rules.positive(issues, "tipDiameterM", tipDiameterM);
        Rules.positive(issues, "designRpm", designRpm);
        // The negated comparisons send a NaN to the invalid branch too.
        if (!(hubTipRatio >= 0) || !(hubTipRatio < 0.9)) {
            issues.add(DesignIssue.invalid("hubTipRatio", "Hub-to-tip ratio must be in [0, 0.9)"));
        }
        if (kind == Kind.AXIAL_CENTRIFUGAL
                && (!(axialTipRatio > 0.3) || !(axialTipRatio <= 1))) {
            issues.add(DesignIssue.invalid("axialTipRatio",
                    "The axial stages' diameter must be 0.3 to 1 of the impeller's"));
        }
        // The blade count matters only where there is an impeller.
        if (kind != Kind.AXIAL) Rules.count(issues, "blades", blades, 3, 60);
        material.check(issues, "material");
        Rules.mass(issues, massGivenKg);
        // The performance checks below divide by face area and use tip speed and blade count, so
        // they run only once every input is valid.
        if (issues.stream().anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID)) return issues;

        double u = tipSpeed();
        double w = designWork(inletK);
        if (kind == Kind.AXIAL) {
            axialLoading(issues, Turbomachinery.stageLoading(w, stages, u));
        } else if (kind == Kind.CENTRIFUGAL) {
            // The limit is taken over all the impeller stages at the rotor's tip speed.
            double limit = Turbomachinery.slipLimitedWork(stages, blades, u);
            if (w > limit) {
                issues.add(DesignIssue.invalid("designRpm",
                        "The impeller cannot do this work at this tip speed (slip-limited work "
                        + limit + " J/kg)"));
            } else {
                // Below the limit, using more than 0.9 of it only draws a warning.
                DesignIssue.range(issues, "impellerWorkFraction", w / limit, 0, 0.9,
                        "work against the slip-limited maximum");
            }
        } else {
            // The mixed kind: the impeller takes its share of the slip-limited work, the rest
            // goes over the axial stages at the axial section's own tip speed.
            double impeller = IMPELLER_SHARE;
            // There is one impeller, so one stage's slip-limited work; it is credited with a 0.75
            // share of that.
            double impeller0 = Turbomachinery.slipLimitedWork(1, blades, u);
            // The min keeps the axial remainder from going negative when the impeller's share
            // alone covers the work.
            double axialWork = w - Math.min(w, impeller * impeller0);
            // Same rpm but a smaller diameter, so the axial rows see a lower tip speed than the
            // impeller.
            double uAxialTip = Turbomachinery.tipSpeed(axialTipDiameter(), designRpm);
            axialLoading(issues, Turbomachinery.stageLoading(
                    axialWork, stages, uAxialTip));
        }

        // Flow corrected to the standard inlet, per m² of face. For example, 10 kg/s at standard
        // conditions through 0.05 m² gives 200, inside the warning band; at half standard pressure
        // it doubles to 400 and is invalid.
        double flux = airflowKgPerS * Math.sqrt(inletK / 288.15)
                * 101325 / inletPa / faceArea();
        if (flux > 241) {
            issues.add(DesignIssue.invalid("tipDiameterM",
                    "The face is too small: it chokes below the design airflow"));
        } else {
            DesignIssue.range(issues, "faceFlux", flux, 0, 219, "faces designed for Mach 0.5-0.7");
        }

        double stress = discStress();
        // A stress above yield is invalid; up to two thirds of yield passes silently, and in
        // between draws a warning.
        if (stress > material.yieldPa()) {
            issues.add(DesignIssue.invalid("designRpm", "The rotor would yield at this tip speed"));
        } else {
            DesignIssue.range(issues, "discStressOverYield", stress / material.yieldPa(), 0, 2.0 / 3.0,
                    "rotors kept under two thirds of yield");
        }
        return issues;
    }

    private static void axialLoading(List<DesignIssue> issues, double loading) {
        // A loading above 1 is invalid; between 0.45 and 1 it draws a warning.
        if (loading > 1) {
            issues.add(DesignIssue.invalid("stages",
                    "Too few stages or too slow a rotor for this pressure ratio: stage loading "
                    + loading));
        } else {
            DesignIssue.range(issues, "stageLoading", loading, 0, 0.45,
                    "axial stage loadings (work / tip speed^2), Dixon and Hall");
        }
    }

    /** Derived: its bladed stack for the kind and size. */
    @Override
    public double massKg() {
        // A given mass wins; otherwise the mass grows with the tip diameter cubed.
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        double d3 = tipDiameterM * tipDiameterM * tipDiameterM;
        double rho = material.densityKgPerM3();
        return switch (kind) {
            case AXIAL -> 0.03 * rho * d3 * stages;
            case CENTRIFUGAL -> 0.08 * rho * d3 * stages;
            // The mixed kind sums its axial stages at their own diameter and one impeller at the
            // full diameter.
            case AXIAL_CENTRIFUGAL -> 0.03 * rho * Math.pow(axialTipDiameter(), 3) * stages
                    + 0.08 * rho * d3;
        };
    }

    /** Its effective rotational inertia for spool-up, 0.2 m * r^2 at the tip radius. */
    public double rotorInertia() {
        // 0.4 × 0.5 = 0.2 of mass × tip radius², and a given mass feeds it too. For example, 10 kg
        // at 0.3 m diameter gives 0.2 × 10 × 0.0225 = 0.045 kg·m².
        return 0.4 * massKg() * 0.5 * Math.pow(tipDiameterM / 2, 2);
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object("kind", kind.name().toLowerCase(), "stages", stages,
                "pressureRatio", pressureRatio, "airflowKgPerS", airflowKgPerS,
                "polytropicEfficiency", polytropicEfficiency, "surgeMargin", surgeMargin,
                "tipDiameterM", tipDiameterM, "hubTipRatio", hubTipRatio,
                "axialTipRatio", axialTipRatio,
                "designRpm", designRpm, "blades", blades,
                "material", material.toJson(), "massKg", Rules.mass(massGivenKg));
    }

    static CompressorDesign read(String name, Fields f) {
        // Defaults are axial, 0.87 efficiency, 0.2 surge margin, 0.45 hub-tip ratio, 0.6 axial
        // ratio, 16 blades and Ti-6Al-4V; stages, ratio, airflow, diameter and rpm have none.
        return new CompressorDesign(name,
                Rules.choice(f, "kind", Kind.class, Kind.AXIAL), f.integer("stages"),
                f.number("pressureRatio"), f.number("airflowKgPerS"),
                f.number("polytropicEfficiency", 0.87), f.number("surgeMargin", 0.2),
                f.number("tipDiameterM"), f.number("hubTipRatio", 0.45),
                f.number("axialTipRatio", 0.6), f.number("designRpm"),
                f.integer("blades", 16),
                Rules.material(f, "material", EngineMaterial.TITANIUM_6AL4V), Rules.massOr(f));
    }
}

/*
 * Models a turbofan's fan with optional booster stages, checks its parameters and derives the
 * figures the engine needs: tip speed, work, exit temperatures, face area, length, mass and rotor
 * inertia. Fan work and temperature assume a fixed 288.15 K inlet, and the booster's are computed
 * on the fan's exit temperature with the same polytropic efficiency and rpm, so the booster sits
 * behind the fan on one shaft. check validates the parameters alone and only then tests loading
 * and disc stress; checkFlow is a separate test that needs the total design airflow from the
 * caller.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.Turbomachinery;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A turbofan's fan: a single fan stage, optionally followed by booster stages on the same shaft.
 *
 * <p>Bypass ratio is the fan stream's airflow over the core's.
 */
public record FanDesign(
        String name,
        double bypassRatio,
        double pressureRatio,
        double polytropicEfficiency,
        double tipDiameterM,
        double hubTipRatio,
        double designRpm,
        int blades,
        int boosterStages,
        double boosterPressureRatio,
        double bypassPressureLoss,
        EngineMaterial material,
        double massGivenKg
) implements EngineComponent {
    public static final String TYPE = "hdfv:fan";

    /** Booster tip diameter as a fraction of the fan tip diameter. */
    public static final double BOOSTER_DIAMETER = 0.6;

    public FanDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(material, "material");
    }

    @Override
    public String type() {
        return TYPE;
    }

    public double tipSpeed() {
        return Turbomachinery.tipSpeed(tipDiameterM, designRpm);
    }

    /** Booster tip diameter in meters. */
    public double boosterTipDiameter() {
        return BOOSTER_DIAMETER * tipDiameterM;
    }

    /** Total booster pressure ratio, or 1 without booster stages. */
    public double boosterRatio() {
        // With no booster stages the given booster ratio is ignored, so a leftover value there
        // changes no work, temperature or check.
        return boosterStages > 0 ? boosterPressureRatio : 1.0;
    }

    public double designWork() {
        return Turbomachinery.compressorWork(pressureRatio, polytropicEfficiency, 288.15);
    }

    public double exitTemperature() {
        return Turbomachinery.compressorExitTemperature(pressureRatio, polytropicEfficiency, 288.15);
    }

    /** Polytropic work the booster does on the fan's discharge. */
    public double boosterWork() {
        // The fan exit temperature is the booster inlet, so raising the fan ratio or lowering its
        // efficiency also raises booster work.
        return Turbomachinery.compressorWork(boosterRatio(), polytropicEfficiency, exitTemperature());
    }

    /** Booster exit temperature at design. */
    public double boosterExitTemperature() {
        return Turbomachinery.compressorExitTemperature(boosterRatio(), polytropicEfficiency, exitTemperature());
    }

    public double faceArea() {
        return Turbomachinery.faceArea(false, tipDiameterM, hubTipRatio);
    }

    /** Axial length in meters: the fan plus each booster stage. */
    public double lengthM() {
        // A 2.0 m fan with three boosters: 0.25 × 2.0 + 0.06 × 1.2 × 3 = 0.5 + 0.216 = 0.716 m.
        return 0.25 * tipDiameterM + 0.06 * boosterTipDiameter() * boosterStages;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // Written as negated comparisons so NaN fails too; only a ratio inside the hard bounds
        // goes on to the softer range check.
        if (!(bypassRatio >= 0) || !(bypassRatio <= 20)) {
            issues.add(DesignIssue.invalid("bypassRatio", "Bypass ratio must be 0 to 20"));
        } else {
            DesignIssue.range(issues, "bypassRatio", bypassRatio, 0.3, 12.0,
                    "turbofans from low-bypass military fans to modern airliner fans");
        }
        if (!(pressureRatio > 1.0) || !(pressureRatio < 4.0)) {
            issues.add(DesignIssue.invalid("pressureRatio",
                    "A fan stage raises the pressure by 1 to 4 times"));
        } else {
            DesignIssue.range(issues, "pressureRatio", pressureRatio, 1.3, 2.0, "single-stage fans");
        }
        if (!(polytropicEfficiency > 0.5) || !(polytropicEfficiency < 1.0)) {
            issues.add(DesignIssue.invalid("polytropicEfficiency",
                    "Efficiency must be between 0.5 and 1"));
        } else {
            DesignIssue.range(issues, "polytropicEfficiency", polytropicEfficiency,
                    0.82, 0.93, "fans");
        }
        Rules.positive(issues, "tipDiameterM", tipDiameterM);
        Rules.positive(issues, "designRpm", designRpm);
        // The hub-to-tip ratio has hard bounds only, with no soft range.
        if (!(hubTipRatio >= 0.15) || !(hubTipRatio < 0.8)) {
            issues.add(DesignIssue.invalid("hubTipRatio", "Hub-to-tip ratio must be in [0.15, 0.8)"));
        }
        Rules.count(issues, "blades", blades, 8, 60);
        Rules.count(issues, "boosterStages", boosterStages, 0, 6);
        // The booster ratio is checked only when stages exist, matching boosterRatio().
        if (boosterStages > 0 && !(boosterPressureRatio > 1.0)) {
            issues.add(DesignIssue.invalid("boosterPressureRatio", "Booster stages must raise the pressure"));
        }
        if (!(bypassPressureLoss >= 0) || !(bypassPressureLoss < 0.3)) {
            issues.add(DesignIssue.invalid("bypassPressureLoss", "Bypass pressure loss must be in [0, 0.3)"));
        } else {
            DesignIssue.range(issues, "bypassPressureLoss", bypassPressureLoss,
                    0.01, 0.05, "bypass ducts and nozzles");
        }
        material.check(issues, "material");
        Rules.mass(issues, massGivenKg);

        // The checks below use tip speed, fan work and material strength, so they run only when
        // every parameter passed; any hard issue so far returns without them.
        if (issues.stream().anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID)) {
            return issues;
        }
        double tip = tipSpeed();
        // Loading is fan work over tip speed squared; above 0.8 it is a hard error on rpm, and at
        // or below it the range call flags loadings outside 0.2 to 0.5.
        double loading = designWork() / (tip * tip);
        if (loading > 0.8) {
            issues.add(DesignIssue.invalid("designRpm",
                    "One fan stage cannot do this work at this tip speed: loading "
                            + loading));
        } else {
            DesignIssue.range(issues, "fanLoading", loading,
                    0.2, 0.5, "fan stage loadings at the tip (work / tip speed^2)");
        }
        if (boosterStages > 0) {
            // The booster tip speed comes from the booster diameter, 0.6 of the fan's, at the
            // fan's rpm, and its hard limit is 1.0 rather than the fan's 0.8.
            double boosterLoading = Turbomachinery.stageLoading(boosterWork(), boosterStages,
                    Turbomachinery.tipSpeed(boosterTipDiameter(), designRpm));
            if (boosterLoading > 1.0) {
                issues.add(DesignIssue.invalid("boosterStages",
                        "Too few booster stages for their pressure ratio at the fan's speed: stage loading "
                                + boosterLoading));
            } else {
                DesignIssue.range(issues, "boosterLoading", boosterLoading,
                        0.0, 0.45, "axial stage loadings (work / tip speed^2)");
            }
        }
        // Disc stress is taken at the fan tip speed and compared with the fan material's yield; at
        // or below yield it is flagged only beyond two thirds of yield.
        double radial = Turbomachinery.discStress(material.densityKgPerM3(), tip);
        if (radial > material.yieldPa()) {
            issues.add(DesignIssue.invalid("designRpm",
                    "The fan would yield at this tip speed"));
        } else {
            DesignIssue.range(issues, "discStressOverYield", radial / material.yieldPa(),
                    0.0, 2.0 / 3.0, "rotors kept under two thirds of yield");
        }
        return issues;
    }

    /**
     * Checks the fan face against the total design airflow: whether it chokes, and the relative
     * Mach its tips meet the air at.
     */
    public void checkFlow(List<DesignIssue> issues, double designAirflow) {
        // Flux is airflow per unit face area; above 241 the face counts as choked, and the early
        // return skips the tip Mach test, which would need an unchoked face.
        double flux = designAirflow / faceArea();
        if (flux > 241.0) {
            issues.add(DesignIssue.invalid("fan.tipDiameterM",
                    "The fan face is too small: it chokes below the design airflow"));
            return;
        } else {
            DesignIssue.range(issues, "fanFaceFlux", flux,
                    0.0, 219.0, "fan faces laid out for Mach 0.5-0.7");
        }
        // The relative tip Mach combines the blade tip speed with the axial face Mach, both taken
        // at the same 288.15 K inlet used for design work.
        double relative = Turbomachinery.relativeTipMach(tipSpeed(),
                Turbomachinery.faceMach(designAirflow, faceArea()), 288.15);
        if (relative > 2.0) {
            issues.add(DesignIssue.invalid("fan.designRpm",
                    "The fan's tips would meet the air at Mach " + Math.round(relative * 100.0) / 100.0));
        } else {
            DesignIssue.range(issues, "fanTipMach", relative,
                    0.0, 1.7, "transonic fan tips, Mach 1.3-1.6");
        }
    }

    private double fanMass() {
        // The estimate grows with the cube of the tip diameter: a titanium fan 1.0 m across gives
        // 0.03 × 4430 × 1.0 = 132.9 kg.
        return 0.03 * material.densityKgPerM3() * Math.pow(tipDiameterM, 3);
    }

    private double boosterStageMass() {
        return 0.03 * material.densityKgPerM3() * Math.pow(boosterTipDiameter(), 3);
    }

    @Override
    public double massKg() {
        // A given mass replaces the whole estimate, fan and boosters together.
        return Double.isNaN(massGivenKg) ? fanMass() + boosterStages * boosterStageMass() : massGivenKg;
    }

    /** Rotor inertia of the fan and booster stages, scaled to the component's mass. */
    public double rotorInertia() {
        double r = tipDiameterM / 2.0;
        double rb = boosterTipDiameter() / 2.0;
        double estimate = fanMass() + boosterStages * boosterStageMass();
        double inertia = fanMass() / 3.0 * 0.4 * r * r
                + boosterStages * 0.2 * boosterStageMass() * 0.5 * rb * rb;
        // The inertia comes from the estimated masses and is then scaled by massKg() over the
        // estimate, so a given mass changes inertia in proportion while the split between fan and
        // boosters stays that of the estimate; with no given mass the ratio is 1. A 1.0 m titanium
        // fan alone gives 132.9 / 3 × 0.4 × 0.25 = 4.43.
        return inertia * massKg() / estimate;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "bypassRatio", bypassRatio,
                "pressureRatio", pressureRatio,
                "polytropicEfficiency", polytropicEfficiency,
                "tipDiameterM", tipDiameterM,
                "hubTipRatio", hubTipRatio,
                "designRpm", designRpm,
                "blades", blades,
                "boosterStages", boosterStages,
                "boosterPressureRatio", boosterPressureRatio,
                "bypassPressureLoss", bypassPressureLoss,
                "material", material.toJson(),
                "massKg", Rules.mass(massGivenKg)
        );
    }

    static FanDesign read(String name, Fields fields) {
        // Bypass ratio, pressure ratio, tip diameter and rpm are read without defaults; the rest
        // default to 0.89 efficiency, 0.3 hub ratio, 24 blades, no boosters, a booster ratio of
        // 1.0, a 0.025 bypass loss and titanium_6al4v, with the mass left NaN for the estimate.
        return new FanDesign(
                name,
                fields.number("bypassRatio"),
                fields.number("pressureRatio"),
                fields.number("polytropicEfficiency", 0.89),
                fields.number("tipDiameterM"),
                fields.number("hubTipRatio", 0.3),
                fields.number("designRpm"),
                fields.integer("blades", 24),
                fields.integer("boosterStages", 0),
                fields.number("boosterPressureRatio", 1.0),
                fields.number("bypassPressureLoss", 0.025),
                Rules.material(fields, "material", EngineMaterial.TITANIUM_6AL4V),
                Rules.massOr(fields)
        );
    }
}

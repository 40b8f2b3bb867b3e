/*
 * Models a pulsejet inlet as an immutable record that holds both a reed-valve bank and an open
 * intake pipe, with valveless choosing which set applies. That flag steers what shows lets the
 * editor display, which fields check validates, whether reedLifeCycles is finite, and how massFor
 * estimates a mass. parameters and read still carry every field either way. reedLifeCycles builds
 * on reedStressPa, and the valved check reaches the stress only after the reed sizes pass.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.design.RecordEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The inlet of a pulsejet.
 *
 * <p>On a valved engine this is a bank of reed flaps that open while the chamber
 * sucks and shut when it fires; their stress sets {@link #reedLifeCycles}. The
 * valveless engine has no reed at all: the intake is an open pipe.
 */
public record PulseValveDesign(
        String name,
        boolean valveless,
        double valveAreaM2,
        double openingPa,
        double reedFrequencyHz,
        double reedLengthM,
        double reedLiftM,
        double reedThicknessM,
        EngineMaterial reedMaterial,
        double intakeDiameterM,
        double intakeLengthM,
        boolean intakeFacesRear,
        double massGivenKg) implements EngineComponent, RecordEditor.Shown {

    public static final String TYPE = "hdfv:pulse_valve";

    public PulseValveDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(reedMaterial, "reedMaterial");
    }

    @Override
    public boolean shows(String parameter) {
        // A parameter is an intake field, a reed field or neither. valveless itself is kept out of
        // the reed set, so it and fields such as massKg match neither and show in both modes. For
        // example, valveAreaM2 is hidden once valveless is true, and intakeFacesRear is hidden on
        // a valved inlet.
        boolean intake = parameter.startsWith("intake");
        boolean reeds = (parameter.startsWith("valve") && !parameter.equals("valveless"))
                || parameter.startsWith("reed") || parameter.equals("openingPa");
        return valveless ? !reeds : !intake;
    }

    @Override
    public String type() {
        return TYPE;
    }

    /**
     * The peak stress in the reed: the bending of an end-clamped plate lifted
     * across its gap, plus an impact term from the reed's tip speed.
     */
    public double reedStressPa() {
        EngineMaterial m = reedMaterial;
        // Cantilever bending stress for a given tip deflection: with the defaults, 3 × 0.0004 ×
        // 0.004 / (2 × 0.04²) gives 0.0015 times the modulus.
        double bending = 3.0 * m.modulusPa() * reedThicknessM * reedLiftM
                / (2.0 * reedLengthM * reedLengthM);
        double c = Math.sqrt(m.modulusPa() / m.densityKgPerM3());
        // Peak tip speed of a sinusoidal swing of amplitude lift / 2, that is 2π f × lift / 2; at
        // 200 Hz and 4 mm this is about 2.51 m/s.
        double v = Math.PI * reedFrequencyHz * reedLiftM;
        // ρ c v, the stress a sudden stop at speed v sends into the material, is added on top of
        // the bending.
        return bending + m.densityKgPerM3() * c * v;
    }

    /**
     * The cycles a reed survives: a Basquin-style curve,
     * N = 1e7 * ((0.6 s_f) / s)^10. A valveless inlet never wears out.
     */
    public double reedLifeCycles() {
        if (valveless) {
            return Double.POSITIVE_INFINITY;
        }
        // Life is 1e7 cycles when the stress equals 0.6 of the fatigue strength. With exponent 10,
        // a stress 10% higher divides that by 1.1^10 ≈ 2.59, to about 3.9e6.
        return 1e7 * Math.pow(0.6 * reedMaterial.fatiguePa() / reedStressPa(), 10.0);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        if (valveless) {
            Rules.positive(issues, "intakeDiameterM", intakeDiameterM);
            Rules.positive(issues, "intakeLengthM", intakeLengthM);
        } else {
            Rules.positive(issues, "valveAreaM2", valveAreaM2);
            Rules.positive(issues, "openingPa", openingPa);
            Rules.positive(issues, "reedFrequencyHz", reedFrequencyHz);
            Rules.positive(issues, "reedLengthM", reedLengthM);
            Rules.positive(issues, "reedLiftM", reedLiftM);
            Rules.positive(issues, "reedThicknessM", reedThicknessM);
            reedMaterial.check(issues, "reedMaterial");
            // The spans and the yield test run only if nothing has been reported yet, because
            // reedStressPa divides by the reed length and would divide by zero when it is 0.
            if (issues.isEmpty()) {
                DesignIssue.range(issues, "openingPa", openingPa, 1e3, 2e4, "pulsejet reed valves");
                DesignIssue.range(issues, "reedFrequencyHz", reedFrequencyHz, 100.0, 600.0,
                        "reeds a few times faster than the engine");
                if (reedStressPa() > reedMaterial.yieldPa()) {
                    issues.add(DesignIssue.invalid("reedLiftM", "The reeds would bend past yield at this lift"));
                }
            }
        }
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    public double massFor(double chamberDiameterM) {
        if (!Double.isNaN(massGivenKg)) {
            return massGivenKg;
        }
        // An intake pipe in steel whose wall is 3 mm per 0.1 m of diameter, at least 1 mm. The
        // default 0.08 m by 0.15 m pipe has a 2.4 mm wall and about 9.0e-5 m³ of metal.
        if (valveless) {
            return Math.PI * intakeDiameterM * intakeLengthM
                    * Math.max(0.001, 0.003 * intakeDiameterM / 0.1)
                    * EngineMaterial.STEEL_1045.densityKgPerM3();
        }
        // A 5 mm steel plate sized as the larger of twice the valve area and the chamber's
        // cross-section. With a 0.58 m chamber and 0.04 m² of valve, the chamber wins at 0.264 m²,
        // giving 0.0013 m³. The reeds add the valve area times their thickness in reed material.
        double plate = 0.005 * Math.max(2.0 * valveAreaM2, Math.PI / 4.0 * chamberDiameterM * chamberDiameterM)
                * EngineMaterial.STEEL_1045.densityKgPerM3();
        return plate + valveAreaM2 * reedThicknessM * reedMaterial.densityKgPerM3();
    }

    @Override
    public double massKg() {
        // Reports 0 when no mass was given; the estimate needs the chamber diameter and comes from
        // massFor.
        return Double.isNaN(massGivenKg) ? 0.0 : massGivenKg;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "valveless", valveless,
                "valveAreaM2", valveAreaM2, "openingPa", openingPa,
                "reedFrequencyHz", reedFrequencyHz, "reedLengthM", reedLengthM,
                "reedLiftM", reedLiftM, "reedThicknessM", reedThicknessM,
                "reedMaterial", reedMaterial.toJson(),
                "intakeDiameterM", intakeDiameterM, "intakeLengthM", intakeLengthM,
                "intakeFacesRear", intakeFacesRear,
                "massKg", Rules.mass(massGivenKg));
    }

    static PulseValveDesign read(String name, Fields f) {
        return new PulseValveDesign(
                name,
                f.bool("valveless", false),
                f.number("valveAreaM2", 0.04),
                f.number("openingPa", 5_000.0),
                f.number("reedFrequencyHz", 200.0),
                f.number("reedLengthM", 0.04),
                f.number("reedLiftM", 0.004),
                f.number("reedThicknessM", 0.0004),
                Rules.material(f, "reedMaterial", EngineMaterial.SPRING_STEEL),
                f.number("intakeDiameterM", 0.08),
                f.number("intakeLengthM", 0.15),
                f.bool("intakeFacesRear", true),
                Rules.massOr(f));
    }
}

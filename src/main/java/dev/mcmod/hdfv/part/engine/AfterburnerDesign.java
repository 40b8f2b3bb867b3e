package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.Reheat;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.design.RecordEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** An afterburner: whether it's there, how hot it runs, how much of its heat reaches the gas, and the duct and nozzle behind
 * it. */
public record AfterburnerDesign(
        String name, boolean fitted, double maxTemperatureK, double efficiency, double inletMach, double maxThroatRatio,
        double lengthM, EngineMaterial material, double massGivenKg) implements EngineComponent, RecordEditor.Shown {

    /** The share of the reheat's temperature rise that reaches the liner. */
    public static final double LINER = 0.3;

    public static final String TYPE = "hdfv:afterburner";

    public AfterburnerDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(material, "material");
    }

    /** Off, only the switch itself is shown. */
    @Override
    public boolean shows(String parameter) {
        // When not fitted, only the "fitted" switch is shown.
        return fitted || parameter.equals("fitted");
    }

    /** No reheat. */
    public static AfterburnerDesign none() {
        // These values are also the defaults read() falls back on. A NaN mass means the mass is
        // estimated.
        return new AfterburnerDesign("afterburner", false, 2000, 0.9, 0.25, 1.6, 1.5, EngineMaterial.INCONEL_713C, Double.NaN);
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** The reheat for the math.
     *
     * @return the design, or null if not fitted
     */
    public Reheat.Design reheat() {
        // Callers must handle null, which is returned whenever the afterburner is not fitted.
        return fitted ? new Reheat.Design(maxTemperatureK, efficiency, inletMach, maxThroatRatio) : null;
    }

    /** The liner's metal temperature: the exhaust temperature plus the liner's share of the reheat's rise.
     *
     * @return kelvin
     */
    public double linerTemperature(double reheatK, double exhaustK) {
        // For example, a 2000 K reheat over a 900 K exhaust gives 900 + 0.3 × 1100 = 1230 K.
        return exhaustK + LINER * (reheatK - exhaustK);
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // An unfitted afterburner reports no issues, so its other fields may hold anything while
        // it is off.
        if (!fitted) {
            return issues;
        }
        // The !(a && b) form makes NaN invalid. Each field is compared with service ranges only
        // when its own hard limit passes.
        if (!(maxTemperatureK > 1000 && maxTemperatureK < 2600)) {
            issues.add(DesignIssue.invalid("maxTemperatureK", "Reheat runs between 1000 and 2600 K (stoichiometric)"));
        } else {
            DesignIssue.range(issues, "maxTemperatureK", maxTemperatureK, 1600, 2200, "afterburners in service");
        }
        if (!(efficiency > 0 && efficiency <= 1)) {
            issues.add(DesignIssue.invalid("efficiency", "Efficiency must be in (0, 1]"));
        } else {
            DesignIssue.range(issues, "efficiency", efficiency, 0.85, 0.95, "afterburner combustion efficiencies");
        }
        if (!(inletMach > 0 && inletMach < 0.6)) {
            issues.add(DesignIssue.invalid("inletMach", "The gas enters the afterburner at Mach 0 to 0.6"));
        } else {
            DesignIssue.range(issues, "inletMach", inletMach, 0.15, 0.3, "afterburner ducts");
        }
        // There is no upper limit here; values above 2.2 only fall outside the service range.
        if (!(maxThroatRatio >= 1)) {
            issues.add(DesignIssue.invalid("maxThroatRatio", "The variable nozzle opens to at least the dry throat"));
        } else {
            DesignIssue.range(issues, "maxThroatRatio", maxThroatRatio, 1.3, 2.2, "variable nozzles");
        }
        EngineComponent.Rules.positive(issues, "lengthM", lengthM);
        material.check(issues, "material");
        EngineComponent.Rules.mass(issues, massGivenKg);
        return issues;
    }

    /** The given mass, or the duct's shells over 1.4 times the throat's diameter, plus a quarter for the rest. */
    public double massFor(double throatAreaM2) {
        // Unfitted weighs nothing, even when a mass is given.
        if (!fitted) {
            return 0;
        }
        if (!Double.isNaN(massGivenKg)) {
            return massGivenKg;
        }

        // The throat's diameter is sqrt(4A/π). For example, 0.25 m² gives 0.564 m, and the duct is
        // 1.4 × 0.564 ≈ 0.79 m.
        double dia = 1.4 * Math.sqrt(4 * throatAreaM2 / Math.PI);
        // 2π·dia·L is two surfaces of π·dia·L. It is multiplied by Rules.shell(dia), which serves
        // as a thickness given the units, and by the density to give kilograms.
        double shell = 2 * Math.PI * dia * lengthM * EngineComponent.Rules.shell(dia) * material.densityKgPerM3();
        // The shells get a quarter more for the rest of the afterburner.
        return 1.25 * shell;
    }

    @Override
    public double massKg() {
        // Without a given mass the estimate needs the throat's area, see massFor
        return fitted && !Double.isNaN(massGivenKg) ? massGivenKg : 0;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "fitted", fitted,
                "maxTemperatureK", maxTemperatureK,
                "efficiency", efficiency,
                "inletMach", inletMach,
                "maxThroatRatio", maxThroatRatio,
                "lengthM", lengthM,
                "material", material.toJson(),
                "massKg", EngineComponent.Rules.mass(massGivenKg));
    }

    static AfterburnerDesign read(String name, Fields f) {
        // The defaults come from none(), so they live in one place.
        AfterburnerDesign d = none();
        return new AfterburnerDesign(
                name,
                f.bool("fitted", false),
                f.number("maxTemperatureK", d.maxTemperatureK()),
                f.number("efficiency", d.efficiency()),
                f.number("inletMach", d.inletMach()),
                f.number("maxThroatRatio", d.maxThroatRatio()),
                f.number("lengthM", d.lengthM()),
                EngineComponent.Rules.material(f, "material", d.material()),
                EngineComponent.Rules.massOr(f));
    }
}

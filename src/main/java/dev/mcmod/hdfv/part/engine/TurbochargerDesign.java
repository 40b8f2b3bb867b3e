package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.Turbocharger;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A turbocharger: a radial compressor and an exhaust turbine on one shaft, spun by the
 * engine's exhaust and forcing more air into it.
 *
 * <p>A fixed mechanical efficiency covers the shaft and bearings.
 */
public record TurbochargerDesign(String name,
                                 boolean fitted,
                                 double compressorTipM,
                                 int compressorBlades,
                                 double compressorEfficiency,
                                 double turbineAreaM2,
                                 double turbineEfficiency,
                                 double maxBoostRatio,
                                 double intercoolerEffectiveness,
                                 double rotorInertiaKgM2,
                                 double massGivenKg) implements EngineComponent {

    /** The type id of this design. */
    public static final String TYPE = "hdfv:turbocharger";

    /** The mechanical efficiency of the shaft and bearings. */
    public static final double MECHANICAL_EFFICIENCY = 0.95;

    /** Creates a checked design. */
    public TurbochargerDesign {
        Objects.requireNonNull(name, "name");
    }

    /** An engine with no charger fitted. */
    public static TurbochargerDesign none() {
        // Defaults for read(); a NaN mass means the mass is computed from the wheel size.
        return new TurbochargerDesign("turbo", false,
                0.05, 12, 0.75, 0.0004, 0.70, 2.0, 0.7, 2e-5, Double.NaN);
    }

    @Override
    public String type() {
        return TYPE;
    }

    /** The charger as a core model. */
    public Turbocharger model() {
        return new Turbocharger(compressorTipM, compressorBlades,
                compressorEfficiency, turbineAreaM2, turbineEfficiency,
                MECHANICAL_EFFICIENCY, maxBoostRatio, intercoolerEffectiveness, rotorInertiaKgM2);
    }

    /**
     * The first‑order response lag, in seconds: a heavier wheel takes longer to spin up,
     * and the lag grows at low engine speed.
     */
    public double lagSeconds(double rpm) {
        // Base lag is 0.3 s plus 25000 times the inertia, multiplied by 3000/rpm below 3000 rpm.
        // The rpm is floored at 300, so that factor is at most 10. With 2e-5 kg·m² this gives 0.8
        // s, and 1.6 s at 1500 rpm.
        return (0.3 + 25000.0 * rotorInertiaKgM2)
                * Math.max(1, 3000 / Math.max(rpm, 300));
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // An unfitted charger skips every rule, even for values read from JSON.
        if (!fitted) return issues; // A naturally aspirated engine has nothing to check.
        Rules.positive(issues, "compressorTipM", compressorTipM);
        Rules.count(issues, "compressorBlades", compressorBlades, 4, 20);
        Rules.positive(issues, "turbineAreaM2", turbineAreaM2);
        Rules.positive(issues, "rotorInertiaKgM2", rotorInertiaKgM2);
        // Written as a negated range so that NaN is also rejected.
        if (!(compressorEfficiency > 0 && compressorEfficiency <= 1)) {
            issues.add(DesignIssue.invalid("compressorEfficiency", "Efficiency must be in (0, 1]"));
        }
        if (!(turbineEfficiency > 0 && turbineEfficiency <= 1)) {
            issues.add(DesignIssue.invalid("turbineEfficiency", "Efficiency must be in (0, 1]"));
        }
        if (!(intercoolerEffectiveness >= 0 && intercoolerEffectiveness < 1)) {
            issues.add(DesignIssue.invalid("intercoolerEffectiveness",
                    "Effectiveness must be in [0, 1)"));
        }
        // The usual range is that of single-stage automotive and industrial turbochargers.
        if (!(maxBoostRatio > 1 && maxBoostRatio <= 5)) {
            issues.add(DesignIssue.invalid("maxBoostRatio", "Boost ratio must be in (1, 5]"));
        } else {
            DesignIssue.range(issues, "maxBoostRatio", maxBoostRatio, 1.2, 3.5,
                    "single-stage automotive and industrial turbochargers");
        }

        // Only for positive values, since non-positive ones are already reported by
        // Rules.positive.
        if (compressorTipM > 0)
            DesignIssue.range(issues, "compressorTipM", compressorTipM, 0.03, 0.15,
                    "car to truck turbochargers");
        if (compressorEfficiency > 0)
            DesignIssue.range(issues, "compressorEfficiency", compressorEfficiency, 0.65, 0.82,
                    "centrifugal compressors of turbochargers");

        Rules.mass(issues, massGivenKg);
        return issues;
    }

    @Override
    public double massKg() {
        if (!fitted) return 0;
        // NaN means no mass was given. A 0.05 m tip with effectiveness 0.7 gives 7 + 6 = 13 kg; a
        // 0.1 m tip gives 28 + 6 = 34 kg.
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        // Scales with the compressor wheel's area, plus the intercooler.
        return 7.0 * Math.pow(compressorTipM / 0.05, 2) + 6.0 * intercoolerEffectiveness / 0.7;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(new Object[]{
                "fitted", fitted, "compressorTipM", compressorTipM,
                "compressorBlades", compressorBlades,
                "compressorEfficiency", compressorEfficiency,
                "turbineAreaM2", turbineAreaM2, "turbineEfficiency", turbineEfficiency,
                "maxBoostRatio", maxBoostRatio,
                "intercoolerEffectiveness", intercoolerEffectiveness,
                "rotorInertiaKgM2", rotorInertiaKgM2, "massKg", Rules.mass(massGivenKg)});
    }

    static TurbochargerDesign read(String name, Fields f) {
        var d = none();
        // Unfitted unless JSON says otherwise; missing fields take the none() defaults.
        return new TurbochargerDesign(name, f.bool("fitted", false),
                f.number("compressorTipM", d.compressorTipM()),
                f.integer("compressorBlades", d.compressorBlades()),
                f.number("compressorEfficiency", d.compressorEfficiency()),
                f.number("turbineAreaM2", d.turbineAreaM2()),
                f.number("turbineEfficiency", d.turbineEfficiency()),
                f.number("maxBoostRatio", d.maxBoostRatio()),
                f.number("intercoolerEffectiveness", d.intercoolerEffectiveness()),
                f.number("rotorInertiaKgM2", d.rotorInertiaKgM2()), Rules.massOr(f));
    }
}

package dev.mcmod.hdfv.part.wheel;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.wheel.Suspension;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A landing gear strut: one leg's spring and damper.
 *
 * <p>Three kinds:
 * <ul>
 *   <li><b>Oleo</b> (default) — a gas spring over the piston and an orifice damper.</li>
 *   <li><b>Spring steel</b> — a linear spring and a linear damper.</li>
 *   <li><b>Rigid</b> — a stiff linear spring that gives about 2 mm under the static load;
 *       skids, tailskids.</li>
 * </ul>
 */
public record StrutDesign(String name, StrutDesign.Kind kind,
                          double strokeM,
                          double designLoadKg,      // the static load per leg
                          double pistonDiameterM,
                          double extendedPressurePa, // absolute gas pressure, fully extended
                          double compressionRatio,   // initial gas volume ÷ volume fully compressed
                          double orificeDiameterM,   // damping orifice
                          double reboundMultiple,    // rebound damping as a multiple of the compression's
                          double springRateNPerM, double dampingNsPerM, double massGivenKg)
        implements EngineComponent, RecordEditor.Shown {

    public static final String TYPE = "hdfv:strut";
    public static final double G = 9.80665;
    public static final double ATMOSPHERE = 101325.0;

    public enum Kind { OLEO, SPRING_STEEL, RIGID }

    public StrutDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public boolean shows(String parameter) {
        // Each kind shows only the fields its spring and damper read; check() tests the same sets
        // per kind.
        return switch (parameter) {
            case "pistonDiameterM", "extendedPressurePa", "compressionRatio", "orificeDiameterM",
                    "reboundMultiple" -> kind == Kind.OLEO;
            case "springRateNPerM", "dampingNsPerM" -> kind == Kind.SPRING_STEEL;
            case "strokeM" -> kind != Kind.RIGID;
            default -> true;
        };
    }

    /** The stroke actually modelled. A rigid strut is given a token 10 mm. */
    public double stroke() {
        return kind == Kind.RIGID ? 0.01 : strokeM;
    }

    public double pistonAreaM2() {
        return Math.PI * pistonDiameterM * pistonDiameterM / 4.0;
    }

    /** The leg's spring curve. An oleo's initial gas volume follows from the compression
     *  ratio over the stroke. */
    private Suspension.Spring spring() {
        return switch (kind) {
            case OLEO -> {
                // From r = V0 / (V0 − A·s), V0 = r·A·s / (r − 1), so r must exceed 1, and check()
                // asks for more than 1.2. The defaults A ≈ 1.963e-3 m², s = 0.15 m and r = 4 give
                // V0 ≈ 3.93e-4 m³.
                double v0 = compressionRatio * pistonAreaM2() * strokeM
                        / (compressionRatio - 1.0);
                yield Suspension.Spring.oleo(pistonAreaM2(), v0, extendedPressurePa);
            }
            case SPRING_STEEL -> Suspension.Spring.coil(springRateNPerM, 0.0);
            // A rigid strut's spring takes the static load over ~2 mm of elastic shortening.
            case RIGID -> Suspension.Spring.coil(designLoadKg * G / 0.002, 0.0);
        };
    }

    private Suspension.Damper damper() {
        return switch (kind) {
            case OLEO -> {
                double compressed = staticCompressionM();
                // A strut that bottoms has no static point, so the rate at full stroke is used
                // instead.
                double k = !Double.isNaN(compressed) ? spring().rate(compressed) : spring().rate(strokeM);
                double a = Math.PI * orificeDiameterM * orificeDiameterM / 4.0;
                // A third of sqrt(k·m) against the static rate.
                double vCrossover = (1.0 / 3.0) * Math.sqrt(k * Math.max(designLoadKg, 1.0));
                yield Suspension.Damper.orifice(pistonAreaM2(), a, OIL, reboundMultiple, vCrossover);
            }
            case SPRING_STEEL -> Suspension.Damper.linear(dampingNsPerM, dampingNsPerM);
            // A fifth of critical damping against the stiff spring.
            case RIGID -> {
                // 0.4·√(m²·G/0.002) equals 0.4·√(k·m) with k the rigid rate, one fifth of the
                // critical 2·√(k·m). At 300 kg this is about 8,400 N·s/m.
                double cc = 0.4 * Math.sqrt(designLoadKg * designLoadKg * G
                        / 0.002);
                yield Suspension.Damper.linear(cc, cc);
            }
        };
    }

    /** The compression a static load produces, or NaN if the strut bottoms under it.
     *  Bisection on the spring curve; 60 halvings reach double precision. */
    public double staticCompressionM() {
        Suspension.Spring s = spring();
        double load = designLoadKg * G;
        // This is stroke(), not strokeM, so a rigid strut is searched over its 10 mm and settles
        // at about 2 mm.
        double stroke = stroke();
        // A spring that already carries the load at full extension does not compress at all.
        if (s.force(0.0) >= load) return 0.0;
        if (s.force(stroke) < load) return Double.NaN; // bottoms under its own load
        // The loop keeps force(lo) < load ≤ force(hi). It finds the one crossing only while force
        // rises with compression.
        double lo = 0.0;
        double hi = stroke;
        for (int i = 0; i < 60; i++) {
            double mid = (lo + hi) / 2.0;
            if (s.force(mid) < load) lo = mid;
            else hi = mid;
        }
        return (lo + hi) / 2.0;
    }

    /** The leg as a suspension with a plain geometry of its own. */
    public Suspension suspension() {
        // The value is a compression. A strut that bottoms is set at full stroke.
        double staticLoad = staticCompressionM();
        return new Suspension(new Suspension.Geometry(0.0, 0.0, false),
                spring(), damper(), stroke(), 0.0,
                !Double.isNaN(staticLoad) ? staticLoad : stroke());
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        EngineComponent.Rules.positive(issues, "designLoadKg", designLoadKg);
        EngineComponent.Rules.mass(issues, massGivenKg);
        // stroke() ignores a rigid strut's strokeM, so it is not checked.
        if (kind != Kind.RIGID && !(strokeM > 0.01 && strokeM < 2.0)) {
            issues.add(DesignIssue.invalid("strokeM", "The stroke must be 10 mm to 2 m"));
        }
        if (kind == Kind.OLEO) {
            if (!(pistonDiameterM > 0.01 && pistonDiameterM < 0.6)) {
                issues.add(DesignIssue.invalid("pistonDiameterM", "The piston must be 10 to 600 mm across"));
            }
            // The pressure is absolute, so the lower bound sits 5 % above one atmosphere.
            if (!(extendedPressurePa > 1.05 * ATMOSPHERE && extendedPressurePa < 2.0e7)) {
                issues.add(DesignIssue.invalid("extendedPressurePa",
                        "The gas must be above the atmosphere's pressure, below 20 MPa (absolute)"));
            }
            if (!(compressionRatio > 1.2 && compressionRatio < 30.0)) {
                issues.add(DesignIssue.invalid("compressionRatio",
                        "The compression ratio must be 1.2 to 30"));
            }
            if (!(orificeDiameterM > 0.001 && orificeDiameterM < pistonDiameterM)) {
                issues.add(DesignIssue.invalid("orificeDiameterM",
                        "The orifice must be 1 mm across, smaller than the piston"));
            }
            if (!(reboundMultiple >= 1.0 && reboundMultiple <= 50.0)) {
                issues.add(DesignIssue.invalid("reboundMultiple",
                        "Rebound damping must be 1 to 50 times the compression's"));
            }
        } else if (kind == Kind.SPRING_STEEL) {
            EngineComponent.Rules.positive(issues, "springRateNPerM", springRateNPerM);
            EngineComponent.Rules.nonnegative(issues, "dampingNsPerM", dampingNsPerM);
        }
        // staticCompressionM() divides by compressionRatio − 1 and needs every field in range, so
        // it runs only once they all pass.
        if (!issues.isEmpty()) return issues;
        double staticLoad = staticCompressionM();
        if (Double.isNaN(staticLoad)) {
            issues.add(DesignIssue.invalid("designLoadKg",
                    "The strut bottoms under its own load standing"));
        } else if (kind == Kind.OLEO) {
            DesignIssue.range(issues, "staticStroke", staticLoad / strokeM, 0.50, 0.92,
                    "oleo struts stand at 60-90 % of their stroke (Currey)");
        } else if (kind == Kind.SPRING_STEEL) {
            DesignIssue.range(issues, "staticStroke", staticLoad / strokeM, 0.15, 0.60,
                    "spring legs keep most of their deflection for the landing");
        }
        return issues;
    }

    @Override
    public double massKg() {
        // NaN marks a mass that was not given.
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        // A negative load counts as zero.
        double load = Math.max(designLoadKg, 0.0);
        // A rough weight at the design load; a given mass replaces it.
        return switch (kind) {
            // With the defaults, 300 kg and 0.15 m, this gives 2 + 0.02·300·1 = 8 kg. Four times
            // the stroke doubles the load term.
            case OLEO -> 2.0 + 0.02 * load * Math.sqrt(Math.max(strokeM, 0.01) / 0.15);
            case SPRING_STEEL -> 1.5 + 0.009 * load;
            case RIGID -> 1.0 + 0.005 * load;
        };
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "kind", kind.name().toLowerCase(),
                "strokeM", strokeM,
                "designLoadKg", designLoadKg,
                "pistonDiameterM", pistonDiameterM,
                "extendedPressurePa", extendedPressurePa,
                "compressionRatio", compressionRatio,
                "orificeDiameterM", orificeDiameterM,
                "reboundMultiple", reboundMultiple,
                "springRateNPerM", springRateNPerM,
                "dampingNsPerM", dampingNsPerM,
                "massKg", EngineComponent.Rules.mass(massGivenKg));
    }

    public static StrutDesign read(String name, Fields f) {
        return new StrutDesign(name,
                EngineComponent.Rules.choice(f, "kind", Kind.class, Kind.OLEO),
                f.number("strokeM", 0.15),
                f.number("designLoadKg", 300.0),
                f.number("pistonDiameterM", 0.05),
                f.number("extendedPressurePa", 6.0e5),
                f.number("compressionRatio", 4.0),
                f.number("orificeDiameterM", 0.007),
                f.number("reboundMultiple", 4.0),
                f.number("springRateNPerM", 60_000.0),
                f.number("dampingNsPerM", 300.0),
                EngineComponent.Rules.massOr(f));
    }

    /** The damping fluid's density, kg/m³. */
    public static final double OIL = 850.0;

    public static final double SEAL = 1.0 / 6.0;
}

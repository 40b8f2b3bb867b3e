package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A solid motor's converging-diverging nozzle — the geometry that turns the
 * chamber's pressure into thrust.
 *
 * <p>The throat is where the exhaust is choked and sets the mass flow; the
 * exit area is that flow turned into speed. A small ratio loses Isp at
 * altitude, a large one separates at sea level — {@link #check()} draws the
 * band rather than a single value.</p>
 *
 * <p>The effective exhaust velocity is the characteristic velocity times a
 * {@link #characteristicVelocityEfficiency} of at most one.</p>
 *
 * @param material                      throat and divergent material — it passes
 *                                      the hot jet
 * @param characteristicVelocityEfficiency ratio of effective to ideal exhaust velocity
 */
public record RocketNozzleDesign(
        String name, double throatDiameterM, double expansionRatio,
        double divergenceHalfAngleDeg, double characteristicVelocityEfficiency,
        EngineMaterial material,
        double massGivenKg) implements EngineComponent {

    public static final String TYPE = "hdfv:rocket_nozzle";

    public RocketNozzleDesign {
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
        EngineComponent.Rules.positive(issues, "throatDiameterM", throatDiameterM);
        // Values from 1 to 200 are accepted. Only 4 to 16 stays free of a range issue.
        if (!(expansionRatio >= 1.0) || !(expansionRatio <= 200.0)) {
            issues.add(DesignIssue.invalid("expansionRatio", "The expansion ratio is 1 to 200"));
        } else {
            // 4-16, by altitude
            DesignIssue.range(issues, "expansionRatio", expansionRatio, 4.0, 16.0,
                    "boosters at low altitude");
        }
        // The 45° bound is exclusive, and NaN fails.
        if (!(divergenceHalfAngleDeg >= 0.0) || !(divergenceHalfAngleDeg < 45.0)) {
            issues.add(DesignIssue.invalid("divergenceHalfAngleDeg", "The divergence is 0 to 45 degrees"));
        }
        if (!(characteristicVelocityEfficiency > 0) || !(characteristicVelocityEfficiency <= 1.0)) {
            issues.add(DesignIssue.invalid("characteristicVelocityEfficiency",
                    "Efficiency must be in (0, 1]"));
        }
        material.check(issues, "material");
        EngineComponent.Rules.mass(issues, massGivenKg);
        return issues;
    }

    /**
     * The nozzle mass — a converging lip and a divergent cone with a wall of
     * at least 3 mm, or a fifth of the throat diameter.
     *
     * @return kilograms
     */
    @Override
    public double massKg() {
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        double dt = throatDiameterM;
        // Area scales as diameter squared. A 0.02 m throat at a ratio of 8 opens to 0.02·√8 ≈
        // 0.057 m.
        double de = dt * Math.sqrt(expansionRatio);
        // The wall follows the throat only above 15 mm, where a fifth of it passes the 3 mm floor.
        double wall = Math.max(0.003, dt / 5.0);
        // The half angle is floored at 5° so that an angle of 0 cannot make tan zero and the cone
        // infinitely long. At 12°, 0.0183 m of radial growth takes about 0.086 m of length.
        double divergent = (de - dt) / 2.0 / Math.tan(Math.toRadians(Math.max(divergenceHalfAngleDeg, 5.0)));
        // Converging lip, throat, divergent cone
        double area = Math.PI / 2.0 * (2.0 * dt + dt) * dt
                + Math.PI / 2.0 * (dt + de) * Math.hypot(divergent, (de - dt) / 2.0);
        // This is a thin-shell estimate: surface area × wall × density.
        return area * wall * material.densityKgPerM3();
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(new Object[]{"throatDiameterM", throatDiameterM,
                "expansionRatio", expansionRatio,
                "divergenceHalfAngleDeg", divergenceHalfAngleDeg,
                "characteristicVelocityEfficiency", characteristicVelocityEfficiency,
                "material", material.toJson(),
                "massKg", EngineComponent.Rules.mass(massGivenKg)});
    }

    /**
     * Defaults give an 8:1 graphite nozzle with a 20 mm throat, a 12° half angle and an efficiency
     * of 0.95.
     */
    static RocketNozzleDesign read(String name, Fields f) {
        return new RocketNozzleDesign(name,
                f.number("throatDiameterM", 0.02), f.number("expansionRatio", 8.0),
                f.number("divergenceHalfAngleDeg", 12.0),
                f.number("characteristicVelocityEfficiency", 0.95),
                EngineComponent.Rules.material(f, "material", EngineMaterial.GRAPHITE),
                EngineComponent.Rules.massOr(f));
    }
}

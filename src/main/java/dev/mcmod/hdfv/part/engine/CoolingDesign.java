package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.HeatTransfer;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The engine's cooling: a liquid circuit (coolant through a jacketed block to a
 * frontal radiator) or cooling fins exposed to passing air. Heat rejection is
 * drawn from a finned-core correlation.
 */
public record CoolingDesign(
        String name,
        Kind kind,
        /** Radiator frontal (core) area in m², for {@link Kind#LIQUID}. */
        double radiatorAreaM2,
        /** Radiator core flow depth in m, for {@link Kind#LIQUID}. */
        double radiatorDepthM,
        /** Cooling-fin surface in m², for {@link Kind#AIR}. */
        double finAreaM2,
        /** Forced airflow through the radiator or over the fins, m³/s (0 = rely on ram). */
        double fanFlowM3PerS,
        /** Coolant in the jacket and radiator, litres' worth in m³, for {@link Kind#LIQUID}. */
        double coolantVolumeM3,
        /** Coolant thermostat opening temperature, °C, for {@link Kind#LIQUID}. */
        double thermostatC,
        /** Cooling-package mass override in kg. */
        double massGivenKg
) implements EngineComponent {

    /**
     * Type key for this component; it is the value type() returns.
     */
    public static final String TYPE = "hdfv:cooling";

    /** Fin surface per unit of radiator core volume, m² per m³. */
    public static final double SURFACE_DENSITY = 1000.0;
    /** Fraction of forward airspeed that passes through a radiator core or fin pack. */
    public static final double RAM_FRACTION = 0.3;
    /** Flow depth taken for a finned block, m. */
    public static final double FIN_CHORD = 0.05;
    /** Thermostat fully-open band above its opening temperature, °C. */
    public static final double THERMOSTAT_BAND = 10.0;
    /**
     * Coolant density, kg/m³. It is used only for the coolant charge's share of massKg.
     */
    public static final double COOLANT_DENSITY = 1050.0;
    /** Approximate for water-glycol mixtures, J/(kg·K). */
    public static final double COOLANT_SPECIFIC_HEAT = 3500.0;

    public enum Kind { LIQUID, AIR }

    public CoolingDesign {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public List<DesignIssue> check() {
        List<DesignIssue> issues = new ArrayList<>();
        // Only a liquid system checks the radiator, coolant and thermostat fields. An air design
        // still stores and writes them in parameters().
        if (kind == Kind.LIQUID) {
            Rules.positive(issues, "radiatorAreaM2", radiatorAreaM2);
            Rules.positive(issues, "radiatorDepthM", radiatorDepthM);
            Rules.positive(issues, "coolantVolumeM3", coolantVolumeM3);
            // The test is negated so that a NaN temperature also fails. Both bounds are exclusive.
            if (!(thermostatC > 40.0 && thermostatC < 120.0)) {
                issues.add(DesignIssue.invalid("thermostatC", "Thermostat must open between 40 and 120 C"));
            }
        } else {
            // A finned block is sized by exposed surface alone.
            Rules.positive(issues, "finAreaM2", finAreaM2);
        }
        Rules.nonnegative(issues, "fanFlowM3PerS", fanFlowM3PerS);
        Rules.mass(issues, massGivenKg);
        return issues;
    }

    /**
     * The steady wall temperature the cooling holds, K: for a liquid system the
     * thermostat opening temperature plus 60 °C; a finned wall is taken at a
     * fixed 470 K.
     */
    public double wallTemperatureK() {
        // With the default 88 °C thermostat this gives 88 + 273.15 + 60 = 421.15 K.
        return kind == Kind.LIQUID
                ? thermostatC + 273.15 + 60.0
                : 470.0;
    }

    /**
     * Heat rejected to the passing air, W.
     *
     * @param engineK     mean cylinder-wall temperature, K
     * @param airK        free-stream air temperature, K
     * @param airspeed    forward speed, m/s
     */
    public double rejection(double engineK, double airK, double airDensity,
                            double airViscosity, double airConductivity,
                            double airspeed) {
        // An engine at or below air temperature rejects nothing, so the correlation is only
        // reached with a positive temperature difference.
        if (engineK <= airK) {
            return 0.0;
        }
        // A liquid system does nothing until the thermostat opens.
        double open = kind == Kind.LIQUID
                ? Math.clamp((engineK - (thermostatC + 273.15)) / THERMOSTAT_BAND, 0.0, 1.0)
                : 1.0;
        // Comparing exactly to zero is sound because clamp returns exactly 0.0 below the opening
        // temperature. For example, an 88 °C thermostat with the engine at 93 °C gives open = 5 /
        // 10 = 0.5.
        if (open == 0.0) {
            return 0.0;
        }

        // A finned cylinder line presents at most a tenth of its surface across
        // the stream, so a small fan flow through it yields a real face velocity.
        double frontalArea = kind == Kind.LIQUID
                ? radiatorAreaM2
                : Math.max(finAreaM2 * 0.1, 0.001);
        double coreDepth = kind == Kind.LIQUID ? radiatorDepthM : FIN_CHORD;
        // A liquid core's surface comes from its volume: with the defaults, 0.3 m² × 0.03 m × 1000
        // = 9 m².
        double surface = kind == Kind.LIQUID
                ? radiatorAreaM2 * radiatorDepthM * SURFACE_DENSITY
                : finAreaM2;

        // The face velocity is the larger of the fan velocity and the ram velocity, not their sum.
        // Fan 0.5 m³/s over 0.3 m² gives 1.67 m/s; at 20 m/s forward speed, ram gives 6 m/s, which
        // wins. Liquid designs need a positive radiatorAreaM2 here, and the 0.001 m² floor covers
        // fins.
        double velocity = Math.max(fanFlowM3PerS / frontalArea, RAM_FRACTION * airspeed);
        if (velocity <= 0.0) {
            velocity = 0.3;   // dead-stationary fallback avoids a zero-velocity correlation
        }

        // A partly open thermostat scales the rejection linearly.
        return open * HeatTransfer.finnedCoreRejection(
                surface, frontalArea, coreDepth, velocity,
                engineK, airK, airDensity, airViscosity, airConductivity);
    }

    @Override
    public double massKg() {
        // NaN means no override. Any other value is returned as it stands.
        if (!Double.isNaN(massGivenKg)) return massGivenKg;
        if (kind != Kind.LIQUID) return 0.0;   // no rule for a finned block's mass
        // A crossflow core is mostly air gap: solid fraction ~0.3, aluminium,
        // plus the coolant charge and hoses.
        double core = radiatorAreaM2 * radiatorDepthM * 0.3 * 2700.0;
        // With the defaults: 0.3 × 0.03 × 0.3 × 2700 = 7.29 kg of core, 0.006 × 1050 = 6.3 kg of
        // coolant, and 2 kg of hoses, giving 15.59 kg.
        return core + coolantVolumeM3 * COOLANT_DENSITY + 2.0;
    }

    @Override
    public Map<String, Object> parameters() {
        return Fields.object(
                "kind", kind.name().toLowerCase(),
                "radiatorAreaM2", radiatorAreaM2,
                "radiatorDepthM", radiatorDepthM,
                "finAreaM2", finAreaM2,
                "fanFlowM3PerS", fanFlowM3PerS,
                "coolantVolumeM3", coolantVolumeM3,
                "thermostatC", thermostatC,
                "massKg", Rules.mass(massGivenKg)
        );
    }

    /**
     * The defaults describe a liquid system. An air design read without finAreaM2 gets 0 and fails
     * check().
     */
    static CoolingDesign read(String name, Fields f) {
        return new CoolingDesign(
                name,
                Rules.choice(f, "kind", Kind.class, Kind.LIQUID),
                f.number("radiatorAreaM2", 0.3),
                f.number("radiatorDepthM", 0.03),
                f.number("finAreaM2", 0.0),
                f.number("fanFlowM3PerS", 0.5),
                f.number("coolantVolumeM3", 0.006),
                f.number("thermostatC", 88.0),
                Rules.massOr(f)
        );
    }
}

package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.List;
import java.util.Map;

/**
 * An engine component: a validated part with derived figures and a plain-data export.
 */
public interface EngineComponent {

    /** The registry type of this component's JSON. */
    String type();

    /** The chosen name of this component. */
    String name();

    /** Hard and soft issues with the parameters alone. */
    List<DesignIssue> check();

    /** The parameters as they are written to JSON. */
    Map<String, Object> parameters();

    /** Dry mass in kilograms, the one a design gives or an estimate. */
    double massKg();

    /** The JSON a design is reassembled from. */
    default Map<String, Object> toJson() {
        return Fields.object("type", type(), "name", name(), "parameters", parameters());
    }

    /** Shared parameter rules, so every component words the same mistake the same way. */
    final class Rules {
        private Rules() {
        }

        public static void positive(List<DesignIssue> issues, String field, double value) {
            // Written as !(value > 0) so NaN fails too, since every comparison with NaN is false.
            // The finiteness test also rejects positive infinity.
            if (!(value > 0) || !Double.isFinite(value)) {
                issues.add(DesignIssue.invalid(field, field + " must be positive"));
            }
        }

        public static void nonnegative(List<DesignIssue> issues, String field, double value) {
            // Zero passes. NaN fails through the negated comparison, and infinity fails the
            // finiteness test.
            if (!(value >= 0) || !Double.isFinite(value)) {
                issues.add(DesignIssue.invalid(field, field + " must not be negative"));
            }
        }

        /** A whole count, bounded on both sides. */
        public static void count(List<DesignIssue> issues, String field, int value, int min, int max) {
            if (value < min || value > max) {
                issues.add(DesignIssue.invalid(field, field + " must be " + min + " to " + max));
            }
        }

        /**
         * A given mass or the estimate: NaN means estimate, anything else has to be a positive,
         * finite mass.
         */
        public static void mass(List<DesignIssue> issues, double massKg) {
            // NaN is the marker for "estimate this mass", so it is skipped. Any other value must
            // be above zero and finite.
            if (!Double.isNaN(massKg) && (!(massKg > 0) || !Double.isFinite(massKg))) {
                issues.add(DesignIssue.invalid("massKg", "A given mass must be positive"));
            }
        }

        public static <E extends Enum<E>> E choice(Fields fields, String key, Class<E> type, E fallback) {
            // A missing key gives the fallback, but a key that is present with an unknown value
            // throws rather than falling back.
            if (!fields.has(key)) {
                return fallback;
            }
            String value = fields.string(key);
            for (E candidate : type.getEnumConstants()) {
                // The match ignores case, so "Steel" and "STEEL" pick the same constant.
                if (candidate.name().equalsIgnoreCase(value)) {
                    return candidate;
                }
            }
            throw new IllegalArgumentException(fields.path() + "." + key + ": unknown value " + value);
        }

        /** The given mass or NaN, the way every component leaves the estimate open. */
        public static double massOr(Fields fields) {
            return fields.number("massKg", Double.NaN);
        }

        /** A named standard or a given set, the way {@link EngineMaterial} reads both. */
        public static EngineMaterial material(Fields fields, String key, EngineMaterial fallback) {
            return fields.has(key)
                    ? EngineMaterial.fromJson(fields.raw(key), fields.path() + "." + key)
                    : fallback;
        }

        /** A given mass for the report, with the estimate shown as absent. */
        public static Object mass(double massKg) {
            // An estimated mass is written as null, so reading the JSON back leaves it estimated
            // instead of fixing it as a given mass.
            return Double.isNaN(massKg) ? null : massKg;
        }

        /** A shell thickness proportional to the diameter, with a floor. */
        public static double shell(double diameterM) {
            // For example, a 0.5 m diameter gives a 2 mm shell. Below 0.075 m the 0.3 mm floor
            // takes over.
            return Math.max(0.0003, 0.004 * diameterM);
        }
    }
}

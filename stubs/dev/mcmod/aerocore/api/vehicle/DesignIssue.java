// Stand-in for aerocore's DesignIssue: one finding of a design check, on a parameter path.
package dev.mcmod.aerocore.api.vehicle;

import java.util.List;

/** An INVALID issue stops a compile; an EXTRAPOLATION is a value outside the range the source covers. */
public record DesignIssue(Kind kind, String parameter, double value, double min, double max, String source,
        String message) {
    public enum Kind { INVALID, EXTRAPOLATION }

    public static DesignIssue invalid(String parameter, String message) {
        return new DesignIssue(Kind.INVALID, parameter, Double.NaN, Double.NaN, Double.NaN, "", message);
    }

    /** Adds an extrapolation issue when the value lies outside [min, max], the range the source covers. */
    public static void range(List<DesignIssue> issues, String parameter, double value, double min, double max,
            String source) {
        if (!(value >= min && value <= max)) {
            issues.add(new DesignIssue(Kind.EXTRAPOLATION, parameter, value, min, max, source,
                    parameter + " = " + value + " is outside " + min + " to " + max + " (" + source + ")"));
        }
    }

    /** The same issue on the parameter inside the given prefix. */
    public DesignIssue under(String prefix) {
        return new DesignIssue(kind, prefix + "." + parameter, value, min, max, source, message);
    }

    public boolean blocking() {
        return kind == Kind.INVALID;
    }

    @Override
    public String toString() {
        return parameter + ": " + message;
    }
}

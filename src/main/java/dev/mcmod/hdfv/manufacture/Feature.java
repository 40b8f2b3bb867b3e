/*
 * Kinds of feature an operation targets; id() gives the locale-independent lowercase name.
 */
package dev.mcmod.hdfv.manufacture;

import java.util.Locale;

public enum Feature {
    NONE,
    BORE,

    GEAR_TEETH,

    SPLINE,

    FIR_TREE,

    ORIFICE,

    COOLING_HOLE,

    AEROFOIL;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}

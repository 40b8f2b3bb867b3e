/*
 * Joining methods; welding() is true only for SPOT_WELD, MIG and TIG.
 */
package dev.mcmod.hdfv.manufacture;

public enum Joint {
    RIVET,
    SPOT_WELD,
    MIG,
    TIG,
    BOND,
    GLUE;

    public boolean welding() {
        return this == SPOT_WELD || this == MIG || this == TIG;
    }
}

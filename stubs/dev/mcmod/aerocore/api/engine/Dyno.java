// Stand-in for aerocore's Dyno: how a test bench sets the spark while it maps an engine.
package dev.mcmod.aerocore.api.engine;

public final class Dyno {

    private Dyno() {}

    /**
     * @param knockControl  whether the control retards the spark out of knock (otherwise the map flags it)
     * @param maxAdvanceDeg the most advance the ignition gives
     * @param knockLimit    the end-gas autoignition integral taken as knock
     */
    public record SparkControl(boolean knockControl, double maxAdvanceDeg, double knockLimit) {}
}

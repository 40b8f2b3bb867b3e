// Stand-in for aerocore's HullModel: which water model a hull runs under.
package dev.mcmod.aerocore.api;

public final class HullModel {
    private HullModel() {}

    /** A surface hull floats at the waterline (buoyancy, waves, wave-making); a submerged one is wholly under it. */
    public enum Type { SURFACE, SUBMERGED }
}

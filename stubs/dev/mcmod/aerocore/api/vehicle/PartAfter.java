// Stand-in for aerocore's PartAfter: one part's view once a step is integrated; HDFV's parts only pass it on.
package dev.mcmod.aerocore.api.vehicle;

public final class PartAfter {
    PartAfter() {}
}

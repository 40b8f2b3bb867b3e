// Stand-in for aerocore's SectorColours: a lamp whose colour depends on the viewer's elevation angle (a PAPI unit).
package dev.mcmod.aerocore.api.light;

/** Below {@code edgeRad} the lamp shows {@code below}, above it {@code above}, blended over {@code transitionRad}. */
public record SectorColours(double edgeRad, double transitionRad, int below, int above) {

    public static SectorColours papi(double settingRad, double transitionRad, int below, int above) {
        return new SectorColours(settingRad, transitionRad, below, above);
    }
}

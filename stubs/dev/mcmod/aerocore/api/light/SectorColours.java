// Stand-in for aerocore's SectorColours: a lamp whose colour depends on the viewer's elevation angle (a PAPI unit).
package dev.mcmod.aerocore.api.light;

/** Below {@code edgeRad} the lamp shows {@code below}, above it {@code above}, blended over {@code transitionRad}. */
public record SectorColours(double edgeRad, double transitionRad, int below, int above) {

    public static SectorColours papi(double settingRad, double transitionRad, int below, int above) {
        return new SectorColours(settingRad, transitionRad, below, above);
    }

    public int colour(double elevationRad) {
        double t = transitionRad <= 0 ? (elevationRad < edgeRad ? 0 : 1)
                : Math.clamp((elevationRad - edgeRad) / transitionRad + 0.5, 0, 1);
        int c = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            double a = below >>> shift & 0xFF, b = above >>> shift & 0xFF;
            c |= (int) Math.round(a + (b - a) * t) << shift;
        }
        return c;
    }
}

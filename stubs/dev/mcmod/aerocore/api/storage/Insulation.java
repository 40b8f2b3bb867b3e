// Stand-in for aerocore's Insulation: heat leak through a tank's wall, conduction behind a surface film.
package dev.mcmod.aerocore.api.storage;

public enum Insulation {
    /** A bare wall: only the outer air film (frosting over on a cryogenic tank). */
    NONE(Double.POSITIVE_INFINITY),
    /** Closed-cell polyurethane foam. */
    FOAM(0.022),
    /** Multi-layer insulation in a vacuum jacket: its effective conductivity. */
    VACUUM_MLI(5.0e-5);

    /** Outside air film, W/m^2/K. */
    public static final double FILM = 10.0;

    /** Thermal conductivity, W/m/K. */
    public final double conductivity;

    Insulation(double conductivity) {
        this.conductivity = conductivity;
    }

    /** Heat flux through a layer of the given thickness between two temperatures, W/m^2. */
    public double heatFlux(double thicknessM, double hotK, double coldK) {
        double layer = Double.isInfinite(conductivity) ? 0 : Math.max(0, thicknessM) / conductivity;
        return (hotK - coldK) / (1 / FILM + layer);
    }
}

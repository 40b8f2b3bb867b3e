// Stand-in for aerocore's Grinding: centreless through-feed.
package dev.mcmod.aerocore.api.manufacture;

public final class Grinding {
    private Grinding() {}

    /** Through-feed speed of a centreless grinder: π D N sin α of the regulating wheel (diameter, rev/s, tilt). */
    public static double throughfeedMps(double regulatingWheelM, double revPerS, double inclinationRad) {
        return Math.PI * regulatingWheelM * revPerS * Math.sin(inclinationRad);
    }
}

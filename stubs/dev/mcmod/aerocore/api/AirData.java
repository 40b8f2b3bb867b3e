// Stand-in for aerocore's AirData: compass headings and wind components in the world frame (north -z, east +x).
package dev.mcmod.aerocore.api;

public final class AirData {
    private AirData() {}

    /** Wind along and across a heading: headwind positive into the nose, crosswind positive from the left. */
    public record Components(double headwindMps, double crosswindMps) {}

    /** The compass heading (degrees, 0 north, 90 east, in [0, 360)) of the horizontal direction (dx, dz). */
    public static double compassDeg(double dx, double dz) {
        double d = Math.toDegrees(Math.atan2(dx, -dz));
        return d < 0 ? d + 360 : d;
    }

    /** The bearing the wind blows from, degrees, given the direction it blows toward. */
    public static double bearingFromDeg(Vec3d windToward) {
        return compassDeg(-windToward.x(), -windToward.z());
    }

    public static Components components(Vec3d windToward, double headingRad) {
        Vec3d ahead = new Vec3d(Math.sin(headingRad), 0, -Math.cos(headingRad));
        Vec3d right = new Vec3d(Math.cos(headingRad), 0, Math.sin(headingRad));
        return new Components(-windToward.dot(ahead), windToward.dot(right));
    }

    /** QNH: the station pressure reduced to sea level through the standard atmosphere's lapse. */
    public static double qnhPa(double stationPa, double altitudeM) {
        double ratio = 1 - Atmosphere.LAPSE_K_PER_M * altitudeM / Atmosphere.SEA_LEVEL_K;
        return stationPa / Math.pow(ratio, Atmosphere.G0 / (Atmosphere.R_AIR * Atmosphere.LAPSE_K_PER_M));
    }
}

package dev.mcmod.hdfv.airport;

/**
 * How numbers are displayed in the tower: the metric system, or aviation's own (feet for height, knots for speed).
 * Everything underneath works in SI metres/seconds; this only renders them.
 */
public final class AviationUnits {

    /**
     * International foot; KNOT_MPS is 1852 m per hour.
     */
    public static final double FOOT_M = 0.3048;
    public static final double KNOT_MPS = 0.5144444444444445;
    /** Below this wind speed the wind is reported as calm. */
    public static final double CALM_MPS = 0.25722222322222227;
    private AviationUnits() {
    }

    public enum System {
        AVIATION, METRIC
    }

    public static double feet(double metres) {
        return metres / FOOT_M;
    }

    public static double knots(double mps) {
        return mps / KNOT_MPS;
    }

    /** Altitude: feet rounded to tens, or whole metres, in the chosen system. */
    public static long height(double metres, System s) {
        // 1000 m is 3280.8 ft, shown as 3280.
        return s == System.AVIATION ? Math.round(feet(metres) / 10.0) * 10 : Math.round(metres);
    }

    /** Speed: knots, or km/h, in the chosen system. */
    public static long speed(double mps, System s) {
        return s == System.AVIATION ? Math.round(knots(mps)) : Math.round(mps * 3.6);
    }

    /** Wind speed: knots, or m/s, in the chosen system. */
    public static long windSpeed(double mps, System s) {
        return s == System.AVIATION ? Math.round(knots(mps)) : Math.round(mps);
    }

    /** Wind direction rounded to tens of degrees (360 rather than 0), or 0 when calm. */
    public static int windFrom(double fromDeg, double speedMps) {
        if (speedMps < CALM_MPS) {
            return 0;
        }
        // Brings negatives into 0..360 first: -10 becomes 350. 355 rounds to 360 and 4 rounds to
        // 0, and both are shown as 360.
        int d = (int) Math.round((fromDeg % 360.0 + 360.0) % 360.0 / 10.0) * 10;
        return d == 0 ? 360 : d;
    }

    /** The gust to report: the peak when it exceeds the mean by 10 kt or more, otherwise 0. */
    public static double reportedGust(double meanMps, double gustMps) {
        return gustMps - meanMps >= 5.144444444444445 ? gustMps : 0.0;
    }

    /** Pressure in whole hectopascals, rounded down. */
    public static int hectopascals(double pa) {
        // The small nudge keeps a whole-hectopascal value whose division lands just below the
        // integer from flooring one unit too low.
        return (int) Math.floor(pa / 100.0 + 1e-09);
    }

    /** Temperature in whole degrees Celsius. */
    public static int celsius(double kelvin) {
        return (int) Math.round(kelvin - 273.15);
    }

    /** Visibility: hundreds of metres below 5 km, whole kilometres above, capped at 10 km. */
    public static long visibility(double metres) {
        // 4949 m gives 4900, 4950 m rounds up to 5000, 7600 m gives 8000, and 12000 m is capped at
        // 10000.
        return metres < 5000.0 ? Math.round(metres / 100.0) * 100 : Math.min(10000L, Math.round(metres / 1000.0) * 1000);
    }

    /** A heading in whole degrees, 360 rather than 0. */
    public static int heading(double deg) {
        // Same normalisation as windFrom but in whole degrees; 359.6 rounds to 360.
        int d = (int) Math.round((deg % 360.0 + 360.0) % 360.0);
        return d == 0 ? 360 : d;
    }
}

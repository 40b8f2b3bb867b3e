// Stand-in for aerocore's Propagation: spherical spreading, air absorption (ISO 9613-1) and the speed of sound.
package dev.mcmod.aerocore.api.acoustics;

public final class Propagation {
    private Propagation() {}

    /** Sound pressure level at {@code distanceM} from a source of power level {@code powerDb} (dB re 1 pW) with a
     *  directivity index: Lp = Lw + DI - 20 log10 r - 10 log10 4π. */
    public static double levelAt(double powerDb, double directivityDb, double distanceM) {
        double r = Math.max(0.1, distanceM);
        return powerDb + directivityDb - 20 * Math.log10(r) - 10 * Math.log10(4 * Math.PI);
    }

    /** Speed of sound in dry air, m/s. */
    public static double speedOfSound(double temperatureK) {
        return Math.sqrt(1.4 * 287.05 * Math.max(1.0, temperatureK));
    }

    /** Atmospheric absorption coefficient after ISO 9613-1, dB/m. */
    public static double absorptionDbPerM(double hz, double temperatureK, double humidityPercent, double pressurePa) {
        double pr = pressurePa / 101325.0, t = temperatureK / 293.15;
        double c = -6.8346 * Math.pow(273.16 / temperatureK, 1.261) + 4.6151;
        double h = Math.max(1e-6, humidityPercent * Math.pow(10, c) / pr); // molar water vapour, %
        double frO = pr * (24 + 4.04e4 * h * (0.02 + h) / (0.391 + h));
        double frN = pr / Math.sqrt(t) * (9 + 280 * h * Math.exp(-4.170 * (Math.cbrt(1 / t) - 1)));
        double f2 = hz * hz;
        return 8.686 * f2 * (1.84e-11 / pr * Math.sqrt(t) + Math.pow(t, -2.5)
                * (0.01275 * Math.exp(-2239.1 / temperatureK) / (frO + f2 / frO)
                + 0.1068 * Math.exp(-3352.0 / temperatureK) / (frN + f2 / frN)));
    }

    /** The frequency above which the air over {@code distanceM} takes more than 3 dB: the lowpass the path acts as. */
    public static double airCutoffHz(double distanceM, double temperatureK, double humidityPercent, double pressurePa) {
        double d = Math.max(0.0, distanceM);
        if (absorptionDbPerM(20000, temperatureK, humidityPercent, pressurePa) * d <= 3.0) return 20000.0;
        double lo = Math.log(20), hi = Math.log(20000);
        for (int i = 0; i < 40; i++) { // bisect in log frequency
            double mid = 0.5 * (lo + hi);
            if (absorptionDbPerM(Math.exp(mid), temperatureK, humidityPercent, pressurePa) * d > 3.0) hi = mid;
            else lo = mid;
        }
        return Math.exp(lo);
    }
}

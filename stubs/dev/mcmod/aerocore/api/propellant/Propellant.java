// Stand-in for aerocore's Propellant: a solid propellant's burn-rate law r = a p^n and its combustion products.
package dev.mcmod.aerocore.api.propellant;

import java.util.Locale;

/**
 * @param burnRateA         a in r = a p^n, with r in m/s and p in Pa
 * @param burnRateN         the pressure exponent n
 * @param characteristicVelocity ideal c*, m/s
 */
public record Propellant(String name, double densityKgPerM3, double burnRateA, double burnRateN,
                         double characteristicVelocity, double flameTemperatureK, double gamma) {

    // KNSB (potassium nitrate / sorbitol): 8.26 mm/s at 1 MPa, n = 0.319.
    public static final Propellant KNSB = new Propellant("knsb", 1750, 8.26e-3 / Math.pow(1e6, 0.319), 0.319,
            900, 1600, 1.136);
    // Ammonium perchlorate composite, aluminised: 3 mm/s at 1 MPa, n = 0.4.
    public static final Propellant APCP = new Propellant("apcp", 1750, 3.0e-3 / Math.pow(1e6, 0.4), 0.4,
            1500, 3200, 1.18);

    /** The propellant of a name, either case; throws IllegalArgumentException for an unknown one. */
    public static Propellant byName(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "knsb" -> KNSB;
            case "apcp" -> APCP;
            default -> throw new IllegalArgumentException("Unknown propellant " + name);
        };
    }

    /** Burn rate at a chamber pressure, m/s. */
    public double burnRate(double pressurePa) {
        return burnRateA * Math.pow(Math.max(0, pressurePa), burnRateN);
    }
}

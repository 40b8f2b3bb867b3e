// Stand-in for aerocore's Plume: an exhaust jet's size and shock-diamond spacing, and its colour by propellant family.
package dev.mcmod.aerocore.api.engine;

import dev.mcmod.aerocore.api.gasdynamics.PerfectGas;

public final class Plume {

    private Plume() {}

    public enum Family { HYDROCARBON, HYDROGEN, SUGAR_SOLID, ALUMINISED_SOLID }

    /** The nozzle exit: Mach number, static pressure and temperature, diameter, gas gamma, and the ambient air. */
    public record Exit(double mach, double pressurePa, double temperatureK, double diameterM, double gamma,
                       double ambientPa, double ambientK) {}

    /**
     * @param jetDiameterM    the jet once expanded to ambient pressure
     * @param diamondSpacingM distance between shock diamonds (0 for a subsonic or matched jet)
     * @param coreLengthM     length of the supersonic (or potential) core
     * @param lengthM         visible length of the hot jet
     */
    public record Shape(double jetDiameterM, double diamondSpacingM, int diamonds, double coreLengthM, double lengthM) {}

    /**
     * @param coreColour  ARGB of the hottest gas
     * @param flameColour ARGB of the outer flame
     * @param brightness  0 to 1, how luminous the flame is
     * @param smoke       0 to 1, how much smoke the exhaust leaves
     */
    public record Look(int coreColour, int flameColour, double brightness, double smoke, int smokeColour) {}

    public static Shape shape(Exit e) {
        double g = e.gamma();
        double pt = e.pressurePa() * PerfectGas.totalToStaticPressure(e.mach(), g);
        double mj = PerfectGas.machAtPressureRatio(pt / e.ambientPa(), g);
        double dj = e.diameterM();
        if (e.mach() > 0 && mj > 0) {
            double ae = PerfectGas.areaRatio(Math.max(e.mach(), 1e-3), g);
            double aj = PerfectGas.areaRatio(Math.max(mj, 1e-3), g);
            dj = e.diameterM() * Math.sqrt(aj / ae);
        }
        // Prandtl's shock-cell spacing, 1.31 D sqrt(M^2 - 1), only where the exit pressure is not matched.
        boolean mismatched = Math.abs(e.pressurePa() / e.ambientPa() - 1) > 0.05;
        double spacing = mj > 1 && mismatched ? 1.31 * dj * Math.sqrt(mj * mj - 1) : 0;
        double core = dj * (4.2 + 1.1 * mj * mj);
        int diamonds = spacing > 0 ? (int) Math.max(1, Math.floor(core / spacing)) : 0;
        // Hot jets stay visible longer: the length scales with the root of the temperature ratio.
        double length = core * Math.sqrt(Math.max(1, e.temperatureK() / e.ambientK()));
        return new Shape(dj, spacing, diamonds, core, length);
    }

    public static Look look(Family family, double kelvin, boolean reheat) {
        int glow = Blackbody.argb(kelvin, 255);
        return switch (family) {
            // Soot glows at the gas temperature; reheat burns richer and brighter.
            case HYDROCARBON -> new Look(glow, Blackbody.argb(0.8 * kelvin, 200), reheat ? 1.0 : brightness(kelvin),
                    reheat ? 0.15 : 0.05, 0xFF505050);
            // Hydrogen burns almost without light: a faint blue, and water vapour for smoke.
            case HYDROGEN -> new Look(0x604060FF, 0x302040C0, 0.15 * brightness(kelvin), 0.0, 0x00FFFFFF);
            // Potassium carbonate: a pink-orange flame and dense white smoke.
            case SUGAR_SOLID -> new Look(glow, 0xC0FF8040, brightness(kelvin), 0.9, 0xFFE8E8E8);
            // Burning aluminium: white-hot, and alumina smoke.
            case ALUMINISED_SOLID -> new Look(0xFFFFFFF0, glow, 1.0, 1.0, 0xFFF4F4F4);
        };
    }

    /** Luminosity rises with the fourth power of temperature, full at 2000 K. */
    static double brightness(double kelvin) {
        return Math.min(1, Math.pow(Math.max(0, kelvin) / 2000, 4));
    }
}

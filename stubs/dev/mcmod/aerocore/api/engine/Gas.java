// Stand-in for aerocore's Gas: an ideal gas with a temperature-dependent heat capacity.
package dev.mcmod.aerocore.api.engine;

/**
 * @param molarMassKgPerMol molar mass
 * @param cpA               cp = R (a + b T): the constant part, over R
 * @param cpB               cp = R (a + b T): the linear part, over R, per kelvin
 */
public record Gas(String name, double molarMassKgPerMol, double cpA, double cpB) {

    public static final double UNIVERSAL = 8.314462618;

    // cp of air rises from about 1004 J/kg/K at 288 K to about 1180 J/kg/K at 1500 K.
    public static final Gas AIR = new Gas("air", 0.0289647, 3.40, 0.000350);

    /** The specific gas constant, J/kg/K. */
    public double gasConstant() {
        return UNIVERSAL / molarMassKgPerMol;
    }

    /** Sensible enthalpy from 0 K, J/kg: the integral of cp. */
    public double enthalpy(double temperatureK) {
        return gasConstant() * (cpA * temperatureK + 0.5 * cpB * temperatureK * temperatureK);
    }
}

// Stand-in for aerocore's SolidFuel: solid fuels and their heating values.
package dev.mcmod.aerocore.api.power;

public enum SolidFuel {
    /** Air-dried wood, about 20 % moisture. */
    WOOD(15.0e6),
    CHARCOAL(29.6e6),
    /** Bituminous coal. */
    COAL(27.0e6),
    COKE(29.0e6);

    private final double heatingValueJPerKg;

    SolidFuel(double heatingValueJPerKg) {
        this.heatingValueJPerKg = heatingValueJPerKg;
    }

    /** Lower heating value, J/kg. */
    public double heatingValueJPerKg() {
        return heatingValueJPerKg;
    }
}

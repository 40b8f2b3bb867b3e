/*
 * Works out, for each of three gases, cylinder mass, energy per kilogram, hourly output and power
 * draw. joulesPerKg adds the AirSeparation plant energy, computed with SECOND_LAW, to the
 * Gases.isothermalJ result from 100,000 Pa up to CYLINDER_PA divided by COMPRESSOR. powerW
 * multiplies that energy by kgPerHour.
 */
package dev.mcmod.hdfv.manufacture;

import dev.mcmod.aerocore.api.manufacture.AirSeparation;
import dev.mcmod.aerocore.api.manufacture.Gases;

import java.util.Locale;

public final class GasSupply {
    public static final double SECOND_LAW = 0.12;

    public static final double COMPRESSOR = 0.6;

    public static final double OXYGEN_KG_PER_HOUR = 10.0;

    public static final double CYLINDER_M3 = 0.050;

    public static final double CYLINDER_PA = 20e6;

    public static final double CYLINDER_K = 288.15;

    private GasSupply() {}

    public enum Product {
        OXYGEN(Gases.Gas.OXYGEN, 0.2095, 0.2314),
        NITROGEN(Gases.Gas.NITROGEN, 0.7808, 0.7552),
        ARGON(Gases.Gas.ARGON, 0.0093, 0.0129);

        public final Gases.Gas gas;
        final double moleFraction;
        final double massFraction;

        Product(Gases.Gas gas, double moleFraction, double massFraction) {
            this.gas = gas;
            this.moleFraction = moleFraction;
            this.massFraction = massFraction;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public double cylinderKg() {
            return Gases.cylinderKg(gas, CYLINDER_M3, CYLINDER_PA, CYLINDER_K, 1.0);
        }

        public double joulesPerKg() {
            double floor = AirSeparation.minimumJPerKg(moleFraction, gas.molarMass, 298.15);
            double plant = AirSeparation.plantJPerKg(floor, SECOND_LAW);
            double compress = Gases.isothermalJ(gas, 1.0, 293.15, 100_000, CYLINDER_PA);
            return plant + compress / COMPRESSOR;
        }

        /**
         * Every product but ARGON runs at OXYGEN_KG_PER_HOUR; argon is scaled by its mass fraction
         * over oxygen's 0.2314, so 10 × 0.0129 / 0.2314 ≈ 0.56 kg per hour.
         */
        public double kgPerHour() {
            return this == ARGON ? OXYGEN_KG_PER_HOUR * massFraction / 0.2314
                                 : OXYGEN_KG_PER_HOUR;
        }

        public double powerW() {
            // Dividing by 3600 turns kg per hour into kg per second, so multiplying by joules per
            // kg gives watts.
            return kgPerHour() / 3600.0 * joulesPerKg();
        }

        /**
         * Cycles in declaration order, wrapping from ARGON back to OXYGEN.
         */
        public Product next() {
            return values()[(ordinal() + 1) % values().length];
        }

        public Consumable.Supply supply() {
            return switch (this) {
                case OXYGEN -> Consumable.Supply.OXYGEN;
                case NITROGEN -> Consumable.Supply.NITROGEN;
                case ARGON -> Consumable.Supply.ARGON;
            };
        }
    }
}

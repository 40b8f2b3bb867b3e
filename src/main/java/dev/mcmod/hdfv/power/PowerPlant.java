package dev.mcmod.hdfv.power;

import dev.mcmod.aerocore.api.power.Battery;
import dev.mcmod.aerocore.api.power.Cable;
import dev.mcmod.aerocore.api.power.ElectricMachine;
import dev.mcmod.aerocore.api.power.Shafting;
import dev.mcmod.aerocore.api.power.SolidFuel;
import dev.mcmod.aerocore.api.power.SteamEngine;

/**
 * Shared constants and physics of HDFV power: cables, the shaft line,
 * the machinery (a 50 kW generator, a 15 kW drive motor and a mill steam
 * engine) and the solid fuel items.
 */
public final class PowerPlant {
    private PowerPlant() {}

    /** One of the building line's cables. */
    public enum CableKind {
        /**
         * Conductor cross-sections in mm^2.
         */
        LIGHT(6), HEAVY(95);

        public final double mm2;

        CableKind(double mm2) {
            this.mm2 = mm2;
        }

        /** Continuous capacity at the line voltage, W. */
        public double ratedW() {
            return Cable.powerW(mm2, LINE_VOLTS, POWER_FACTOR);
        }

        /** Resistance loss at exactly rated load, fraction of the rated power. */
        public double lossAtRated(double lengthM) {
            // Loss at the cable's ampacity current over the given length, as a fraction of
            // ratedW().
            return Cable.lossW(Cable.ampacityA(mm2), lengthM, mm2) / ratedW();
        }
    }

    public static final double LINE_VOLTS = 400;
    public static final double POWER_FACTOR = 0.85;
    public static final double SHAFT_DIAMETER_M = 0.06;
    /** Nominal shaft line speed, RPM. */
    public static final double NOMINAL_RPM = 250;
    /** Below this fraction of nominal speed a machine produces nothing. */
    public static final double STOP_FRACTION = 0.5;

    // ---- machinery ratings ----
    public static final double GENERATOR_W = 50_000;
    public static final double MOTOR_W = 15_000;
    public static final double STEAM_W = 15_000;
    /** One player on a treadle: about 75 W. */
    public static final double TREADLE_W = 75;

    public static double omega(double rpm) {
        // Converts RPM to rad/s: 250 RPM is about 26.18 rad/s.
        return rpm * Math.PI / 30;
    }

    // ---- the shaft line ----

    public static double shaftInertia() {
        return Shafting.inertiaPerM(SHAFT_DIAMETER_M);
    }

    /** Bearing friction loss of the line's solid shaft under its own weight, W. */
    public static double shaftFrictionW(double rpm) {
        return Shafting.bearingLossW(
                Shafting.kgPerM(SHAFT_DIAMETER_M) * 9.80665,
                SHAFT_DIAMETER_M, omega(Math.abs(rpm)));
    }

    /** Power capacity of one solid shaft at a given speed, W. */
    public static double shaftCapacityW(double rpm) {
        return Shafting.capacityW(SHAFT_DIAMETER_M, omega(Math.abs(rpm)));
    }

    /**
     * Output factor of a machine at this speed: zero below the stop
     * fraction, otherwise proportional to speed up to full output at
     * nominal.
     */
    public static double speedFactor(double rpm) {
        double x = rpm / NOMINAL_RPM;
        // Machines cut out below half speed. 100 RPM gives 0, 125 gives 0.5, 200 gives 0.8, and
        // anything at or above 250 gives 1.
        return x < STOP_FRACTION ? 0 : Math.min(1, x);
    }

    /** Line demand of a motor drawing {@code electricW} at its part-load efficiency, W. */
    public static double lineDemandW(double electricW, double motorRatedW) {
        double mech = electricW
                * ElectricMachine.of(Math.max(motorRatedW, 750)).efficiency(Math.min(electricW, motorRatedW));
        return mech / 0.96;
    }

    // ---- the machinery itself ----

    public static final ElectricMachine GENERATOR = ElectricMachine.of(GENERATOR_W);
    public static final ElectricMachine MOTOR = ElectricMachine.of(MOTOR_W);
    public static final SteamEngine STEAM = SteamEngine.MILL;
    public static final Battery BATTERY = Battery.nickelIron(50);
    /** Effective rotating inertia behind each machine, kg m^2. */
    public static final double MACHINE_INERTIA = 0.5;
    /** Rotating inertia of a drive motor, kg m^2. */
    public static final double MOTOR_INERTIA = 0.3;
    /** Rotating inertia of the steam engine's flywheel, kg m^2. */
    public static final double STEAM_FLYWHEEL_INERTIA = 60;
    /** Rotating inertia of a generator, kg m^2. */
    public static final double GENERATOR_INERTIA = 1.5;

    /** A burnable item: a solid fuel and its mass. */
    public record FuelItem(SolidFuel fuel, double kg) {
        public double heatJ() {
            return fuel.heatingValueJPerKg() * kg;
        }
    }

    public static final FuelItem COAL = new FuelItem(SolidFuel.COAL, 1);
    public static final FuelItem CHARCOAL = new FuelItem(SolidFuel.CHARCOAL, 1);
    /**
     * heatJ scales with kg, so a block carries nine times the heat of one coal.
     */
    public static final FuelItem COAL_BLOCK = new FuelItem(SolidFuel.COAL, 9);
    public static final FuelItem LOG = new FuelItem(SolidFuel.WOOD, 4);
    public static final FuelItem PLANK = new FuelItem(SolidFuel.WOOD, 1);
    public static final FuelItem STICK = new FuelItem(SolidFuel.WOOD, 0.1);
    public static final FuelItem COKE = new FuelItem(SolidFuel.COKE, 1);

    /** Fraction of fuel heat that a foundry block puts to use. */
    public static final double FOUNDRY_FUEL_EFFICIENCY = 0.25;
    public static final double OVEN_FUEL_EFFICIENCY = 0.50;

}

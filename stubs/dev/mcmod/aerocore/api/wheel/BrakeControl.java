// Stand-in for aerocore's BrakeControl: a per-wheel controller between the driver's brake demand and the brake.
package dev.mcmod.aerocore.api.wheel;

public interface BrakeControl {
    /** How many doubles of state the controller keeps per wheel. */
    int memory();

    /** The demand passed to the brake (0..1) from the driver's demand, the wheel's slip ratio and speed. */
    double demand(double driverDemand, double slipRatio, double speedMps, double[] state, double dtS);
}

package dev.mcmod.hdfv.part.wheel;

import dev.mcmod.aerocore.api.wheel.BrakeControl;

/**
 * A simple slip-based anti-lock: when the wheel slides past a threshold the brake demand is
 * dumped; when it grips again the demand is rebuilt. Below walking speed, or with no demand, the
 * cut is cleared.
 */
public final class AntiLock implements BrakeControl {
    public static final double RELEASE = 0.18, APPLY = 0.10, DUMP = 12.0, BUILD = 4.0, OFF = 1.5;

    @Override public int memory() { return 1; }

    @Override public double demand(double driverDemand, double slipRatio, double speedMps, double[] state, double dtS) {
        double factor = state[0];
        if (speedMps < OFF || driverDemand <= 0.0) {
            factor = 0.0;
        } else if (-slipRatio > RELEASE) {
            factor += DUMP * dtS;
        } else if (-slipRatio < APPLY) {
            factor -= BUILD * dtS;
        }
        factor = Math.clamp(factor, 0.0, 1.0);
        state[0] = factor;
        return driverDemand * (1.0 - factor);
    }
}

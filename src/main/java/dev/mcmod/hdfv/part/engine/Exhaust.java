package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.gasdynamics.PerfectGas;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

/**
 * The three exhaust gauges propulsive parts show: temperature, exit Mach and pressure ratio.
 */
public final class Exhaust {
    /** Number of exhaust gauges. */
    public static final int COUNT = 3;
    /** The three gauges, in panel order. */
    public static final int KELVIN = 0, MACH = 1, PRESSURE = 2;

    /** The effective adiabatic index and heat capacity of burned hydrocarbon-air. */
    public static final double GAMMA = 1.33, CP = 1150.0;

    private Exhaust() {
    }

    /** The Mach of gas moving at a speed with a given total temperature. */
    public static double machFromSpeed(double speedMps, double totalTemperatureK) {
        double v = Math.max(0.0, speedMps);
        // Static temperature is total temperature minus v²/(2·cp). For example, 300 m/s at 600 K
        // gives 560.9 K and Mach about 0.65. The 100 K floor keeps the square root real for speeds
        // the total temperature could not supply. Negative speeds read as zero.
        double staticTemperatureK = Math.max(100.0, totalTemperatureK - v * v / (2.0 * CP));
        return v / Math.sqrt(GAMMA * 287.05 * staticTemperatureK);
    }

    /**
     * The convergent nozzle's pair of answers at a nozzle pressure ratio: exit Mach and the
     * static-to-ambient pressure ratio. Below the critical ratio the gas expands subsonically and
     * the exit pressure equals the ambient one; at or above it the throat chokes, the exit Mach
     * reads one, and the shortfall leaves as static-to-ambient pressure.
     */
    public static double[] convergent(double nozzlePressureRatio) {
        // This is the total-to-static ratio at Mach 1, about 1.85 for γ 1.33.
        double critical = PerfectGas.totalToStaticPressure(1.0, GAMMA);
        // A ratio of 1 or less, or NaN, means no flow: Mach 0 and ambient exit pressure.
        if (!(nozzlePressureRatio > 1.0)) {
            return new double[]{0.0, 1.0};
        }
        if (nozzlePressureRatio >= critical) {
            // When choked, the exit static pressure is NPR over critical. For example, NPR 3.7
            // leaves about 2 times ambient.
            return new double[]{1.0, nozzlePressureRatio / critical};
        }
        return new double[]{PerfectGas.machAtPressureRatio(nozzlePressureRatio, GAMMA), 1.0};
    }

    /**
     * The panel index of the first exhaust gauge for a design, or -1 if it shows none.
     */
    public static int first(PartDesign design) {
        // Offsets count the panel gauges each design shows ahead of its three exhaust gauges. A
        // fitted afterburner adds two. Callers must check for -1 before calling show().
        return switch (design) {
            case JetEngineDesign j -> j.afterburner().fitted() ? 2 : 0;
            case PulsejetDesign ignored -> 3;
            case RamjetDesign ignored -> 1;
            case ScramjetDesign ignored -> 1;
            case SolidRocketDesign ignored -> 1;
            case TurbofanDesign f -> f.afterburner().fitted() ? 2 : 0;
            case ShaftTurbineDesign ignored -> 0;
            case TurboRamjetDesign ignored -> 2;
            default -> -1;
        };
    }

    /**
     * Publishes the exhaust figures, quantized so the panel repaints at gauge cadence instead of
     * every solve. An engine that is not burning, or gives non-finite figures, reads zero on all
     * three gauges.
     */
    public static void show(PartStep step, int first, boolean engineRunning, double temperatureK,
                            double machAtExit, double pressureRatio) {
        // A single bad figure zeroes all three gauges, so the panel never shows a mix of live and
        // blank readings.
        boolean ok = engineRunning && temperatureK > 0.0
                && Double.isFinite(temperatureK)
                && Double.isFinite(machAtExit) && Double.isFinite(pressureRatio);
        step.show(first + KELVIN, ok ? round(temperatureK, 10.0) : 0.0);
        // Values are clamped before rounding, so exit Mach tops out at 8 and pressure ratio at 50.
        step.show(first + MACH, ok ? round(Math.clamp(machAtExit, 0.0, 8.0), 0.05) : 0.0);
        step.show(first + PRESSURE, ok ? round(Math.clamp(pressureRatio, 0.0, 50.0), 0.05) : 0.0);
    }

    public static double round(double value, double quantum) {
        // Math.rint rounds halves to even. For example, 1234 K at a 10 K quantum reads 1230, and
        // Mach 1.234 at 0.05 reads 1.25.
        return Math.rint(value / quantum) * quantum;
    }
}

// Stand-in for aerocore's Turbocharger: centrifugal compressor and exhaust turbine on one shaft, power-matched.
package dev.mcmod.aerocore.api.engine;

import java.util.function.DoubleUnaryOperator;

public record Turbocharger(double compressorTipM, int compressorBlades, double compressorEfficiency,
                           double turbineAreaM2, double turbineEfficiency, double mechanicalEfficiency,
                           double maxBoostRatio, double intercoolerEffectiveness, double rotorInertiaKgM2) {

    static final double CP_AIR = 1005, CP_GAS = 1150, G_GAS = 1.33, R = 287.05;
    /** Tip speed an aluminium compressor wheel is run to. */
    static final double MAX_TIP_SPEED = 520;

    /** The turbine's balance: the pressure it needs ahead of it, and how much gas bypasses it. */
    public record Match(double turbineInletPa, double expansionRatio, double wastegateShare) {}

    /** Charge temperature after the compressor and the intercooler. */
    public double chargeK(double pressureRatio, double ambientK, double coolantK) {
        double t2 = ambientK * (1 + (Math.pow(pressureRatio, 0.2857) - 1) / compressorEfficiency);
        return t2 - intercoolerEffectiveness * (t2 - coolantK);
    }

    /** Shaft power the compressor takes at a flow and pressure ratio. */
    public double compressorPowerW(double airKgPerS, double pressureRatio, double ambientK) {
        return airKgPerS * CP_AIR * ambientK * (Math.pow(Math.max(1, pressureRatio), 0.2857) - 1) / compressorEfficiency;
    }

    /** Turbine power from gas at a temperature expanding from inlet to outlet pressure. */
    public double turbinePowerW(double gasKgPerS, double exhaustK, double inletPa, double outletPa) {
        if (inletPa <= outletPa) return 0;
        return mechanicalEfficiency * turbineEfficiency * gasKgPerS * CP_GAS * exhaustK
                * (1 - Math.pow(outletPa / inletPa, (G_GAS - 1) / G_GAS));
    }

    /** The inlet pressure at which the turbine delivers the power, against the least its nozzle area builds. */
    public Match match(double powerW, double gasKgPerS, double exhaustK, double outletPa) {
        double lo = outletPa, hi = outletPa * 2;
        while (turbinePowerW(gasKgPerS, exhaustK, hi, outletPa) < powerW && hi < outletPa * 20) hi *= 1.5;
        for (int i = 0; i < 60; i++) {
            double mid = 0.5 * (lo + hi);
            if (turbinePowerW(gasKgPerS, exhaustK, mid, outletPa) < powerW) lo = mid; else hi = mid;
        }
        double needed = hi;
        double nozzle = areaPressure(gasKgPerS, exhaustK, outletPa);
        double inlet = Math.max(needed, nozzle);
        // Pressure the area builds beyond what the power needs is bled round by the wastegate.
        double share = inlet > needed ? 1 - turbinePowerW(gasKgPerS, exhaustK, needed, outletPa)
                / Math.max(1e-9, turbinePowerW(gasKgPerS, exhaustK, inlet, outletPa)) : 0;
        return new Match(needed, needed / outletPa, Math.max(0, share));
    }

    /** The pressure the gas must have to pass the turbine's nozzle area (subsonic orifice, choked beyond). */
    double areaPressure(double gasKgPerS, double exhaustK, double outletPa) {
        double lo = outletPa, hi = outletPa * 20;
        for (int i = 0; i < 60; i++) {
            double mid = 0.5 * (lo + hi);
            if (EngineRuntime.orifice(turbineAreaM2, mid, outletPa, exhaustK, R, G_GAS) < gasKgPerS) lo = mid; else hi = mid;
        }
        return hi;
    }

    /** The compressor's highest ratio at its tip-speed limit with the slip of its blades. */
    public double tipLimitedRatio(double ambientK) {
        double slip = Turbomachinery.slipFactor(compressorBlades);
        double work = slip * MAX_TIP_SPEED * MAX_TIP_SPEED;
        return Math.pow(1 + compressorEfficiency * work / (CP_AIR * ambientK), 3.5);
    }

    /**
     * The highest boost the charger holds at an engine speed: the rated boost, the wheel's tip limit, and the
     * ratio at which the exhaust, built up to all its turbine area allows, still powers the compressor.
     */
    public double maxBoost(DoubleUnaryOperator airKgPerSAtRatio, DoubleUnaryOperator exhaustKAtRatio,
                           double fuelPerAir, double ambientPa, double ambientK) {
        double top = Math.min(maxBoostRatio, tipLimitedRatio(ambientK));
        double lo = 1, hi = top;
        if (surplus(top, airKgPerSAtRatio, exhaustKAtRatio, fuelPerAir, ambientPa, ambientK) >= 0) return top;
        for (int i = 0; i < 40; i++) {
            double mid = 0.5 * (lo + hi);
            if (surplus(mid, airKgPerSAtRatio, exhaustKAtRatio, fuelPerAir, ambientPa, ambientK) >= 0) lo = mid;
            else hi = mid;
        }
        return lo;
    }

    private double surplus(double ratio, DoubleUnaryOperator air, DoubleUnaryOperator exhaustK, double fuelPerAir,
                           double ambientPa, double ambientK) {
        double m = air.applyAsDouble(ratio);
        double gas = m * (1 + fuelPerAir);
        double t = exhaustK.applyAsDouble(ratio);
        // The turbine may be fed up to twice the boost pressure before pumping losses outweigh the boost.
        double inlet = Math.min(areaPressure(gas, t, ambientPa), 2 * ratio * ambientPa);
        return turbinePowerW(gas, t, inlet, ambientPa) - compressorPowerW(m, ratio, ambientK);
    }
}

// Stand-in for aerocore's Pump: a centrifugal pump's parabolic head curve and its efficiency about the duty point.
package dev.mcmod.aerocore.api.power;

import java.util.function.DoubleUnaryOperator;

/** A pump chosen for a duty: its head falls as H0 - k Q^2, with the shut-off head a quarter above the duty's. */
public record Pump(double dutyFlowM3PerS, double dutyHeadM, double dutyEfficiency) {

    public static Pump forDuty(double flowM3PerS, double headM, double efficiency) {
        return new Pump(flowM3PerS, headM, efficiency);
    }

    public double shutOffHeadM() {
        return 1.25 * dutyHeadM;
    }

    /** Head at a flow, metres; never negative. */
    public double headM(double flowM3PerS) {
        double k = (shutOffHeadM() - dutyHeadM) / (dutyFlowM3PerS * dutyFlowM3PerS);
        return Math.max(0, shutOffHeadM() - k * flowM3PerS * flowM3PerS);
    }

    /** Efficiency at a flow: a parabola peaking at the duty point. */
    public double efficiency(double flowM3PerS) {
        double x = flowM3PerS / dutyFlowM3PerS;
        return Math.max(0.05 * dutyEfficiency, dutyEfficiency * (2 * x - x * x));
    }

    /** The flow where the pump's curve meets a system's head curve (head in metres against flow); 0 if it cannot lift. */
    public double dutyFlowM3PerS(DoubleUnaryOperator systemHeadM) {
        if (systemHeadM.applyAsDouble(0) >= shutOffHeadM()) return 0;
        double lo = 0, hi = dutyFlowM3PerS * Math.sqrt(5);
        for (int i = 0; i < 60; i++) {
            double mid = 0.5 * (lo + hi);
            if (headM(mid) > systemHeadM.applyAsDouble(mid)) lo = mid; else hi = mid;
        }
        return lo;
    }

    /** Shaft power to move a flow of a liquid: rho g Q H / eta. */
    public double shaftPowerW(double flowM3PerS, double densityKgPerM3) {
        if (flowM3PerS <= 0) return 0;
        return densityKgPerM3 * 9.80665 * flowM3PerS * headM(flowM3PerS) / efficiency(flowM3PerS);
    }
}

// Stand-in for aerocore's Turbofan: a two-spool Brayton cycle, fan and booster on the low spool, core on the high.
package dev.mcmod.aerocore.api.engine;

import static dev.mcmod.aerocore.api.engine.Turbojet.CP_C;
import static dev.mcmod.aerocore.api.engine.Turbojet.CP_H;
import static dev.mcmod.aerocore.api.engine.Turbojet.G_C;
import static dev.mcmod.aerocore.api.engine.Turbojet.G_H;
import static dev.mcmod.aerocore.api.engine.Turbojet.P_STD;
import static dev.mcmod.aerocore.api.engine.Turbojet.T_STD;

public final class Turbofan {

    private Turbofan() {}

    /** Where the streams leave: through their own nozzles, or mixed into one. */
    public enum Exhaust { SEPARATE, MIXED }

    /**
     * @param core                the core: its pressure ratio is the high-pressure compressor's alone
     * @param boosterRatio        the low-spool booster stages' ratio on the core stream
     * @param bypassPressureRatio total pressure kept along the bypass duct
     * @param mixerPressureRatio  total pressure kept across the mixer
     */
    public record Design(Turbojet.Design core, double bypassRatio, double fanPressureRatio, double boosterRatio,
                         double fanEfficiency, double lowTurbineEfficiency, double bypassPressureRatio,
                         Exhaust exhaust, double mixerPressureRatio) {}

    /** One operating state; {@code tt5}/{@code pt5} are the core stream behind the low-pressure turbine. */
    public record Point(double lowSpeedFraction, double highSpeedFraction, double airflowKgPerS,
                        double coreAirflowKgPerS, double fuelKgPerS, double fanPressureRatio,
                        double overallPressureRatio, double tt2, double pt2, double tt3, double tt4, double tt45,
                        double tt5, double pt5, double mixedK, double mixedPa, double fanPowerW,
                        double compressorPowerW, double highTurbinePowerW, double lowTurbinePowerW,
                        double thrustN, double coreThrustN, double exitSpeedMps, double surgeMarginUsed) {
        public double bypassRatio() {
            return coreAirflowKgPerS > 0 ? (airflowKgPerS - coreAirflowKgPerS) / coreAirflowKgPerS : 0;
        }

        public double exhaustKgPerS() {
            return airflowKgPerS + fuelKgPerS;
        }

        public double tsfc() {
            return thrustN > 0 ? fuelKgPerS / thrustN : Double.POSITIVE_INFINITY;
        }

        /** The state a later solve may start from: speeds, flows and temperatures. */
        public double[] solution() {
            return new double[]{lowSpeedFraction, highSpeedFraction, coreAirflowKgPerS, airflowKgPerS,
                    fuelKgPerS, tt4, thrustN};
        }
    }

    /**
     * The design point.
     *
     * @param highDrop / lowDrop the turbines' fractional temperature drops at design
     */
    public record Sizing(Design design, Turbojet.Flight flight, Point point, double highDrop, double lowDrop,
                         double coreInletK, double coreInletPa, double nozzleThroatM2, double bypassThroatM2) {}

    /**
     * The low spool's and the core's running lines; on the steady line the core's corrected speed is the
     * low spool's raised to {@code coupling}.
     */
    public record RunningLines(Turbojet.RunningLines fan, Turbojet.RunningLines core, double coupling) {}

    public static Sizing size(Design d, Turbojet.Flight flight) {
        Turbojet.Design c = d.core();
        if (!(d.fanPressureRatio() > 1)) throw new IllegalArgumentException("The fan must raise the pressure");
        if (!(d.bypassRatio() >= 0)) throw new IllegalArgumentException("The bypass ratio cannot be negative");
        double tt2 = flight.totalTemperature();
        double pt2 = Turbojet.inletPressure(c, flight);
        double wCore = c.airflowKgPerS();
        double wTotal = wCore * (1 + d.bypassRatio());
        double tt25 = tt2 * Math.pow(d.fanPressureRatio() * d.boosterRatio(), (G_C - 1) / (G_C * d.fanEfficiency()));
        double tt3 = tt25 * Math.pow(c.pressureRatio(), (G_C - 1) / (G_C * c.compressorEfficiency()));
        if (c.turbineInletK() <= tt3 + 50) {
            throw new IllegalArgumentException("The turbine inlet temperature " + Math.round(c.turbineInletK())
                    + " K is not above the compressor exit's " + Math.round(tt3) + " K");
        }
        double far = Turbojet.fuelAirRatio(c, tt3, c.turbineInletK());
        double fuel = far * wCore;
        double[] st = stations(d, tt2, pt2, d.fanPressureRatio(), d.boosterRatio(), c.pressureRatio(), wTotal,
                wCore, fuel, 0, 0);
        double hot = wCore * (1 - c.coolingBleed()) + fuel;
        double dropH = st[COMP] / (c.mechanicalEfficiency() * hot * CP_H * c.turbineInletK());
        if (dropH >= 0.6) throw new IllegalArgumentException("The high-pressure turbine cannot drive the compressor");
        st = stations(d, tt2, pt2, d.fanPressureRatio(), d.boosterRatio(), c.pressureRatio(), wTotal, wCore, fuel,
                dropH, 0);
        double dropL = st[FAN] / (c.mechanicalEfficiency() * (wCore + fuel) * CP_H * st[TT45]);
        if (dropL >= 0.7) throw new IllegalArgumentException("The low-pressure turbine cannot drive the fan");
        st = stations(d, tt2, pt2, d.fanPressureRatio(), d.boosterRatio(), c.pressureRatio(), wTotal, wCore, fuel,
                dropH, dropL);
        double pt13 = pt2 * d.fanPressureRatio() * d.bypassPressureRatio();
        if (st[PT5] <= flight.pressurePa() * 1.05) {
            throw new IllegalArgumentException("No pressure is left for the core nozzle: the turbines take it all");
        }
        if (d.exhaust() == Exhaust.MIXED && (st[PT5] / pt13 > 2 || st[PT5] / pt13 < 0.5)) {
            throw new IllegalArgumentException("The core and bypass streams reach the mixer at pressures too far apart");
        }
        Sizing probe = new Sizing(d, flight, null, dropH, dropL, tt25, pt2 * d.fanPressureRatio() * d.boosterRatio(), 1, 1);
        Point p = point(probe, flight, 1, 1, d.fanPressureRatio(), d.boosterRatio(), c.pressureRatio(), wTotal,
                wCore, fuel, dropH, dropL, 0);
        double throat = (wCore + fuel) * Math.sqrt(p.tt5()) / (p.pt5() * Turbojet.chokedFlowFunction());
        double bypassThroat = (wTotal - wCore) * Math.sqrt(st[TT13]) / Math.max(1, pt13 * Turbojet.chokedFlowFunction(G_C));
        return new Sizing(d, flight, p, dropH, dropL, probe.coreInletK(), probe.coreInletPa(), throat, bypassThroat);
    }

    public static RunningLines runningLines(Sizing s) {
        double nc = Math.sqrt(T_STD / s.flight().totalTemperature());
        return new RunningLines(Turbojet.line(s.design().fanPressureRatio(), nc),
                Turbojet.line(s.design().core().pressureRatio(), nc), 0.4);
    }

    /** The core speed fraction that sits on the steady line with the low spool at nL. */
    public static double lineHighSpeed(RunningLines lines, Turbojet.Flight flight, double nL) {
        double root = Math.sqrt(T_STD / flight.totalTemperature());
        return Math.pow(Math.max(0, nL) * root, lines.coupling()) / root;
    }

    /** The low-spool speed fraction that sits on the steady line with the core at nH. */
    public static double lineLowSpeed(RunningLines lines, Turbojet.Flight flight, double nH) {
        double root = Math.sqrt(T_STD / flight.totalTemperature());
        return Math.pow(Math.max(0, nH) * root, 1 / lines.coupling()) / root;
    }

    /** The steady fuel flow with the low spool at nL and the core on its line. */
    public static double lineFuel(Sizing s, RunningLines lines, Turbojet.Flight flight, double nL) {
        double[] c = core(s, lines, flight, nL, lineHighSpeed(lines, flight, nL));
        return c[W_CORE] * Math.max(0, Turbojet.fuelAirRatio(s.design().core(), c[TT3_LINE], c[T4_LINE]));
    }

    public static double fuelForTurbineInlet(Sizing s, Point p, double turbineInletK) {
        return p.coreAirflowKgPerS() * Math.max(0, Turbojet.fuelAirRatio(s.design().core(), p.tt3(), turbineInletK));
    }

    public static double fuelForSurgeMargin(Sizing s, RunningLines lines, Turbojet.Flight flight, Point p, double margin) {
        double[] c = core(s, lines, flight, p.lowSpeedFraction(), p.highSpeedFraction());
        double t4 = c[T4_LINE] * (1 + margin) * (1 + margin);
        return c[W_CORE] * Math.max(0, Turbojet.fuelAirRatio(s.design().core(), c[TT3_LINE], t4));
    }

    /** The state at both spool speeds with the given fuel; {@code warm} (a former solution) may be null. */
    public static Point quasiSteady(Sizing s, RunningLines lines, Turbojet.Flight flight, double nL, double nH,
                                    double fuelKgPerS, double[] warm) {
        Design d = s.design();
        double[] c = core(s, lines, flight, nL, nH);
        if (c[W_CORE] <= 0) {
            return point(s, flight, nL, nH, 1, 1, 1, 0, 0, fuelKgPerS, 0, 0, 0);
        }
        double t4 = fuelKgPerS > 0 ? Turbojet.burnerExit(d.core(), c[TT3_LINE], fuelKgPerS / c[W_CORE]) : c[TT3_LINE];
        double rise = fuelKgPerS > 0 ? Math.min(1.6, Math.sqrt(Math.max(t4, c[TT3_LINE]) / c[T4_LINE])) : 1.0;
        return point(s, flight, nL, nH, c[FPR], c[BOOST], Math.max(1, c[CPR] * rise), c[W_TOTAL], c[W_CORE],
                fuelKgPerS, c[DROP_H], c[DROP_L], rise - 1);
    }

    // ------------------------------------------------------------------ pieces

    private static final int FPR = 0, BOOST = 1, CPR = 2, W_TOTAL = 3, W_CORE = 4, DROP_H = 5, DROP_L = 6,
            TT3_LINE = 7, T4_LINE = 8;

    /** Fan and core on their lines at the two speeds, and the turbine-inlet temperature that balances the core. */
    private static double[] core(Sizing s, RunningLines lines, Turbojet.Flight flight, double nL, double nH) {
        Design d = s.design();
        Turbojet.Design c = d.core();
        double tt2 = flight.totalTemperature();
        double pt2 = Turbojet.inletPressure(c, flight);
        double ncL = Turbojet.corrected(nL, tt2);
        double fpr = Math.max(1, lines.fan().at(lines.fan().pressureRatio(), ncL));
        double wTotal = c.airflowKgPerS() * (1 + d.bypassRatio()) * Math.max(0, lines.fan().at(lines.fan().flowFraction(), ncL))
                * (pt2 / P_STD) * Math.sqrt(T_STD / tt2);
        double boost = 1 + (d.boosterRatio() - 1) * (fpr - 1) / (d.fanPressureRatio() - 1);
        double tt25 = tt2 * Math.pow(fpr * boost, (G_C - 1) / (G_C * d.fanEfficiency()));
        double pt25 = pt2 * fpr * boost;
        double ncH = Math.max(0, nH) * Math.sqrt(s.coreInletK() / tt25);
        double cpr = Math.max(1, lines.core().at(lines.core().pressureRatio(), ncH));
        double wCore = c.airflowKgPerS() * Math.max(0, lines.core().at(lines.core().flowFraction(), ncH))
                * (pt25 / s.coreInletPa()) * Math.sqrt(s.coreInletK() / tt25);
        wCore = Math.min(wCore, wTotal > 0 ? Math.max(wTotal, wCore) : wCore);
        double dropH = s.highDrop() * lines.core().at(lines.core().turbineDropFraction(), ncH);
        double dropL = s.lowDrop() * lines.fan().at(lines.fan().turbineDropFraction(), ncL);
        double tt3 = tt25 * Math.pow(cpr, (G_C - 1) / (G_C * c.compressorEfficiency()));
        double compressor = wCore * CP_C * (tt3 - tt25);
        double hot = wCore * (1 - c.coolingBleed()) * 1.02 * CP_H * c.mechanicalEfficiency() * Math.max(dropH, 1e-4);
        double t4 = hot > 0 ? Math.max(tt3 + 1, compressor / hot) : tt3;
        return new double[]{fpr, boost, cpr, Math.max(wTotal, wCore), wCore, dropH, dropL, tt3, t4};
    }

    private static final int FAN = 0, COMP = 1, TT13 = 2, TT3 = 3, TT4 = 4, TT45 = 5, TT5 = 6, PT5 = 7, HPT = 8, LPT = 9,
            PT13 = 10;

    /** Station temperatures, pressures and powers through the engine. */
    private static double[] stations(Design d, double tt2, double pt2, double fpr, double boost, double cpr,
                                     double wTotal, double wCore, double fuel, double dropH, double dropL) {
        Turbojet.Design c = d.core();
        double tt13 = tt2 * Math.pow(fpr, (G_C - 1) / (G_C * d.fanEfficiency()));
        double tt25 = tt2 * Math.pow(fpr * boost, (G_C - 1) / (G_C * d.fanEfficiency()));
        double tt3 = tt25 * Math.pow(cpr, (G_C - 1) / (G_C * c.compressorEfficiency()));
        double pt3 = pt2 * fpr * boost * cpr;
        double fan = wTotal * CP_C * (tt13 - tt2) + wCore * CP_C * (tt25 - tt13);
        double compressor = wCore * CP_C * (tt3 - tt25);
        double tt4 = fuel > 0 && wCore > 0 ? Turbojet.burnerExit(c, tt3, fuel / wCore) : tt3;
        double hot = wCore * (1 - c.coolingBleed()) + fuel;
        double bleed = wCore * c.coolingBleed();
        double hpt = hot * CP_H * tt4 * dropH * c.mechanicalEfficiency();
        double tt45 = hot + bleed > 0 ? (hot * CP_H * tt4 * (1 - dropH) + bleed * CP_C * tt3) / ((hot + bleed) * CP_H) : tt3;
        double pt45 = Turbojet.turbineExitPressure(c, pt3, dropH);
        double lpt = (hot + bleed) * CP_H * tt45 * dropL * c.mechanicalEfficiency();
        double tt5 = tt45 * (1 - dropL);
        double pt5 = pt45 * Math.pow(1 - dropL, G_H / ((G_H - 1) * d.lowTurbineEfficiency()));
        return new double[]{fan, compressor, tt13, tt3, tt4, tt45, tt5, pt5, hpt, lpt, pt2 * fpr, pt3};
    }

    private static Point point(Sizing s, Turbojet.Flight flight, double nL, double nH, double fpr, double boost,
                               double cpr, double wTotal, double wCore, double fuel, double dropH, double dropL,
                               double surgeUsed) {
        Design d = s.design();
        Turbojet.Design c = d.core();
        double tt2 = flight.totalTemperature();
        double pt2 = Turbojet.inletPressure(c, flight);
        double[] st = stations(d, tt2, pt2, fpr, boost, cpr, wTotal, wCore, fuel, dropH, dropL);
        double p0 = flight.pressurePa(), v0 = flight.speedMps();
        double wBypass = Math.max(0, wTotal - wCore);
        double gas = wCore + fuel;
        double pt13 = st[PT13] * d.bypassPressureRatio();
        double area = c.convergentDivergent() ? c.exitAreaRatio() : 1.0;
        double mixedK, mixedPa, thrust, coreThrust, exit;
        if (d.exhaust() == Exhaust.MIXED && wBypass > 0) {
            mixedK = (gas * CP_H * st[TT5] + wBypass * CP_C * st[TT13]) / ((gas + wBypass) * CP_H);
            mixedPa = (gas * st[PT5] + wBypass * pt13) / (gas + wBypass) * d.mixerPressureRatio();
            double[] e = Nozzle.expand(gas + wBypass, mixedK, mixedPa * c.nozzlePressureRatio(), p0, area, G_H, CP_H);
            thrust = (gas + wBypass) * e[0] - wTotal * v0 + (e[1] - p0) * e[2];
            coreThrust = thrust;
            exit = e[0];
        } else {
            mixedK = st[TT5];
            mixedPa = st[PT5];
            double[] e = Nozzle.expand(gas, st[TT5], st[PT5] * c.nozzlePressureRatio(), p0, area, G_H, CP_H);
            double[] b = Nozzle.expand(wBypass, st[TT13], pt13, p0, 1.0, G_C, CP_C);
            coreThrust = gas * e[0] - wCore * v0 + (e[1] - p0) * e[2];
            thrust = coreThrust + wBypass * b[0] - wBypass * v0 + (b[1] - p0) * b[2];
            exit = e[0];
        }
        if (wCore <= 0) {
            thrust = 0;
            coreThrust = 0;
        }
        return new Point(nL, nH, wTotal, wCore, fuel, fpr, fpr * boost * cpr, tt2, pt2, st[TT3], st[TT4], st[TT45],
                st[TT5], st[PT5], mixedK, mixedPa, st[FAN], st[COMP], st[HPT], st[LPT], thrust, coreThrust, exit,
                surgeUsed);
    }
}

// Stand-in for aerocore's Turbojet: a single-spool Brayton cycle with component efficiencies and running lines.
package dev.mcmod.aerocore.api.engine;

/**
 * The gas generator shared by the jet family. Cold air is a perfect gas (cp 1005, gamma 1.4), burnt gas
 * another (cp 1148, gamma 4/3). Off design the compressor follows a running line in corrected speed:
 * pressure rise ~ n^2, corrected flow ~ n^1.2; the turbine's temperature drop scales with the pressure rise.
 */
public final class Turbojet {

    private Turbojet() {}

    static final double CP_C = 1005.0, G_C = 1.4, CP_H = 1148.0, G_H = 4.0 / 3.0, R = 287.05;
    static final double T_STD = 288.15, P_STD = 101325.0;

    /** Free-stream static temperature, static pressure and airspeed. */
    public record Flight(double temperatureK, double pressurePa, double speedMps) {
        public static Flight sea(double speedMps) {
            return new Flight(T_STD, P_STD, speedMps);
        }

        public double mach() {
            return speedMps / Math.sqrt(G_C * R * temperatureK);
        }

        public double totalTemperature() {
            double m = mach();
            return temperatureK * (1 + 0.2 * m * m);
        }

        public double totalPressure() {
            return pressurePa * Math.pow(totalTemperature() / temperatureK, 3.5);
        }

        public double densityKgPerM3() {
            return pressurePa / (R * temperatureK);
        }
    }

    /** Subsonic pitot intake (a normal shock above Mach 1) or an external-compression ramp. */
    public enum Inlet {
        PITOT, RAMP;

        /** Total-pressure recovery of the supersonic compression (the duct's own loss is separate). */
        public double shockRecovery(double mach) {
            if (mach <= 1) return 1.0;
            return this == PITOT ? normalShockRecovery(mach) : 1.0 - 0.075 * Math.pow(mach - 1.0, 1.35);
        }
    }

    /** Total-pressure ratio across a normal shock in air. */
    static double normalShockRecovery(double m) {
        if (m <= 1) return 1.0;
        double m2 = m * m;
        double a = Math.pow(2.4 * m2 / (0.4 * m2 + 2.0), 3.5);
        double b = Math.pow(2.4 / (2.8 * m2 - 0.4), 2.5);
        return a * b;
    }

    /**
     * The cycle's specification.
     *
     * @param burnerPressureRatio  total pressure kept across the combustor
     * @param nozzlePressureRatio  total pressure kept across the tailpipe and nozzle
     * @param exitAreaRatio        nozzle exit over throat area (1 for a convergent nozzle)
     * @param inletRecovery        the intake duct's own total-pressure recovery
     */
    public record Design(double pressureRatio, double airflowKgPerS, double compressorEfficiency,
                         double turbineInletK, double burnerPressureRatio, double burnerEfficiency,
                         double turbineEfficiency, double mechanicalEfficiency, double coolingBleed,
                         double nozzlePressureRatio, boolean convergentDivergent, double exitAreaRatio,
                         double inletRecovery, Inlet inlet, Fuel fuel) {}

    /** One operating state. {@code surgeMarginUsed} is the pressure-ratio rise above the running line. */
    public record Point(double speedFraction, double airflowKgPerS, double fuelKgPerS, double pressureRatio,
                        double tt2, double pt2, double tt3, double pt3, double tt4, double tt5, double pt5,
                        double compressorPowerW, double turbinePowerW, double thrustN, double exitSpeedMps,
                        double exitPressurePa, double exitAreaM2, double surgeMarginUsed) {
        /** Fuel flow per thrust, kg/N/s. */
        public double tsfc() {
            return thrustN > 0 ? fuelKgPerS / thrustN : Double.POSITIVE_INFINITY;
        }

        /** Gas leaving the nozzle, kg/s. */
        public double exhaustKgPerS() {
            return airflowKgPerS + fuelKgPerS;
        }
    }

    /**
     * The sized design point.
     *
     * @param turbineDrop the turbine's fractional total-temperature drop at design
     */
    public record Sizing(Design design, Flight flight, Point point, double turbineDrop,
                         double nozzleThroatM2, double nozzleExitM2) {}

    /** The running line, tabulated against corrected speed. */
    public record RunningLines(double[] correctedSpeed, double[] pressureRatio, double[] flowFraction,
                               double[] turbineDropFraction) {
        /** Linear interpolation of a column, clamped at the ends. */
        double at(double[] column, double nc) {
            double[] x = correctedSpeed;
            if (nc <= x[0]) return column[0];
            int last = x.length - 1;
            if (nc >= x[last]) {
                double slope = (column[last] - column[last - 1]) / (x[last] - x[last - 1]);
                return column[last] + slope * (nc - x[last]);
            }
            int i = (int) ((nc - x[0]) / (x[1] - x[0]));
            i = Math.min(i, last - 1);
            double t = (nc - x[i]) / (x[i + 1] - x[i]);
            return column[i] + t * (column[i + 1] - column[i]);
        }
    }

    // ------------------------------------------------------------------ sizing

    /** Sizes the cycle at a flight condition; throws IllegalArgumentException when it does not close. */
    public static Sizing size(Design d, Flight flight) {
        if (!(d.pressureRatio() > 1)) throw new IllegalArgumentException("The compressor must raise the pressure");
        double tt2 = flight.totalTemperature();
        double pt2 = inletPressure(d, flight);
        double tt3 = tt2 * Math.pow(d.pressureRatio(), (G_C - 1) / (G_C * d.compressorEfficiency()));
        if (d.turbineInletK() <= tt3 + 50) {
            throw new IllegalArgumentException("The turbine inlet temperature " + Math.round(d.turbineInletK())
                    + " K is not above the compressor exit's " + Math.round(tt3) + " K");
        }
        double w = d.airflowKgPerS();
        double far = fuelAirRatio(d, tt3, d.turbineInletK());
        double hot = w * (1 - d.coolingBleed()) * (1 + far);
        double compressor = w * CP_C * (tt3 - tt2);
        double drop = compressor / (d.mechanicalEfficiency() * hot * CP_H * d.turbineInletK());
        if (drop >= 0.6) throw new IllegalArgumentException("The turbine cannot drive the compressor at this temperature");
        double pt5 = turbineExitPressure(d, pt2 * d.pressureRatio(), drop);
        if (pt5 <= flight.pressurePa() * 1.05) {
            throw new IllegalArgumentException("No pressure is left for the nozzle: the turbine takes it all");
        }
        Sizing probe = new Sizing(d, flight, null, drop, 1, 1);
        Point p = point(probe, flight, 1.0, tt2, pt2, d.pressureRatio(), w, far * w, drop, 0);
        double tt5 = p.tt5();
        double throat = p.exhaustKgPerS() * Math.sqrt(tt5) / (pt5 * chokedFlowFunction());
        return new Sizing(d, flight, p, drop, throat, throat * d.exitAreaRatio());
    }

    /** The running line of a sized design. */
    public static RunningLines runningLines(Sizing s) {
        return line(s.design().pressureRatio(), designCorrectedSpeed(s));
    }

    /** A compressor's running line of design pressure ratio prD, design corrected speed ncD. */
    static RunningLines line(double prD, double ncD) {
        int k = 31;
        double[] nc = new double[k], pr = new double[k], flow = new double[k], drop = new double[k];
        for (int i = 0; i < k; i++) {
            double n = 1.3 * i / (k - 1);
            double r = n / ncD;
            nc[i] = n;
            pr[i] = 1 + (prD - 1) * r * r;
            flow[i] = Math.pow(r, 1.2);
            drop[i] = Math.pow((pr[i] - 1) / (prD - 1), 0.6);
        }
        return new RunningLines(nc, pr, flow, drop);
    }

    /** Corrected speed at the design point: 1 at standard inlet temperature. */
    static double designCorrectedSpeed(Sizing s) {
        return Math.sqrt(T_STD / s.flight().totalTemperature());
    }

    /** The steady state at mechanical speed fraction n with the given fuel flow. */
    public static Point quasiSteady(Sizing s, RunningLines lines, Flight flight, double n, double fuelKgPerS) {
        Design d = s.design();
        double tt2 = flight.totalTemperature();
        double pt2 = inletPressure(d, flight);
        double nc = corrected(n, tt2);
        double prLine = lines.at(lines.pressureRatio(), nc);
        double w = airflow(s, lines, nc, tt2, pt2);
        double drop = s.turbineDrop() * lines.at(lines.turbineDropFraction(), nc);
        if (w <= 0) {
            return new Point(n, 0, fuelKgPerS, 1, tt2, pt2, tt2, pt2, tt2, tt2, pt2, 0, 0, 0, 0,
                    flight.pressurePa(), s.nozzleThroatM2(), 0);
        }
        // Fire against a choked turbine: pressure ratio rises as sqrt(T4 / T4 on the line).
        double tt3Line = tt2 * Math.pow(prLine, (G_C - 1) / (G_C * d.compressorEfficiency()));
        double t4Line = lineT4(s, tt2, tt3Line, w, drop, prLine);
        double tt4guess = burnerExit(d, tt3Line, fuelKgPerS / w);
        double rise = fuelKgPerS > 0 ? Math.sqrt(Math.max(tt4guess, tt3Line) / t4Line) : 1.0;
        double pr = Math.max(1.0, prLine * Math.min(rise, 1.6));
        return point(s, flight, n, tt2, pt2, pr, w, fuelKgPerS, drop, pr / prLine - 1);
    }

    /** Fuel flow that holds speed n on the running line. */
    public static double lineFuel(Sizing s, RunningLines lines, Flight flight, double n) {
        return fuelForTemperature(s, lines, flight, n, Double.NaN, 0);
    }

    /** Fuel flow at speed n that gives the turbine-inlet temperature. */
    public static double fuelForTurbineInlet(Sizing s, RunningLines lines, Flight flight, double n, double turbineInletK) {
        return fuelForTemperature(s, lines, flight, n, turbineInletK, 0);
    }

    /** Fuel flow at speed n that raises the pressure ratio the given fraction above the running line. */
    public static double fuelForSurgeMargin(Sizing s, RunningLines lines, Flight flight, double n, double margin) {
        return fuelForTemperature(s, lines, flight, n, Double.NaN, margin);
    }

    private static double fuelForTemperature(Sizing s, RunningLines lines, Flight flight, double n,
                                             double t4, double margin) {
        Design d = s.design();
        double tt2 = flight.totalTemperature();
        double pt2 = inletPressure(d, flight);
        double nc = corrected(n, tt2);
        double prLine = lines.at(lines.pressureRatio(), nc);
        double w = airflow(s, lines, nc, tt2, pt2);
        if (w <= 0) return 0;
        double tt3 = tt2 * Math.pow(prLine, (G_C - 1) / (G_C * d.compressorEfficiency()));
        double drop = s.turbineDrop() * lines.at(lines.turbineDropFraction(), nc);
        if (Double.isNaN(t4)) {
            t4 = lineT4(s, tt2, tt3, w, drop, prLine) * (1 + margin) * (1 + margin);
        }
        return Math.max(0, w * fuelAirRatio(d, tt3, t4));
    }

    // ------------------------------------------------------------------ pieces

    static double corrected(double n, double tt2) {
        return Math.max(0, n) * Math.sqrt(T_STD / tt2);
    }

    static double inletPressure(Design d, Flight flight) {
        return flight.totalPressure() * d.inletRecovery() * d.inlet().shockRecovery(flight.mach());
    }

    static double airflow(Sizing s, RunningLines lines, double nc, double tt2, double pt2) {
        double flow = Math.max(0, lines.at(lines.flowFraction(), nc));
        return s.design().airflowKgPerS() * flow * (pt2 / P_STD) * Math.sqrt(T_STD / tt2);
    }

    /** The turbine-inlet temperature at which the turbine just drives the compressor. */
    static double lineT4(Sizing s, double tt2, double tt3, double w, double drop, double pr) {
        Design d = s.design();
        double compressor = w * CP_C * (tt3 - tt2);
        double t4 = d.turbineInletK();
        // The burnt fuel adds to the turbine's flow: iterate on the fuel-air ratio it needs.
        for (int i = 0; i < 3; i++) {
            double far = Math.min(0.1, fuelAirRatio(d, tt3, Math.max(t4, tt3 + 1)));
            double hot = w * (1 - d.coolingBleed()) * (1 + far) * CP_H * d.mechanicalEfficiency() * Math.max(drop, 1e-4);
            t4 = Math.max(tt3 + 1, compressor / hot);
        }
        return t4;
    }

    /** Fuel-air ratio that heats air from t3 to t4 at the burner's efficiency. */
    static double fuelAirRatio(Design d, double t3, double t4) {
        return fuelAirRatio(d.fuel(), d.burnerEfficiency(), t3, t4);
    }

    static double fuelAirRatio(Fuel fuel, double efficiency, double t3, double t4) {
        double q = efficiency * fuel.lowerHeatingValueJPerKg() - CP_H * t4;
        return q > 0 ? Math.max(0, (CP_H * t4 - CP_C * t3) / q) : Double.POSITIVE_INFINITY;
    }

    static double burnerExit(Design d, double t3, double far) {
        double lhv = d.burnerEfficiency() * d.fuel().lowerHeatingValueJPerKg();
        return (CP_C * t3 + far * lhv) / (CP_H * (1 + far));
    }

    static double turbineExitPressure(Design d, double pt3, double drop) {
        double pt4 = pt3 * d.burnerPressureRatio();
        return pt4 * Math.pow(1 - drop, G_H / ((G_H - 1) * d.turbineEfficiency()));
    }

    /** Choked mass-flow function of the hot gas, kg·sqrt(K)/(N·s). */
    static double chokedFlowFunction() {
        return chokedFlowFunction(G_H);
    }

    static double chokedFlowFunction(double g) {
        return Math.sqrt(g / R) * Math.pow(2 / (g + 1), (g + 1) / (2 * (g - 1)));
    }

    private static Point point(Sizing s, Flight flight, double n, double tt2, double pt2, double pr, double w,
                               double fuel, double drop, double surgeUsed) {
        Design d = s.design();
        double tt3 = tt2 * Math.pow(pr, (G_C - 1) / (G_C * d.compressorEfficiency()));
        double pt3 = pt2 * pr;
        double compressor = w * CP_C * (tt3 - tt2);
        double far = fuel / w;
        double tt4 = fuel > 0 ? burnerExit(d, tt3, far) : tt3;
        double hot = w * (1 - d.coolingBleed()) + fuel;
        double turbine = hot * CP_H * tt4 * drop * d.mechanicalEfficiency();
        // The cooling air rejoins the gas behind the turbine.
        double bleed = w * d.coolingBleed();
        double tt5 = (hot * CP_H * tt4 * (1 - drop) + bleed * CP_C * tt3) / ((hot + bleed) * CP_H);
        double pt5 = turbineExitPressure(d, pt3, drop) * d.nozzlePressureRatio();
        double[] nozzle = Nozzle.expand(w + fuel, tt5, pt5, flight.pressurePa(), d.convergentDivergent()
                ? d.exitAreaRatio() : 1.0, G_H, CP_H);
        double thrust = (w + fuel) * nozzle[0] - w * flight.speedMps()
                + (nozzle[1] - flight.pressurePa()) * nozzle[2];
        return new Point(n, w, fuel, pr, tt2, pt2, tt3, pt3, tt4, tt5, pt5, compressor, turbine, thrust,
                nozzle[0], nozzle[1], nozzle[2], surgeUsed);
    }
}

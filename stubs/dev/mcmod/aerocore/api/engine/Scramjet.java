// Stand-in for aerocore's Scramjet: inlet compression by kinetic-energy efficiency, 1-D heated and rubbing duct, nozzle.
package dev.mcmod.aerocore.api.engine;

import dev.mcmod.aerocore.api.gasdynamics.PerfectGas;

import static dev.mcmod.aerocore.api.engine.Turbojet.R;

public final class Scramjet {

    private Scramjet() {}

    static final double G_IN = 1.4, G_B = 1.3, CP_B = G_B * R / (G_B - 1);

    /** Supersonic through the combustor, thermally choked with a shock train in the isolator, or unstarted. */
    public enum Mode { SCRAM, DUAL, UNSTART }

    /**
     * @param internalContraction     area at the cowl lip over the throat (what Kantrowitz limits)
     * @param kineticEnergyEfficiency the inlet's kinetic-energy efficiency
     * @param combustorAreaRatio      combustor exit over entry area
     * @param injectantVelocityRatio  fuel injection speed over the air's at the combustor entry
     */
    public record Design(double captureAreaM2, double designMach, double[] angles, double throatAreaM2,
                         double internalContraction, double kineticEnergyEfficiency, double isolatorLengthOverHeight,
                         double combustorLengthM, double combustorAreaRatio, double frictionFactor,
                         double combustionEfficiency, double nozzleAreaRatio, double nozzleVelocityCoefficient,
                         double injectantVelocityRatio, Fuel fuel) {
        public Design {
            angles = angles.clone();
            if (!(throatAreaM2 > 0) || !(captureAreaM2 > throatAreaM2)) {
                throw new IllegalArgumentException("The inlet must contract from its capture area to its throat");
            }
            if (!(internalContraction >= 1) || internalContraction > captureAreaM2 / throatAreaM2) {
                throw new IllegalArgumentException("The internal contraction must be between 1 and the whole contraction");
            }
            if (!(kineticEnergyEfficiency > 0.8 && kineticEnergyEfficiency < 1)) {
                throw new IllegalArgumentException("Kinetic-energy efficiency must be between 0.8 and 1");
            }
            if (throatMach(designMach, captureAreaM2 / throatAreaM2) <= 1) {
                throw new IllegalArgumentException("The inlet compresses the design flow to subsonic speed");
            }
            if (!(combustorAreaRatio >= 1) || !(nozzleAreaRatio >= 1)) {
                throw new IllegalArgumentException("The combustor and nozzle must not contract");
            }
        }

        /** Mach number after the ramps' shocks, at the cowl lip; NaN when a ramp's shock detaches. */
        public double lipMach(double mach) {
            double m = mach;
            for (double a : angles) {
                if (m <= 1 || a >= SupersonicInlet.maxDeflection(m)) return Double.NaN;
                m = SupersonicInlet.behindOblique(m, a)[0];
            }
            return m;
        }

        static double throatMach(double mach, double contraction) {
            double a = PerfectGas.areaRatio(mach, G_IN) / contraction;
            return a > 1 ? PerfectGas.machAtAreaRatio(a, G_IN, true) : 1.0;
        }
    }

    public record Point(Mode mode, double mach, double airflowKgPerS, double fuelKgPerS, double equivalenceRatio,
                        double combustorEntryK, double combustorEntryPa, double combustorEntryMach,
                        double combustorExitMach, double residenceTimeS, double exitSpeedMps, double thrustN) {
        public double specificImpulse() {
            return fuelKgPerS > 0 ? thrustN / (fuelKgPerS * Ramjet.G0) : 0;
        }
    }

    /**
     * Whether the inlet runs started at a flight Mach number: to start, the internal contraction must pass the
     * normal shock that stands at the lip (Kantrowitz); once started it holds down to the isentropic limit.
     */
    public static boolean started(Design d, double mach, boolean wasStarted) {
        double lip = d.lipMach(mach);
        if (!(lip > 1)) return false;
        double limit = wasStarted ? PerfectGas.areaRatio(lip, G_IN) : 1 / kantrowitz(lip);
        return d.internalContraction() <= limit;
    }

    /** Kantrowitz's limiting throat-over-lip area ratio for a normal shock at the lip. */
    static double kantrowitz(double m) {
        double g = G_IN, m2 = m * m;
        double a = Math.sqrt(((g - 1) * m2 + 2) / ((g + 1) * m2));
        double b = Math.pow((2 * g * m2 - (g - 1)) / ((g + 1) * m2), 1 / (g - 1));
        return a * b;
    }

    /** The engine at a flight condition and equivalence ratio; {@code started} false gives the unstarted inlet. */
    public static Point at(Design d, Turbojet.Flight flight, double phi, boolean lit, boolean started) {
        double m0 = flight.mach();
        double[] inlet = inlet(d, m0);
        return evaluate(d, flight, inlet, phi, lit, started);
    }

    /**
     * Mach, static-pressure ratio and static-temperature ratio at the throat for a flight Mach number. The
     * captured stream fills the throat (mass conservation) at the temperature rise psi = T3 / T0 at which the
     * kinetic-energy efficiency gives the pressure: expanded back to free-stream pressure, the throat flow regains
     * only eta of the free stream's kinetic energy.
     */
    static double[] inlet(Design d, double m0) {
        if (m0 <= 1) return new double[]{0, 1, 1};
        double g = G_IN, ratio = (g - 1) / 2;
        double total = 1 + ratio * m0 * m0;
        double contraction = d.captureAreaM2() / d.throatAreaM2() * Math.min(1, capture(d, m0));
        double lo = 1 + 1e-9, hi = total - 1e-9;
        double psi = lo, m3 = 0, pr = 1;
        for (int i = 0; i < 80; i++) {
            psi = 0.5 * (lo + hi);
            m3 = Math.sqrt((total / psi - 1) / ratio);
            // Velocities in units of the free-stream speed of sound.
            double v0 = m0 * m0, v3 = m3 * m3 * psi;
            double tx = psi - (d.kineticEnergyEfficiency() * v0 - v3) * ratio;
            pr = tx > 0 ? Math.pow(psi / tx, g / (g - 1)) : Double.POSITIVE_INFINITY;
            // Mass flux at the throat over the free stream's, against the contraction it must fill.
            double flux = pr / psi * (m3 * Math.sqrt(psi) / m0);
            if (flux < contraction) lo = psi; else hi = psi;
        }
        return new double[]{m3, pr, psi};
    }

    private static Point evaluate(Design d, Turbojet.Flight flight, double[] inlet, double phi, boolean lit,
                                  boolean started) {
        double m0 = flight.mach(), t0 = flight.temperatureK(), p0 = flight.pressurePa(), v0 = flight.speedMps();
        double air = flight.densityKgPerM3() * v0 * d.captureAreaM2() * Math.min(1, capture(d, m0));
        if (!started || inlet[0] <= 1) {
            // The unstarted inlet spills behind a normal shock at the lip: its pressure acts on the blocked face.
            double pShock = p0 * (1 + 2 * G_IN / (G_IN + 1) * (m0 * m0 - 1));
            double drag = Math.max(0, pShock - p0) * (d.captureAreaM2() - d.throatAreaM2());
            return new Point(Mode.UNSTART, m0, 0, 0, 0, t0, p0, 0, 0, 0, 0, -drag);
        }
        double m3 = inlet[0], p3 = p0 * inlet[1], t3 = t0 * inlet[2];
        double fuel = lit ? Math.max(0, phi) * air / d.fuel().stoichiometricAirFuel() : 0;
        double burnt = Math.min(1, Math.max(0, phi));
        double tt3 = t3 * (1 + 0.5 * (G_B - 1) * m3 * m3);
        double heat = lit ? d.combustionEfficiency() * burnt * air / d.fuel().stoichiometricAirFuel()
                * d.fuel().lowerHeatingValueJPerKg() : 0;
        double ttExit = tt3 + heat / ((air + fuel) * CP_B);
        // March the influence coefficients (Shapiro) for area change, heat and wall friction.
        int steps = 200;
        double a3 = d.throatAreaM2(), dx = d.combustorLengthM() / steps;
        double m2 = m3 * m3, tt = tt3, area = a3, time = 0;
        Mode mode = Mode.SCRAM;
        for (int i = 0; i < steps; i++) {
            double dA = a3 * (d.combustorAreaRatio() - 1) / steps;
            double dTt = (ttExit - tt3) / steps;
            double diameter = Math.sqrt(4 * area / Math.PI);
            double k = 1 + 0.5 * (G_B - 1) * m2;
            double dm2 = m2 * k / (1 - m2) * (-2 * dA / area + (1 + G_B * m2) * dTt / tt
                    + G_B * m2 * 4 * d.frictionFactor() * dx / diameter);
            double t = tt / k;
            time += dx / (Math.sqrt(m2) * Math.sqrt(G_B * R * t));
            m2 += dm2;
            tt += dTt;
            area += dA;
            if (m2 <= 1.0) {
                // Thermal choking: the isolator's shock train takes the flow subsonic and it leaves at Mach 1.
                mode = Mode.DUAL;
                m2 = 1.0;
                break;
            }
        }
        if (mode == Mode.DUAL) {
            // Dual mode: the isolator's shock train takes the stream subsonic (a normal shock's rise at most)
            // and the heat chokes it at the exit. The isolator must be long enough for the train (about
            // 0.8 heights per unit of pressure rise), and the subsonic stream can take only so much heat.
            double n2 = m3 * m3;
            double pr = 1 + 2 * G_IN / (G_IN + 1) * (n2 - 1);
            double ms = Math.sqrt((1 + 0.5 * (G_IN - 1) * n2) / (G_IN * n2 - 0.5 * (G_IN - 1)));
            double tr = (1 + 0.5 * (G_IN - 1) * n2) / (1 + 0.5 * (G_IN - 1) * ms * ms);
            double ms2 = ms * ms;
            double rayleigh = 2 * (G_B + 1) * ms2 * (1 + 0.5 * (G_B - 1) * ms2) / Math.pow(1 + G_B * ms2, 2);
            if (d.isolatorLengthOverHeight() < 0.8 * (pr - 1) || ttExit / tt3 > d.combustorAreaRatio() / rayleigh) {
                return evaluate(d, flight, inlet, 0, false, false);
            }
            m3 = ms;
            t3 *= tr;
            p3 *= pr;
            tt = ttExit;
            m2 = 1.0;
            double vIn = ms * Math.sqrt(G_B * R * t3);
            double vOut = Math.sqrt(G_B * R * ttExit / (1 + 0.5 * (G_B - 1)));
            time = d.combustorLengthM() / (0.5 * (vIn + vOut));
        }
        double mExit = Math.sqrt(m2);
        double gas = air + fuel;
        double aExit = a3 * d.combustorAreaRatio();
        double tExit = tt / (1 + 0.5 * (G_B - 1) * m2);
        double pExit = gas * Math.sqrt(R * tExit) / (aExit * mExit * Math.sqrt(G_B));
        double ptExit = pExit * PerfectGas.totalToStaticPressure(mExit, G_B);
        double me = PerfectGas.machAtAreaRatio(PerfectGas.areaRatio(mExit, G_B) * d.nozzleAreaRatio(), G_B, true);
        double te = tt / PerfectGas.totalToStaticTemperature(me, G_B);
        double pe = ptExit / PerfectGas.totalToStaticPressure(me, G_B);
        double ve = d.nozzleVelocityCoefficient() * me * Math.sqrt(G_B * R * te);
        double ae = aExit * d.nozzleAreaRatio();
        // Injected along the stream, the fuel brings its own momentum.
        double injected = fuel * d.injectantVelocityRatio() * m3 * Math.sqrt(G_IN * R * t3);
        double thrust = gas * ve - air * v0 + (pe - p0) * ae + injected;
        return new Point(mode, m0, air, fuel, lit ? phi : 0, t3, p3, m3, mExit, time, ve, thrust);
    }

    /** Captured over capture-area flow: full at and above the design Mach, spilling below. */
    static double capture(Design d, double m0) {
        if (m0 >= d.designMach()) return 1;
        return PerfectGas.areaRatio(m0, G_IN) / PerfectGas.areaRatio(d.designMach(), G_IN);
    }

    /** The design's inlet tabulated across its Mach band: asking it is one interpolation and one duct march. */
    public record Map(Design design, double minMach, double maxMach, double maxEquivalenceRatio, double[] mach,
                      double[][] inlet) {
        public static Map build(Design d, double minMach, double maxMach, double maxEquivalenceRatio) {
            int k = 41;
            double lo = Math.max(1.05, minMach - 0.5), hi = Math.max(lo + 0.1, maxMach + 0.5);
            double[] mach = new double[k];
            double[][] inlet = new double[k][];
            for (int i = 0; i < k; i++) {
                mach[i] = lo + (hi - lo) * i / (k - 1);
                inlet[i] = Scramjet.inlet(d, mach[i]);
            }
            return new Map(d, minMach, maxMach, maxEquivalenceRatio, mach, inlet);
        }

        public Point at(Turbojet.Flight flight, double phi, boolean lit) {
            double m = flight.mach();
            double[] in;
            if (m <= mach[0] || m >= mach[mach.length - 1]) {
                in = Scramjet.inlet(design, m);
            } else {
                double x = (m - mach[0]) / (mach[1] - mach[0]);
                int i = Math.min((int) x, mach.length - 2);
                double t = x - i;
                in = new double[3];
                for (int j = 0; j < 3; j++) in[j] = inlet[i][j] + t * (inlet[i + 1][j] - inlet[i][j]);
            }
            return evaluate(design, flight, in, Math.min(phi, maxEquivalenceRatio), lit, true);
        }
    }
}

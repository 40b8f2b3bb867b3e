// Stand-in for aerocore's TurboRamjet: a turbojet core whose inlet air, past a Mach number, bypasses it to the afterburner.
package dev.mcmod.aerocore.api.engine;

import static dev.mcmod.aerocore.api.engine.Turbojet.CP_C;
import static dev.mcmod.aerocore.api.engine.Turbojet.CP_H;
import static dev.mcmod.aerocore.api.engine.Turbojet.G_H;

public final class TurboRamjet {

    private TurboRamjet() {}

    /**
     * @param openMach / fullMach the bypass starts to open, and is fully open, at these flight Mach numbers
     * @param maxRatio            bypass air over core air, fully open
     * @param bleedShare          the share of the bypass air bled from the compressor's middle stages
     * @param ductRecovery        total pressure kept along the bypass ducts
     */
    public record Design(Turbojet.Design core, Reheat.Design reheat, SupersonicInlet.Design inlet,
                         double captureAreaM2, double openMach, double fullMach, double maxRatio,
                         double bleedShare, double ductRecovery) {
        /** Bypass over core air at a flight Mach number. */
        public double bypassRatio(double mach) {
            if (mach <= openMach) return 0;
            if (mach >= fullMach) return maxRatio;
            return maxRatio * (mach - openMach) / (fullMach - openMach);
        }
    }

    /** The engine's state; {@code reheat} is null while the afterburner is out. */
    public record Point(Turbojet.Point core, double coreAirflowKgPerS, double bypassAirflowKgPerS,
                        double fuelKgPerS, Reheat.Point reheat, double mixedK, double thrustN, double exitSpeedMps) {
    }

    public record Sizing(Design design, Turbojet.Sizing core) {}

    /** Sizes the core at sea-level static conditions. */
    public static Sizing size(Design d) {
        return new Sizing(d, Turbojet.size(d.core(), Turbojet.Flight.sea(0)));
    }

    /**
     * The state at spool speed n and core fuel; reheat to {@code reheatK} when above the mixed stream's
     * temperature (0 for none).
     */
    public static Point quasiSteady(Sizing s, Turbojet.RunningLines lines, Turbojet.Flight flight, double n,
                                    double fuelKgPerS, double reheatK) {
        Turbojet.Point core = Turbojet.quasiSteady(s.core(), lines, flight, n, fuelKgPerS);
        return behind(s, flight, core, reheatK);
    }

    /**
     * The engine with its core at the turbine-inlet temperature (or at full speed, whichever comes first) and
     * the reheat at the given temperature.
     */
    public static Point at(Sizing s, Turbojet.Flight flight, double turbineInletK, double reheatK) {
        Turbojet.RunningLines lines = Turbojet.runningLines(s.core());
        double lo = 0.2, hi = 1.0;
        java.util.function.DoubleUnaryOperator excess = n -> Turbojet.fuelForTurbineInlet(s.core(), lines, flight, n,
                turbineInletK) - Turbojet.lineFuel(s.core(), lines, flight, n);
        double n = hi;
        if (excess.applyAsDouble(hi) < 0) {
            for (int i = 0; i < 50; i++) {
                double mid = 0.5 * (lo + hi);
                if (excess.applyAsDouble(mid) < 0) hi = mid; else lo = mid;
            }
            n = lo;
        }
        double fuel = Turbojet.lineFuel(s.core(), lines, flight, n);
        Point p = quasiSteady(s, lines, flight, n, fuel, reheatK);
        if (!(p.core().pt5() > flight.pressurePa())) {
            throw new IllegalArgumentException("The core's exhaust does not reach the ambient pressure");
        }
        return p;
    }

    private static Point behind(Sizing s, Turbojet.Flight flight, Turbojet.Point core, double reheatK) {
        Design d = s.design();
        double mach = flight.mach();
        double w = core.airflowKgPerS();
        double wb = w * d.bypassRatio(mach);
        double gas = w + core.fuelKgPerS();
        double pt2 = flight.totalPressure() * d.inlet().recovery(mach);
        // The bled share leaves the compressor partway up its pressure rise.
        double pb = pt2 * d.ductRecovery() * (1 + d.bleedShare() * (Math.sqrt(core.pressureRatio()) - 1));
        double tb = flight.totalTemperature();
        double mixedK = gas + wb > 0 ? (gas * CP_H * core.tt5() + wb * CP_C * tb) / ((gas + wb) * CP_H) : core.tt5();
        double mixedPa = gas + wb > 0 ? (gas * core.pt5() + wb * pb) / (gas + wb) : core.pt5();
        Turbojet.Design c = d.core();
        double area = c.convergentDivergent() ? c.exitAreaRatio() : 1.0;
        if (gas <= 0) return new Point(core, 0, 0, core.fuelKgPerS(), null, mixedK, 0, 0);
        if (reheatK > mixedK) {
            Reheat.Point r = Reheat.burn(gas + wb, w + wb, mixedK, mixedPa, flight, d.reheat(), reheatK, c.fuel(), area);
            return new Point(core, w, wb, core.fuelKgPerS() + r.fuelKgPerS(), r, mixedK, r.thrustN(),
                    r.exitSpeedMps());
        }
        double[] e = Nozzle.expand(gas + wb, mixedK, mixedPa, flight.pressurePa(), area, G_H, CP_H);
        double thrust = (gas + wb) * e[0] - (w + wb) * flight.speedMps() + (e[1] - flight.pressurePa()) * e[2];
        return new Point(core, w, wb, core.fuelKgPerS(), null, mixedK, thrust, e[0]);
    }
}

// Stand-in for aerocore's Reheat: an afterburner heating the exhaust at constant area, then the nozzle.
package dev.mcmod.aerocore.api.engine;

import static dev.mcmod.aerocore.api.engine.Turbojet.CP_H;
import static dev.mcmod.aerocore.api.engine.Turbojet.G_H;

public final class Reheat {

    private Reheat() {}

    /**
     * @param maxThroatRatio how far the variable throat opens over the dry throat: the reheat is capped where
     *                       the hot gas would need more area
     */
    public record Design(double maxTemperatureK, double efficiency, double inletMach, double maxThroatRatio) {}

    /** The lit afterburner: its exit temperature, its own fuel and the engine's thrust with it. */
    public record Point(double temperatureK, double fuelKgPerS, double thrustN, double exitSpeedMps,
                        double exitPressurePa, double throatRatio, double pressureRatio) {}

    /** Reheat behind a turbojet's dry point. */
    public static Point turbojet(Turbojet.Sizing s, Turbojet.Point p, Turbojet.Flight flight, Design r,
                                 double temperatureK) {
        Turbojet.Design d = s.design();
        double area = d.convergentDivergent() ? d.exitAreaRatio() : 1.0;
        return burn(p.exhaustKgPerS(), p.airflowKgPerS(), p.tt5(), p.pt5(), flight, r, temperatureK,
                d.fuel(), area);
    }

    /** Reheat in a turbofan's exhaust (the mixed stream when mixed, the core stream otherwise). */
    public static Point turbofan(Turbofan.Sizing s, Turbofan.Point p, Turbojet.Flight flight, Design r,
                                 double temperatureK) {
        Turbofan.Design d = s.design();
        Turbojet.Design core = d.core();
        double area = core.convergentDivergent() ? core.exitAreaRatio() : 1.0;
        if (d.exhaust() == Turbofan.Exhaust.MIXED) {
            return burn(p.exhaustKgPerS(), p.airflowKgPerS(), p.mixedK(), p.mixedPa(), flight, r, temperatureK,
                    core.fuel(), area);
        }
        Point hot = burn(p.coreAirflowKgPerS() + p.fuelKgPerS(), p.coreAirflowKgPerS(), p.tt5(), p.pt5(),
                flight, r, temperatureK, core.fuel(), area);
        // The cold stream keeps its own thrust.
        double cold = p.thrustN() - p.coreThrustN();
        return new Point(hot.temperatureK(), hot.fuelKgPerS(), hot.thrustN() + cold, hot.exitSpeedMps(),
                hot.exitPressurePa(), hot.throatRatio(), hot.pressureRatio());
    }

    /**
     * Heats a stream of gas (kg/s, of which {@code airKgPerS} came in as free-stream air) from tt5 at pt5 to the
     * asked temperature and expands it. Heat addition at inlet Mach M costs total pressure (Rayleigh line,
     * low-Mach limit): dp/p = gamma/2 M^2 (T7/T5 - 1), plus the flameholders' half dynamic head.
     */
    static Point burn(double gasKgPerS, double airKgPerS, double tt5, double pt5, Turbojet.Flight flight,
                      Design r, double temperatureK, Fuel fuel, double exitAreaRatio) {
        double t7 = Math.clamp(temperatureK, tt5, Math.max(tt5, r.maxTemperatureK()));
        double m2 = r.inletMach() * r.inletMach();
        double pt7 = pt5;
        double fuelFlow = 0;
        double throat = 1;
        for (int i = 0; i < 3; i++) {
            double loss = 0.5 * G_H * m2 * (1 + (t7 / tt5 - 1));
            pt7 = pt5 * Math.max(0.5, 1 - Math.min(0.5, loss));
            double far = (CP_H * (t7 - tt5)) / Math.max(1, r.efficiency() * fuel.lowerHeatingValueJPerKg() - CP_H * t7);
            fuelFlow = gasKgPerS * Math.max(0, far);
            // The choked throat must pass the hotter, heavier, lower-pressure gas.
            throat = (gasKgPerS + fuelFlow) / gasKgPerS * Math.sqrt(t7 / tt5) * pt5 / pt7;
            if (throat <= r.maxThroatRatio()) break;
            t7 = tt5 + (t7 - tt5) * Math.pow(r.maxThroatRatio() / throat, 2);
        }
        double out = gasKgPerS + fuelFlow;
        double[] e = Nozzle.expand(out, t7, pt7, flight.pressurePa(), exitAreaRatio, G_H, CP_H);
        double thrust = out * e[0] - airKgPerS * flight.speedMps() + (e[1] - flight.pressurePa()) * e[2];
        return new Point(t7, fuelFlow, thrust, e[0], e[1], throat, pt7 / pt5);
    }
}

// Stand-in for aerocore's Ramjet: supersonic inlet, heat addition, choked nozzle; the throat sets the inlet's mode.
package dev.mcmod.aerocore.api.engine;

import dev.mcmod.aerocore.api.gasdynamics.PerfectGas;

import static dev.mcmod.aerocore.api.engine.Turbojet.CP_H;
import static dev.mcmod.aerocore.api.engine.Turbojet.G_C;
import static dev.mcmod.aerocore.api.engine.Turbojet.G_H;

public final class Ramjet {

    private Ramjet() {}

    static final double G0 = 9.80665;

    /** Where the terminal shock sits: spilling ahead of the inlet, at its lip, or swallowed into the diffuser. */
    public enum Mode { SUBCRITICAL, CRITICAL, SUPERCRITICAL }

    /**
     * @param flameholderLoss     the flameholders' loss, in dynamic heads at the combustor entry
     * @param supercriticalMargin how many times the flow the inlet captures at design the throat passes
     */
    public record Design(SupersonicInlet.Design inlet, double captureAreaM2, double combustorAreaM2,
                         double flameholderLoss, double combustionEfficiency, double maxTemperatureK,
                         double nozzlePressureRatio, boolean convergentDivergent, double exitAreaRatio,
                         double supercriticalMargin, Fuel fuel) {}

    public record Point(double mach, Mode mode, double airflowKgPerS, double fuelKgPerS, double equivalenceRatio,
                        double recovery, double tt4, double pt4, double thrustN, double exitSpeedMps,
                        double spillageDragN) {
        /** Thrust per weight of fuel flow, seconds. */
        public double specificImpulse() {
            return fuelKgPerS > 0 ? thrustN / (fuelKgPerS * G0) : 0;
        }
    }

    public record Sizing(Design design, Turbojet.Flight flight, double temperatureK, Point point, double throatAreaM2) {}

    /** Sizes the nozzle throat so that the inlet runs supercritical by the design margin. */
    public static Sizing size(Design d, Turbojet.Flight flight, double temperatureK) {
        if (flight.mach() <= 0.3) throw new IllegalArgumentException("A ramjet cannot be sized below Mach 0.3");
        if (temperatureK <= flight.totalTemperature() + 50) {
            throw new IllegalArgumentException("The design temperature is not above the ram air's");
        }
        double[] c = combust(d, flight, temperatureK, d.inlet().recovery(flight.mach()));
        double air = captured(d, flight);
        double far = c[0];
        double throat = air * (1 + far) * Math.sqrt(temperatureK) / (c[1] * Turbojet.chokedFlowFunction())
                * d.supercriticalMargin();
        Sizing probe = new Sizing(d, flight, temperatureK, null, throat);
        return new Sizing(d, flight, temperatureK, at(probe, flight, temperatureK), throat);
    }

    /** The engine at a flight condition and combustor temperature. */
    public static Point at(Sizing s, Turbojet.Flight flight, double temperatureK) {
        Design d = s.design();
        double mach = flight.mach();
        double tt0 = flight.totalTemperature();
        double t4 = Math.max(tt0, Math.min(temperatureK, d.maxTemperatureK()));
        double recovery = d.inlet().recovery(mach);
        double[] c = combust(d, flight, t4, recovery);
        double far = c[0];
        double pt4 = c[1];
        double air = captured(d, flight);
        double passes = s.throatAreaM2() * pt4 * Turbojet.chokedFlowFunction() / Math.sqrt(t4) / (1 + far);
        Mode mode;
        double spill = 0;
        if (passes > air * 1.01) {
            // The shock is swallowed: it stands further down the diffuser and costs the pressure that the
            // throat does not need.
            mode = Mode.SUPERCRITICAL;
            double r = air / passes;
            recovery *= r;
            pt4 *= r;
        } else if (passes < air * 0.99) {
            mode = Mode.SUBCRITICAL;
            spill = air - passes;
            air = passes;
        } else {
            mode = Mode.CRITICAL;
        }
        double fuel = air * far;
        double v0 = flight.speedMps();
        // The spilled stream is turned by the standing shock: its lost momentum is additive drag.
        double spillDrag = spill * v0 * (1 - d.inlet().shockRecovery(mach));
        double[] e = Nozzle.expand(air + fuel, t4, pt4 * d.nozzlePressureRatio(), flight.pressurePa(),
                d.convergentDivergent() ? d.exitAreaRatio() : 1.0, G_H, CP_H);
        double thrust = (air + fuel) * e[0] - air * v0 + (e[1] - flight.pressurePa()) * e[2] - spillDrag;
        return new Point(mach, mode, air, fuel, far * d.fuel().stoichiometricAirFuel(), recovery, t4, pt4, thrust,
                e[0], spillDrag);
    }

    /** Air the inlet captures: the free stream through the capture area, less what the shocks spill. */
    static double captured(Design d, Turbojet.Flight flight) {
        return flight.densityKgPerM3() * flight.speedMps() * d.captureAreaM2() * d.inlet().captureRatio(flight.mach());
    }

    /**
     * Fuel-air ratio and combustor exit total pressure: the flameholders' dynamic heads and the Rayleigh loss
     * of heating the stream at the combustor's entry Mach number.
     */
    static double[] combust(Design d, Turbojet.Flight flight, double t4, double recovery) {
        double tt0 = flight.totalTemperature();
        double pt2 = flight.totalPressure() * recovery;
        double far = Turbojet.fuelAirRatio(d.fuel(), d.combustionEfficiency(), tt0, t4);
        if (!Double.isFinite(far) || far * d.fuel().stoichiometricAirFuel() > 1.5) {
            throw new IllegalArgumentException("The fuel cannot reach " + Math.round(t4) + " K");
        }
        double air = captured(d, flight);
        double throat = air * Math.sqrt(tt0) / (pt2 * Turbojet.chokedFlowFunction(G_C));
        double m3 = throat < d.combustorAreaM2()
                ? PerfectGas.machAtAreaRatio(d.combustorAreaM2() / throat, G_C, false) : 1.0;
        double head = 0.5 * G_C * m3 * m3 / PerfectGas.totalToStaticPressure(m3, G_C); // q / pt
        double loss = d.flameholderLoss() * head + 0.5 * G_H * m3 * m3 * (t4 / tt0 - 1);
        return new double[]{far, pt2 * Math.max(0.3, 1 - loss)};
    }
}

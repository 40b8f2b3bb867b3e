// Stand-in for aerocore's FreeTurbine: a turbojet gas generator driving a free power turbine on its own shaft.
package dev.mcmod.aerocore.api.engine;

import static dev.mcmod.aerocore.api.engine.Turbojet.CP_H;
import static dev.mcmod.aerocore.api.engine.Turbojet.G_H;

public final class FreeTurbine {

    private FreeTurbine() {}

    /** @param exhaustPressureRatio the power turbine's exit total pressure over ambient at design */
    public record Design(Turbojet.Design gasGenerator, double powerTurbineEfficiency, double powerTurbineRpm,
                         double exhaustPressureRatio) {}

    /**
     * One operating state. The power turbine's torque falls linearly with its speed, to nothing at twice the
     * design speed (the free turbine's stall torque is twice its design torque).
     */
    public record Point(double gasGeneratorSpeedFraction, double powerTurbineSpeedFraction, double airflowKgPerS,
                        double fuelKgPerS, double tt3, double tt4, double tt45, double tt5, double compressorPowerW,
                        double turbinePowerW, double shaftPowerW, double shaftTorqueNm, double thrustN,
                        double surgeMarginUsed) {
        public double[] solution() {
            return new double[]{gasGeneratorSpeedFraction, powerTurbineSpeedFraction, airflowKgPerS, fuelKgPerS,
                    tt4, shaftPowerW, thrustN};
        }
    }

    public record Sizing(Design design, Turbojet.Flight flight, Turbojet.Sizing gasGenerator, Point point,
                         double exhaustAreaM2) {}

    public record RunningLines(Turbojet.RunningLines gasGenerator) {}

    public static Sizing size(Design d, Turbojet.Flight flight) {
        Turbojet.Sizing gg = Turbojet.size(d.gasGenerator(), flight);
        if (gg.point().pt5() <= flight.pressurePa() * d.exhaustPressureRatio() * 1.02) {
            throw new IllegalArgumentException("The gas generator leaves too little pressure for the power turbine");
        }
        Sizing probe = new Sizing(d, flight, gg, null, 0);
        Point p = evaluate(probe, flight, gg.point(), 1.0);
        double w = p.airflowKgPerS() + p.fuelKgPerS();
        double rho = flight.pressurePa() * d.exhaustPressureRatio() / (Turbojet.R * p.tt5());
        // The exhaust duct is sized for about 80 m/s.
        return new Sizing(d, flight, gg, p, w / (rho * 80.0));
    }

    public static RunningLines runningLines(Sizing s) {
        return new RunningLines(Turbojet.runningLines(s.gasGenerator()));
    }

    public static double lineFuel(Sizing s, RunningLines lines, Turbojet.Flight flight, double n) {
        return Turbojet.lineFuel(s.gasGenerator(), lines.gasGenerator(), flight, n);
    }

    public static double fuelForTurbineInlet(Sizing s, Point p, double turbineInletK) {
        return p.airflowKgPerS() * Math.max(0, Turbojet.fuelAirRatio(s.design().gasGenerator(), p.tt3(), turbineInletK));
    }

    public static double fuelForSurgeMargin(Sizing s, RunningLines lines, Turbojet.Flight flight, Point p, double margin) {
        return Turbojet.fuelForSurgeMargin(s.gasGenerator(), lines.gasGenerator(), flight,
                p.gasGeneratorSpeedFraction(), margin);
    }

    /** The state at gas-generator speed nG and power-turbine speed nP; {@code warm} may be null. */
    public static Point quasiSteady(Sizing s, RunningLines lines, Turbojet.Flight flight, double nG, double nP,
                                    double fuelKgPerS, double[] warm) {
        Turbojet.Point gg = Turbojet.quasiSteady(s.gasGenerator(), lines.gasGenerator(), flight, nG, fuelKgPerS);
        return evaluate(s, flight, gg, nP);
    }

    private static Point evaluate(Sizing s, Turbojet.Flight flight, Turbojet.Point gg, double nP) {
        Design d = s.design();
        double w = gg.airflowKgPerS();
        double gas = w + gg.fuelKgPerS();
        double design = s.point() == null ? w : s.point().airflowKgPerS();
        double flowShare = design > 0 ? w / design : 0;
        // The exhaust back-pressure rises with the square of the flow through the duct.
        double pExit = flight.pressurePa() * (1 + (d.exhaustPressureRatio() - 1) * flowShare * flowShare);
        double tt45 = gg.tt5();
        double drop = gg.pt5() > pExit
                ? 1 - Math.pow(pExit / gg.pt5(), (G_H - 1) * d.powerTurbineEfficiency() / G_H) : 0;
        double gasPower = gas * CP_H * tt45 * drop;
        double omega = d.powerTurbineRpm() * Math.PI / 30;
        double n = Math.max(0, nP);
        double torque = gasPower / omega * Math.max(0, 2 - n);
        double shaft = torque * omega * n;
        double tt5 = gas > 0 ? tt45 - shaft / (gas * CP_H) : tt45;
        double[] e = Nozzle.expand(gas, tt5, pExit, flight.pressurePa(), 1.0, G_H, CP_H);
        double thrust = gas > 0 ? gas * e[0] - w * flight.speedMps() + (e[1] - flight.pressurePa()) * e[2] : 0;
        return new Point(gg.speedFraction(), nP, w, gg.fuelKgPerS(), gg.tt3(), gg.tt4(), tt45, tt5,
                gg.compressorPowerW(), gg.turbinePowerW(), shaft, torque, thrust, gg.surgeMarginUsed());
    }
}

package dev.mcmod.hdfv.fluid;

import dev.mcmod.aerocore.api.power.ElectricMachine;
import dev.mcmod.aerocore.api.power.PipeFlow;
import dev.mcmod.aerocore.api.power.Pump;

/**
 * The piping plant: one pump driving a line of pipes, its flow found
 * where the pump's curve meets the line's lift and friction losses.
 */
public final class Piping {

    private Piping() {}

    /** One pipe's bore and length. */
    public static final double PIPE_DIAMETER_M = 0.05, PIPE_LENGTH_M = 1.0;

    /** The pump, its motor rating, and the tank capacities. */
    public static final Pump PUMP = Pump.forDuty(0.005, 40.0, 0.65);
    public static final double PUMP_MOTOR_W = 4000.0;
    public static final int TANK_LITRES = 1000;
    public static final int STORAGE_COURSE_LITRES = 9000;

    /** The loss coefficient of the line's fittings, growing with its
     *  pipe count. */
    public static double fittingsK(int pipes) {
        // Each pipe adds 0.075; for example, 4 pipes give 2.3, and 0 or negative counts give 2.0.
        return 2.0 + 0.3 * Math.max(pipes, 0) / 4.0;
    }

    /** The volume flow a line of {@code pipes} pipes carries lifted
     *  {@code liftM}: the pump's duty point against the lift plus the
     *  line's friction head. */
    public static double flowM3PerS(HdfvFluids.Spec f, int pipes, double liftM) {
        double rho = f.densityKgPerM3();
        // Even a zero pipe count is charged one pipe's length.
        double length = Math.max(pipes, 1) * PIPE_LENGTH_M;   // every pipe in line
        double k = fittingsK(pipes);
        // Dividing the pressure drop by ρg turns pascals into metres of this fluid, so it can be
        // added to the lift.
        return PUMP.dutyFlowM3PerS(q -> liftM
                + PipeFlow.pressureDropPa(q, PIPE_DIAMETER_M, length, 4.5e-5,
                rho, f.viscosityPaS(), k) / (rho * 9.80665));
    }

    /** The watts the motor draws to move {@code flowM3PerS} of this
     *  fluid — shaft power out, electricity in, the shaft power capped
     *  at the motor's rating. */
    public static double pumpW(HdfvFluids.Spec f, double flowM3PerS) {
        double shaft = PUMP.shaftPowerW(flowM3PerS, f.densityKgPerM3());
        // Zero or negative shaft power draws nothing; above 4000 W of shaft power, the draw stays
        // at the motor's full-rating input.
        return shaft <= 0 ? 0 : ElectricMachine.of(PUMP_MOTOR_W).inputForOutput(Math.min(shaft, PUMP_MOTOR_W));
    }

    /**
     * The litres moved per tick by a volume flow over the given working
     * seconds per tick.
     */
    public static double litresPerTick(double flowM3PerS, double workSecondsPerTick) {
        // 1 m³ is 1000 litres; for example, 0.005 m³/s over 0.05 s per tick moves 0.25 litres.
        return flowM3PerS * 1000.0 * workSecondsPerTick;
    }

}

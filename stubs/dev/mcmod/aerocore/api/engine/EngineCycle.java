// Stand-in for aerocore's EngineCycle: one four-stroke cylinder cycle, Otto or dual (diesel), with breathing,
// burn timing, knock, wall heat and pumping.
package dev.mcmod.aerocore.api.engine;

public final class EngineCycle {

    private EngineCycle() {}

    static final double R = 287.05, GAMMA = 1.3, CP_EXHAUST = 1150;

    /** Compression ignition: heat goes in at constant volume up to the peak-pressure limit, the rest at constant pressure. */
    public record CompressionIgnition(double peakPressureLimitPa) {}

    /** One cylinder as the cycle sees it. */
    public record Spec(CrankKinematics kinematics,
                       int intakeValves, double intakeHeadM, double intakeThroatM, double intakeStemM,
                       double intakeFlowCoefficient, ValveLift intakeLift,
                       int exhaustValves, double exhaustHeadM, double exhaustThroatM, double exhaustStemM,
                       double exhaustFlowCoefficient, ValveLift exhaustLift,
                       double runnerLengthM, double runnerDiameterM, Fuel fuel, double lambda,
                       double combustionEfficiency, boolean directInjection, double flameTravelM,
                       double wallTemperatureK, double chamberAreaFactor, int cylinders,
                       CompressionIgnition compressionIgnition) {}

    /** Mean open flow area of a set of valves over their event: the curtain, limited by the port throat. */
    static double meanFlowArea(int valves, double head, double throat, double stem, double cd, ValveLift lift) {
        double port = Math.PI / 4 * (throat * throat - stem * stem);
        int n = 24;
        double sum = 0;
        for (int i = 0; i < n; i++) {
            double a = lift.openRad() + lift.durationRad() * (i + 0.5) / n;
            sum += Math.min(Math.PI * head * lift.lift(a), port);
        }
        return valves * cd * sum / n;
    }

    /**
     * Runs one cycle.
     *
     * @param advanceDeg  the most spark (or injection) advance the control gives
     * @param fuelLimitKg the most fuel the injection can meter per cycle
     * @param knockLimit  the end-gas autoignition integral counted as knock
     * @param knockControl whether the spark is retarded out of knock
     */
    public static EngineMap.Point run(Spec s, double rpm, double intakePa, double intakeK, double exhaustPa,
                                      double advanceDeg, double fuelLimitKg, double knockLimit, boolean knockControl) {
        CrankKinematics k = s.kinematics();
        double rpmSafe = Math.max(rpm, 100);
        double vd = k.sweptVolume();
        double rc = k.compressionRatio();
        double sp = k.meanPistonSpeed(rpmSafe);
        double c = Math.sqrt(1.4 * R * intakeK);

        // Breathing: Taylor's inlet Mach index against the mean valve area, the runner's tuning, the late
        // closing's backflow at low speed and ram at high speed, and the residual the exhaust pressure leaves.
        double area = meanFlowArea(s.intakeValves(), s.intakeHeadM(), s.intakeThroatM(), s.intakeStemM(),
                s.intakeFlowCoefficient(), s.intakeLift());
        double z = k.pistonArea() * sp / (Math.max(area, 1e-9) * c);
        double flow = 1 / (1 + Math.pow(Math.max(0, z - 0.35) / 0.45, 2));
        double ivc = Math.toDegrees(s.intakeLift().closeRad()) + 180; // after the intake stroke's bottom centre
        double late = Math.max(0, ivc) / 60;
        double inertia = Math.min(1, z / 0.4);
        double timing = 1 - 0.12 * late * (1 - inertia) + 0.06 * late * inertia;
        double runner = s.runnerLengthM() + 0.3 * s.runnerDiameterM();
        double tuned = runner > 0 ? 5 * c / runner : Double.POSITIVE_INFINITY;
        double tuning = 1 + 0.05 * Math.exp(-Math.pow((rpmSafe - tuned) / (0.3 * tuned), 2));
        // Overlap about the gas-exchange top centre (the intake's angles sit one cycle, 4 pi, earlier).
        double overlap = Math.max(0, Math.toDegrees(s.exhaustLift().closeRad() - (s.intakeLift().openRad() + 4 * Math.PI)));
        double back = exhaustPa / intakePa;
        double ideal = Math.max(0, (rc - Math.pow(back, 1 / 1.4)) / (rc - 1));
        double scavenge = 1 - 0.25 * overlap / 360 * Math.max(0, back - 1);
        double ve = 0.95 * flow * timing * tuning * ideal * scavenge;
        double air = Math.max(0, ve * intakePa / (R * intakeK) * vd);

        // Fuel: lambda's share of the stoichiometric, as far as the injection meters.
        Fuel fuel = s.fuel();
        double fuelKg = Math.min(air / (s.lambda() * fuel.stoichiometricAirFuel()), Math.max(0, fuelLimitKg));
        double burnt = Math.min(fuelKg, air / fuel.stoichiometricAirFuel()) * s.combustionEfficiency();
        double heat = burnt * fuel.lowerHeatingValueJPerKg();
        double charge = air + fuelKg;

        // Burn duration from a turbulent flame speed that grows with piston speed.
        double flameSpeed = 1.5 + 1.2 * sp;
        double burnS = s.flameTravelM() / flameSpeed;
        double burnDeg = 6 * rpmSafe * burnS;
        double compressionK = intakeK * Math.pow(rc, GAMMA - 1);
        double compressionPa = intakePa * Math.pow(rc, GAMMA);
        double cv = R / (GAMMA - 1);

        double cycleEfficiency;
        double mbt;
        boolean knocking = false;
        double retard = 0;
        if (s.compressionIgnition() != null) {
            // Dual cycle: alpha the pressure rise at constant volume, beta the cut-off ratio.
            double q = charge > 0 ? heat / charge : 0;
            double alpha = Math.min(s.compressionIgnition().peakPressureLimitPa() / compressionPa, 1 + q / (cv * compressionK));
            alpha = Math.max(1, alpha);
            double rest = Math.max(0, q - cv * compressionK * (alpha - 1));
            double beta = 1 + rest / (cv * GAMMA * compressionK * alpha);
            double denom = (alpha - 1) + GAMMA * alpha * (beta - 1);
            cycleEfficiency = denom > 0 ? 1 - Math.pow(rc, 1 - GAMMA) * (alpha * Math.pow(beta, GAMMA) - 1) / denom
                    : 1 - Math.pow(rc, 1 - GAMMA);
            // Injection is timed for half the heat release before top centre.
            mbt = 0.4 * burnDeg + 5;
        } else {
            cycleEfficiency = 1 - Math.pow(rc, 1 - GAMMA);
            mbt = 0.5 * burnDeg + 8;
            // End gas: compressed, then squeezed by the burning charge (taken at the mean of its rise); its
            // autoignition delay (Douaud and Eyzat) against the second half of the burn, when it is hot.
            double rise = charge > 0 ? 1 + 0.25 * heat / (charge * cv * compressionK) : 1;
            double endPa = compressionPa * rise;
            double endK = compressionK * Math.pow(rise, (GAMMA - 1) / GAMMA);
            double octane = fuel.antiKnockIndex();
            double integral = 0.5 * burnS / delay(octane, endPa, endK);
            if (integral > knockLimit) {
                if (knockControl) {
                    // Each degree of retard lowers the end gas's pressure about 1.5 %; delay goes as p^-1.7.
                    double allowed = Math.pow(knockLimit / integral, 1 / 1.7);
                    retard = (1 - allowed) / 0.015;
                } else {
                    knocking = true;
                }
            }
        }
        double advance = Math.min(advanceDeg, mbt) - retard;
        double offMbt = mbt - advance;
        double timingLoss = Math.max(0.5, 1 - 4e-4 * offMbt * offMbt);

        // Heat to the walls: more surface, more time per cycle, hotter gas against cooler walls.
        double wallShare = Math.clamp(0.18 * s.chamberAreaFactor() * Math.pow(1500 / rpmSafe, 0.3)
                * (1 + (373 - s.wallTemperatureK()) / 1000), 0.04, 0.35);
        double indicated = Math.max(0, 0.82 * cycleEfficiency * timingLoss - wallShare * 0.15);
        double gross = heat * indicated / vd;
        double pumping = exhaustPa - intakePa;
        double net = gross - pumping;
        double wallHeat = wallShare * heat;
        double exhaustK = intakeK + (charge > 0 ? heat * Math.max(0, 1 - indicated - wallShare) / (charge * CP_EXHAUST) : 0);
        return new EngineMap.Point(air, fuelKg, gross, net, pumping, exhaustK, wallHeat, ve, advance, knocking);
    }

    /** Autoignition delay of an end gas, seconds: 17.68 ms (ON/100)^3.402 p[atm]^-1.7 exp(3800 / T). */
    static double delay(double octane, double pressurePa, double temperatureK) {
        return 17.68e-3 * Math.pow(octane / 100, 3.402) * Math.pow(pressurePa / 101325, -1.7)
                * Math.exp(3800 / temperatureK);
    }
}

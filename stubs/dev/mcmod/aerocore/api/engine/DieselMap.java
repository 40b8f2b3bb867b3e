// Stand-in for aerocore's DieselMap: a compression-ignition engine's cycle over speed, boost and load.
package dev.mcmod.aerocore.api.engine;

import java.util.function.ToDoubleFunction;

/** Per-cylinder, per-cycle values at each speed, boost ratio and equivalence ratio. */
public record DieselMap(double[] rpms, double[] boosts, double[] loads, EngineMap.Point[][][] points) {

    public interface Engine {
        EngineCycle.Spec spec(double lambda);

        double intakeTemperature(double ambientK, double boostRatio);

        /** Exhaust pressure; an air flow of 0 asks the engine to guess the flow itself. */
        double exhaustPressure(double ambientPa, double intakePa, double rpm, double airKgPerS, double exhaustK);

        double fuelLimitKg(double rpm);
    }

    public record Calibration(double[] rpms, double[] boosts, double[] loads, double maxAdvanceDeg, double ambientPa,
                              double ambientK, int cylinders) {}

    public static DieselMap build(Engine engine, Calibration c) {
        double[] rpms = c.rpms().clone(), boosts = c.boosts().clone(), loads = c.loads().clone();
        EngineMap.Point[][][] points = new EngineMap.Point[rpms.length][boosts.length][loads.length];
        for (int i = 0; i < rpms.length; i++) {
            double rpm = rpms[i];
            for (int j = 0; j < boosts.length; j++) {
                double intake = boosts[j] * c.ambientPa();
                double t = engine.intakeTemperature(c.ambientK(), boosts[j]);
                for (int k = 0; k < loads.length; k++) {
                    EngineCycle.Spec spec = engine.spec(1 / loads[k]);
                    double exhaust = engine.exhaustPressure(c.ambientPa(), intake, rpm, 0, 0);
                    EngineMap.Point p = null;
                    // The exhaust pressure depends on the flow and temperature the cycle gives: iterate.
                    for (int n = 0; n < 3; n++) {
                        p = EngineCycle.run(spec, rpm, intake, t, exhaust, c.maxAdvanceDeg(), engine.fuelLimitKg(rpm),
                                Double.POSITIVE_INFINITY, false);
                        double flow = c.cylinders() * rpm / 120 * p.airKg();
                        exhaust = engine.exhaustPressure(c.ambientPa(), intake, rpm, flow, p.exhaustTemperatureK());
                    }
                    points[i][j][k] = p;
                }
            }
        }
        return new DieselMap(rpms, boosts, loads, points);
    }

    /** A quantity at speed, boost and equivalence ratio, trilinear between grid points, held at the edges. */
    public double value(double rpm, double boostRatio, double phi, ToDoubleFunction<EngineMap.Point> q) {
        int[] i = new int[1], j = new int[1], k = new int[1];
        double fi = EngineMap.locate(rpms, rpm, i);
        double fj = EngineMap.locate(boosts, boostRatio, j);
        double fk = EngineMap.locate(loads, phi, k);
        double sum = 0;
        for (int a = 0; a < 2; a++) {
            for (int b = 0; b < 2; b++) {
                for (int c = 0; c < 2; c++) {
                    double w = (a == 0 ? 1 - fi : fi) * (b == 0 ? 1 - fj : fj) * (c == 0 ? 1 - fk : fk);
                    if (w == 0) continue;
                    int ii = Math.min(i[0] + a, rpms.length - 1);
                    int jj = Math.min(j[0] + b, boosts.length - 1);
                    int kk = Math.min(k[0] + c, loads.length - 1);
                    sum += w * q.applyAsDouble(points[ii][jj][kk]);
                }
            }
        }
        return sum;
    }
}

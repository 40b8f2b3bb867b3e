// Stand-in for aerocore's EngineMap: a spark engine's cycle run over a grid of speed and manifold pressure.
package dev.mcmod.aerocore.api.engine;

import java.util.function.ToDoubleFunction;

/** Per-cylinder, per-cycle values at each speed and manifold pressure ratio. */
public record EngineMap(double[] rpms, double[] pressures, Point[][] points) {

    /** What the map asks of the engine it is built for. */
    public interface Engine {
        EngineCycle.Spec spec(double lambda, double intakePhaseDeg, double exhaustPhaseDeg);

        double exhaustPressure(double ambientPa, double manifoldPa, double rpm);

        double fuelLimitKg(double rpm, double manifoldPa);

        double lambda(double pressureRatio);

        double intakeTemperature(double calibrationK, double pressureRatio);
    }

    /**
     * The bench's settings. The cam phasers are searched within their ranges at {@code phaseStepDeg} for the
     * best net IMEP at each point.
     */
    public record Calibration(double[] rpms, double[] pressures, Dyno.SparkControl spark, double ambientPa,
                              double calibrationK, double intakePhaseRangeDeg, double exhaustPhaseRangeDeg,
                              double phaseStepDeg) {}

    /** One cylinder's cycle: masses in kg, pressures in Pa, heat in J. */
    public record Point(double airKg, double fuelKg, double grossImepPa, double netImepPa, double pumpingMepPa,
                        double exhaustTemperatureK, double wallHeatJ, double volumetricEfficiency, double advanceDeg,
                        boolean knocking) {}

    public static EngineMap build(Engine engine, Calibration c) {
        double[] rpms = c.rpms().clone(), pressures = c.pressures().clone();
        Point[][] points = new Point[rpms.length][pressures.length];
        for (int i = 0; i < rpms.length; i++) {
            for (int j = 0; j < pressures.length; j++) {
                points[i][j] = best(engine, c, rpms[i], pressures[j]);
            }
        }
        return new EngineMap(rpms, pressures, points);
    }

    private static Point best(Engine engine, Calibration c, double rpm, double ratio) {
        double manifold = ratio * c.ambientPa();
        double t = engine.intakeTemperature(c.calibrationK(), ratio);
        double exhaust = engine.exhaustPressure(c.ambientPa(), manifold, rpm);
        double lambda = engine.lambda(ratio);
        double limit = engine.fuelLimitKg(rpm, manifold);
        double in = 0, ex = 0;
        Point best = run(engine, c, rpm, manifold, t, exhaust, lambda, limit, 0, 0);
        // Coordinate search: the intake phaser, then the exhaust phaser.
        for (double p : phases(c.intakePhaseRangeDeg(), c.phaseStepDeg())) {
            Point q = run(engine, c, rpm, manifold, t, exhaust, lambda, limit, p, ex);
            if (q.netImepPa() > best.netImepPa()) { best = q; in = p; }
        }
        for (double p : phases(c.exhaustPhaseRangeDeg(), c.phaseStepDeg())) {
            Point q = run(engine, c, rpm, manifold, t, exhaust, lambda, limit, in, p);
            if (q.netImepPa() > best.netImepPa()) { best = q; ex = p; }
        }
        return best;
    }

    private static double[] phases(double range, double step) {
        if (!(range > 0) || !(step > 0)) return new double[0];
        int n = (int) Math.floor(range / step);
        double[] out = new double[2 * n + 1];
        for (int i = -n; i <= n; i++) out[i + n] = i * step;
        return out;
    }

    private static Point run(Engine engine, Calibration c, double rpm, double manifold, double t, double exhaust,
                             double lambda, double limit, double in, double ex) {
        return EngineCycle.run(engine.spec(lambda, in, ex), rpm, manifold, t, exhaust, c.spark().maxAdvanceDeg(),
                limit, c.spark().knockLimit(), c.spark().knockControl());
    }

    /** A quantity at a speed and manifold pressure ratio, bilinear between grid points, held at the edges. */
    public double value(double rpm, double pressureRatio, ToDoubleFunction<Point> q) {
        int[] i = new int[1];
        double fi = locate(rpms, rpm, i);
        int[] j = new int[1];
        double fj = locate(pressures, pressureRatio, j);
        int i1 = Math.min(i[0] + 1, rpms.length - 1), j1 = Math.min(j[0] + 1, pressures.length - 1);
        double a = q.applyAsDouble(points[i[0]][j[0]]), b = q.applyAsDouble(points[i[0]][j1]);
        double c = q.applyAsDouble(points[i1][j[0]]), d = q.applyAsDouble(points[i1][j1]);
        return (1 - fi) * ((1 - fj) * a + fj * b) + fi * ((1 - fj) * c + fj * d);
    }

    /** Index of the cell below x in a rising grid, and x's fraction across it (0 to 1). */
    static double locate(double[] grid, double x, int[] index) {
        if (grid.length == 1 || x <= grid[0]) { index[0] = 0; return 0; }
        int last = grid.length - 1;
        if (x >= grid[last]) { index[0] = last - 1; return 1; }
        int k = 0;
        while (k < last - 1 && grid[k + 1] < x) k++;
        index[0] = k;
        return (x - grid[k]) / (grid[k + 1] - grid[k]);
    }
}

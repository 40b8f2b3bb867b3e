package dev.mcmod.hdfv.power;

import java.util.List;

/**
 * Deterministic, instantaneous redistribution of one step's energy between
 * producers and consumers over a grid of limited capacity, as a pure
 * function.
 *
 * Loss is taken on the consumer side: producers give the full carried
 * amount, consumers receive it less the resistance loss.
 */
public final class Grid {
    private Grid() {}

    /** One side of the grid: amount this step, and whether it is storage. */
    public record Party(double fe, boolean store) {}

    /**
     * Per-producer delivery and per-consumer intake for one step, FE over
     * the step, plus the energy lost in the cables.
     */
    public record Flows(double[] given, double[] got, double lost) {
        public double totalGiven() {
            double s = 0;
            for (double g : given) s += g;
            return s;
        }

        public double totalGot() {
            double s = 0;
            for (double g : got) s += g;
            return s;
        }
    }

    /**
     * Split one step's energy. Generating producers first cover plain
     * demand, then storing producers cover what demand is left, then the
     * generators' surplus charges storing consumers - all within the grid
     * capacity. Loss is quadratic in utilization, clamped to the whole
     * carried amount.
     */
    public static Flows share(List<Party> producers, List<Party> consumers,
                              double capacityFe, double lossAtCapacity) {
        double gen = 0, stores = 0, use = 0, charge = 0;
        for (Party p : producers) {
            // Negative amounts count as zero on either side.
            if (p.store()) stores += Math.max(p.fe(), 0);
            else gen += Math.max(p.fe(), 0);
        }
        for (Party c : consumers) {
            if (c.store()) charge += Math.max(c.fe(), 0);
            else use += Math.max(c.fe(), 0);
        }
        double cap = Math.max(capacityFe, 0);
        // Capacity is spent in order: generation to plain demand (t1), storage to the remaining
        // demand (t2), then generation surplus into storage (t3). Storage never charges storage.
        // Example: gen 100, stores 50, use 80, charge 40, cap 120 gives t1 80, t2 0, t3 20.
        double t1 = Math.min(gen, Math.min(use, cap));
        double t2 = Math.min(stores, Math.min(use - t1, cap - t1));
        double t3 = Math.min(gen - t1, Math.min(charge, cap - t1 - t2));
        double carried = t1 + t2 + t3;

        // Resistance heat goes as I^2, so the lost fraction is quadratic in
        // utilization.
        double utilization = cap > 0 ? carried / cap : 0;
        // Example: 0.1 loss at capacity and half utilization lose 0.025 of the carried amount.
        double lossFraction = Math.clamp(lossAtCapacity * utilization * utilization, 0, 1);

        double[] given = new double[producers.size()];
        double[] got = new double[consumers.size()];
        for (int i = 0; i < given.length; i++) {
            Party p = producers.get(i);
            double o = Math.max(p.fe(), 0);
            // Each producer group shares its tranches pro rata to what each offered.
            given[i] = p.store() ? (stores > 0 ? t2 * o / stores : 0)
                    : (gen > 0 ? (t1 + t3) * o / gen : 0);
        }
        for (int i = 0; i < got.length; i++) {
            Party c = consumers.get(i);
            double a = Math.max(c.fe(), 0);
            // Loss is taken only here, so totalGot equals totalGiven minus lost.
            got[i] = (1.0 - lossFraction) * (c.store()
                    ? (charge > 0 ? t3 * a / charge : 0)
                    : (use > 0 ? (t1 + t2) * a / use : 0));
        }
        return new Flows(given, got, lossFraction * carried);
    }
}

// Stand-in for aerocore's Edm: spark erosion removal rate from current and melting point, and machining times.
package dev.mcmod.aerocore.api.manufacture;

public final class Edm {
    private Edm() {}

    /** Empirical removal rate MRR = 4e4 I Tm^-1.23 mm³/min (I in A, Tm in K), in m³/s. */
    public static double removalRate(double currentA, double meltingK) {
        double mm3PerMin = 4e4 * Math.max(0, currentA) * Math.pow(Math.max(300, meltingK), -1.23);
        return mm3PerMin * 1e-9 / 60;
    }

    /** Time to erode a volume. */
    public static double sinkS(double volumeM3, double rateM3PerS) {
        return Math.max(0, volumeM3) / Math.max(1e-15, rateM3PerS);
    }

    /** Time to erode holes: each a cylinder of diameter × depth. */
    public static double drillS(int holes, double diameterM, double depthM, double rateM3PerS) {
        return sinkS(Math.max(0, holes) * Math.PI * diameterM * diameterM / 4 * Math.max(0, depthM), rateM3PerS);
    }

    /** Wire kerf: the wire plus the spark gap on each side. */
    public static double kerfM(double wireM, double gapM) {
        return wireM + 2 * gapM;
    }
}

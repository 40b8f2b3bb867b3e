// Stand-in for aerocore's CrudeAssay: a crude's true-boiling-point curve (Riazi's distribution) and its cuts.
package dev.mcmod.aerocore.api.petroleum;

public final class CrudeAssay {

    /** Straight-run cuts, each boiling up to {@code toC}; a cut starts where the one before it ends. */
    public enum Cut {
        GAS(30), LIGHT_NAPHTHA(90), HEAVY_NAPHTHA(180), KEROSENE(240), DIESEL(350),
        VACUUM_GAS_OIL(550), RESIDUE(Double.POSITIVE_INFINITY);

        public final double toC;

        Cut(double toC) {
            this.toC = toC;
        }
    }

    /** A light sweet crude (about 35 API) and a heavy sour one (about 20 API). */
    public static final CrudeAssay LIGHT_SWEET = new CrudeAssay(850, -40, 4.33, 1.5);
    public static final CrudeAssay HEAVY_SOUR = new CrudeAssay(935, -20, 5.48, 1.5);

    private final double densityKgM3, initialK, a, b;

    private CrudeAssay(double densityKgM3, double initialC, double a, double b) {
        this.densityKgM3 = densityKgM3;
        this.initialK = initialC + 273.15;
        this.a = a;
        this.b = b;
    }

    public double densityKgM3() {
        return densityKgM3;
    }

    /** Mass share boiling below {@code c}: x = 1 - exp(-(B/A) ((T - T0) / T0)^B). */
    public double massBoiledBelow(double c) {
        double t = c + 273.15;
        if (t <= initialK) return 0;
        if (Double.isInfinite(t)) return 1;
        return 1 - Math.exp(-(b / a) * Math.pow((t - initialK) / initialK, b));
    }

    /** Mass share of one cut. */
    public double massYield(Cut cut) {
        double from = cut.ordinal() == 0 ? Double.NEGATIVE_INFINITY : Cut.values()[cut.ordinal() - 1].toC;
        return massBoiledBelow(cut.toC) - (Double.isInfinite(from) ? 0 : massBoiledBelow(from));
    }
}

// Stand-in for aerocore's Airfoil: a section shape (NACA four-digit or Kulfan CST) as upper and lower surfaces over the chord.
package dev.mcmod.aerocore.api.aero;

import java.util.function.DoubleUnaryOperator;

/** Ordinates as fractions of the chord, x from 0 (leading edge) to 1 (trailing edge). */
public final class Airfoil {
    private static final int SAMPLES = 200;

    private final DoubleUnaryOperator upper, lower;
    private final double thickness, camber;

    private Airfoil(DoubleUnaryOperator upper, DoubleUnaryOperator lower) {
        this.upper = upper;
        this.lower = lower;
        double t = 0, c = 0;
        for (int i = 1; i < SAMPLES; i++) {
            double x = x(i), u = upper.applyAsDouble(x), l = lower.applyAsDouble(x);
            if (!(u - l >= -1e-9)) throw new IllegalArgumentException("The surfaces cross at " + Math.round(100 * x) + " % chord");
            t = Math.max(t, u - l);
            c = Math.abs(0.5 * (u + l)) > Math.abs(c) ? 0.5 * (u + l) : c;
        }
        if (!(t > 0.001)) throw new IllegalArgumentException("The section has no thickness");
        thickness = t;
        camber = c;
    }

    /** Cosine spacing, dense at both edges. */
    private static double x(int i) {
        return 0.5 * (1 - Math.cos(Math.PI * i / SAMPLES));
    }

    /** NACA 4-digit: max camber m at p (fractions), thickness t; the thickness laid square to the camber line. */
    public static Airfoil naca4(double m, double p, double t) {
        if (!(t > 0) || !(t < 0.5)) throw new IllegalArgumentException("The thickness must be 0 to 50 % of chord");
        DoubleUnaryOperator yt = x -> 5 * t * (0.2969 * Math.sqrt(x) - 0.1260 * x - 0.3516 * x * x + 0.2843 * x * x * x - 0.1036 * x * x * x * x);
        DoubleUnaryOperator yc = x -> m == 0 || p <= 0 || p >= 1 ? 0
                : x < p ? m / (p * p) * (2 * p * x - x * x) : m / ((1 - p) * (1 - p)) * (1 - 2 * p + 2 * p * x - x * x);
        DoubleUnaryOperator slope = x -> m == 0 || p <= 0 || p >= 1 ? 0
                : x < p ? 2 * m / (p * p) * (p - x) : 2 * m / ((1 - p) * (1 - p)) * (p - x);
        return new Airfoil(x -> yc.applyAsDouble(x) + yt.applyAsDouble(x) * Math.cos(Math.atan(slope.applyAsDouble(x))),
                x -> yc.applyAsDouble(x) - yt.applyAsDouble(x) * Math.cos(Math.atan(slope.applyAsDouble(x))));
    }

    /** Kulfan CST: y = sqrt(x) (1 - x) sum w_i B_i(x) + x te/2, Bernstein polynomials of the weights' order. */
    public static Airfoil cst(double[] upper, double[] lower, double trailingEdge) {
        double[] u = upper.clone(), l = lower.clone();
        return new Airfoil(x -> shape(u, x) + x * trailingEdge / 2, x -> shape(l, x) - x * trailingEdge / 2);
    }

    private static double shape(double[] w, double x) {
        double s = 0;
        for (int i = 0; i < w.length; i++) s += w[i] * bernstein(w.length - 1, i, x);
        return Math.sqrt(x) * (1 - x) * s;
    }

    private static double bernstein(int n, int i, double x) {
        double c = 1;
        for (int k = 1; k <= i; k++) c = c * (n - k + 1) / k;
        return c * Math.pow(x, i) * Math.pow(1 - x, n - i);
    }

    /** Least-squares CST weights of the given order for both surfaces: {upper, lower}. */
    public static double[][] cstFit(Airfoil a, int order) {
        int n = order + 1;
        double[][] out = new double[2][];
        for (int side = 0; side < 2; side++) {
            double[][] ata = new double[n][n];
            double[] atb = new double[n];
            for (int s = 1; s < SAMPLES; s++) {
                double x = x(s), c = Math.sqrt(x) * (1 - x);
                double y = side == 0 ? a.upperAt(x) : a.lowerAt(x);
                double[] row = new double[n];
                for (int i = 0; i < n; i++) row[i] = c * bernstein(order, i, x);
                for (int i = 0; i < n; i++) {
                    atb[i] += row[i] * y;
                    for (int j = 0; j < n; j++) ata[i][j] += row[i] * row[j];
                }
            }
            out[side] = solve(ata, atb);
        }
        return out;
    }

    private static double[] solve(double[][] a, double[] b) {
        int n = b.length;
        for (int c = 0; c < n; c++) {
            int p = c;
            for (int r = c + 1; r < n; r++) if (Math.abs(a[r][c]) > Math.abs(a[p][c])) p = r;
            double[] t = a[c]; a[c] = a[p]; a[p] = t;
            double tb = b[c]; b[c] = b[p]; b[p] = tb;
            for (int r = c + 1; r < n; r++) {
                double q = a[r][c] / a[c][c];
                for (int j = c; j < n; j++) a[r][j] -= q * a[c][j];
                b[r] -= q * b[c];
            }
        }
        double[] x = new double[n];
        for (int r = n - 1; r >= 0; r--) {
            double s = b[r];
            for (int j = r + 1; j < n; j++) s -= a[r][j] * x[j];
            x[r] = s / a[r][r];
        }
        return x;
    }

    public double upperAt(double x) {
        return upper.applyAsDouble(Math.clamp(x, 0, 1));
    }

    public double lowerAt(double x) {
        return lower.applyAsDouble(Math.clamp(x, 0, 1));
    }

    /** Largest thickness over the chord. */
    public double thickness() {
        return thickness;
    }

    /** Largest offset of the mean line from the chord. */
    public double camber() {
        return camber;
    }

    /** Thin-airfoil zero-lift angle: -(1/pi) integral of dz/dx (cos theta - 1) over theta. */
    public double zeroLiftAngle() {
        double sum = 0;
        int n = 400;
        for (int i = 0; i < n; i++) {
            double th = Math.PI * (i + 0.5) / n, x = 0.5 * (1 - Math.cos(th)), h = 1e-5;
            double z1 = 0.5 * (upperAt(x + h) + lowerAt(x + h)), z0 = 0.5 * (upperAt(x - h) + lowerAt(x - h));
            sum += (z1 - z0) / (2 * h) * (Math.cos(th) - 1) * Math.PI / n;
        }
        return -sum / Math.PI;
    }
}

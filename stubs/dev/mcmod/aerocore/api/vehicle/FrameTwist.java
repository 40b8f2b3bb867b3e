// Stand-in for aerocore's FrameTwist: a frame's torsional stiffness matrix between stations along its length.
package dev.mcmod.aerocore.api.vehicle;

/** K (N·m/rad) relates the twist angles at the stations to the torques there: τ = K θ. */
public record FrameTwist(double[] stationXM, double[][] stiffnessNmPerRad) {
    /**
     * The twist between the end stations per N·m of opposed torques at them (rad per N·m): the first station
     * held, a unit torque at the last, the reduced system K' θ = τ solved by Gaussian elimination.
     */
    public double endToEndFlexibility() {
        int n = stationXM.length - 1;
        if (n < 1) return 0;
        double[][] a = new double[n][n + 1];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) a[i][j] = stiffnessNmPerRad[i + 1][j + 1];
            a[i][n] = i == n - 1 ? 1 : 0;
        }
        for (int c = 0; c < n; c++) {
            int p = c;
            for (int r = c + 1; r < n; r++) if (Math.abs(a[r][c]) > Math.abs(a[p][c])) p = r;
            double[] t = a[c]; a[c] = a[p]; a[p] = t;
            if (Math.abs(a[c][c]) < 1e-300) return Double.POSITIVE_INFINITY;
            for (int r = 0; r < n; r++) {
                if (r == c) continue;
                double f = a[r][c] / a[c][c];
                for (int k = c; k <= n; k++) a[r][k] -= f * a[c][k];
            }
        }
        return Math.abs(a[n - 1][n] / a[n - 1][n - 1]);
    }
}

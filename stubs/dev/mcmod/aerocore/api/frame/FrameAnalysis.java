// Stand-in for aerocore's FrameAnalysis: linear 3D beam (Euler-Bernoulli) stiffness analysis of a Frame, solved directly.
package dev.mcmod.aerocore.api.frame;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.List;

/** Six degrees of freedom per node (x, y, z, rx, ry, rz); y is up, x forward. */
public final class FrameAnalysis {
    private FrameAnalysis() {}

    /** Where a torsion is measured: one node's own rotation, or the vertical difference across a pair. */
    public record Station(double xM, int[] nodes) {
        public static Station node(double xM, int node) {
            return new Station(xM, new int[]{node});
        }

        public static Station pair(double xM, int a, int b) {
            return new Station(xM, new int[]{a, b});
        }
    }

    /** A mass carried at a node. */
    public record Mass(int node, double kg) {}

    /** A wheel (or kingpin) supporting a node with a spring of this rate, vertically and, through the tyre, sideways. */
    public record Wheel(int node, double rateNPerM) {}

    public record MemberUsage(int member, double usage) {}

    /** Usage is the worst von Mises stress over yield at a member's ends. */
    public record LoadResult(double maxUsage, int worstMember, List<MemberUsage> members) {}

    public record Cases(LoadResult bump, LoadResult ditch, LoadResult braking, LoadResult cornering) {}

    public static final double BUMP_G = 2.5, MANOEUVRE_G = 0.8;

    public static double massKg(Frame f) {
        double m = 0;
        for (int i = 0; i < f.memberCount(); i++) m += memberKg(f, i);
        return m;
    }

    /** Each member's mass split between its two end nodes. */
    public static double[] nodeMassesKg(Frame f) {
        double[] out = new double[f.nodes().size()];
        for (int i = 0; i < f.memberCount(); i++) {
            var m = f.member(i);
            double kg = memberKg(f, i);
            out[m.a()] += kg / 2;
            out[m.b()] += kg / 2;
        }
        return out;
    }

    private static double memberKg(Frame f, int i) {
        var m = f.member(i);
        return m.section().areaM2() * f.lengthM(i) * m.material().densityKgM3();
    }

    /**
     * The condensed torsional stiffness between stations, N m/rad: entry (i, j) is the torque at i for a unit twist
     * at j with the others held (rows sum to zero, the whole frame turning freely). Found by holding the first
     * station, inverting the flexibility of the rest.
     */
    public static double[][] twistStiffness(Frame f, List<Station> stations) {
        int n = stations.size();
        if (n < 2) throw new IllegalArgumentException("twist needs two stations");
        Model model = new Model(f);
        for (Station st : stations) for (int node : st.nodes()) model.needs(node);
        for (int node : stations.get(0).nodes()) model.fix(node);
        int m = n - 1;
        double[][] flex = new double[m][m];
        for (int j = 0; j < m; j++) {
            double[] load = new double[model.dofs];
            torque(f, stations.get(j + 1), 1, load);
            double[] u = model.solve(load);
            for (int i = 0; i < m; i++) flex[i][j] = twist(f, stations.get(i + 1), u);
        }
        double[][] k = invert(flex);
        double[][] out = new double[n][n];
        for (int i = 0; i < m; i++)
            for (int j = 0; j < m; j++) {
                out[i + 1][j + 1] = k[i][j];
                out[0][j + 1] -= k[i][j];
                out[i + 1][0] -= k[i][j];
                out[0][0] += k[i][j];
            }
        return out;
    }

    /** Beam stiffness, N/m: supported at two stations, a vertical load at a third over its deflection there. */
    public static double bendingStiffness(Frame f, Station support1, Station support2, Station loaded) {
        Model model = new Model(f);
        for (int node : loaded.nodes()) model.needs(node);
        double big = model.big();
        for (int node : support1.nodes()) model.spring(node, new double[]{big, big, big, 0, 0, 0});
        for (int node : support2.nodes()) model.spring(node, new double[]{0, big, big, 0, 0, 0});
        double[] load = new double[model.dofs];
        for (int node : loaded.nodes()) load[6 * node + 1] = -1.0 / loaded.nodes().length;
        double[] u = model.solve(load);
        double d = 0;
        for (int node : loaded.nodes()) d -= u[6 * node + 1] / loaded.nodes().length;
        if (!(d > 0)) throw new IllegalStateException("the loaded station does not deflect");
        return 1 / d;
    }

    public static Cases standardCases(Frame f, List<Mass> masses, List<Wheel> wheels, double ditchShare, double g) {
        return standardCases(f, masses, wheels, List.of(), ditchShare, g);
    }

    /**
     * Bump (BUMP_G down); ditch (1 g, the first wheel dropped into a ditch so that its spring keeps only
     * {@code ditchShare} of its rate); braking and cornering (1 g down with MANOEUVRE_G forward or sideways). The
     * frame's own mass is included; it stands on the wheel and kingpin springs.
     */
    public static Cases standardCases(Frame f, List<Mass> masses, List<Wheel> wheels, List<Wheel> pinned,
                                      double ditchShare, double g) {
        List<Mass> all = new ArrayList<>(masses);
        double[] own = nodeMassesKg(f);
        for (int i = 0; i < own.length; i++) if (own[i] > 0) all.add(new Mass(i, own[i]));
        List<Wheel> supports = new ArrayList<>(wheels);
        supports.addAll(pinned);
        LoadResult bump = loadCase(f, all, supports, new Vec3d(0, -BUMP_G * g, 0));
        LoadResult ditch = null;
        if (supports.size() > 3) {
            List<Wheel> dropped = new ArrayList<>(supports);
            dropped.set(0, new Wheel(supports.get(0).node(), supports.get(0).rateNPerM() * ditchShare));
            ditch = loadCase(f, all, dropped, new Vec3d(0, -g, 0));
        }
        LoadResult braking = loadCase(f, all, supports, new Vec3d(MANOEUVRE_G * g, -g, 0));
        LoadResult cornering = loadCase(f, all, supports, new Vec3d(0, -g, MANOEUVRE_G * g));
        return new Cases(bump, ditch, braking, cornering);
    }

    private static LoadResult loadCase(Frame f, List<Mass> masses, List<Wheel> supports, Vec3d accel) {
        Model model = new Model(f);
        for (Wheel w : supports) model.spring(w.node(), new double[]{w.rateNPerM(), w.rateNPerM(), w.rateNPerM(), 0, 0, 0});
        double[] load = new double[model.dofs];
        for (Mass m : masses) {
            load[6 * m.node()] += m.kg() * accel.x();
            load[6 * m.node() + 1] += m.kg() * accel.y();
            load[6 * m.node() + 2] += m.kg() * accel.z();
        }
        for (Mass m : masses) model.needs(m.node());
        double[] u = model.solve(load);
        List<MemberUsage> out = new ArrayList<>();
        double worst = 0;
        int worstMember = -1;
        for (int i = 0; i < f.memberCount(); i++) {
            double usage = model.usage(i, u);
            out.add(new MemberUsage(i, usage));
            if (usage > worst) { worst = usage; worstMember = i; }
        }
        return new LoadResult(worst, worstMember, out);
    }

    private static void torque(Frame f, Station s, double t, double[] load) {
        if (s.nodes().length == 1) load[6 * s.nodes()[0] + 3] += t;
        else {
            double za = f.position(s.nodes()[0]).z(), zb = f.position(s.nodes()[1]).z();
            double force = -t / (zb - za); // +force at b, -force at a makes a couple of t about x
            load[6 * s.nodes()[1] + 1] += force;
            load[6 * s.nodes()[0] + 1] -= force;
        }
    }

    private static double twist(Frame f, Station s, double[] u) {
        if (s.nodes().length == 1) return u[6 * s.nodes()[0] + 3];
        double za = f.position(s.nodes()[0]).z(), zb = f.position(s.nodes()[1]).z();
        return -(u[6 * s.nodes()[1] + 1] - u[6 * s.nodes()[0] + 1]) / (zb - za);
    }

    /** The assembled stiffness of a frame, with springs to ground added per case. */
    private static final class Model {
        final Frame f;
        final int dofs;
        final double[][] k;
        final boolean[] connected;
        final double stiffest;

        Model(Frame f) {
            this.f = f;
            dofs = 6 * f.nodes().size();
            k = new double[dofs][dofs];
            for (int i = 0; i < f.memberCount(); i++) {
                var m = f.member(i);
                double[][] kg = global(i);
                int[] map = new int[12];
                for (int d = 0; d < 6; d++) { map[d] = 6 * m.a() + d; map[6 + d] = 6 * m.b() + d; }
                for (int r = 0; r < 12; r++) for (int c = 0; c < 12; c++) k[map[r]][map[c]] += kg[r][c];
            }
            double d = 0;
            for (int i = 0; i < dofs; i++) d = Math.max(d, k[i][i]);
            stiffest = Math.max(d, 1);
            // nodes reachable through members from the first member's nodes
            connected = new boolean[f.nodes().size()];
            if (f.memberCount() > 0) {
                connected[f.member(0).a()] = true;
                for (boolean grew = true; grew; ) {
                    grew = false;
                    for (int i = 0; i < f.memberCount(); i++) {
                        var m = f.member(i);
                        if (connected[m.a()] != connected[m.b()]) { connected[m.a()] = connected[m.b()] = true; grew = true; }
                    }
                }
            }
        }

        void needs(int node) {
            if (!connected[node]) throw new FrameDisconnectedException("node " + node + " is not joined to the frame");
        }

        double big() {
            return 1e6 * stiffest;
        }

        void fix(int node) {
            double b = big();
            spring(node, new double[]{b, b, b, b, b, b});
        }

        void spring(int node, double[] rates) {
            needs(node);
            for (int d = 0; d < 6; d++) k[6 * node + d][6 * node + d] += rates[d];
        }

        /** Gaussian elimination with partial pivoting; a whisper of stiffness keeps free mechanisms solvable. */
        double[] solve(double[] load) {
            int n = dofs;
            double eps = 1e-12 * stiffest;
            double[][] a = new double[n][];
            for (int i = 0; i < n; i++) { a[i] = k[i].clone(); a[i][i] += eps; }
            double[] b = load.clone();
            for (int c = 0; c < n; c++) {
                int p = c;
                for (int r = c + 1; r < n; r++) if (Math.abs(a[r][c]) > Math.abs(a[p][c])) p = r;
                double[] t = a[c]; a[c] = a[p]; a[p] = t;
                double tb = b[c]; b[c] = b[p]; b[p] = tb;
                if (a[c][c] == 0) continue;
                for (int r = c + 1; r < n; r++) {
                    double q = a[r][c] / a[c][c];
                    if (q == 0) continue;
                    for (int j = c; j < n; j++) a[r][j] -= q * a[c][j];
                    b[r] -= q * b[c];
                }
            }
            double[] x = new double[n];
            for (int r = n - 1; r >= 0; r--) {
                double s = b[r];
                for (int j = r + 1; j < n; j++) s -= a[r][j] * x[j];
                x[r] = a[r][r] == 0 ? 0 : s / a[r][r];
            }
            return x;
        }

        /** Local axes: x along the member, y the section's height (toward {@code up}), z across. */
        double[][] axes(int i) {
            var m = f.member(i);
            Vec3d ex = f.position(m.b()).subtract(f.position(m.a()));
            ex = ex.scale(1 / ex.length());
            Vec3d up = m.up();
            Vec3d ey = up.subtract(ex.scale(up.dot(ex)));
            if (ey.length() < 1e-6) {
                Vec3d alt = Math.abs(ex.y()) < 0.9 ? Vec3d.Y : Vec3d.X;
                ey = alt.subtract(ex.scale(alt.dot(ex)));
            }
            ey = ey.scale(1 / ey.length());
            Vec3d ez = ex.cross(ey);
            return new double[][]{{ex.x(), ex.y(), ex.z()}, {ey.x(), ey.y(), ey.z()}, {ez.x(), ez.y(), ez.z()}};
        }

        double[][] local(int i) {
            var m = f.member(i);
            double l = f.lengthM(i), e = m.material().youngsPa(), g = m.material().shearPa(), j = Math.clamp(m.joint(), 0.01, 1);
            Section s = m.section();
            double ea = e * s.areaM2() / l, gj = j * g * s.torsion() / l;
            double iz = j * s.iVertical(), iy = j * s.iLateral();
            double[][] k = new double[12][12];
            k[0][0] = k[6][6] = ea; k[0][6] = -ea;
            k[3][3] = k[9][9] = gj; k[3][9] = -gj;
            double a = 12 * e * iz / (l * l * l), b = 6 * e * iz / (l * l), c = 4 * e * iz / l, d = 2 * e * iz / l;
            k[1][1] = k[7][7] = a; k[1][7] = -a; k[1][5] = k[1][11] = b; k[5][7] = k[7][11] = -b;
            k[5][5] = k[11][11] = c; k[5][11] = d;
            a = 12 * e * iy / (l * l * l); b = 6 * e * iy / (l * l); c = 4 * e * iy / l; d = 2 * e * iy / l;
            k[2][2] = k[8][8] = a; k[2][8] = -a; k[2][4] = k[2][10] = -b; k[4][8] = k[8][10] = b;
            k[4][4] = k[10][10] = c; k[4][10] = d;
            for (int r = 0; r < 12; r++) for (int q = 0; q < r; q++) k[r][q] = k[q][r];
            return k;
        }

        double[][] transform(int i) {
            double[][] r = axes(i), t = new double[12][12];
            for (int blk = 0; blk < 4; blk++)
                for (int p = 0; p < 3; p++) for (int q = 0; q < 3; q++) t[3 * blk + p][3 * blk + q] = r[p][q];
            return t;
        }

        double[][] global(int i) {
            double[][] kl = local(i), t = transform(i), out = new double[12][12];
            double[][] kt = new double[12][12];
            for (int r = 0; r < 12; r++) for (int c = 0; c < 12; c++) {
                double s = 0;
                for (int q = 0; q < 12; q++) s += kl[r][q] * t[q][c];
                kt[r][c] = s;
            }
            for (int r = 0; r < 12; r++) for (int c = 0; c < 12; c++) {
                double s = 0;
                for (int q = 0; q < 12; q++) s += t[q][r] * kt[q][c];
                out[r][c] = s;
            }
            return out;
        }

        /** Worst von Mises stress over yield at either end: axial plus both bending stresses, with torsion. */
        double usage(int i, double[] u) {
            var m = f.member(i);
            double[][] t = transform(i), kl = local(i);
            double[] ue = new double[12], ul = new double[12], fl = new double[12];
            for (int d = 0; d < 6; d++) { ue[d] = u[6 * m.a() + d]; ue[6 + d] = u[6 * m.b() + d]; }
            for (int r = 0; r < 12; r++) for (int c = 0; c < 12; c++) ul[r] += t[r][c] * ue[c];
            for (int r = 0; r < 12; r++) for (int c = 0; c < 12; c++) fl[r] += kl[r][c] * ul[c];
            Section s = m.section();
            double worst = 0;
            for (int end = 0; end < 2; end++) {
                int o = 6 * end;
                double sigma = Math.abs(fl[o]) / s.areaM2() + Math.abs(fl[o + 5]) * s.heightM() / 2 / s.iVertical()
                        + Math.abs(fl[o + 4]) * s.widthM() / 2 / s.iLateral();
                double tau = Math.abs(fl[o + 3]) / s.torsionModulus();
                worst = Math.max(worst, Math.sqrt(sigma * sigma + 3 * tau * tau));
            }
            return worst / m.material().yieldPa();
        }
    }

    private static double[][] invert(double[][] m) {
        int n = m.length;
        double[][] a = new double[n][2 * n];
        for (int i = 0; i < n; i++) { System.arraycopy(m[i], 0, a[i], 0, n); a[i][n + i] = 1; }
        for (int c = 0; c < n; c++) {
            int p = c;
            for (int r = c + 1; r < n; r++) if (Math.abs(a[r][c]) > Math.abs(a[p][c])) p = r;
            double[] t = a[c]; a[c] = a[p]; a[p] = t;
            if (Math.abs(a[c][c]) < 1e-300) throw new IllegalStateException("the frame has no stiffness in twist");
            double d = a[c][c];
            for (int j = 0; j < 2 * n; j++) a[c][j] /= d;
            for (int r = 0; r < n; r++) {
                if (r == c || a[r][c] == 0) continue;
                double q = a[r][c];
                for (int j = 0; j < 2 * n; j++) a[r][j] -= q * a[c][j];
            }
        }
        double[][] out = new double[n][n];
        for (int i = 0; i < n; i++) System.arraycopy(a[i], n, out[i], 0, n);
        return out;
    }
}

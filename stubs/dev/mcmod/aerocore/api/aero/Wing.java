// Stand-in for aerocore's Wing: a tapered, swept, twisted wing solved by Prandtl's lifting line over spanwise strips.
package dev.mcmod.aerocore.api.aero;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.List;
import java.util.Map;

/**
 * Body axes: x forward, y up, z to the right (the half wing of an unmirrored planform lies on +z). The
 * circulation of each strip is found by fixed-point iteration on the downwash its trailing vortices induce.
 */
public final class Wing {
    /** The air the wing flies in. */
    public record Air(double densityKgM3, double speedOfSoundMps, double viscosityPaS) {
        public static final Air SEA_LEVEL = new Air(1.225, 340.3, 1.789e-5);
    }

    /**
     * {@code spanM} tip to tip of a mirrored wing, root to tip of a half wing; incidence at the root, twist (washout
     * negative) at the tip.
     */
    public record Planform(double spanM, double rootChordM, double tipChordM, double sweepDeg, double dihedralDeg,
                           double incidenceDeg, double twistDeg, boolean mirrored) {
        public double semiSpanM() {
            return mirrored ? spanM / 2 : spanM;
        }

        public double taper() {
            return tipChordM / rootChordM;
        }

        /** The whole wing's area (both halves of a mirrored wing). */
        public double areaM2() {
            return 0.5 * (rootChordM + tipChordM) * spanM;
        }

        /** b^2/S; a half wing stands on a reflecting root, so counts double. */
        public double aspectRatio() {
            return mirrored ? spanM * spanM / areaM2() : 2 * spanM * spanM / areaM2();
        }

        /** The mean aerodynamic chord, 2/3 c_r (1 + l + l^2)/(1 + l). */
        public double meanChordM() {
            double l = taper();
            return 2.0 / 3 * rootChordM * (1 + l + l * l) / (1 + l);
        }

        public double chordAt(double eta) {
            return rootChordM + (tipChordM - rootChordM) * eta;
        }
    }

    /**
     * A trailing-edge surface over {@code fromSpan..toSpan} of the half span, moved by the named input (-1..1):
     * down to {@code downDeg}, up to {@code upDeg}; ailerons move opposite on the left half.
     */
    public record ControlSurface(String input, SectionPolar.FlapType kind, double chordFraction, double fromSpan,
                                 double toSpan, double downDeg, double upDeg, boolean aileron) {
        double deflectionRad(double command, boolean left) {
            double c = Math.clamp(aileron && left ? -command : command, -1, 1);
            return Math.toRadians(c >= 0 ? c * downDeg : c * upDeg);
        }
    }

    /** Circulation per strip (left to right), and the force and moment about the root quarter chord. */
    public record Solution(double[] strength, Vec3d force, Vec3d moment) {}

    private final Planform planform;
    private final List<ControlSurface> surfaces;
    private final int n;
    private final double[] edge, centre, chord, twist, sweep;
    private final boolean[] left;
    private final SectionPolar[] polar;

    public Wing(Planform planform, Airfoil root, Airfoil tip, List<ControlSurface> surfaces, int stripsPerHalf) {
        this.planform = planform;
        this.surfaces = List.copyOf(surfaces.stream().filter(s -> s != null).toList());
        int half = Math.max(1, stripsPerHalf);
        n = planform.mirrored() ? 2 * half : half;
        double semi = planform.semiSpanM();
        edge = new double[n + 1];
        for (int k = 0; k <= half; k++) {
            // cosine spacing toward the tip
            double e = semi * Math.sin(0.5 * Math.PI * k / half);
            if (planform.mirrored()) { edge[half + k] = e; edge[half - k] = -e; } else edge[k] = e;
        }
        centre = new double[n];
        chord = new double[n];
        twist = new double[n];
        sweep = new double[n];
        left = new boolean[n];
        polar = new SectionPolar[n];
        SectionPolar rootPolar = SectionPolar.of(root), tipPolar = SectionPolar.of(tip);
        for (int i = 0; i < n; i++) {
            centre[i] = 0.5 * (edge[i] + edge[i + 1]);
            double eta = Math.abs(centre[i]) / semi;
            chord[i] = planform.chordAt(eta);
            twist[i] = Math.toRadians(planform.incidenceDeg() + planform.twistDeg() * eta);
            sweep[i] = Math.toRadians(planform.sweepDeg());
            left[i] = centre[i] < 0;
            polar[i] = eta < 0.5 ? rootPolar : tipPolar;
        }
    }

    /**
     * Flying at {@code speedMps} with angle of attack and sideslip (rad), control inputs by name; {@code previous}
     * (may be null) starts the iteration.
     */
    public Solution solve(double speedMps, double alphaRad, double betaRad, Air air, Map<String, Double> inputs,
                          double[] previous) {
        double v = Math.max(Math.abs(speedMps), 1e-3);
        double[] g = previous != null && previous.length == n ? previous.clone() : new double[n];
        double[] cl = new double[n], cd = new double[n], w = new double[n];
        for (int iter = 0; iter < 300; iter++) {
            double change = 0;
            for (int i = 0; i < n; i++) {
                // downwash from every trailing vortex, the shed strength at each edge
                double down = 0;
                for (int k = 0; k <= n; k++) {
                    double shed = (k > 0 ? g[k - 1] : 0) - (k < n ? g[k] : 0);
                    double d = edge[k] - centre[i];
                    if (Math.abs(d) > 1e-9) down += shed / (4 * Math.PI * d);
                    // a half wing's root is a mirror: its image's vortex at -edge, shed the other way
                    if (!planform.mirrored()) down -= shed / (4 * Math.PI * (-edge[k] - centre[i]));
                }
                w[i] = down;
                double[] c = section(i, alphaRad + twist[i] - down / v, inputs);
                cl[i] = c[0] * Math.cos(sweep[i]);
                cd[i] = c[1];
                double target = 0.5 * v * chord[i] * cl[i];
                change = Math.max(change, Math.abs(target - g[i]));
                g[i] += 0.25 * (target - g[i]);
            }
            if (change < 1e-6 * v) break;
        }
        double q = 0.5 * air.densityKgM3() * v * v * Math.cos(betaRad) * Math.cos(betaRad);
        double lift = 0, drag = 0, side = 0, roll = 0, pitch = 0, yaw = 0;
        double dihedral = Math.toRadians(planform.dihedralDeg());
        for (int i = 0; i < n; i++) {
            double dy = edge[i + 1] - edge[i];
            double l = air.densityKgM3() * v * g[i] * dy * Math.cos(betaRad) * Math.cos(betaRad);
            double d = air.densityKgM3() * w[i] * g[i] * dy + q * chord[i] * dy * cd[i];
            double tilt = centre[i] < 0 ? -dihedral : dihedral;
            lift += l * Math.cos(dihedral);
            side -= l * Math.sin(tilt);
            drag += d;
            roll -= l * Math.cos(dihedral) * centre[i];
            double arm = -Math.abs(centre[i]) * Math.tan(sweep[i]);
            pitch += l * arm;
            yaw += d * centre[i];
        }
        Vec3d force = new Vec3d(lift * Math.sin(alphaRad) - drag * Math.cos(alphaRad), lift * Math.cos(alphaRad) + drag * Math.sin(alphaRad), side);
        return new Solution(g, force, new Vec3d(roll, yaw, pitch));
    }

    /** Section lift and drag at strip i with any surfaces over it deflected. */
    private double[] section(int i, double alpha, Map<String, Double> inputs) {
        double eta = Math.abs(centre[i]) / planform.semiSpanM();
        for (ControlSurface s : surfaces) {
            if (eta < s.fromSpan() || eta > s.toSpan()) continue;
            double d = s.deflectionRad(inputs.getOrDefault(s.input(), 0.0), left[i]);
            return polar[i].coefficients(alpha, s.kind(), s.chordFraction(), d);
        }
        return polar[i].coefficients(alpha, null, 0, 0);
    }
}

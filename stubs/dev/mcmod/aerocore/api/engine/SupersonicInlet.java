// Stand-in for aerocore's SupersonicInlet: oblique shocks on ramps or a cone, then a normal shock, then the diffuser.
package dev.mcmod.aerocore.api.engine;

import dev.mcmod.aerocore.api.gasdynamics.PerfectGas;

public final class SupersonicInlet {

    private SupersonicInlet() {}

    static final double G = 1.4;

    public enum Kind { PITOT, RAMPS, CONE }

    /**
     * @param angles the compression surfaces' turning angles in radians: the ramps', or the cone's half-angle
     * @throws IllegalArgumentException when a surface would detach its shock at the design Mach number
     */
    public record Design(Kind kind, double designMach, double[] angles, double subsonicRecovery) {
        public Design {
            angles = angles.clone();
            double m = designMach;
            for (double a : turns(kind, angles)) {
                if (a >= maxDeflection(m)) {
                    throw new IllegalArgumentException("The shock detaches at Mach " + designMach
                            + ": the surfaces turn the flow too far");
                }
                m = behindOblique(m, a)[0];
                if (m <= 1) throw new IllegalArgumentException("The compression goes subsonic before the throat");
            }
        }

        /** Total-pressure recovery at a flight Mach number: the shocks' and the diffuser's. */
        public double recovery(double mach) {
            return subsonicRecovery * shockRecovery(mach);
        }

        /** The shocks' recovery alone. */
        public double shockRecovery(double mach) {
            if (mach <= 1) return 1.0;
            double m = mach, r = 1;
            for (double a : turns(kind, angles)) {
                if (m <= 1 || a >= maxDeflection(m)) break; // detached: the normal shock does the rest
                double[] s = behindOblique(m, a);
                m = s[0];
                r *= s[1];
            }
            return r * Turbojet.normalShockRecovery(m);
        }

        /** Mass-flow ratio captured: full at and above design Mach; below, the shocks stand off and spill. */
        public double captureRatio(double mach) {
            if (mach >= designMach) return 1.0;
            if (mach <= 1) return Math.max(0, mach) / PerfectGas.areaRatio(designMach, G);
            return PerfectGas.areaRatio(mach, G) / PerfectGas.areaRatio(designMach, G);
        }
    }

    /** The cone's three-dimensional relief weakens its shock: it turns like a wedge of 3/4 its half-angle. */
    static double[] turns(Kind kind, double[] angles) {
        if (kind == Kind.PITOT) return new double[0];
        if (kind == Kind.CONE) return new double[]{0.75 * angles[0]};
        return angles;
    }

    /** Equal-strength ramps (Oswatitsch): turning angles, radians, that give the best recovery at the Mach number. */
    public static double[] optimalRamps(double mach, int ramps) {
        return RAMPS.computeIfAbsent(mach + "/" + ramps, k -> searchRamps(mach, ramps)).clone();
    }

    private static final java.util.Map<String, double[]> RAMPS = new java.util.concurrent.ConcurrentHashMap<>();

    private static double[] searchRamps(double mach, int ramps) {
        // Each shock has the same normal Mach number; search it for the best overall recovery.
        double best = -1;
        double[] bestAngles = new double[ramps];
        for (double mn = 1.0005; mn < mach; mn += 0.005) {
            double m = mach, r = 1;
            double[] a = new double[ramps];
            boolean ok = true;
            for (int i = 0; i < ramps; i++) {
                if (mn >= m) { ok = false; break; }
                double beta = Math.asin(mn / m);
                a[i] = deflection(m, beta);
                double[] s = behindOblique(m, a[i]);
                m = s[0];
                r *= s[1];
                if (m <= 1) { ok = false; break; }
            }
            if (!ok) break;
            r *= Turbojet.normalShockRecovery(m);
            if (r > best) { best = r; bestAngles = a; }
        }
        return bestAngles;
    }

    /** Flow deflection of an oblique shock at wave angle beta. */
    static double deflection(double m, double beta) {
        double s = Math.sin(beta);
        double num = 2 / Math.tan(beta) * (m * m * s * s - 1);
        double den = m * m * (G + Math.cos(2 * beta)) + 2;
        return Math.atan(num / den);
    }

    /** The largest deflection an attached shock allows at Mach m. */
    static double maxDeflection(double m) {
        if (m <= 1) return 0;
        double best = 0;
        for (double b = Math.asin(1 / m); b < Math.PI / 2; b += 0.001) best = Math.max(best, deflection(m, b));
        return best;
    }

    /** Mach number and total-pressure ratio behind the weak oblique shock that turns the flow by theta. */
    static double[] behindOblique(double m, double theta) {
        double lo = Math.asin(1 / m), hi = lo;
        // Weak branch: from the Mach angle up to the wave angle of largest deflection.
        double peak = 0;
        for (double b = lo; b < Math.PI / 2; b += 0.001) {
            double d = deflection(m, b);
            if (d > peak) { peak = d; hi = b; }
        }
        for (int i = 0; i < 60; i++) {
            double mid = 0.5 * (lo + hi);
            if (deflection(m, mid) < theta) lo = mid; else hi = mid;
        }
        double beta = 0.5 * (lo + hi);
        double mn1 = m * Math.sin(beta);
        double mn2 = Math.sqrt((1 + 0.2 * mn1 * mn1) / (G * mn1 * mn1 - 0.2));
        double m2 = mn2 / Math.sin(beta - theta);
        return new double[]{m2, Turbojet.normalShockRecovery(mn1)};
    }
}

// Stand-in for aerocore's AirPropeller: blade-element momentum theory for a fixed or variable-pitch air propeller.
package dev.mcmod.aerocore.api.aero;

/** Thrust per annulus from the blade elements, balanced against axial momentum (swirl neglected). */
public record AirPropeller(Geometry geometry) {

    /**
     * Blades of diameter D from the hub (a fraction of the radius) to the tip, chords as fractions of D, a constant
     * geometric pitch (pitch ratio P/D) plus a linear extra twist root to tip.
     */
    public record Geometry(int blades, double diameterM, double hubRatio, double rootChordRatio, double tipChordRatio,
                           double pitchRatio, double twistDeg, Airfoil rootAirfoil, Airfoil tipAirfoil) {
        public Geometry {
            if (blades < 1 || !(diameterM > 0) || !(hubRatio >= 0 && hubRatio < 0.8) || !(rootChordRatio > 0) || !(tipChordRatio > 0))
                throw new IllegalArgumentException("The blades need a count, a diameter, a hub inside the tip and chords");
        }

        public double chordM(double x) {
            return diameterM * (rootChordRatio + (tipChordRatio - rootChordRatio) * (x - hubRatio) / (1 - hubRatio));
        }

        /**
         * The blade angle at radius fraction x as built: the constant geometric pitch's atan(P / (pi D x)) plus the
         * linear extra twist (none at 0.75 R).
         */
        public double bladeAngle(double x) {
            double f = (x - hubRatio) / (1 - hubRatio), f75 = (0.75 - hubRatio) / (1 - hubRatio);
            return Math.atan(pitchRatio / (Math.PI * x)) + Math.toRadians(twistDeg) * (f - f75);
        }

        /** Blade area over disc area: B integral c dr / (pi R^2). */
        public double solidity() {
            double r = diameterM / 2, sum = 0;
            int n = 50;
            for (int i = 0; i < n; i++) {
                double x = hubRatio + (1 - hubRatio) * (i + 0.5) / n;
                sum += chordM(x) * (1 - hubRatio) * r / n;
            }
            return blades * sum / (Math.PI * r * r);
        }

        /** Activity factor per blade: 100000/16 integral (c/D) x^3 dx from the hub. */
        public double activityFactor() {
            double sum = 0;
            int n = 50;
            for (int i = 0; i < n; i++) {
                double x = hubRatio + (1 - hubRatio) * (i + 0.5) / n;
                sum += chordM(x) / diameterM * x * x * x * (1 - hubRatio) / n;
            }
            return 100000.0 / 16 * sum;
        }
    }

    /**
     * Thrust and power coefficients and efficiency {ct, cp, eta} at advance ratio J with the blades turned by
     * {@code settingRad} in the hub from their built angle, turning at the given tip speed.
     */
    public double[] classic(double advanceRatio, double settingRad, double tipSpeedMps, Wing.Air air) {
        Geometry g = geometry;
        double d = g.diameterM(), r = d / 2, n = tipSpeedMps / (Math.PI * d), omega = 2 * Math.PI * n;
        double v = advanceRatio * n * d, rho = air.densityKgM3();
        double thrust = 0, torque = 0;
        int stations = 30;
        for (int i = 0; i < stations; i++) {
            double x = g.hubRatio() + (1 - g.hubRatio()) * (i + 0.5) / stations;
            double rr = x * r, dr = (1 - g.hubRatio()) * r / stations, c = g.chordM(x);
            double f = (x - g.hubRatio()) / (1 - g.hubRatio());
            double beta = settingRad + g.bladeAngle(x);
            SectionPolar polar = SectionPolar.of(f < 0.5 ? g.rootAirfoil() : g.tipAirfoil());
            double vi = 0, dT = 0, dQ = 0;
            for (int it = 0; it < 100; it++) {
                double va = v + vi, vt = omega * rr, w2 = va * va + vt * vt, phi = Math.atan2(va, vt);
                double[] k = polar.coefficients(beta - phi, null, 0, 0);
                dT = 0.5 * rho * w2 * c * g.blades() * (k[0] * Math.cos(phi) - k[1] * Math.sin(phi)) * dr;
                dQ = 0.5 * rho * w2 * c * g.blades() * (k[0] * Math.sin(phi) + k[1] * Math.cos(phi)) * rr * dr;
                // momentum: dT = 4 pi r rho (V + vi) vi dr, solved for vi
                double area = 4 * Math.PI * rr * rho * dr;
                double target = dT > 0 ? (-v + Math.sqrt(v * v + 4 * dT / area)) / 2 : 0;
                if (Math.abs(target - vi) < 1e-6) break;
                vi += 0.5 * (target - vi);
            }
            thrust += dT;
            torque += dQ;
        }
        double ct = thrust / (rho * n * n * Math.pow(d, 4)), cp = 2 * Math.PI * torque / (rho * n * n * Math.pow(d, 5));
        return new double[]{ct, cp, cp > 0 ? advanceRatio * ct / cp : 0};
    }
}

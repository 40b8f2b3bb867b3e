// Stand-in for aerocore's HelicopterRotor: hover/climb blade-element momentum theory of an articulated rotor.
package dev.mcmod.aerocore.api.aero;

import dev.mcmod.aerocore.api.Vec3d;

/** The rotor turns about its y axis; thrust along +y. */
public record HelicopterRotor(Geometry geometry) {

    /**
     * Blade count, radius, root cutout (fraction of R), chords, linear twist, root and tip sections, flap hinge offset
     * (fraction of R), one blade's mass, the hub's flap spring (N m/rad) and the turning sense.
     */
    public record Geometry(int blades, double radiusM, double rootCutout, double rootChordM, double tipChordM,
                           double twistDeg, Airfoil rootAirfoil, Airfoil tipAirfoil, double hingeOffset,
                           double bladeMassKg, double flapSpringNmPerRad, boolean clockwise) {
        public Geometry {
            if (blades < 1 || !(radiusM > 0) || !(rootCutout >= 0 && rootCutout < 0.9) || !(rootChordM > 0) || !(tipChordM > 0))
                throw new IllegalArgumentException("The blades need a count, a radius, a cutout inside the tip and chords");
        }

        public double meanChordM() {
            return 0.5 * (rootChordM + tipChordM);
        }

        /** B c / (pi R). */
        public double solidity() {
            return blades * meanChordM() / (Math.PI * radiusM);
        }
    }

    /** Collective and the two cyclic pitches (rad). */
    public record Controls(double collectiveRad, double cyclicLonRad, double cyclicLatRad) {
        /** From the sticks (-1..1) and the cyclic's travel; a clockwise rotor leads the other way. */
        public static Controls fromSticks(double collectiveRad, double pitch, double roll, double cyclicRad, boolean clockwise) {
            return new Controls(collectiveRad, pitch * cyclicRad, (clockwise ? -1 : 1) * roll * cyclicRad);
        }
    }

    /** Force and moment on the hub (rotor axes), thrust, shaft torque and power. */
    public record Loads(Vec3d force, Vec3d moment, double thrustN, double torqueNm, double powerW) {}

    /** Lock number rho a c R^4 / I_b: aerodynamic over inertial flapping moments, a = 2 pi. */
    public double lockNumber(double densityKgM3) {
        double r = geometry.radiusM(), inertia = geometry.bladeMassKg() * r * r / 3;
        return densityKgM3 * 2 * Math.PI * geometry.meanChordM() * Math.pow(r, 4) / inertia;
    }

    /**
     * Trimmed loads at hub velocity {@code velocity} (rotor axes), rotor speed and controls: BEMT per annulus,
     * lambda = sqrt((s a/16 - lc/2)^2 + s a theta x / 8) - (s a/16 - lc/2); cyclic tilts the thrust. The last argument
     * caps how long the flapping may take to settle (infinite: fully settled).
     */
    public Loads trimmed(Vec3d velocity, double omegaRadPerS, Wing.Air air, Controls c, double settleS) {
        Geometry g = geometry;
        double r = g.radiusM(), rho = air.densityKgM3(), tip = omegaRadPerS * r;
        if (Math.abs(tip) < 1e-6) return new Loads(Vec3d.ZERO, Vec3d.ZERO, 0, 0, 0);
        double lc = velocity.y() / Math.abs(tip);
        double thrust = 0, torque = 0;
        int n = 30;
        for (int i = 0; i < n; i++) {
            double x = g.rootCutout() + (1 - g.rootCutout()) * (i + 0.5) / n, dx = (1 - g.rootCutout()) / n;
            double chord = g.rootChordM() + (g.tipChordM() - g.rootChordM()) * (x - g.rootCutout()) / (1 - g.rootCutout());
            double sigma = g.blades() * chord / (Math.PI * r);
            double theta = c.collectiveRad() + Math.toRadians(g.twistDeg()) * (x - 0.75);
            SectionPolar polar = SectionPolar.of(x < 0.5 ? g.rootAirfoil() : g.tipAirfoil());
            double a = polar.polar().liftSlopePerRad(), b = sigma * a / 16 - lc / 2;
            double lambda = Math.sqrt(Math.max(b * b + sigma * a * (theta - polar.polar().zeroLiftRad()) * x / 8, 0)) - b;
            double phi = Math.atan2(lambda, x);
            double[] k = polar.coefficients(theta - phi, null, 0, 0);
            double w2 = tip * tip * (x * x + lambda * lambda);
            double dT = 0.5 * rho * w2 * chord * g.blades() * (k[0] * Math.cos(phi) - k[1] * Math.sin(phi)) * r * dx;
            double dQ = 0.5 * rho * w2 * chord * g.blades() * (k[0] * Math.sin(phi) + k[1] * Math.cos(phi)) * x * r * r * dx;
            thrust += dT;
            torque += dQ;
        }
        // the disc tilts with the cyclic, forward (+x) at positive longitudinal cyclic and to +z at positive lateral
        // cyclic on an anticlockwise rotor (a clockwise one answers its swash plate mirrored): thrust leans with it
        // and the hub's stiffness turns the mast after it
        double lon = c.cyclicLonRad(), lat = (g.clockwise() ? -1 : 1) * c.cyclicLatRad();
        Vec3d force = new Vec3d(thrust * Math.sin(lon), thrust * Math.cos(lon) * Math.cos(lat), thrust * Math.sin(lat));
        double hub = g.hingeOffset() * r * thrust / g.blades() + g.flapSpringNmPerRad();
        Vec3d moment = new Vec3d(hub * lat, (g.clockwise() ? 1 : -1) * torque, -hub * lon);
        return new Loads(force, moment, thrust, torque, torque * Math.abs(omegaRadPerS));
    }
}

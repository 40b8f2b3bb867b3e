// Stand-in for aerocore's SolidRocket: grain regression at r = a p^n, equilibrium chamber pressure, nozzle thrust.
package dev.mcmod.aerocore.api.propellant;

import dev.mcmod.aerocore.api.gasdynamics.PerfectGas;

public final class SolidRocket {

    private SolidRocket() {}

    static final double G0 = 9.80665;

    /** BATES: cored cylinders burning inside and on both ends; END_BURNER: one face burning down the column. */
    public enum GrainKind { BATES, END_BURNER }

    public record Grain(GrainKind kind, double outerDiameterM, double coreDiameterM, double segmentLengthM,
                        int segments) {
        public Grain {
            if (!(outerDiameterM > 0 && segmentLengthM > 0 && segments > 0)) {
                throw new IllegalArgumentException("The grain's dimensions must be positive");
            }
            if (kind == GrainKind.BATES && !(coreDiameterM > 0 && coreDiameterM < outerDiameterM)) {
                throw new IllegalArgumentException("A BATES core must be narrower than the grain");
            }
        }

        /** The web: how far the flame front travels before the grain is gone. */
        public double web() {
            return kind == GrainKind.END_BURNER ? segmentLengthM * segments
                    : Math.min((outerDiameterM - coreDiameterM) / 2, segmentLengthM / 2);
        }

        /** Burning area after the surfaces have receded by x. */
        public double burningArea(double x) {
            if (x >= web()) return 0;
            double outer = Math.PI / 4 * outerDiameterM * outerDiameterM;
            if (kind == GrainKind.END_BURNER) return outer;
            double d = coreDiameterM + 2 * x, l = segmentLengthM - 2 * x;
            return segments * (Math.PI * d * l + 2 * (outer - Math.PI / 4 * d * d));
        }

        /** Propellant volume left after the surfaces have receded by x. */
        public double volume(double x) {
            if (x >= web()) return 0;
            double outer = Math.PI / 4 * outerDiameterM * outerDiameterM;
            if (kind == GrainKind.END_BURNER) return outer * (segmentLengthM * segments - x);
            double d = coreDiameterM + 2 * x, l = segmentLengthM - 2 * x;
            return segments * (outer - Math.PI / 4 * d * d) * l;
        }
    }

    /**
     * @param divergenceHalfAngleRad the nozzle cone's half-angle: the thrust keeps (1 + cos a) / 2 of its axial share
     * @param cStarEfficiency        delivered over ideal characteristic velocity
     */
    public record Design(Propellant propellant, Grain grain, double throatDiameterM, double expansionRatio,
                         double divergenceHalfAngleRad, double cStarEfficiency) {
        public double throatAreaM2() {
            return Math.PI / 4 * throatDiameterM * throatDiameterM;
        }

        /** Kn: initial burning area over throat area. */
        public double kn() {
            return grain.burningArea(0) / throatAreaM2();
        }

        /** Equilibrium chamber pressure at a burning area: pc = (a rho c* Ab / At)^(1 / (1 - n)). */
        public double chamberPressure(double burningArea) {
            Propellant p = propellant;
            double k = p.burnRateA() * p.densityKgPerM3() * p.characteristicVelocity() * cStarEfficiency
                    * burningArea / throatAreaM2();
            return Math.pow(k, 1 / (1 - p.burnRateN()));
        }

        /** Thrust coefficient at a chamber and an ambient pressure. */
        public double thrustCoefficient(double chamberPa, double ambientPa) {
            double g = propellant.gamma();
            double me = expansionRatio > 1 ? PerfectGas.machAtAreaRatio(expansionRatio, g, true) : 1;
            double pe = chamberPa / PerfectGas.totalToStaticPressure(me, g);
            double momentum = Math.sqrt(2 * g * g / (g - 1) * Math.pow(2 / (g + 1), (g + 1) / (g - 1))
                    * (1 - Math.pow(pe / chamberPa, (g - 1) / g)));
            double lambda = (1 + Math.cos(divergenceHalfAngleRad)) / 2;
            return lambda * momentum + (pe - ambientPa) / chamberPa * expansionRatio;
        }
    }

    /** The burn, traced in time: chamber pressure and mass flow at each sample. */
    public record Performance(Design design, double[] timeS, double[] pressurePa, double[] massFlowKgPerS,
                              double burnTimeS, double maxPressurePa) {
        public double pressureAt(double t) {
            return interpolate(pressurePa, t);
        }

        public double massFlowAt(double t) {
            return interpolate(massFlowKgPerS, t);
        }

        /** Thrust at a time against an ambient pressure; never negative (an over-expanded nozzle separates). */
        public double thrustAt(double t, double ambientPa) {
            double pc = pressureAt(t);
            if (pc <= 0) return 0;
            return Math.max(0, design.thrustCoefficient(pc, ambientPa) * pc * design.throatAreaM2());
        }

        public double totalImpulse(double ambientPa) {
            double sum = 0;
            for (int i = 1; i < timeS.length; i++) {
                double dt = timeS[i] - timeS[i - 1];
                sum += 0.5 * dt * (thrustAt(timeS[i - 1], ambientPa) + thrustAt(timeS[i], ambientPa));
            }
            return sum;
        }

        /** Total impulse over the propellant's weight, seconds. */
        public double specificImpulse(double ambientPa) {
            double mass = design.grain().volume(0) * design.propellant().densityKgPerM3();
            return totalImpulse(ambientPa) / (mass * G0);
        }

        private double interpolate(double[] y, double t) {
            if (t < 0 || t > burnTimeS) return 0;
            int i = 1;
            while (i < timeS.length - 1 && timeS[i] < t) i++;
            double span = timeS[i] - timeS[i - 1];
            double f = span > 0 ? (t - timeS[i - 1]) / span : 0;
            return y[i - 1] + f * (y[i] - y[i - 1]);
        }
    }

    /** Burns the grain down its web in steps, the chamber at equilibrium at each. */
    public static Performance perform(Design d) {
        Grain g = d.grain();
        if (!(d.throatDiameterM() > 0) || !(d.expansionRatio() >= 1)) {
            throw new IllegalArgumentException("The nozzle needs a throat and an expansion ratio of at least 1");
        }
        int steps = 200;
        double web = g.web(), dx = web / steps;
        double[] t = new double[steps + 1], p = new double[steps + 1], m = new double[steps + 1];
        double time = 0, max = 0;
        for (int i = 0; i <= steps; i++) {
            double x = Math.min(i * dx, web * (1 - 1e-9));
            double ab = g.burningArea(x);
            double pc = d.chamberPressure(ab);
            double r = d.propellant().burnRate(pc);
            if (i == 0 && pc < 0.3e6) {
                throw new IllegalArgumentException("The chamber would not hold the 0.3 MPa the propellant needs to burn: "
                        + "more burning area or a smaller throat");
            }
            if (i > 0) time += dx / r;
            t[i] = time;
            p[i] = pc;
            m[i] = d.propellant().densityKgPerM3() * ab * r;
            max = Math.max(max, pc);
        }
        return new Performance(d, t, p, m, time, max);
    }
}

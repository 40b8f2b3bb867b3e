// Stand-in for aerocore's Suspension: one corner's spring, damper and geometry, and the leg stepped in series with its tyre.
package dev.mcmod.aerocore.api.wheel;

import dev.mcmod.aerocore.api.wheel.kinematics.KinematicTable;

public record Suspension(Geometry geometry, Spring spring, Damper damper, double travelM, double staticCamberRad,
                         double designCompressionM, KinematicTable kinematics, Levelling levelling) {

    public Suspension(Geometry geometry, Spring spring, Damper damper, double travelM, double staticCamberRad,
                      double designCompressionM) {
        this(geometry, spring, damper, travelM, staticCamberRad, designCompressionM, null, null);
    }

    public enum Type {
        MACPHERSON, DOUBLE_WISHBONE, MULTI_LINK, SEMI_TRAILING_ARM, SWING_AXLE, SOLID_LEAF, TWIST_BEAM, TRAILING_ARM,
        SOLID_PANHARD, SOLID_WATT;

        /** Whether the two wheels share one beam. */
        public boolean solid() {
            return this == SOLID_LEAF || this == SOLID_PANHARD || this == SOLID_WATT;
        }
    }

    /**
     * Front-view geometry: the roll-centre height above the ground and the camber the wheel gains per metre of
     * bump (relative to the body); {@code solid} for a beam axle.
     */
    public record Geometry(double rollCentreHeightM, double camberGainRadPerM, boolean solid) {
        /**
         * From a swing-arm picture: the instant centre lies {@code swingArmM} inboard of the contact patch at
         * {@code linkHeightM}; the roll centre is where the patch-to-centre line crosses the middle of the track.
         */
        public static Geometry of(Type type, double trackM, double wheelCentreM, double swingArmM, double linkHeightM,
                                  double sweepRad) {
            double half = trackM / 2;
            return switch (type) {
                case SOLID_LEAF, SOLID_PANHARD, SOLID_WATT -> new Geometry(linkHeightM, 0, true);
                case TRAILING_ARM, TWIST_BEAM -> new Geometry(0, 0, false);
                // the pivot sits on the centre line at hub height
                case SWING_AXLE -> new Geometry(wheelCentreM, 1 / Math.max(half, 1e-3), false);
                case SEMI_TRAILING_ARM -> {
                    double arm = swingArmM / Math.max(Math.sin(Math.abs(sweepRad)), 1e-3);
                    yield new Geometry(linkHeightM * Math.min(half / arm, 1), 1 / arm, false);
                }
                default -> {
                    double arm = Math.max(swingArmM, 1e-3);
                    yield new Geometry(linkHeightM * Math.min(half / arm, 1), 1 / arm, false);
                }
            };
        }
    }

    /** Spring force against compression (0 at full droop). */
    public interface Spring {
        double force(double compressionM);

        default double rate(double compressionM) {
            double h = 1e-5;
            return (force(compressionM + h) - force(Math.max(compressionM - h, 0))) / (compressionM + h - Math.max(compressionM - h, 0));
        }

        static Spring coil(double rateNPerM, double preloadN) {
            return c -> preloadN + rateNPerM * c;
        }

        /** Gas over a piston: p V^1.3 constant from {@code pressurePa} at full droop, less the atmosphere outside. */
        static Spring air(double areaM2, double volumeM3, double pressurePa) {
            return c -> {
                double v = Math.max(volumeM3 - areaM2 * c, 0.02 * volumeM3);
                return (pressurePa * Math.pow(volumeM3 / v, 1.3) - 101_325) * areaM2;
            };
        }

        /** An oleo's gas chamber, charged to {@code extendedPressurePa} at full extension. */
        static Spring oleo(double pistonAreaM2, double volumeM3, double extendedPressurePa) {
            return c -> {
                double v = Math.max(volumeM3 - pistonAreaM2 * c, 0.02 * volumeM3);
                return extendedPressurePa * Math.pow(volumeM3 / v, 1.3) * pistonAreaM2;
            };
        }
    }

    /** Damper force against compression speed (+ bump, - rebound), with its inverse. */
    public interface Damper {
        double force(double speedMps);

        double speed(double forceN);

        default double slope(double speedMps) {
            return (force(speedMps + 1e-4) - force(speedMps - 1e-4)) / 2e-4;
        }

        static Damper linear(double bumpNsPerM, double reboundNsPerM) {
            return new Damper() {
                public double force(double v) {
                    return v >= 0 ? bumpNsPerM * v : reboundNsPerM * v;
                }

                public double speed(double f) {
                    return f >= 0 ? f / Math.max(bumpNsPerM, 1e-9) : f / Math.max(reboundNsPerM, 1e-9);
                }
            };
        }

        /**
         * Oil forced through an orifice: F = A (rho/2) (A v / (Cd a))^2, rebound {@code reboundMultiple} times
         * stiffer; linear below {@code crossoverMps} so the force has a finite slope at rest.
         */
        static Damper orifice(double pistonAreaM2, double orificeAreaM2, double oilDensity, double reboundMultiple,
                              double crossoverMps) {
            double cd = 0.7, k = pistonAreaM2 * oilDensity / 2 * Math.pow(pistonAreaM2 / (cd * orificeAreaM2), 2);
            double vc = Math.max(crossoverMps, 1e-6);
            return new Damper() {
                public double force(double v) {
                    double a = Math.abs(v), f = a < vc ? k * vc * a : k * a * a;
                    return v >= 0 ? f : -reboundMultiple * f;
                }

                public double speed(double f) {
                    double kk = f >= 0 ? k : reboundMultiple * k, a = Math.abs(f);
                    return Math.copySign(a < kk * vc * vc ? a / (kk * vc) : Math.sqrt(a / kk), f);
                }
            };
        }
    }

    /** An air spring's levelling valve: holds the ride height between low and high, at fill and vent rates. */
    public record Levelling(double rideLowM, double rideHighM, double fillPerS, double ventPerS, double deadbandM) {}

    /** The leg and tyre in series over one step: the force on the ground and how the leg moves. */
    public record Step(double forceN, double slopeNsPerM, double tyreDeflection, double springN, Damper damper,
                       double compressionM, double travelM) {
        /** The leg's compression after the step, its damper taking the force the spring does not. */
        public double compression(double closingMps, double dtS) {
            if (forceN <= 0 && compressionM <= 0) return 0;
            double f = Math.max(forceN + slopeNsPerM * closingMps, 0);
            return Math.clamp(compressionM + damper.speed(f - springN) * dtS, 0, travelM);
        }
    }

    /**
     * {@code overlapM}: how far the axle has come below the tyre's free radius above the ground (tyre and leg
     * together); {@code compressionM}: the leg's own. The tyre carries the rest as deflection.
     */
    public Step step(Tyre tyre, double overlapM, double closingMps, double compressionM, double levelM, double dtS) {
        double deflection = overlapM - compressionM;
        double ft = tyre.verticalForceN(deflection);
        double springN = spring.force(compressionM) + levelM * spring.rate(compressionM);
        double slope = 0;
        if (deflection > 0) {
            // the damper and the tyre's spring over one step act in series
            double cd = damper.slope(0), kt = tyre.verticalStiffness(deflection) * dtS;
            slope = cd * kt / (cd + kt);
        }
        return new Step(ft, slope, deflection, springN, damper, compressionM, travelM);
    }

    public double force(double compressionM) {
        return spring.force(compressionM);
    }

    public double rate(double compressionM) {
        return spring.rate(compressionM);
    }

    /** Camber to the body at a compression: the table's, else the static camber plus the geometry's gain. */
    public double camberToBody(double compressionM) {
        if (kinematics != null) return kinematics.at(compressionM).camberRad();
        return staticCamberRad - geometry.camberGainRadPerM() * (compressionM - designCompressionM);
    }
}

package dev.mcmod.hdfv.design;

import dev.mcmod.aerocore.api.GroundContact;
import dev.mcmod.aerocore.api.wheel.Brake;
import dev.mcmod.aerocore.api.wheel.Suspension;
import dev.mcmod.aerocore.api.wheel.Tyre;
import dev.mcmod.aerocore.api.wheel.kinematics.KinematicTable;
import dev.mcmod.hdfv.part.wheel.AxleDesign;
import dev.mcmod.hdfv.part.wheel.BrakeDesign;
import dev.mcmod.hdfv.part.wheel.LandingGearDesign;
import dev.mcmod.hdfv.part.wheel.TyreDesign;

import java.util.ArrayList;
import java.util.List;

/**
 * The wheel surface's numbers: tyre force curves, suspension travel and kinematics, brake fade and a landing gear
 * drop test.
 */
public final class WheelBench {

    public static final double G = 9.80665;
    /** Road speed, in m/s, at which the tyre curves are evaluated. */
    public static final double CURVE_SPEED = 20.0;
    /** Share of the weight carried by the wing during the drop test. */
    public static final double LIFT = 2.0 / 3.0;

    private WheelBench() {}

    private static final int STEPS = 50;
    /** Largest slip angle of the cornering trace, in degrees, stepped in half degrees. */
    private static final double CURVE_DEG = 20.0;
    /**
     * The cast binds before the multiplication, so CURVE_DEG is truncated to a whole number first:
     * 20.0 gives 40 half-degree steps, 41 points.
     */
    private static final int CURVE_STEPS = (int) CURVE_DEG * 2;

    /** Slip versus force in both regimes, dry and wet. */
    public record TyrePoint(double slip, double dryN, double wetN) {}

    public record TyreCurve(
            double loadN,
            List<TyrePoint> braking,
            /** Slip angle traced as {@link TyrePoint#slip()} in degrees. */
            List<TyrePoint> cornering,
            /** Pairs of speed and rolling resistance on dry tarmac. */
            List<double[]> rolling,
            double peakSlip,
            double peakBrakingN,
            double peakAngleDeg,
            double peakCorneringN,
            double hydroplaningMps) {}

    public static TyreCurve tyreCurve(TyreDesign design, double loadN) {
        var tyre = design.tyre();
        var braking = new ArrayList<TyrePoint>();
        var cornering = new ArrayList<TyrePoint>();
        var peakSlip = 0.0;
        var peakBrakingN = 0.0;
        var peakAngleDeg = 0.0;
        var peakCorneringN = 0.0;
        for (var i = 0; i <= STEPS; i++) {
            // 51 points, with slip from 0 to 1 in steps of 0.02.
            var slip = (double) i / STEPS;
            // Negative slip is braking. Magnitudes are taken so that both curves plot as positive.
            var dryN = Math.abs(tyre.forces(GroundContact.Surface.TARMAC, loadN, -slip, 0, 0, CURVE_SPEED).longitudinalN());
            var wetN = Math.abs(tyre.forces(GroundContact.Surface.WET_TARMAC, loadN, -slip, 0, 0, CURVE_SPEED).longitudinalN());
            braking.add(new TyrePoint(slip, dryN, wetN));
            // The peak is judged on the dry curve only, and a strict comparison keeps the first of
            // equal maxima. If every force is zero, the peak stays at slip 0.
            if (dryN > peakBrakingN) {
                peakBrakingN = dryN;
                peakSlip = slip;
            }
        }
        for (var i = 0; i <= CURVE_STEPS; i++) {
            var degrees = i * 0.5;
            // Lateral slip is passed as the tangent of the slip angle, not the angle itself.
            var tanAlpha = Math.tan(Math.toRadians(degrees));
            var dryN = Math.abs(tyre.forces(GroundContact.Surface.TARMAC, loadN, 0, tanAlpha, 0, CURVE_SPEED).lateralN());
            var wetN = Math.abs(tyre.forces(GroundContact.Surface.WET_TARMAC, loadN, 0, tanAlpha, 0, CURVE_SPEED).lateralN());
            cornering.add(new TyrePoint(degrees, dryN, wetN));
            if (dryN > peakCorneringN) {
                peakCorneringN = dryN;
                peakAngleDeg = degrees;
            }
        }
        var rolling = new ArrayList<double[]>();
        // Rolling resistance is sampled from 0 to 50 m/s in 2.5 m/s steps, 21 points.
        for (var i = 0; i <= 20; i++) {
            var speed = i * 2.5;
            rolling.add(new double[] { speed, tyre.rollingResistanceN(GroundContact.Surface.TARMAC, loadN, speed) });
        }
        return new TyreCurve(loadN, braking, cornering, rolling, peakSlip, peakBrakingN, peakAngleDeg, peakCorneringN,
                tyre.hydroplaningSpeedMps());
    }

    public record TravelPoint(double compressionM, double camberDeg, double rateNPerM, double forceN) {}

    public record FadeStop(int stop, double peakC, double mu, double torqueShare) {}

    public record AxleBench(
            TyreCurve tyre,
            List<TravelPoint> travel,
            double designCompressionM,
            double rideFrequencyHz,
            double dampingRatio,
            double rollStiffnessNmPerDeg,
            double rollCentreM,
            double lockRatio,
            List<FadeStop> fade,
            /** Empty when the axle has no kinematic table. */
            List<KinematicPoint> kinematics,
            KinematicTable.SteeringAxis axis) {}

    /** Kinematics versus travel, in degrees rather than radians. */
    public record KinematicPoint(
            double compressionM, double camberDeg, double toeDeg, double motionRatio, double sideAngleDeg) {}

    public static AxleBench axle(AxleDesign design) {
        var tyre = design.tyre().tyre();
        var suspension = design.builtSuspension(tyre);
        var travel = new ArrayList<TravelPoint>();
        for (var i = 0; i <= 20; i++) {
            var compressionM = suspension.travelM() * i / 20.0;
            travel.add(new TravelPoint(
                    compressionM,
                    Math.toDegrees(suspension.camberToBody(compressionM)),
                    suspension.rate(compressionM),
                    suspension.force(compressionM)));
        }
        // An axle without brakes gets an empty fade list rather than a run of a zero-torque brake.
        var fade = design.brake().kind() == BrakeDesign.Kind.NONE
                ? List.<FadeStop>of()
                : fade(design.brake().brake(), design.suspension().designLoadKg());
        var kinematics = new ArrayList<KinematicPoint>();
        var table = design.kinematics();
        // Without a kinematic table the suspension geometry's own roll centre height is used.
        var rollCentreM = suspension.geometry().rollCentreHeightM();
        if (table != null) {
            for (var i = 0; i <= 40; i++) {
                var compressionM = suspension.travelM() * i / 40.0;
                var sample = table.at(compressionM);
                kinematics.add(new KinematicPoint(
                        compressionM,
                        Math.toDegrees(sample.camberRad()),
                        Math.toDegrees(sample.toeRad()),
                        sample.motionRatio(),
                        Math.toDegrees(Math.atan(sample.sideTanContact()))));
            }
            // When a table exists, its roll centre replaces the geometry's one, so both values
            // stay consistent with the kinematics shown.
            rollCentreM = table.rollCentreHeightM();
        }
        return new AxleBench(
                tyreCurve(design.tyre(), design.cornerLoadN()),
                travel,
                suspension.designCompressionM(),
                design.rideFrequencyHz(tyre),
                design.dampingRatio(),
                design.rollStiffnessNmPerDeg(tyre),
                rollCentreM,
                design.lockRatio(tyre),
                fade,
                kinematics,
                table == null ? null : table.steeringAxis());
    }

    public static final int FADE_STOPS = 10;
    /**
     * 100 km/h is 27.78 m/s.
     */
    public static final double FADE_FROM = 100.0 / 3.6;
    public static final double FADE_DECELERATION = 0.8 * G;
    /** Coasting time between stops. */
    public static final double FADE_COOL_S = 20.0;

    /**
     * Repeated stops from speed, each started from whatever temperature the last one left: what the lining's
     * friction curve makes of the heat.
     */
    public static List<FadeStop> fade(Brake brake, double massKg) {
        var stops = new ArrayList<FadeStop>();
        // Both the start and the ambient temperature are 293.15 K, which is 20 °C.
        var temperature = 293.15;
        final var DT = 0.05;
        final var AIR_K = 293.15;
        for (var stop = 1; stop <= FADE_STOPS; stop++) {
            var peak = temperature;
            // Constant-deceleration stop: braking power is m·a·v.
            for (var v = FADE_FROM; v > 0; v -= FADE_DECELERATION * DT) {
                // Each step sheds 0.8 × 9.80665 × 0.05 ≈ 0.39 m/s, so one stop takes about 71
                // steps, roughly 3.5 s. Power uses the speed at the start of each step.
                temperature = brake.temperatureK(temperature, massKg * FADE_DECELERATION * v, v, AIR_K, DT);
                peak = Math.max(peak, temperature);
            }
            // Torque share is the torque at full demand at peak temperature over the brake's
            // maximum, so 1.0 means no fade.
            stops.add(new FadeStop(
                    stop,
                    peak - 273.15,
                    Brake.liningFriction(peak),
                    brake.torqueNm(1.0, peak) / brake.maxTorqueNm()));
            // Coast between stops, cooling without braking.
            for (var t = 0.0; t < FADE_COOL_S; t += DT) {
                // Cooling is run at the test speed for 20 s, 400 steps of 0.05 s, with no braking
                // power.
                temperature = brake.temperatureK(temperature, 0, FADE_FROM, AIR_K, DT);
            }
        }
        return stops;
    }

    public record DropPoint(double timeS, double strokeM, double tyreM, double forceN) {}

    public record DropTest(
            double sinkMps,
            List<DropPoint> points,
            double peakForceN,
            double loadFactor,
            double maxStrokeM,
            double maxTyreM,
            boolean bottomed) {}

    /** Sink speed from a drop height of 3.6·√14 inches: v = √(2·g·h). */
    public static final double FAR23_SINK = Math.sqrt(2.0 * G * 3.6 * Math.sqrt(14.0) * 0.0254);

    /**
     * One landing at the given sink speed, integrating the strut with the tyre as a spring while the wing carries
     * {@link #LIFT} of the weight. Records stroke, tyre deflection and force over time until contact ends.
     */
    public static DropTest drop(LandingGearDesign design, double sinkMps) {
        var tyre = design.tyre().tyre();
        var strut = design.strut().suspension();
        var m = design.strut().designLoadKg();
        final var WEIGHT = m * G;
        // Gravity left over once the wing carries its share of the weight.
        final var gEffective = G * (1.0 - LIFT);
        final var H = 0.0002; // integration step, s
        // Height of the axle above the ground, starting with the tyre just touching.
        var y = tyre.radiusM();
        // Velocity is negative downward, whatever the sign of the given sink speed.
        var v = -Math.abs(sinkMps);
        var c = 0.0;
        var peak = 0.0;
        var maxC = 0.0;
        var maxTyre = 0.0;
        var points = new ArrayList<DropPoint>();
        var touched = false;
        // The test runs at most 1.5 s, which is 7500 steps of 0.2 ms.
        for (var i = 0; i < 1.5 / H; i++) {
            // The tyre's closing distance is zero at first contact and grows as the axle sinks.
            var t = tyre.radiusM() - y;
            var st = strut.step(tyre, t, -v, c, 0, H);
            // Backward Euler: the strut force is linearised in velocity through its slope.
            var vNext = (m * v / H + st.forceN() - m * gEffective) / (m / H + st.slopeNsPerM());
            var force = st.forceN() + st.slopeNsPerM() * -vNext;
            c = st.compression(-vNext, H);
            y += vNext * H;
            v = vNext;
            peak = Math.max(peak, force);
            maxC = Math.max(maxC, c);
            maxTyre = Math.max(maxTyre, st.tyreDeflection());
            // One sample every 25 steps is 5 ms. Negative values are clamped only in the samples,
            // while the peaks use the raw values.
            if (i % 25 == 0) {
                points.add(new DropPoint(i * H, c, Math.max(st.tyreDeflection(), 0), Math.max(force, 0)));
            }
            if (force > 0) {
                touched = true;
            }
            // Requiring prior contact keeps the loop from ending before the tyre has ever loaded.
            if (touched && v > 0 && force <= 0) {
                break; // contact is over and the structure is rising: the curve is complete
            }
        }
        // The load factor is taken against the full weight, not the reduced weight used above.
        // Bottoming means the greatest compression went past the strut's travel.
        return new DropTest(sinkMps, points, peak, peak / WEIGHT, maxC, maxTyre, maxC > strut.travelM());
    }
}

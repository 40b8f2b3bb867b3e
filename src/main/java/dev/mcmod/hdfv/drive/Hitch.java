package dev.mcmod.hdfv.drive;

import dev.mcmod.aerocore.api.RigidBodyState;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.body.BodyShape;
import dev.mcmod.aerocore.api.vehicle.Coupling;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.hdfv.assembly.Placing;
import dev.mcmod.hdfv.part.body.BodyDesign;
import dev.mcmod.hdfv.part.chassis.ChassisDesign;
import dev.mcmod.hdfv.part.truck.FifthWheelDesign;
import dev.mcmod.hdfv.part.wheel.AxleDesign;

import java.util.List;

/**
 * Fifth-wheel coupling between a tractor and a trailer: finding the jaw and the kingpin among the
 * installed parts, checking whether they line up, and building the {@link Coupling} with its
 * limits. Nothing is stored; everything is read from the vehicles as they are.
 */
public final class Hitch {

    private Hitch() {
    }

    /**
     * Largest sideways offset of the kingpin from the jaw that still couples, metres.
     */
    public static final double SIDE_M = 0.10;
    /**
     * How far ahead of the jaw the kingpin may sit, metres.
     */
    public static final double AHEAD_M = 0.05;
    /**
     * How far below the jaw the kingpin may sit, metres.
     */
    public static final double BELOW_M = 0.10;
    /**
     * How far above the jaw the kingpin may sit, metres.
     */
    public static final double ABOVE_M = 0.02;

    /**
     * Largest heading difference between tractor and trailer that still couples (thirty degrees
     * either way).
     */
    public static final double MAX_ANGLE_RAD = Math.toRadians(30);
    /**
     * Largest relative speed at the coupling point that still couples, m/s.
     */
    public static final double MAX_SPEED_MPS = 0.5;
    /**
     * Capture distance given to the coupling, metres.
     */
    public static final double CAPTURE_M = 0.3;
    /**
     * Chassis design gross weight from which the trailer carries the larger kingpin, kg.
     */
    public static final double HEAVY_KINGPIN_KG = 45_000;
    /**
     * Least pitch range the coupling is given, radians.
     */
    public static final double MIN_PITCH_RAD = Math.toRadians(3.0);
    /**
     * Controls passed on from the tractor to the trailer.
     */
    public static final List<String> FORWARDED = List.of("brake", "handbrake", "lights", "selector");

    /**
     * check tests in the order these are declared and returns the first that fails.
     */
    public enum Result {
        /**
         * The pair can couple.
         */
        OK,
        /**
         * The tractor has no fifth wheel.
         */
        NO_FIFTH_WHEEL,
        /**
         * The trailer has no kingpin to offer.
         */
        NO_KINGPIN,
        /**
         * The kingpin is off to the side of the jaw.
         */
        SIDEWAYS,
        /**
         * The kingpin is too far ahead of or behind the jaw.
         */
        NOT_UNDER,
        /**
         * The kingpin is more than {@link #ABOVE_M} above the jaw.
         */
        TOO_HIGH,
        /**
         * The kingpin is more than {@link #BELOW_M} below the jaw.
         */
        TOO_LOW,
        /**
         * Tractor and trailer point too far apart.
         */
        ANGLE,
        /**
         * The pair are moving relative to each other faster than {@link #MAX_SPEED_MPS}.
         */
        TOO_FAST,
        /**
         * The trailer's kingpin does not fit the plate.
         */
        KINGPIN_SIZE,
        /**
         * The load on the kingpin exceeds the plate's rating.
         */
        OVERLOAD
    }

    /**
     * The tractor's fifth wheel: its part id, design and jaw point in vehicle coordinates.
     */
    public record Jaw(String part, FifthWheelDesign design, Vec3d point) {
    }

    /**
     * The trailer's kingpin: the chassis offering it, its point in vehicle coordinates and size.
     *
     * @param staticLoadKg the weight the trailer puts on the pin, its whole mass scaled by where
     *                     its centre of mass sits between the axles and the kingpin
     */
    public record Kingpin(String chassis, Vec3d point, FifthWheelDesign.Kingpin size, double staticLoadKg) {
    }

    /**
     * The tractor's jaw, or {@code null} when it has no fifth wheel.
     */
    public static Jaw jaw(VehicleBlueprint b, Vehicle v) {
        // The first fifth wheel in install order is used.
        for (var i : v.installed()) {
            if (i.part().design() instanceof FifthWheelDesign f) {
                return new Jaw(i.id(), f, i.mount().apply(f.jaw()));
            }
        }
        return null;
    }

    /**
     * The trailer's kingpin, or {@code null} when no chassis offers one. Its size follows the
     * chassis's design gross weight.
     */
    public static Kingpin kingpin(VehicleBlueprint b, Vehicle v) {
        // The first chassis with a "kingpin" mount point supplies the pin.
        for (var i : v.installed()) {
            if (i.part().design() instanceof ChassisDesign c) {
                Mount pin = c.mountPoints().get("kingpin");
                if (pin == null) continue;
                var at = i.mount().apply(pin.position());
                // Mean fore-aft position of the axles
                double axles = 0;
                var n = 0;
                for (var j : v.installed()) {
                    if (j.part().design() instanceof AxleDesign) {
                        axles += j.mount().position().x();
                        n++;
                    }
                }
                var com = v.properties().centerOfMassLocal().x();
                // The tanks' initial contents count toward the mass
                double mass = v.properties().massKg();
                for (var t : v.tanks()) mass += t.tank().initialKg();
                // Share of mass on the pin by lever rule. With the axles' mean at x 0, the pin at
                // 10 and the centre of mass at 4, 40% rests on the pin. Without axles it carries
                // the whole mass.
                var load = n == 0 ? mass
                        : mass * Math.clamp((com - axles / n) / (at.x() - axles / n), 0, 1);
                // Design gross weight of 45 000 kg or more gives the 3.5-inch pin.
                var size = c.frame().designGrossKg() >= HEAVY_KINGPIN_KG
                        ? FifthWheelDesign.Kingpin.THREE_AND_HALF_INCH : FifthWheelDesign.Kingpin.TWO_INCH;
                return new Kingpin(i.id(), at, size, load);
            }
        }
        return null;
    }

    /**
     * How the pair stand: the kingpin's offset from the jaw in the tractor's frame, metres; the
     * heading difference, radians; and the relative speed of kingpin and jaw, m/s.
     */
    public record Stance(Vec3d offset, double angleRad, double speedMps) {
    }

    public static Stance stance(Vehicle tractor, RigidBodyState t, Jaw jaw,
                                Vehicle trailer, RigidBodyState r, Kingpin pin) {
        var j = t.worldPoint(tractor.properties(), jaw.point());
        var k = r.worldPoint(trailer.properties(), pin.point());
        // Offset in the tractor's frame: x fore-aft (negative behind), y vertical, z sideways, as
        // check reads it.
        var offset = t.orientation().inverse().rotate(k.subtract(j));
        // Signed angle between the two forward directions about the vertical
        var ft = t.orientation().rotate(Vec3d.X);
        var fr = r.orientation().rotate(Vec3d.X);
        // The cross product's y gives the sine and the horizontal dot product the cosine, so the
        // angle lies in -π..π.
        var angle = Math.atan2(ft.cross(fr).y(), ft.x() * fr.x() + ft.z() * fr.z());
        // Velocities of the jaw and the kingpin points
        var vj = t.velocity().add(t.angularVelocity(tractor.properties())
                .cross(j.subtract(t.position())));
        // Point velocity is body velocity plus ω × r from the body's position.
        var vk = r.velocity().add(r.angularVelocity(trailer.properties())
                .cross(k.subtract(r.position())));
        // Only the size of the relative velocity counts, not its direction.
        return new Stance(offset, angle, vk.subtract(vj).length());
    }

    /**
     * Whether the pair can couple, or the first reason they can't.
     */
    public static Result check(Jaw jaw, Kingpin pin, Stance s) {
        if (jaw == null) return Result.NO_FIFTH_WHEEL;
        if (pin == null) return Result.NO_KINGPIN;
        var o = s.offset();
        if (Math.abs(o.z()) > SIDE_M) return Result.SIDEWAYS;
        // Behind the jaw the plate's capture distance applies, ahead only 5 cm.
        if (o.x() < -jaw.design().captureM() || o.x() > AHEAD_M) return Result.NOT_UNDER;
        if (o.y() > ABOVE_M) return Result.TOO_HIGH;
        if (o.y() < -BELOW_M) return Result.TOO_LOW;
        if (Math.abs(s.angleRad()) > MAX_ANGLE_RAD) return Result.ANGLE;
        if (s.speedMps() > MAX_SPEED_MPS) return Result.TOO_FAST;
        // Pin size and load are checked only once the geometry passes.
        if (pin.size() != jaw.design().kingpin()) return Result.KINGPIN_SIZE;
        if (pin.staticLoadKg() > jaw.design().ratedLoadKg()) return Result.OVERLOAD;
        return Result.OK;
    }

    /**
     * The coupling joining the pair, with its jackknife and pitch limits and the forwarded
     * controls.
     */
    public static Coupling coupling(VehicleBlueprint tractorBlueprint, Vehicle tractor, Jaw jaw,
                                    VehicleBlueprint trailerBlueprint, Vehicle trailer, Kingpin pin) {
        // The same angle is given to the coupling and as the limit in withLimits.
        var limit = jackknifeRad(tractor, jaw, trailer, pin);
        var c = jaw.design().coupling(jaw.point(), pin.point(), limit)
                .withCapture(CAPTURE_M)
                .withForwarded(FORWARDED);
        return c.withLimits(pitchRad(tractor, jaw, trailer, pin), limit);
    }

    /**
     * How far the trailer may swing before its front corner meets the tractor's cab, radians,
     * between five degrees and a right angle.
     */
    public static double jackknifeRad(Vehicle tractor, Jaw jaw, Vehicle trailer, Kingpin pin) {
        // Distance from the jaw forward to the nearest cab
        var wall = Double.POSITIVE_INFINITY;
        // Only cab bodies count; with none the wall stays infinite and the swing is a right angle.
        for (var i : tractor.installed()) {
            if (i.part().design() instanceof BodyDesign b && Placing.cab(b)) {
                wall = Math.min(wall, i.mount().position().x() - jaw.point().x());
            }
        }
        // How far the trailer reaches ahead of the kingpin, and its half width there
        var front = 0d;
        var half = 0d;
        for (var i : trailer.installed()) {
            if (i.part().design() instanceof BodyDesign b) {
                BodyShape shape = b.shape();
                front = Math.max(front, i.mount().apply(new Vec3d(shape.lengthM(), 0, 0)).x()
                        - pin.point().x());
                // Half the width 5 cm back from the body's front end.
                half = Math.max(half, 0.5 * shape.widthAt(shape.lengthM() - 0.05));
            } else if (i.part().design() instanceof ChassisDesign c) {
                front = Math.max(front, i.mount().apply(new Vec3d(c.frame().lengthM(), 0, 0)).x()
                        - pin.point().x());
                // Half the rail spacing at the front, plus 0.1 m.
                half = Math.max(half, 0.5 * c.frame().spacingAt(c.frame().lengthM()) + 0.1);
            }
        }
        // Radius of the trailer's front corner about the kingpin.
        var reach = Math.hypot(front, half);
        // Written negated so a NaN reach or wall also gives the full right angle.
        if (!(wall < reach)) return Math.PI * 0.5;
        // A front already at or past the cab gets the 5-degree floor.
        if (front >= wall) return Math.toRadians(5);
        // Swing at which the front corner, at radius reach, comes to the cab
        var phi = Math.atan2(half, front);
        // The corner at angle phi and radius reach meets x = wall after swinging phi −
        // acos(wall/reach). With front 1, half 1.25 and wall 1.5 that is 51.3° − 20.4° ≈ 30.9°.
        return Math.clamp(phi - Math.acos(wall / reach), Math.toRadians(5), Math.PI * 0.5);
    }

    /**
     * The pitch the trailer may take: the plate's limit, narrowed by the tractor's wheels behind
     * the jaw, and never below {@link #MIN_PITCH_RAD}.
     */
    public static double pitchRad(Vehicle tractor, Jaw jaw, Vehicle trailer, Kingpin pin) {
        // The plate's limit is in degrees.
        var limit = Math.toRadians(jaw.design().pitchLimitDeg());
        for (var i : tractor.installed()) {
            if (i.part().design() instanceof AxleDesign a) {
                var hub = i.mount().apply(new Vec3d(0, -a.layout().hubDropM(), 0));
                var r = a.tyre().tyre().radiusM();
                // Distance from the jaw back to the tyre's rear edge, with x forward.
                var behind = jaw.point().x() - (hub.x() - r);
                // Only wheels reaching behind the jaw limit the pitch
                if (behind <= AHEAD_M) continue;
                // Height of the jaw above the tyre's top; a negative value is taken as 0 below.
                var clearance = jaw.point().y() - (hub.y() + r);
                // The slope over the tyre top: clearance 0.3 m at 1.2 m behind gives atan(0.25) ≈
                // 14°.
                limit = Math.min(limit, Math.atan(Math.max(clearance, 0) / behind));
            }
        }
        // The 3-degree floor also covers wheels that reach above the jaw.
        return Math.max(limit, MIN_PITCH_RAD);
    }

}

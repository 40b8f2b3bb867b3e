// Stand-in for aerocore's KinematicTable: a linkage swept through its travel, solved point by point from its hardpoints.
package dev.mcmod.aerocore.api.wheel.kinematics;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;

/**
 * Samples over compression (0 at full droop); the hardpoints stand at {@code designCompressionM}. Each sample
 * holds the hub, the upright's rotation from its design pose, camber and toe (rad, + out at the top / toe-in),
 * the spring's motion ratio, and the slope of the front-view line from the contact patch to the instant centre.
 */
public final class KinematicTable {
    private static final int STEPS = 40;

    public record Sample(double compressionM, Vec3d hub, Orientation upright, double camberRad, double toeRad,
                         double motionRatio, double sideTanContact) {}

    /** Steer axis at design: caster (top rearward) and kingpin inclination (top inboard), scrub and trail at the ground. */
    public record SteeringAxis(double casterRad, double kingpinRad, double scrubM, double trailM) {}

    private final Hardpoints hardpoints;
    private final double tyreRadiusM, designCompressionM, travelM;
    private final Sample[] samples;

    private KinematicTable(Hardpoints hardpoints, double tyreRadiusM, double designCompressionM, double travelM) {
        this.hardpoints = hardpoints;
        this.tyreRadiusM = tyreRadiusM;
        this.designCompressionM = designCompressionM;
        this.travelM = travelM;
        if (!(travelM > 0)) throw new IllegalArgumentException("the travel must be positive");
        samples = new Sample[STEPS + 1];
        double theta = 0;
        for (int i = 0; i <= STEPS; i++) {
            double c = travelM * i / STEPS;
            theta = solve(c - designCompressionM, theta);
            Pose p = pose(theta), q = pose(theta + 1e-5);
            double dy = q.hub.y() - p.hub.y();
            double motion = Math.abs(dy) > 1e-12 ? (spring(p) - spring(q)) / dy : 0;
            Vec3d patchP = p.hub.add(p.r.apply(new Vec3d(0, -tyreRadiusM, 0))), patchQ = q.hub.add(q.r.apply(new Vec3d(0, -tyreRadiusM, 0)));
            double side = Math.abs(dy) > 1e-12 ? (patchQ.z() - patchP.z()) / (patchQ.y() - patchP.y()) : 0;
            Vec3d spin = p.r.apply(Vec3d.Z), heading = p.r.apply(Vec3d.X);
            samples[i] = new Sample(c, p.hub, p.r.orientation(), Math.atan2(-spin.y(), spin.z()),
                    Math.atan2(-heading.z(), heading.x()), motion, side);
        }
    }

    public static KinematicTable of(Hardpoints hardpoints, double tyreRadiusM, double designCompressionM, double travelM) {
        return new KinematicTable(hardpoints, tyreRadiusM, designCompressionM, travelM);
    }

    public Hardpoints hardpoints() {
        return hardpoints;
    }

    /** The sample at a compression, interpolated linearly (the rotation from the nearer sample). */
    public Sample at(double compressionM) {
        double f = Math.clamp(compressionM / travelM, 0, 1) * STEPS;
        int i = Math.min((int) f, STEPS - 1);
        double t = f - i;
        Sample a = samples[i], b = samples[i + 1];
        return new Sample(compressionM, a.hub().scale(1 - t).add(b.hub().scale(t)), t < 0.5 ? a.upright() : b.upright(),
                lerp(a.camberRad(), b.camberRad(), t), lerp(a.toeRad(), b.toeRad(), t),
                lerp(a.motionRatio(), b.motionRatio(), t), lerp(a.sideTanContact(), b.sideTanContact(), t));
    }

    /** Where the line from the contact patch to the instant centre crosses the vehicle's centre line, above ground. */
    public double rollCentreHeightM() {
        if (hardpoints instanceof Hardpoints.SolidAxle s) return s.locatorY() - (s.hub().y() - tyreRadiusM);
        return Math.abs(hardpoints.hub().z()) * at(designCompressionM).sideTanContact();
    }

    public SteeringAxis steeringAxis() {
        Vec3d lo, hi;
        switch (hardpoints) {
            case Hardpoints.DoubleWishbone w -> { lo = w.lowerBall(); hi = w.upperBall(); }
            case Hardpoints.MacPherson m -> { lo = m.lowerBall(); hi = m.strutTop(); }
            case Hardpoints.MultiLink m -> {
                var l = m.links();
                lo = l.get(0).upright().add(l.get(1).upright()).scale(0.5);
                hi = l.get(2).upright().add(l.get(3).upright()).scale(0.5);
            }
            default -> { lo = hardpoints.hub(); hi = lo.add(Vec3d.Y); }
        }
        Vec3d d = hi.subtract(lo);
        double ground = hardpoints.hub().y() - tyreRadiusM;
        Vec3d foot = lo.add(d.scale((ground - lo.y()) / d.y()));
        double outward = Math.signum(hardpoints.hub().z() == 0 ? 1 : hardpoints.hub().z());
        return new SteeringAxis(Math.atan2(lo.x() - hi.x(), d.y()), Math.atan2(outward * (lo.z() - hi.z()), d.y()),
                outward * (hardpoints.hub().z() - foot.z()), foot.x() - hardpoints.hub().x());
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    // ---- the linkage ------------------------------------------------------------------------------------------

    /** The upright's pose for the driving coordinate (arm angle), relative to the design pose. */
    private record Pose(Vec3d hub, Mat r, Vec3d springMoving) {}

    /** Finds the arm angle that lifts the hub by {@code rise} from its design height (secant, from a guess). */
    private double solve(double rise, double guess) {
        double target = hardpoints.hub().y() + rise;
        double a = guess, b = guess + 0.01;
        double fa = pose(a).hub.y() - target, fb = pose(b).hub.y() - target;
        for (int i = 0; i < 60 && Math.abs(fb) > 1e-9; i++) {
            if (Math.abs(fb - fa) < 1e-15) break;
            double c = b - fb * (b - a) / (fb - fa);
            c = Math.clamp(c, b - 0.3, b + 0.3);
            a = b; fa = fb;
            b = c; fb = pose(b).hub.y() - target;
        }
        if (!(Math.abs(fb) < 1e-6)) throw new LinkageLockException("the hub cannot rise " + Math.round(rise * 1000) + " mm");
        return b;
    }

    private double spring(Pose p) {
        Vec3d body = switch (hardpoints) {
            case Hardpoints.DoubleWishbone w -> w.springBody();
            case Hardpoints.MultiLink m -> m.springBody();
            case Hardpoints.MacPherson m -> m.strutTop();
            case Hardpoints.TrailingArm t -> t.springBody();
            case Hardpoints.SolidAxle s -> s.springBody();
        };
        return body.subtract(p.springMoving).length();
    }

    private Pose pose(double theta) {
        return switch (hardpoints) {
            case Hardpoints.DoubleWishbone w -> upright(w.hub(), w.lowerFront(), w.lowerRear(), w.lowerBall(),
                    w.upperFront(), w.upperRear(), w.upperBall(), null, w.tieInner(), w.tieOuter(), w.springArm(), true, theta);
            case Hardpoints.MultiLink m -> {
                // the five links read as an equivalent double wishbone: the link pairs meet at their mean ball
                var l = m.links();
                Vec3d lb = l.get(0).upright().add(l.get(1).upright()).scale(0.5);
                Vec3d ub = l.get(2).upright().add(l.get(3).upright()).scale(0.5);
                yield upright(m.hub(), l.get(0).body(), l.get(1).body(), lb, l.get(2).body(), l.get(3).body(), ub, null,
                        l.get(4).body(), l.get(4).upright(), m.springUpright(), false, theta);
            }
            // the strut line is taken through the lower ball, so the upright turns about ball and strut top
            case Hardpoints.MacPherson m -> upright(m.hub(), m.lowerFront(), m.lowerRear(), m.lowerBall(), null, null,
                    null, m.strutTop(), m.tieInner(), m.tieOuter(), m.strutLower(), false, theta);
            case Hardpoints.TrailingArm t -> {
                Mat r = Mat.about(t.pivotB().subtract(t.pivotA()), theta);
                yield new Pose(t.pivotA().add(r.apply(t.hub().subtract(t.pivotA()))), r,
                        t.pivotA().add(r.apply(t.springArm().subtract(t.pivotA()))));
            }
            case Hardpoints.SolidAxle s -> new Pose(s.hub().add(new Vec3d(0, theta, 0)), Mat.I,
                    s.springAxle().add(new Vec3d(0, theta, 0)));
        };
    }

    /**
     * A lower arm turned by theta; the upper ball found on its own arm's circle at the upright's length (or a fixed
     * strut top); the upright aligned to the new ball line and turned about it until the tie rod fits.
     */
    private static Pose upright(Vec3d hub, Vec3d lf, Vec3d lr, Vec3d lb0, Vec3d uf, Vec3d ur, Vec3d ub0, Vec3d top,
                                Vec3d ti, Vec3d to0, Vec3d spring0, boolean springOnArm, double theta) {
        Mat lower = Mat.about(lr.subtract(lf), theta);
        Vec3d lb = lf.add(lower.apply(lb0.subtract(lf)));
        Vec3d ub, ubOld;
        if (top != null) {
            ub = top;
            ubOld = top;
        } else {
            double len = ub0.subtract(lb0).length();
            Vec3d axis = ur.subtract(uf);
            double phi = 0;
            for (int i = 0; i < 40; i++) {
                double g = Mat.about(axis, phi).apply(ub0.subtract(uf)).add(uf).subtract(lb).length() - len;
                double g2 = Mat.about(axis, phi + 1e-6).apply(ub0.subtract(uf)).add(uf).subtract(lb).length() - len;
                if (Math.abs(g2 - g) < 1e-15) break;
                phi -= g * 1e-6 / (g2 - g);
                if (Math.abs(g) < 1e-11) break;
            }
            ub = uf.add(Mat.about(axis, phi).apply(ub0.subtract(uf)));
            if (Math.abs(ub.subtract(lb).length() - len) > 1e-6) throw new LinkageLockException("the upper arm cannot reach the upright");
            ubOld = ub0;
        }
        Mat align = Mat.between(ubOld.subtract(lb0), ub.subtract(lb));
        Vec3d king = ub.subtract(lb);
        double tie = to0.subtract(ti).length(), psi = 0;
        for (int i = 0; i < 40; i++) {
            double g = Mat.about(king, psi).mul(align).apply(to0.subtract(lb0)).add(lb).subtract(ti).length() - tie;
            double g2 = Mat.about(king, psi + 1e-6).mul(align).apply(to0.subtract(lb0)).add(lb).subtract(ti).length() - tie;
            if (Math.abs(g2 - g) < 1e-15) break;
            psi -= g * 1e-6 / (g2 - g);
            if (Math.abs(g) < 1e-11) break;
        }
        Mat r = Mat.about(king, psi).mul(align);
        Vec3d s = springOnArm ? lf.add(lower.apply(spring0.subtract(lf))) : lb.add(r.apply(spring0.subtract(lb0)));
        return new Pose(lb.add(r.apply(hub.subtract(lb0))), r, s);
    }

    /** A 3x3 rotation matrix, row-major. */
    private record Mat(double[] m) {
        static final Mat I = new Mat(new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1});

        /** Rotation by {@code angle} about {@code axis} (Rodrigues). */
        static Mat about(Vec3d axis, double angle) {
            double l = axis.length();
            if (l < 1e-15 || angle == 0) return I;
            double x = axis.x() / l, y = axis.y() / l, z = axis.z() / l, c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
            return new Mat(new double[]{t * x * x + c, t * x * y - s * z, t * x * z + s * y,
                    t * x * y + s * z, t * y * y + c, t * y * z - s * x,
                    t * x * z - s * y, t * y * z + s * x, t * z * z + c});
        }

        /** The smallest rotation taking direction a onto direction b. */
        static Mat between(Vec3d a, Vec3d b) {
            Vec3d ax = a.cross(b);
            double angle = Math.atan2(ax.length(), a.dot(b));
            return about(ax, angle);
        }

        Vec3d apply(Vec3d v) {
            return new Vec3d(m[0] * v.x() + m[1] * v.y() + m[2] * v.z(), m[3] * v.x() + m[4] * v.y() + m[5] * v.z(),
                    m[6] * v.x() + m[7] * v.y() + m[8] * v.z());
        }

        Mat mul(Mat o) {
            double[] r = new double[9];
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 3; j++)
                    for (int k = 0; k < 3; k++) r[i * 3 + j] += m[i * 3 + k] * o.m[k * 3 + j];
            return new Mat(r);
        }

        /** The same rotation as a rotation vector (axis times angle). */
        Orientation orientation() {
            double angle = Math.acos(Math.clamp((m[0] + m[4] + m[8] - 1) / 2, -1, 1));
            Vec3d axis = new Vec3d(m[7] - m[5], m[2] - m[6], m[3] - m[1]);
            double l = axis.length();
            return l < 1e-12 ? Orientation.IDENTITY : Orientation.rotationVector(axis.scale(angle / l));
        }
    }
}

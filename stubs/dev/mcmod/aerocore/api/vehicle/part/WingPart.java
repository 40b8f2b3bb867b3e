// Stand-in for aerocore's WingPart: a wing in the local x-z plane (lift along local y) -- lifting-line lift
// from the planform's area and aspect ratio, stalled, with profile and induced drag; its trailing-edge surfaces
// (flaps, ailerons, elevators, rudders) read their inputs and add the lift of a plain flap on their strips;
// spheres along its edges are what it touches with.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.Airfoil;
import dev.mcmod.aerocore.api.aero.Wing;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.ArrayList;
import java.util.List;

public final class WingPart extends BasePart {
    /** Stall lift coefficient, profile drag and the span efficiency of the lifting line. */
    static final double CL_MAX = 1.4, CD0 = 0.009, OSWALD = 0.8;
    private final Wing.Planform planform;
    private final List<Wing.ControlSurface> surfaces;
    private final List<CollisionSphere> collision = new ArrayList<>();

    public WingPart(PartDesign design, Wing.Planform planform, Airfoil root, Airfoil tip,
            List<Wing.ControlSurface> surfaces, int strips, MassProperties mass, List<DesignIssue> issues) {
        super(design, mass, issues);
        this.planform = planform;
        this.surfaces = List.copyOf(surfaces);
        // Spheres along the leading and trailing edges from the root (its leading edge at the origin) to the
        // tip, as thick as the section there; the quarter-chord line swept and raised by the dihedral.
        double semi = planform.semiSpanM(), sweep = Math.tan(Math.toRadians(planform.sweepDeg()));
        double dihedral = Math.tan(Math.toRadians(planform.dihedralDeg()));
        int stations = Math.max(2, (int) Math.ceil(semi / planform.rootChordM())) + 1;
        for (int k = 0; k < stations; k++) {
            double eta = (double) k / (stations - 1), c = planform.chordAt(eta), s = eta * semi;
            double rad = Math.max(0.5 * c * (root.thickness() + (tip.thickness() - root.thickness()) * eta), 0.005);
            double quarter = -planform.rootChordM() / 4 - s * sweep;
            for (int side = planform.mirrored() && k > 0 ? -1 : 1; side <= 1; side += 2) {
                collision.add(new CollisionSphere(new Vec3d(quarter + c / 4 - rad, s * dihedral, side * s), rad));
                collision.add(new CollisionSphere(new Vec3d(quarter - 3 * c / 4 + rad, s * dihedral, side * s), rad));
            }
        }
    }

    @Override public List<CollisionSphere> collision() { return collision; }

    /** Each control surface's input, named once. */
    @Override public List<String> inputs() {
        return surfaces.stream().map(Wing.ControlSurface::input).distinct().toList();
    }

    @Override public int shownValues() { return 2; }

    /** CL = 2π AR / (AR + 2) sin α, clamped at stall; CD = CD0 + CL² / (π e AR) + flat-plate drag past stall. */
    @Override
    public void loads(PartStep step) {
        Vec3d centre = new Vec3d(-planform.meanChordM() / 4, 0, 0);
        Vec3d u = flow(step, centre);
        double speed = u.length();
        if (speed < 1e-6) return;
        Vec3d x = step.axis(Vec3d.X), y = step.axis(Vec3d.Y);
        // The air meets the wing from below (positive angle) when it flows up past it.
        double alpha = Math.atan2(u.dot(y), -u.dot(x));
        double ar = planform.aspectRatio();
        double linear = 2 * Math.PI * ar / (ar + 2) * Math.sin(alpha);
        double cl = Math.clamp(linear, -CL_MAX, CL_MAX);
        double cd = CD0 + cl * cl / (Math.PI * OSWALD * ar) + (linear != cl ? 1.2 * Math.pow(Math.sin(alpha), 2) : 0);
        double q = 0.5 * fluid(step, centre).densityKgPerM3() * speed * speed * planform.areaM2();
        Vec3d along = u.scale(1 / speed);
        Vec3d up = y.subtract(along.scale(y.dot(along))).normalized();
        Vec3d f = up.scale(q * cl).add(along.scale(q * cd));
        step.force(new AppliedForce(AppliedForce.Kind.LIFT, step.offset(centre), f));
        // Each surface adds a plain flap's lift on its strip of each half: dCL = a tau delta, with the thin-airfoil
        // effectiveness tau = 1 - (theta - sin theta) / pi, cos theta = 2 cf - 1; ailerons move opposite on the left.
        double slope = 2 * Math.PI * ar / (ar + 2), half = planform.mirrored() ? 0.5 : 1;
        for (Wing.ControlSurface s : surfaces) {
            double theta = Math.acos(Math.clamp(2 * s.chordFraction() - 1, -1, 1));
            double tau = 1 - (theta - Math.sin(theta)) / Math.PI, share = Math.max(s.toSpan() - s.fromSpan(), 0);
            double command = Math.clamp(step.input(s.input(), 0), -1, 1);
            double z = 0.5 * (s.fromSpan() + s.toSpan()) * planform.semiSpanM();
            for (int side = planform.mirrored() ? -1 : 1; side <= 1; side += 2) {
                double c = s.aileron() && side < 0 ? -command : command;
                double delta = Math.toRadians(c >= 0 ? c * s.downDeg() : c * s.upDeg());
                double lift = q * half * share * slope * tau * delta;
                if (lift != 0) step.force(new AppliedForce(AppliedForce.Kind.LIFT,
                        step.offset(new Vec3d(centre.x(), 0, side * z)), up.scale(lift)));
            }
        }
        step.show(0, Math.toDegrees(alpha));
        step.show(1, cl);
        step.diagnostic("liftCoefficient", cl);
        step.diagnostic("dragCoefficient", cd);
    }
}

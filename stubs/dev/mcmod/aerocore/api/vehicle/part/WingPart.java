// Stand-in for aerocore's WingPart: a wing in the local x-z plane (lift along local y) -- lifting-line lift
// from the planform's area and aspect ratio, stalled, with profile and induced drag.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.Airfoil;
import dev.mcmod.aerocore.api.aero.Wing;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;

public final class WingPart extends BasePart {
    /** Stall lift coefficient, profile drag and the span efficiency of the lifting line. */
    static final double CL_MAX = 1.4, CD0 = 0.009, OSWALD = 0.8;
    private final Wing.Planform planform;

    public WingPart(PartDesign design, Wing.Planform planform, Airfoil root, Airfoil tip,
            List<Wing.ControlSurface> surfaces, int strips, MassProperties mass, List<DesignIssue> issues) {
        super(design, mass, issues);
        this.planform = planform;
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
        double alpha = Math.atan2(-u.dot(y), -u.dot(x));
        double ar = planform.aspectRatio();
        double linear = 2 * Math.PI * ar / (ar + 2) * Math.sin(alpha);
        double cl = Math.clamp(linear, -CL_MAX, CL_MAX);
        double cd = CD0 + cl * cl / (Math.PI * OSWALD * ar) + (linear != cl ? 1.2 * Math.pow(Math.sin(alpha), 2) : 0);
        double q = 0.5 * fluid(step, centre).densityKgPerM3() * speed * speed * planform.areaM2();
        Vec3d along = u.scale(1 / speed);
        Vec3d up = y.subtract(along.scale(y.dot(along))).normalized();
        Vec3d f = up.scale(q * cl).add(along.scale(q * cd));
        step.force(new AppliedForce(AppliedForce.Kind.LIFT, step.offset(centre), f));
        step.show(0, Math.toDegrees(alpha));
        step.show(1, cl);
        step.diagnostic("liftCoefficient", cl);
        step.diagnostic("dragCoefficient", cd);
    }
}

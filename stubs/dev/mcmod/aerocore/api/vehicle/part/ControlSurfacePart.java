// Stand-in for aerocore's ControlSurfacePart: a rudder or fin -- a low-aspect lifting surface in the local
// x-y plane that turns the flow sideways (along local z) by its angle of attack plus its deflection.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AirfoilPolar;
import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;

public final class ControlSurfacePart extends BasePart {
    /** Section zero-lift drag and the lift coefficient the surface stalls at. */
    static final double CD0 = 0.012, CL_MAX = 1.2;
    private final double chordM, spanM, maxDeflectionRad, thicknessRatio;

    public ControlSurfacePart(PartDesign design, double chordM, double spanM, double maxDeflectionDeg,
            double thicknessRatio, AirfoilPolar polar, MassProperties mass, List<DesignIssue> issues) {
        super(design, mass, issues);
        this.chordM = chordM;
        this.spanM = spanM;
        this.maxDeflectionRad = Math.toRadians(maxDeflectionDeg);
        this.thicknessRatio = thicknessRatio;
    }

    @Override public List<String> inputs() { return List.of("deflection"); }

    @Override public int shownValues() { return 1; }

    /** Lifting-line lift slope 2π AR / (AR + 2), stalled at CL_MAX; induced drag CL² / (π AR). */
    @Override
    public void loads(PartStep step) {
        double delta = Math.clamp(step.input("deflection", 0), -1, 1) * maxDeflectionRad;
        step.show(0, Math.toDegrees(delta));
        Vec3d centre = new Vec3d(-chordM / 4, 0, 0);
        Vec3d u = flow(step, centre); // fluid velocity past the surface, world
        double speed = u.length();
        if (speed < 1e-6) return;
        Vec3d x = step.axis(Vec3d.X), z = step.axis(Vec3d.Z);
        // Incoming flow from ahead: the body moves along +x, so the flow runs along -x.
        double alpha = Math.atan2(-u.dot(z), -u.dot(x)) + delta;
        double ar = spanM / chordM;
        double cl = Math.clamp(2 * Math.PI * ar / (ar + 2) * Math.sin(alpha), -CL_MAX, CL_MAX);
        double cd = CD0 * (1 + 2 * thicknessRatio) + cl * cl / (Math.PI * ar) + 1.2 * Math.pow(Math.sin(alpha), 2);
        double q = 0.5 * fluid(step, centre).densityKgPerM3() * speed * speed * chordM * spanM;
        Vec3d along = u.scale(1 / speed);
        Vec3d side = z.subtract(along.scale(z.dot(along))).normalized();
        Vec3d f = side.scale(-q * cl).add(along.scale(q * cd));
        step.force(new AppliedForce(AppliedForce.Kind.LIFT, step.offset(centre), f));
        step.diagnostic("liftCoefficient", cl);
    }
}

// Stand-in for aerocore's BodyPart: a vehicle body -- its shape's aerodynamics, its tanks and the mount
// points other parts go on; spheres lining its stations are what it touches the ground with.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.aero.Wing;
import dev.mcmod.aerocore.api.body.BodyAerodynamics;
import dev.mcmod.aerocore.api.body.BodyShape;
import dev.mcmod.aerocore.api.body.RoadAero;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.FrameTwist;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BodyPart extends BasePart {
    /** How the body meets water: not at all decided (AUTO, by its shape), displacing, or planing. */
    public enum Hydro { AUTO, DISPLACEMENT, PLANING }

    private final BodyShape shape;
    private final double extraDragAreaM2;
    private final Map<String, Mount> mountPoints;
    private final List<Tank> tanks;
    private final List<CollisionSphere> collision = new ArrayList<>();
    private BodyAerodynamics aerodynamics;

    public BodyPart(PartDesign design, BodyShape shape, double extraDragAreaM2, Hydro hydro, int radiationSegments,
            MassProperties mass, Map<String, Mount> mountPoints, List<Vec3d> seats, List<DesignIssue> issues) {
        this(design, shape, extraDragAreaM2, hydro, radiationSegments, mass, mountPoints, seats, List.of(), issues,
                null, null);
    }

    public BodyPart(PartDesign design, BodyShape shape, double extraDragAreaM2, Hydro hydro, int radiationSegments,
            MassProperties mass, Map<String, Mount> mountPoints, List<Vec3d> seats, List<Tank> tanks,
            List<DesignIssue> issues, FrameTwist twist, RoadAero roadAero) {
        super(design, mass, issues);
        this.shape = shape;
        this.extraDragAreaM2 = extraDragAreaM2;
        this.mountPoints = Map.copyOf(mountPoints);
        this.tanks = List.copyOf(tanks);
        for (BodyShape.Station s : shape.stations()) lining(collision, s.xM(), 0, shape.lengthM(), s.outline(), 8);
    }

    @Override public List<CollisionSphere> collision() { return collision; }

    /** The shape's aerodynamics with the extra drag area, built on first use. */
    public synchronized BodyAerodynamics aerodynamics() {
        if (aerodynamics == null) aerodynamics = new BodyAerodynamics(shape, extraDragAreaM2);
        return aerodynamics;
    }

    @Override public Map<String, Mount> mountPoints() { return mountPoints; }

    @Override public List<Tank> tanks() { return tanks; }

    /**
     * The aerodynamic loads in body axes at sea-level density, scaled to the local air's; the moment about the
     * body's origin is carried by applying the force on its line of action.
     */
    @Override
    public void loads(PartStep step) {
        var toLocal = step.state().orientation().multiply(step.mount().rotation()).inverse();
        Vec3d air = toLocal.rotate(flow(step, Vec3d.ZERO).scale(-1));
        Vec3d rate = toLocal.rotate(step.angularVelocity());
        BodyAerodynamics.Loads l = aerodynamics().loads(air, rate, Wing.Air.SEA_LEVEL);
        double density = fluid(step, Vec3d.ZERO).densityKgPerM3() / Wing.Air.SEA_LEVEL.densityKgM3();
        Vec3d f = l.force().scale(density), m = l.moment().scale(density);
        double f2 = f.lengthSquared();
        Vec3d at = f2 > 1e-12 ? f.cross(m).scale(1 / f2) : Vec3d.ZERO;
        step.force(new AppliedForce(AppliedForce.Kind.DRAG, step.offset(at), step.axis(f)));
        step.diagnostic("dragN", l.dragN() * density);
        step.diagnostic("liftN", l.liftN() * density);
    }
}

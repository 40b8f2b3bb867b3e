// Stand-in for aerocore's PlaningHullPart: a prismatic planing hull -- its stations float it, and at speed the
// deadrise's dynamic lift (Savitsky's flat-plate lift reduced by deadrise) carries part of it; spheres lining
// its stations are what it touches the ground with.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.HullSection;
import dev.mcmod.aerocore.api.PlaningHull;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.ArrayList;
import java.util.List;

public final class PlaningHullPart extends BasePart {
    private final PlaningHull planing;
    private final double chineBeamM, deadriseDeg;
    private final List<CollisionSphere> collision = new ArrayList<>();

    public PlaningHullPart(PartDesign design, PlaningHull planing, double chineBeamM, double deadriseDeg,
            double depthM, int radiationSegments, MassProperties mass, List<DesignIssue> issues) {
        super(design, mass, issues);
        this.planing = planing;
        this.chineBeamM = chineBeamM;
        this.deadriseDeg = deadriseDeg;
        double from = planing.hull().sections().stream().mapToDouble(HullSection::xM).min().orElse(0);
        double to = planing.hull().sections().stream().mapToDouble(HullSection::xM).max().orElse(0);
        for (HullSection s : planing.hull().sections()) lining(collision, s.xM(), from, to, s.vertices(), 8);
    }

    @Override public List<CollisionSphere> collision() { return collision; }

    public PlaningHull planing() { return planing; }

    public double chineBeamM() { return chineBeamM; }

    public double deadriseDeg() { return deadriseDeg; }

    /** Dynamic lift C_L0 = 0.0120 λ^½ τ^1.1 (τ in degrees), C_Lβ = C_L0 - 0.0065 β C_L0^0.6, on ½ ρ V² b². */
    @Override
    public void loads(PartStep step) {
        double volume = Hydrostatics.apply(step, planing.hull(), 1.0);
        if (volume <= 0) return;
        Vec3d x = step.axis(Vec3d.X);
        Vec3d u = flow(step, Vec3d.ZERO);
        double v = Math.max(0, -u.dot(x));
        double trimDeg = Math.toDegrees(Math.asin(Math.clamp(x.y(), -1, 1)));
        if (v <= 0 || trimDeg <= 0) return;
        double lambda = Math.max(volume / (chineBeamM * chineBeamM * chineBeamM), 0.5);
        double cl0 = 0.0120 * Math.sqrt(lambda) * Math.pow(trimDeg, 1.1);
        double cl = Math.max(0, cl0 - 0.0065 * deadriseDeg * Math.pow(cl0, 0.6));
        double rho = step.environment().water().densityKgPerM3();
        double lift = 0.5 * rho * v * v * chineBeamM * chineBeamM * cl;
        step.force(new AppliedForce(AppliedForce.Kind.HYDRODYNAMIC, step.offset(Vec3d.ZERO),
                step.axis(Vec3d.Y).scale(lift)));
        step.diagnostic("planingLiftN", lift);
    }
}

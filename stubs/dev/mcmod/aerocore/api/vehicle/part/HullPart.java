// Stand-in for aerocore's HullPart: a displacement hull from its stations, floating and resisting in the water,
// lined with collision spheres at its stations.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.HullModel;
import dev.mcmod.aerocore.api.HullSection;
import dev.mcmod.aerocore.api.SlenderHull;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.ArrayList;
import java.util.List;

public final class HullPart extends BasePart {
    private final SlenderHull hull;
    private final double sternShape;
    private final List<CollisionSphere> collision = new ArrayList<>();

    public HullPart(PartDesign design, SlenderHull hull, HullModel.Type hullType, double designDisplacementKg,
            double sternShape, int radiationSegments, MassProperties mass, List<DesignIssue> issues) {
        super(design, mass, issues);
        this.hull = hull;
        this.sternShape = sternShape;
        double from = hull.sections().stream().mapToDouble(HullSection::xM).min().orElse(0);
        double to = hull.sections().stream().mapToDouble(HullSection::xM).max().orElse(0);
        for (HullSection s : hull.sections()) lining(collision, s.xM(), from, to, s.vertices(), 8);
    }

    @Override public List<CollisionSphere> collision() { return collision; }

    public SlenderHull hull() { return hull; }

    /** Friction with Holtrop's stern-shape term in the form factor: 1 + k = 1.1 + 0.011 C_stern. */
    @Override
    public void loads(PartStep step) {
        Hydrostatics.apply(step, hull, 1.1 + 0.011 * sternShape);
    }
}

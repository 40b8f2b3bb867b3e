// Stand-in for aerocore's HullPart: a displacement hull from its stations, floating and resisting in the water.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.HullModel;
import dev.mcmod.aerocore.api.SlenderHull;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;

public final class HullPart extends BasePart {
    private final SlenderHull hull;
    private final double sternShape;

    public HullPart(PartDesign design, SlenderHull hull, HullModel.Type hullType, double designDisplacementKg,
            double sternShape, int radiationSegments, MassProperties mass, List<DesignIssue> issues) {
        super(design, mass, issues);
        this.hull = hull;
        this.sternShape = sternShape;
    }

    public SlenderHull hull() { return hull; }

    /** Friction with Holtrop's stern-shape term in the form factor: 1 + k = 1.1 + 0.011 C_stern. */
    @Override
    public void loads(PartStep step) {
        Hydrostatics.apply(step, hull, 1.1 + 0.011 * sternShape);
    }
}

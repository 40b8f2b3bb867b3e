// Stand-in for aerocore's SpherePart: a float -- a sphere that displaces water and drags.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;

public final class SpherePart extends BasePart {
    /** A smooth sphere's drag coefficient at subcritical Reynolds numbers. */
    static final double SPHERE_CD = 0.47;
    private final double radiusM;

    public SpherePart(PartDesign design, double radiusM, MassProperties mass) {
        super(design, mass, List.of());
        this.radiusM = radiusM;
    }

    @Override
    public List<CollisionSphere> collision() {
        return List.of(new CollisionSphere(Vec3d.ZERO, radiusM));
    }

    /** The submerged cap of height h displaces π h² (3r - h) / 3. */
    @Override
    public void loads(PartStep step) {
        double h = Math.clamp(depth(step, Vec3d.ZERO) + radiusM, 0, 2 * radiusM);
        buoyancy(step, Vec3d.ZERO, Math.PI * h * h * (3 * radiusM - h) / 3);
        drag(step, Vec3d.ZERO, SPHERE_CD * Math.PI * radiusM * radiusM);
    }
}

// Part of the aerocore stand-in: what every built-in part shares -- its design, mass and issues -- and the
// fluid loads (drag, buoyancy) several parts apply.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.FluidState;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;

abstract class BasePart implements Part {
    private final PartDesign design;
    private final MassProperties mass;
    private final List<DesignIssue> issues;

    BasePart(PartDesign design, MassProperties mass, List<DesignIssue> issues) {
        this.design = design;
        this.mass = mass;
        this.issues = List.copyOf(issues);
    }

    @Override public PartDesign design() { return design; }

    @Override public MassProperties mass() { return mass; }

    @Override public List<DesignIssue> issues() { return issues; }

    @Override public List<CollisionSphere> collision() { return List.of(); }

    @Override public void loads(PartStep step) {}

    /**
     * Spheres lining a shell's section at station {@code x}: {@code points} points of the closed (y, z) outline,
     * evenly by index, each sphere set in from its point toward the section's middle by its radius so that it
     * touches the skin from inside, and kept inside the shell's ends {@code fromX..toX}. The radius is a quarter of
     * the section's smaller extent, at most 0.25 m.
     */
    static void lining(List<CollisionSphere> out, double x, double fromX, double toX, List<double[]> outline,
            int points) {
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE, left = Double.MAX_VALUE, right = -Double.MAX_VALUE;
        for (double[] p : outline) {
            lo = Math.min(lo, p[0]); hi = Math.max(hi, p[0]);
            left = Math.min(left, p[1]); right = Math.max(right, p[1]);
        }
        double yc = 0.5 * (lo + hi), zc = 0.5 * (left + right);
        double r = Math.max(Math.min(0.25, 0.25 * Math.min(hi - lo, right - left)), 0.01);
        double at = Math.clamp(x, Math.min(fromX + r, 0.5 * (fromX + toX)), Math.max(toX - r, 0.5 * (fromX + toX)));
        int n = outline.size(), step = Math.max(1, n / Math.max(points, 1));
        for (int k = 0; k < n; k += step) {
            double[] p = outline.get(k);
            double dy = yc - p[0], dz = zc - p[1], d = Math.hypot(dy, dz);
            double in = d > r ? r / d : 1;
            out.add(new CollisionSphere(new Vec3d(at, p[0] + dy * in, p[1] + dz * in), r));
        }
    }

    /** The fluid (water below the surface, air above) at a point of the part. */
    static FluidState fluid(PartStep step, Vec3d local) {
        return step.environment().fluidAt(step.point(local));
    }

    /** The velocity of the fluid past a point of the part, world frame. */
    static Vec3d flow(PartStep step, Vec3d local) {
        return fluid(step, local).velocity().subtract(step.velocity(local));
    }

    /** Quadratic drag at a point: F = ½ ρ |u| u Cd A along the flow u. */
    static Vec3d drag(PartStep step, Vec3d local, double cdA) {
        Vec3d u = flow(step, local);
        Vec3d f = u.scale(0.5 * fluid(step, local).densityKgPerM3() * u.length() * cdA);
        step.force(new AppliedForce(AppliedForce.Kind.DRAG, step.offset(local), f));
        return f;
    }

    /** Archimedes: the displaced water's weight, against gravity, at the displaced volume's centre. */
    static Vec3d buoyancy(PartStep step, Vec3d local, double volumeM3) {
        if (!(volumeM3 > 0)) return Vec3d.ZERO;
        Vec3d f = step.gravity().scale(-step.environment().water().densityKgPerM3() * volumeM3);
        step.force(new AppliedForce(AppliedForce.Kind.BUOYANCY, step.offset(local), f));
        return f;
    }

    /** How deep a point of the part is below the water surface (negative above). */
    static double depth(PartStep step, Vec3d local) {
        return step.environment().surfaceY() - step.point(local).y();
    }
}

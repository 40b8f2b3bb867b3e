// Part of the aerocore stand-in: the water loads on a sectioned hull -- each station's outline clipped at the
// local water surface gives the displaced area (buoyancy), and a flat-plate friction line gives resistance.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.HullSection;
import dev.mcmod.aerocore.api.SlenderHull;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.List;

final class Hydrostatics {
    private Hydrostatics() {}

    /** Applies buoyancy per station and ITTC-1957 friction on the wetted length; returns the displaced volume. */
    static double apply(PartStep step, SlenderHull hull, double formFactor) {
        List<HullSection> s = hull.sections();
        double volume = 0, wetted = 0, xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE;
        for (int k = 0; k < s.size(); k++) {
            HullSection sec = s.get(k);
            double x = sec.xM();
            double lo = k > 0 ? Math.abs(x - s.get(k - 1).xM()) / 2 : 0;
            double hi = k + 1 < s.size() ? Math.abs(s.get(k + 1).xM() - x) / 2 : 0;
            double dx = lo + hi;
            // The water level in the section's frame: the surface's height above the station's keel origin.
            double level = BasePart.depth(step, new Vec3d(x, 0, 0));
            double[] clip = clipped(sec.vertices(), level);
            if (clip[0] <= 0) continue;
            volume += clip[0] * dx;
            wetted += clip[3] * dx;
            xMin = Math.min(xMin, x - lo);
            xMax = Math.max(xMax, x + hi);
            BasePart.buoyancy(step, new Vec3d(x, clip[1], clip[2]), clip[0] * dx);
        }
        if (volume <= 0) return 0;
        Vec3d centre = new Vec3d((xMin + xMax) / 2, 0, 0);
        Vec3d u = BasePart.flow(step, centre);
        double speed = u.length();
        double length = xMax - xMin;
        double nu = step.environment().water().kinematicViscosityM2PerS();
        double re = Math.max(speed * length / nu, 1e5);
        double cf = 0.075 / Math.pow(Math.log10(re) - 2, 2);
        double rho = step.environment().water().densityKgPerM3();
        Vec3d f = u.scale(0.5 * rho * speed * wetted * cf * formFactor);
        step.force(new AppliedForce(AppliedForce.Kind.HYDRODYNAMIC, step.offset(centre), f));
        // Sway and heave resist far more than surge: cross-flow drag on the lateral plane.
        Vec3d along = step.axis(Vec3d.X);
        Vec3d cross = u.subtract(along.scale(u.dot(along)));
        double lateral = volume / Math.max(length, 1e-6) * 2;
        step.force(new AppliedForce(AppliedForce.Kind.HYDRODYNAMIC, step.offset(centre),
                cross.scale(0.5 * rho * cross.length() * length * lateral)));
        step.diagnostic("displacementM3", volume);
        return volume;
    }

    /**
     * The part of a closed outline (y, z) below height {@code level}: {area, centroid y, centroid z, wetted girth}.
     */
    static double[] clipped(List<double[]> poly, double level) {
        double area = 0, cy = 0, cz = 0, girth = 0;
        int n = poly.size();
        java.util.ArrayList<double[]> out = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            double[] a = poly.get(i), b = poly.get((i + 1) % n);
            boolean ain = a[0] <= level, bin = b[0] <= level;
            if (ain) out.add(a);
            if (ain != bin) {
                double t = (level - a[0]) / (b[0] - a[0]);
                out.add(new double[] {level, a[1] + t * (b[1] - a[1])});
            }
            if (ain && bin) girth += Math.hypot(b[0] - a[0], b[1] - a[1]);
        }
        for (int i = 0; i < out.size(); i++) {
            double[] a = out.get(i), b = out.get((i + 1) % out.size());
            double c = a[0] * b[1] - b[0] * a[1];
            area += c;
            cy += (a[0] + b[0]) * c;
            cz += (a[1] + b[1]) * c;
        }
        area /= 2;
        if (Math.abs(area) < 1e-12) return new double[] {0, 0, 0, 0};
        return new double[] {Math.abs(area), cy / (6 * area), cz / (6 * area), girth};
    }
}

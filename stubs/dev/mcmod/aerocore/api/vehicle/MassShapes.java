// Stand-in for aerocore's MassShapes: mass properties of simple shells at unit density (1 kg/m³), so that
// scaling by a density gives the real body. A wall at least half the smallest size makes the shape solid.
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.HullSection;
import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.SlenderHull;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.List;

public final class MassShapes {
    private MassShapes() {}

    /** A box centred on the origin: the outer solid less the inner cavity. */
    public static MassProperties box(Vec3d size, double wallM) {
        MassProperties outer = solidBox(size);
        double w = Math.max(wallM, 0);
        Vec3d in = new Vec3d(size.x() - 2 * w, size.y() - 2 * w, size.z() - 2 * w);
        if (!(in.x() > 0 && in.y() > 0 && in.z() > 0)) return outer;
        MassProperties inner = solidBox(in);
        return new MassProperties(outer.massKg() - inner.massKg(), Vec3d.ZERO,
                outer.inertia().add(inner.inertia().scale(-1)));
    }

    private static MassProperties solidBox(Vec3d size) {
        double m = size.x() * size.y() * size.z();
        return new MassProperties(m, Vec3d.ZERO, InertiaTensor.box(m, size));
    }

    /** A sphere centred on the origin, hollow inside radius r - t: I = 8π (r⁵ - rᵢ⁵) / 15. */
    public static MassProperties sphere(double radiusM, double wallM) {
        double ri = Math.max(radiusM - Math.max(wallM, 0), 0);
        double m = 4.0 / 3.0 * Math.PI * (Math.pow(radiusM, 3) - Math.pow(ri, 3));
        double i = 8.0 * Math.PI / 15.0 * (Math.pow(radiusM, 5) - Math.pow(ri, 5));
        return new MassProperties(m, Vec3d.ZERO, new InertiaTensor(i, i, i, 0, 0, 0));
    }

    /** The hull's skin of the given thickness: each station's outline is a ring of wall, spread over the
     *  length halfway to its neighbours, its wall elements lumped at the outline's edge midpoints. */
    public static MassProperties hullShell(SlenderHull hull, double wallM) {
        List<HullSection> s = hull.sections();
        List<MassProperties> pieces = new ArrayList<>();
        for (int k = 0; k < s.size(); k++) {
            double x = s.get(k).xM();
            double lo = k > 0 ? (x - s.get(k - 1).xM()) / 2 : 0;
            double hi = k + 1 < s.size() ? (s.get(k + 1).xM() - x) / 2 : 0;
            double dx = Math.abs(lo) + Math.abs(hi);
            List<double[]> v = s.get(k).vertices();
            for (int i = 0; i < v.size(); i++) {
                double[] a = v.get(i), b = v.get((i + 1) % v.size());
                double edge = Math.hypot(b[0] - a[0], b[1] - a[1]);
                double m = edge * dx * wallM;
                if (m > 0) pieces.add(MassProperties.point(m, new Vec3d(x, (a[0] + b[0]) / 2, (a[1] + b[1]) / 2)));
            }
        }
        return MassProperties.combine(pieces);
    }
}

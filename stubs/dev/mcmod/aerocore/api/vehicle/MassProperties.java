// Stand-in for aerocore's MassProperties: mass, centre of mass and inertia about that centre, in a part's frame.
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;

import java.util.List;

public record MassProperties(double massKg, Vec3d centre, InertiaTensor inertia) {
    public static final MassProperties NONE = new MassProperties(0, Vec3d.ZERO, InertiaTensor.ZERO);

    /** From the inertia's six components about the centre: Ixx, Iyy, Izz, Ixy, Ixz, Iyz. */
    public MassProperties(double massKg, Vec3d centre, double ixx, double iyy, double izz, double ixy, double ixz,
            double iyz) {
        this(massKg, centre, new InertiaTensor(ixx, iyy, izz, ixy, ixz, iyz));
    }

    public static MassProperties of(double massKg, Vec3d centre, InertiaTensor inertia) {
        return new MassProperties(massKg, centre, inertia);
    }

    public static MassProperties point(double massKg, Vec3d at) {
        return new MassProperties(massKg, at, InertiaTensor.ZERO);
    }

    /** The bodies together: masses add, the centre is the mass-weighted mean, inertias move by parallel axes. */
    public static MassProperties combine(List<MassProperties> parts) {
        double m = 0;
        Vec3d moment = Vec3d.ZERO;
        for (MassProperties p : parts) {
            m += p.massKg;
            moment = moment.add(p.centre.scale(p.massKg));
        }
        if (!(m > 0)) return NONE;
        Vec3d c = moment.scale(1 / m);
        InertiaTensor i = InertiaTensor.ZERO;
        for (MassProperties p : parts) {
            i = i.add(p.inertia).add(InertiaTensor.pointMass(p.massKg, p.centre.subtract(c)));
        }
        return new MassProperties(m, c, i);
    }

    public Vec3d centerOfMassLocal() {
        return centre;
    }

    /** The same body with every mass element times the factor (a density, or a ratio of masses). */
    public MassProperties scaled(double factor) {
        return new MassProperties(massKg * factor, centre, inertia.scale(factor));
    }

    /** This body moved and turned into a parent frame: R I Rᵀ about the moved centre. */
    public MassProperties placed(Vec3d offset, Orientation rotation) {
        Vec3d ex = rotation.rotate(Vec3d.X), ey = rotation.rotate(Vec3d.Y), ez = rotation.rotate(Vec3d.Z);
        // Columns of R are the rotated axes; (R I Rᵀ)_ab = sum_ij R_ai I_ij R_bj.
        double[][] r = {{ex.x(), ey.x(), ez.x()}, {ex.y(), ey.y(), ez.y()}, {ex.z(), ey.z(), ez.z()}};
        double[][] in = {{inertia.xx(), inertia.xy(), inertia.xz()}, {inertia.xy(), inertia.yy(), inertia.yz()},
                {inertia.xz(), inertia.yz(), inertia.zz()}};
        double[][] o = new double[3][3];
        for (int a = 0; a < 3; a++)
            for (int b = 0; b < 3; b++)
                for (int i = 0; i < 3; i++)
                    for (int j = 0; j < 3; j++) o[a][b] += r[a][i] * in[i][j] * r[b][j];
        return new MassProperties(massKg, offset.add(rotation.rotate(centre)),
                new InertiaTensor(o[0][0], o[1][1], o[2][2], o[0][1], o[0][2], o[1][2]));
    }
}

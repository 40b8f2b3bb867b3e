// Stand-in for aerocore's InertiaTensor: a symmetric 3x3 inertia tensor in kg·m², about a body's centre of mass.
package dev.mcmod.aerocore.api;

public record InertiaTensor(double xx, double yy, double zz, double xy, double xz, double yz) {
    public static final InertiaTensor ZERO = new InertiaTensor(0, 0, 0, 0, 0, 0);

    /** A solid box of the given mass and side lengths: I = m (b² + c²) / 12 about each axis. */
    public static InertiaTensor box(double massKg, Vec3d size) {
        double a = size.x() * size.x(), b = size.y() * size.y(), c = size.z() * size.z();
        return new InertiaTensor(massKg * (b + c) / 12, massKg * (a + c) / 12, massKg * (a + b) / 12, 0, 0, 0);
    }

    public InertiaTensor add(InertiaTensor o) {
        return new InertiaTensor(xx + o.xx, yy + o.yy, zz + o.zz, xy + o.xy, xz + o.xz, yz + o.yz);
    }

    public InertiaTensor scale(double s) {
        return new InertiaTensor(xx * s, yy * s, zz * s, xy * s, xz * s, yz * s);
    }

    /** The parallel-axis term of a point mass at offset d: m (|d|² E - d dᵀ). */
    public static InertiaTensor pointMass(double m, Vec3d d) {
        double r2 = d.lengthSquared();
        return new InertiaTensor(m * (r2 - d.x() * d.x()), m * (r2 - d.y() * d.y()), m * (r2 - d.z() * d.z()),
                -m * d.x() * d.y(), -m * d.x() * d.z(), -m * d.y() * d.z());
    }

    public Vec3d multiply(Vec3d v) {
        return new Vec3d(xx * v.x() + xy * v.y() + xz * v.z(),
                xy * v.x() + yy * v.y() + yz * v.z(),
                xz * v.x() + yz * v.y() + zz * v.z());
    }

    /** Solves I w = v (Cramer's rule); a singular tensor gives zero. */
    public Vec3d solve(Vec3d v) {
        double c00 = yy * zz - yz * yz, c01 = xz * yz - xy * zz, c02 = xy * yz - xz * yy;
        double det = xx * c00 + xy * c01 + xz * c02;
        if (!(Math.abs(det) > 1e-300)) return Vec3d.ZERO;
        double c11 = xx * zz - xz * xz, c12 = xy * xz - xx * yz, c22 = xx * yy - xy * xy;
        return new Vec3d(c00 * v.x() + c01 * v.y() + c02 * v.z(),
                c01 * v.x() + c11 * v.y() + c12 * v.z(),
                c02 * v.x() + c12 * v.y() + c22 * v.z()).scale(1 / det);
    }
}

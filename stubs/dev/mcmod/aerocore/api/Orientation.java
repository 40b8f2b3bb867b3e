// Stand-in for aerocore's Orientation: a unit quaternion (w, x, y, z) rotating body vectors into the world.
package dev.mcmod.aerocore.api;

public record Orientation(double w, double x, double y, double z) {
    public static final Orientation IDENTITY = new Orientation(1, 0, 0, 0);

    /** The rotation about the vector's direction by its length in radians. */
    public static Orientation rotationVector(Vec3d v) {
        double angle = v.length();
        if (angle < 1e-12) return new Orientation(1, v.x() / 2, v.y() / 2, v.z() / 2).normalized();
        double s = Math.sin(angle / 2) / angle;
        return new Orientation(Math.cos(angle / 2), v.x() * s, v.y() * s, v.z() * s);
    }

    /** This rotation after {@code o}: the Hamilton product this * o. */
    public Orientation multiply(Orientation o) {
        return new Orientation(
                w * o.w - x * o.x - y * o.y - z * o.z,
                w * o.x + x * o.w + y * o.z - z * o.y,
                w * o.y - x * o.z + y * o.w + z * o.x,
                w * o.z + x * o.y - y * o.x + z * o.w);
    }

    public Orientation inverse() {
        double n = w * w + x * x + y * y + z * z;
        return new Orientation(w / n, -x / n, -y / n, -z / n);
    }

    public Orientation normalized() {
        double n = Math.sqrt(w * w + x * x + y * y + z * z);
        return n > 0 ? new Orientation(w / n, x / n, y / n, z / n) : IDENTITY;
    }

    /** The vector rotated by this quaternion: v + 2w(q x v) + 2 q x (q x v). */
    public Vec3d rotate(Vec3d v) {
        Vec3d q = new Vec3d(x, y, z);
        Vec3d t = q.cross(v).scale(2);
        return v.add(t.scale(w)).add(q.cross(t));
    }
}

// Stand-in for aerocore's Mount: where a part sits -- an offset and yaw/pitch/roll (degrees) in the vehicle
// frame, or, when attached, relative to a named mount point of another part.
package dev.mcmod.aerocore.api.vehicle;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;

/** Yaw turns about +Y, pitch about +Z, roll about +X, applied roll first: R = yaw · pitch · roll. */
public record Mount(Vec3d position, double yawDeg, double pitchDeg, double rollDeg, String attachPart,
        String attachPoint) {
    public static final Mount ORIGIN = at(Vec3d.ZERO);

    public Mount(Vec3d position, double yawDeg, double pitchDeg, double rollDeg) {
        this(position, yawDeg, pitchDeg, rollDeg, null, null);
    }

    public static Mount at(Vec3d position) {
        return new Mount(position, 0, 0, 0);
    }

    /** A mount from a position and a rotation, the angles taken back out of the quaternion. */
    public static Mount of(Vec3d position, Orientation q) {
        q = q.normalized();
        double w = q.w(), x = q.x(), y = q.y(), z = q.z();
        // R = Ry(yaw) Rz(pitch) Rx(roll); read the angles off the rotation matrix's elements.
        double r10 = 2 * (x * y + w * z), r00 = 1 - 2 * (y * y + z * z), r20 = 2 * (x * z - w * y);
        double r12 = 2 * (y * z - w * x), r11 = 1 - 2 * (x * x + z * z);
        double pitch = Math.asin(Math.clamp(r10, -1, 1));
        double yaw = Math.atan2(-r20, r00);
        double roll = Math.atan2(-r12, r11);
        return new Mount(position, Math.toDegrees(yaw), Math.toDegrees(pitch), Math.toDegrees(roll));
    }

    /** On the named point of another part, exactly there. */
    public static Mount on(String part, String point) {
        return on(part, point, ORIGIN);
    }

    /** On the named point of another part, moved and turned by the offset in that point's frame. */
    public static Mount on(String part, String point, Mount offset) {
        return new Mount(offset.position, offset.yawDeg, offset.pitchDeg, offset.rollDeg, part, point);
    }

    public boolean attached() {
        return attachPart != null;
    }

    public Orientation rotation() {
        return Orientation.rotationVector(Vec3d.Y.scale(Math.toRadians(yawDeg)))
                .multiply(Orientation.rotationVector(Vec3d.Z.scale(Math.toRadians(pitchDeg))))
                .multiply(Orientation.rotationVector(Vec3d.X.scale(Math.toRadians(rollDeg))));
    }

    /** The same placement, no longer attached to another part. */
    public Mount detached() {
        return new Mount(position, yawDeg, pitchDeg, rollDeg);
    }

    /** The mount {@code inner} taken inside this one's frame: first this, then inner. */
    public Mount then(Mount inner) {
        return inner.within(this);
    }

    /** A point of the mounted part's frame in the frame the mount is in. */
    public Vec3d apply(Vec3d local) {
        return position.add(rotation().rotate(local));
    }

    /** This mount's frame taken inside a parent frame (a resolved mount point). */
    public Mount within(Mount parent) {
        Orientation r = parent.rotation();
        return of(parent.position.add(r.rotate(position)), r.multiply(rotation()));
    }
}

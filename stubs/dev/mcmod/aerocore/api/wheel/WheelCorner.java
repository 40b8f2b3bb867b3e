// Stand-in for aerocore's WheelCorner: one wheel station (mount, tyre, suspension, brake) of a vehicle.
package dev.mcmod.aerocore.api.wheel;

import dev.mcmod.aerocore.api.Vec3d;

public record WheelCorner(Spec spec) {
    /**
     * {@code mount}: the hub at full droop; {@code side}: -1 left, +1 right (0 centred); the rim's inertia adds to the
     * tyre's; {@code toeRad} the static toe; brake may be null.
     */
    public record Spec(Vec3d mount, double side, double trackM, Tyre tyre, double rimInertiaKgM2,
                       Suspension suspension, Brake brake, double toeRad) {}

    /** The hub centre at a compression: raised from the droop position by it. */
    public Vec3d hub(double compressionM) {
        return spec.mount().add(new Vec3d(0, compressionM, 0));
    }
}

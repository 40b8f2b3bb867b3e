// Stand-in for aerocore's CoupledBody: a world entity whose motion a physics body drives (the bodies BodyWorld lists).
package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.Vec3d;

public interface CoupledBody {
    /** The body's world velocity, m/s. */
    Vec3d velocity();
}

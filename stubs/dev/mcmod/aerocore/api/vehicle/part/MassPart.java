// Stand-in for aerocore's MassPart: a part that is only mass (ballast, a seat, a component).
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;

import java.util.List;

public final class MassPart extends BasePart {
    public MassPart(PartDesign design, MassProperties mass, List<Vec3d> seats) {
        super(design, mass, List.of());
    }
}

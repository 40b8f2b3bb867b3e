// Stand-in for aerocore's FramePart: a chassis frame or a fitting on one -- mass, mount points, tanks and the
// frame's twist; it carries no loads of its own.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.FrameTwist;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Mount;
import dev.mcmod.aerocore.api.vehicle.PartDesign;

import java.util.List;
import java.util.Map;

public final class FramePart extends BasePart {
    private final Map<String, Mount> mountPoints;
    private final List<Tank> tanks;

    public FramePart(PartDesign design, MassProperties mass, Map<String, Mount> mountPoints, List<Tank> tanks,
            FrameTwist twist, List<DesignIssue> issues) {
        super(design, mass, issues);
        this.mountPoints = Map.copyOf(mountPoints);
        this.tanks = List.copyOf(tanks);
    }

    @Override public Map<String, Mount> mountPoints() { return mountPoints; }

    @Override public List<Tank> tanks() { return tanks; }
}

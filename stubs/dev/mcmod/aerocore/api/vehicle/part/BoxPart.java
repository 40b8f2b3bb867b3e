// Stand-in for aerocore's BoxPart: a box with a drag coefficient, buoyant when closed, collided as cells.
package dev.mcmod.aerocore.api.vehicle.part;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.ArrayList;
import java.util.List;

public final class BoxPart extends BasePart {
    private final Vec3d size;
    private final double dragCoefficient;
    private final boolean closed;
    private final int cells;

    public BoxPart(PartDesign design, Vec3d size, double dragCoefficient, boolean closed, int cells,
            MassProperties mass) {
        super(design, mass, List.of());
        this.size = size;
        this.dragCoefficient = dragCoefficient;
        this.closed = closed;
        this.cells = cells;
    }

    private List<Vec3d> cellCentres() {
        List<Vec3d> out = new ArrayList<>();
        for (int i = 0; i < cells; i++)
            for (int j = 0; j < cells; j++)
                for (int k = 0; k < cells; k++)
                    out.add(new Vec3d(size.x() * ((i + 0.5) / cells - 0.5), size.y() * ((j + 0.5) / cells - 0.5),
                            size.z() * ((k + 0.5) / cells - 0.5)));
        return out;
    }

    @Override
    public List<CollisionSphere> collision() {
        double r = Math.min(size.x(), Math.min(size.y(), size.z())) / cells / 2;
        return cellCentres().stream().map(c -> new CollisionSphere(c, r)).toList();
    }

    /** Each cell drags with its share of the area seen across the flow; a closed box floats cell by cell. */
    @Override
    public void loads(PartStep step) {
        double cellVolume = size.x() * size.y() * size.z() / Math.pow(cells, 3);
        for (Vec3d c : cellCentres()) {
            Vec3d u = step.state().orientation().inverse().rotate(flow(step, c)).normalized();
            double area = Math.abs(u.x()) * size.y() * size.z() + Math.abs(u.y()) * size.x() * size.z()
                    + Math.abs(u.z()) * size.x() * size.y();
            drag(step, c, dragCoefficient * area / (cells * cells));
            if (closed) {
                double h = size.y() / cells;
                double wet = Math.clamp((depth(step, c) + h / 2) / h, 0, 1);
                buoyancy(step, c, wet * cellVolume);
            }
        }
    }
}

/*
 * Describes an open or closed box part by size, drag coefficient, cells per side and a mass spec.
 * check gathers every problem into one list, and compile hands that list to
 * DesignException.throwIfInvalid before building a BoxPart. The BoxPart's mass is the spec
 * resolved over a box of sizeM, and read and parameters map the design to and from Fields.
 */
package dev.mcmod.hdfv.part;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassShapes;
import dev.mcmod.aerocore.api.vehicle.MassSpec;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.BoxPart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A box with a drag coefficient, open or {@link #closed() closed}, split into cells per side.
 */
public record BoxDesign(String name, Vec3d sizeM, double dragCoefficient, boolean closed, int cells,
    MassSpec mass) implements PartDesign {

  public static final String TYPE = "hdfv:box";

  public BoxDesign {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(sizeM, "sizeM");
    Objects.requireNonNull(mass, "mass");
  }

  @Override
  public String type() {
    return TYPE;
  }

  @Override
  public List<DesignIssue> check() {
    List<DesignIssue> issues = new ArrayList<>();
    // Each side is tested as !(x > 0) so NaN is caught. With all sides positive, the sum is
    // infinite only if a side is infinite or the total overflows, so one isFinite test covers all
    // three.
    if (!(sizeM.x() > 0) || !(sizeM.y() > 0) || !(sizeM.z() > 0)
        || !Double.isFinite(sizeM.x() + sizeM.y() + sizeM.z())) {
      issues.add(DesignIssue.invalid("sizeM", "Every side must be positive"));
    }
    if (!(dragCoefficient >= 0) || !Double.isFinite(dragCoefficient)) {
      issues.add(DesignIssue.invalid("dragCoefficient", "Drag coefficient must be zero or positive"));
    }
    // Cells run from 1 to 6 inclusive, so 0 and 7 are both reported.
    if (cells < 1 || cells > 6) {
      issues.add(DesignIssue.invalid("cells", "Cells per side must be 1 to 6"));
    }
    mass.check(issues, "mass", false);
    return issues;
  }

  @Override
  public Part compile() {
    DesignException.throwIfInvalid(check());
    return new BoxPart(this, sizeM, dragCoefficient, closed, cells,
        mass.resolve(t -> MassShapes.box(sizeM, t)));
  }

  public Map<String, Object> parameters() {
    return Fields.object(
        "sizeM", Fields.vector(sizeM),
        "dragCoefficient", dragCoefficient,
        "closed", closed,
        "cells", cells,
        "mass", mass.toJson());
  }

  public static PartDesign read(Fields f) {
    // Only sizeM has no fallback; a design without drag, closed or cells reads as 1.05, closed and
    // 2 cells.
    return new BoxDesign(
        f.string("name", "box"),
        f.vec("sizeM"),
        f.number("dragCoefficient", 1.05),
        f.bool("closed", true),
        f.integer("cells", 2),
        MassSpec.fromJson(f.child("mass")));
  }
}

/*
 * Describes a spherical float by radius and mass spec. check reports a bad radius and any
 * mass-spec issues, and compile hands them to DesignException.throwIfInvalid before building a
 * SpherePart. That part's mass is resolved over a sphere of radiusM, and read and parameters map
 * the design to and from Fields.
 */
package dev.mcmod.hdfv.part;

import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassShapes;
import dev.mcmod.aerocore.api.vehicle.MassSpec;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.SpherePart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A spherical float.
 *
 * <p>Its mass is resolved from a {@link MassSpec} over a sphere of the given radius.
 */
public record FloatDesign(String name, double radiusM, MassSpec mass) implements PartDesign {

  public static final String TYPE = "hdfv:float";

  public FloatDesign {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(mass, "mass");
  }

  @Override
  public String type() {
    return TYPE;
  }

  @Override
  public List<DesignIssue> check() {
    List<DesignIssue> issues = new ArrayList<>();
    // The negated comparison rejects zero, negatives and NaN, and isFinite adds positive infinity.
    if (!(radiusM > 0) || !Double.isFinite(radiusM)) {
      issues.add(DesignIssue.invalid("radiusM", "Radius must be positive"));
    }
    mass.check(issues, "mass", false);
    return issues;
  }

  @Override
  public Part compile() {
    DesignException.throwIfInvalid(check());
    return new SpherePart(this, radiusM, mass.resolve(t -> MassShapes.sphere(radiusM, t)));
  }

  public Map<String, Object> parameters() {
    return Fields.object("radiusM", radiusM, "mass", mass.toJson());
  }

  public static PartDesign read(Fields f) {
    // radiusM has no fallback, and mass is always read from the "mass" child.
    return new FloatDesign(f.string("name", "float"), f.number("radiusM"),
        MassSpec.fromJson(f.child("mass")));
  }
}

/*
 * Describes a rudder-like control surface by chord, span, maximum deflection, thickness ratio and
 * mass spec. check collects invalid values and adds an aspect-ratio range check only when none
 * were found and the root is at the body. compile reruns check and builds unit-density mass
 * properties from a thin block. It then passes the polar and the extrapolation issues to a
 * ControlSurfacePart. read fills in defaults, including solid steel when no mass entry exists.
 */
package dev.mcmod.hdfv.part;

import dev.mcmod.aerocore.api.AirfoilPolar;
import dev.mcmod.aerocore.api.Rudder;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.MassSpec;
import dev.mcmod.aerocore.api.vehicle.Material;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.part.ControlSurfacePart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A control surface: a rudder blade turning about a stock.
 *
 * <p>The blade's polar comes from {@link Rudder}. With {@code rootAtBody} the low-aspect
 * polar is used, and aspect ratios outside 1 to 3 are reported as extrapolation.
 */
public record ControlSurfaceDesign(String name, double chordM, double spanM, double maxDeflectionDeg,
    boolean rootAtBody, double thicknessRatio, MassSpec mass) implements PartDesign {

  public static final String TYPE = "hdfv:control_surface";

  public ControlSurfaceDesign {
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
    MotorDesign.positive(issues, "chordM", chordM);
    MotorDesign.positive(issues, "spanM", spanM);
    // The upper bound is Rudder's own maximum angle converted to degrees, and the negated
    // comparisons also reject NaN.
    if (!(maxDeflectionDeg > 0) || !(maxDeflectionDeg <= Math.toDegrees(Rudder.MAX_ANGLE_RADIANS))) {
      issues.add(DesignIssue.invalid("maxDeflectionDeg",
          "Maximum deflection must be in (0, 35] degrees (the model's limit)"));
    }
    if (!(thicknessRatio > 0) || !(thicknessRatio <= 0.3)) {
      issues.add(DesignIssue.invalid("thicknessRatio", "Thickness ratio must be in (0, 0.3]"));
    }
    mass.check(issues, "mass", false);
    // Gated on an empty list so spanM / chordM is taken only from values that passed the earlier
    // checks. For example, span 0.6 and chord 0.3 give 2, inside 1 to 3.
    if (issues.isEmpty() && rootAtBody) {
      DesignIssue.range(issues, "aspectRatio", spanM / chordM, 1, 3,
          "Whicker and Fehlner 1958 rudder tests");
    }
    return issues;
  }

  @Override
  public Part compile() {
    List<DesignIssue> issues = check();
    DesignException.throwIfInvalid(issues);
    double c = chordM;
    double sp = spanM;
    double t = thicknessRatio * c;
    // The volume is 0.685 of the t·c·span block. Chord 0.3, span 0.6 and ratio 0.15 give t = 0.045
    // and a volume of about 0.00555 m³.
    double volume = 0.685 * t * c * sp;
    // Mass equals volume (unit density), centred at the origin. Each moment uses the box form
    // V(a²+b²)/12 with zero products. mass.resolve receives these same unit properties whatever
    // argument it supplies.
    MassProperties unit = new MassProperties(
        volume, Vec3d.ZERO,
        volume * (sp * sp + t * t) / 12.0,
        volume * (c * c + t * t) / 12.0,
        volume * (c * c + sp * sp) / 12.0,
        0, 0, 0);
    return new ControlSurfacePart(this, chordM, spanM, maxDeflectionDeg, thicknessRatio,
        polar(), mass.resolve(th -> unit),
        issues.stream().filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION).toList());
  }

  public Map<String, Object> parameters() {
    return Fields.object(
        "chordM", chordM,
        "spanM", spanM,
        "maxDeflectionDeg", maxDeflectionDeg,
        "rootAtBody", rootAtBody,
        "thicknessRatio", thicknessRatio,
        "mass", mass.toJson());
  }

  public static PartDesign read(Fields f) {
    return new ControlSurfaceDesign(
        f.string("name", "control surface"),
        f.number("chordM"),
        f.number("spanM"),
        f.number("maxDeflectionDeg", 35),
        f.bool("rootAtBody", true),
        f.number("thicknessRatio", 0.15),
        f.has("mass") ? MassSpec.fromJson(f.child("mass")) : MassSpec.solid(Material.STEEL));
  }

  /** The low-aspect polar when the root is at the body, otherwise the free-ends polar. */
  AirfoilPolar polar() {
    return rootAtBody
        ? Rudder.lowAspectPolar(chordM, spanM)
        : Rudder.freeEndsPolar(chordM, spanM);
  }
}

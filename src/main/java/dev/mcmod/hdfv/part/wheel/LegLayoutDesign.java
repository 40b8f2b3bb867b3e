package dev.mcmod.hdfv.part.wheel;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.part.LegPart;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/// One {@link LegPart} leg, as a design: where it sits, how it steers,
/// how it folds away. This is only the leg.
public record LegLayoutDesign(
    String name,
    double lengthM,
    Side side,
    LegPart.Steer steer,
    double maxSteerDeg,
    double trailM,
    double retractTimeS,
    Retract retract
) implements EngineComponent, RecordEditor.Shown {

  public static final String TYPE = "hdfv:leg_layout";

  /// No retraction, aft.
  public LegLayoutDesign(String name, double lengthM, Side side,
                         LegPart.Steer steer, double maxSteerDeg,
                         double trailM) {
    // A zero retraction time makes the leg fixed, so the AFT fold is only a placeholder, and
    // shows() hides it.
    this(name, lengthM, side, steer, maxSteerDeg, trailM, 0.0, Retract.AFT);
  }

  public LegLayoutDesign {
    // Every reference field is checked here, so parameters() and retractAxis() can call methods on
    // the enums without a null check.
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(side, "side");
    Objects.requireNonNull(steer, "steer");
    Objects.requireNonNull(retract, "retract");
  }

  /// Whether the leg folds away at all.
  public boolean retractable() {
    // A negative time also counts as not retractable here, though check() still flags it.
    return retractTimeS > 0;
  }

  /// The stowed direction, measured from the deployed position, body
  /// frame. `INBOARD` and `OUTBOARD` follow `side`, and a centreline
  /// leg has neither, so it folds aft.
  public Vec3d retractAxis() {
    int s = side.sign;
    // A centreline leg has sign 0, so INBOARD or OUTBOARD would give a zero axis. It falls back to
    // AFT.
    var r = (s == 0 && (retract == Retract.INBOARD || retract == Retract.OUTBOARD))
        ? Retract.AFT : retract;
    return switch (r) {
      case AFT -> new Vec3d(0, 0, -1);
      case FORWARD -> new Vec3d(0, 0, 1);
      // The sign of the axis is reversed from the side: a LEFT leg (sign -1) gets +1 on X, towards
      // the centreline.
      case INBOARD -> new Vec3d(-s, 0, 0);
      case OUTBOARD -> new Vec3d(s, 0, 0);
    };
  }

  /// Which way the leg folds.
  public enum Retract {
    /// To the tail.
    AFT,
    /// To the nose.
    FORWARD,
    /// Towards the centreline.
    INBOARD,
    /// Away from the centreline.
    OUTBOARD
  }

  /// Which side the leg is on.
  public enum Side {
    LEFT(-1),
    CENTRE(0),
    RIGHT(1);

    /// +1 right, -1 left, 0 centreline.
    public final int sign;

    Side(int sign) {
      this.sign = sign;
    }
  }

  @Override
  public String type() {
    return TYPE;
  }

  @Override
  public boolean shows(String parameter) {
    return switch (parameter) {
      // The largest angle steering commands: fixed legs hide it.
      case "maxSteerDeg" -> steer != LegPart.Steer.FIXED;
      // The trail only matters for a castering leg.
      case "trailM" -> steer == LegPart.Steer.CASTERING;
      // The fold belongs only to a leg that actually folds.
      case "retract" -> retractTimeS > 0;
      default -> true;
    };
  }

  @Override
  public java.util.List<DesignIssue> check() {
    var issues = new ArrayList<DesignIssue>();
    // The negated test also flags NaN. Both ends are exclusive, so exactly 0.05 m fails.
    if (!(lengthM > 0.05 && lengthM < 6.0))
      issues.add(DesignIssue.invalid("lengthM", "The leg must be 50 mm to 6 m long"));
    // A FIXED leg may keep any angle. The samples give fixed legs 30 degrees, and it is never
    // checked.
    if (steer != LegPart.Steer.FIXED
        && !(maxSteerDeg > 0 && maxSteerDeg <= 180))
      issues.add(DesignIssue.invalid("maxSteerDeg", "The largest angle must be 0 to 180 degrees"));
    if (steer == LegPart.Steer.CASTERING
        && !(trailM > 0.005 && trailM < 1.0))
      issues.add(DesignIssue.invalid("trailM", "The trail must be 5 mm to 1 m"));
    // This range is inclusive: 0 is a valid fixed leg, and 60 s is allowed.
    if (!(retractTimeS >= 0 && retractTimeS <= 60))
      issues.add(DesignIssue.invalid("retractTimeS",
          "The retraction takes 0 (a fixed leg) to 60 s"));
    return issues;
  }

  @Override
  public double massKg() {
    return 0;
  }

  @Override
  public Map<String, Object> parameters() {
    return Fields.object(
        "lengthM", lengthM,
        "side", side.name().toLowerCase(),
        "steer", steer.name().toLowerCase(),
        "maxSteerDeg", maxSteerDeg,
        "trailM", trailM,
        "retractTimeS", retractTimeS,
        "retract", retract.name().toLowerCase());
  }

  /// Reads a leg's parameters.
  public static LegLayoutDesign read(String name, Fields f) {
    // A missing field falls back to a fixed centreline leg, 0.6 m long, that never retracts.
    return new LegLayoutDesign(name,
        f.number("lengthM", 0.6),
        EngineComponent.Rules.choice(f, "side", Side.class, Side.CENTRE),
        EngineComponent.Rules.choice(f, "steer", LegPart.Steer.class, LegPart.Steer.FIXED),
        f.number("maxSteerDeg", 30.0),
        f.number("trailM", 0.05),
        f.number("retractTimeS", 0.0),
        EngineComponent.Rules.choice(f, "retract", Retract.class, Retract.AFT));
  }
}

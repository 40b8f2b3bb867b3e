package dev.mcmod.hdfv.part.wheel;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartAfter;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;
import dev.mcmod.aerocore.api.vehicle.part.AxlePart;

import java.util.List;

/// A steering axle with the steering scaled by forward speed.
///
/// Below the crossover speed the schedule hands the axle the `low`
/// ratio, above it the `high` one, blended linearly over six m/s
/// centred on the crossover. Everything else is passed to the axle inside.
public final class SteerSchedule implements Part {


  private final PartDesign design;
  private final AxlePart inner;
  private final double low;
  private final double high;
  private final double crossoverMps;

  /// The width of the speed band over which the ratio is blended, m/s.
  public static final double BLEND_MPS = 6.0;

  public SteerSchedule(PartDesign design, AxlePart inner,
                       double low, double high, double crossoverMps) {
    this.design = design;
    this.inner = inner;
    this.low = low;
    this.high = high;
    this.crossoverMps = crossoverMps;
  }

  /// The axle inside.
  public AxlePart inner() {
    return inner;
  }

  /// The axle inside a part, if there is one.
  public static AxlePart axleOf(dev.mcmod.aerocore.api.vehicle.Part p) {
    // The result is null when the part is neither an AxlePart nor a SteerSchedule, so callers must
    // check for it.
    return p instanceof AxlePart a ? a
        : p instanceof SteerSchedule s ? s.inner : null;
  }

  /// The multiplier on the steering input, at forward speed `v`.
  public double ratio(double v) {
    // A zero, negative or NaN crossover turns the schedule off, and the ratio then always stays at
    // low.
    if (!(crossoverMps > 0)) return low;
    // Worked example: with a 20 m/s crossover the band is 17 to 23 m/s, so at 20 m/s t = 0.5 and
    // the ratio is halfway between low and high.
    double t = Math.clamp((v - (crossoverMps - BLEND_MPS / 2)) / BLEND_MPS, 0, 1);
    return low + t * (high - low);
  }

  private void steer(PartStep step) {
    // The speed is taken as a magnitude along body X, so reversing uses the same ratio as driving
    // forward.
    double v = Math.abs(step.state().velocity().dot(step.axis(Vec3d.X)));
    // The result is clamped so that a ratio above 1 cannot command past full lock.
    step.override("steer", Math.clamp(step.input("steer", 0.0) * ratio(v), -1, 1));
  }

  @Override
  public PartDesign design() {
    return design;
  }

  @Override
  public MassProperties mass() {
    return inner.mass();
  }

  @Override
  public List<CollisionSphere> collision() {
    return inner.collision();
  }

  @Override
  public List<DesignIssue> issues() {
    return inner.issues();
  }

  @Override
  public List<Rotor> rotors() {
    return inner.rotors();
  }

  @Override
  public List<Link> links() {
    return inner.links();
  }

  @Override
  public List<String> inputs() {
    return inner.inputs();
  }

  @Override
  public int internalStates() {
    return inner.internalStates();
  }

  @Override
  public double[] initialInternals() {
    return inner.initialInternals();
  }

  @Override
  public int shownValues() {
    return inner.shownValues();
  }

  public boolean probes() {
    return inner.probes();
  }

  public void probe(PartStep step) {
    // The override must come first, or the inner axle would probe with the unscaled steering
    // input.
    steer(step);
    inner.probe(step);
  }

  @Override
  public void loads(PartStep step) {
    // Same order as in probe(): scale first, then the inner axle reads "steer".
    steer(step);
    inner.loads(step);
  }

  @Override
  public void after(PartAfter step) {
    inner.after(step);
  }

  @Override
  public void warmUp() {
    inner.warmUp();
  }
}

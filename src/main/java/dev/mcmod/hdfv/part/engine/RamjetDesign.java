package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.AppliedForce;
import dev.mcmod.aerocore.api.Atmosphere;
import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.InertiaTensor;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.Ramjet;
import dev.mcmod.aerocore.api.engine.Turbojet;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.Json;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A ramjet that can be flown.
 *
 * <p>No compressor and no turbine: a supersonic inlet, a combustor, a nozzle and a fuel control.
 */
public record RamjetDesign(
    String name,
    SupersonicInletDesign inlet,
    RamCombustorDesign combustor,
    JetNozzleDesign nozzle,
    RamControlDesign control)
    implements PartDesign {

  public static final String TYPE = "hdfv:ramjet";

  /** Below this flight Mach number the engine gives no point at all. */
  static final double DEAD_MACH = 0.3;

  /**
   * Time constant of the first-order lag the combustor temperature follows toward its schedule.
   */
  static final double FUEL_LAG = 0.2;

  /** The combustor's rise over the ram air at zero throttle. */
  static final double IDLE_RISE = 300.0;

  public RamjetDesign {
    Objects.requireNonNull(name, "name");
    // The message names no component, so a null here does not say which one was missing.
    for (Object component : new Object[]{inlet, combustor, nozzle, control}) {
      Objects.requireNonNull(component, "component");
    }
  }

  @Override
  public String type() {
    return TYPE;
  }

  public Set<String> acceptedFluids() {
    return control.acceptedFluids();
  }

  public Map<String, EngineComponent> components() {
    // Insertion order fixes the order of issues and parameters. The keys are the prefixes that
    // check() puts on component issues.
    Map<String, EngineComponent> m = new LinkedHashMap<>();
    m.put("inlet", inlet);
    m.put("combustor", combustor);
    m.put("nozzle", nozzle);
    m.put("control", control);
    return m;
  }

  // --- The cycle ------------------------------------------------------------------------------

  public Ramjet.Design cycle() {
    // The combustor area is derived from the capture area. A convergent-only nozzle is passed an
    // exit area ratio of 1.
    return new Ramjet.Design(
        inlet.design(),
        inlet.captureAreaM2(),
        combustor.areaRatio() * inlet.captureAreaM2(),
        combustor.flameholderLoss(),
        combustor.efficiency(),
        combustor.maxTemperatureK(),
        nozzle.pressureRetention(),
        nozzle.convergentDivergent(),
        nozzle.convergentDivergent() ? nozzle.exitAreaRatio() : 1.0,
        control.supercriticalMargin(),
        control.fuelModel());
  }

  // --- The flight -----------------------------------------------------------------------------

  /** The flight the engine is sized at: the control's design Mach number and altitude. */
  public Turbojet.Flight designFlight() {
    return flight(control.designMach(), control.designAltitudeM());
  }

  public static Turbojet.Flight flight(double mach, double altitudeM) {
    Atmosphere.Sample a = Atmosphere.atAltitude(altitudeM, Vec3d.ZERO);
    // The flight speed is the Mach number times the local speed of sound at that altitude.
    return new Turbojet.Flight(a.temperatureKelvin(), a.pressurePa(), mach * a.fluid().speedOfSoundMps());
  }

  public Ramjet.Sizing sizing() {
    return Ramjet.size(cycle(), designFlight(), control.designTemperatureK());
  }

  /** Internal slot: whether the engine is lit. */
  public static final int STATE_LIT = 0;

  /** Internal slot: the slewed combustor temperature. */
  public static final int STATE_TEMPERATURE = 1;

  /** Shown value: the combustor's temperature rise as a fraction of its largest, 0 to 1. */
  public static final int SHOWN_FLAME = 0;

  /** The design's sizing, cached by its JSON. */
  public Ramjet.Sizing model() {
    // Designs with equal JSON share one sizing. On a synchronized map, computeIfAbsent holds the
    // map's lock while sizing() runs. If sizing() throws, nothing is cached.
    return MODELS.computeIfAbsent(Json.write(toJson()), k -> sizing());
  }

  /** Sizings of the designs in use, least recently used dropped beyond 32. */
  private static final Map<String, Ramjet.Sizing> MODELS =
      Collections.synchronizedMap(new LinkedHashMap<String, Ramjet.Sizing>(8, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<String, Ramjet.Sizing> eldest) {
          return size() > 32;
        }
      });

  /**
   * The engine's point at this flight and combustor temperature, or null below
   * {@link #DEAD_MACH} or where the cycle has no solution.
   */
  public static Ramjet.Point point(Ramjet.Sizing s, Turbojet.Flight flight, double temperatureK) {
    // Callers treat null as no point: no fuel flow and no thrust.
    if (flight.mach() < DEAD_MACH) {
      return null;
    }
    try {
      return Ramjet.at(s, flight, temperatureK);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * The combustor temperature the schedule asks for at this throttle: from {@link #IDLE_RISE}
   * over the ram air, capped at the combustor's largest, up to that largest.
   */
  public double scheduledTemperature(Turbojet.Flight flight, double throttle) {
    double tt0 = flight.totalTemperature();
    // For example, with 500 K ram air, a 2100 K largest and throttle 0.5, the low end is 800 K and
    // the result is 800 + 0.5 × 1300 = 1450 K. If the ram air is within 300 K of the largest,
    // throttle has no effect.
    double low = Math.min(tt0 + IDLE_RISE, combustor.maxTemperatureK());
    return low + Math.clamp(throttle, 0.0, 1.0) * (combustor.maxTemperatureK() - low);
  }

  // --- The shape ------------------------------------------------------------------------------

  /** Inlet, combustor and tailpipe end to end. */
  public double length() {
    return inlet.lengthM() + combustor.lengthM() + nozzle.tailpipeLengthM();
  }

  public double diameter() {
    // The outer diameter is 10% over the combustor's: about 1.11 m for a 1.01 m combustor.
    return 1.1 * Math.sqrt(4.0 * combustor.areaRatio() * inlet.captureAreaM2() / Math.PI);
  }

  // --- Validity -------------------------------------------------------------------------------

  @Override
  public List<DesignIssue> check() {
    List<DesignIssue> issues = new ArrayList<>();
    for (Map.Entry<String, EngineComponent> e : components().entrySet()) {
      for (DesignIssue i : e.getValue().check()) {
        issues.add(i.under(e.getKey()));
      }
    }
    // Cross-checks and sizing run only when every component is valid on its own.
    if (issues.stream().anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID)) {
      return issues;
    }

    if (control.designTemperatureK() > combustor.maxTemperatureK()) {
      issues.add(
          DesignIssue.invalid(
              "control.designTemperatureK",
              "The design point runs the combustor above its largest temperature"));
    }

    // The walls against their service temperatures at the design flight: the inlet skin takes
    // the ram air, the liner and the nozzle the film-cooled liner temperature.
    double ram = designFlight().totalTemperature();
    if (ram > inlet.material().serviceTemperatureK()) {
      issues.add(
          DesignIssue.invalid(
              "inlet.material",
              "The inlet's skin cannot take the " + Math.round(ram) + " K ram air at the design point"));
    }
    // The liner is checked at the combustor's largest temperature, not at the design temperature.
    double liner = combustor.linerTemperature(combustor.maxTemperatureK(), ram);
    if (liner > combustor.material().serviceTemperatureK()) {
      issues.add(
          DesignIssue.invalid(
              "combustor.material",
              "The film-cooled liner would run at " + Math.round(liner)
                  + " K, above its material's service temperature"));
    }
    if (liner > nozzle.material().serviceTemperatureK()) {
      issues.add(
          DesignIssue.invalid(
              "nozzle.material",
              "The nozzle would run at " + Math.round(liner) + " K, above its material's service temperature"));
    }
    // Sizing is attempted only once the walls pass.
    if (issues.stream().anyMatch(i -> i.kind() == DesignIssue.Kind.INVALID)) {
      return issues;
    }

    // Whether the cycle can be sized at the design point at all.
    try {
      // This runs only to find out whether the cycle throws. Its message becomes the issue.
      sizing();
    } catch (IllegalArgumentException e) {
      issues.add(DesignIssue.invalid("cycle", e.getMessage()));
    }
    return issues;
  }

  public double totalMassKg() {
    // This sizes the cycle again instead of using the cache, and it throws where the cycle has no
    // solution. compile() calls it only after check() has passed.
    Ramjet.Sizing s = sizing();
    return inlet.massKg()
        + combustor.massFor(inlet.captureAreaM2())
        + nozzle.massFor(s.throatAreaM2())
        + control.massFor(s.point().airflowKgPerS());
  }

  public Map<String, Object> parameters() {
    Map<String, Object> m = new LinkedHashMap<>();
    for (Map.Entry<String, EngineComponent> e : components().entrySet()) {
      m.put(e.getKey(), e.getValue().toJson());
    }
    return m;
  }

  public static PartDesign read(Fields f) {
    return new RamjetDesign(
        f.string("name", "ramjet"),
        TurbofanDesign.component(f, "inlet", SupersonicInletDesign::read),
        TurbofanDesign.component(f, "combustor", RamCombustorDesign::read),
        TurbofanDesign.component(f, "nozzle", JetNozzleDesign::read),
        TurbofanDesign.component(f, "control", RamControlDesign::read));
  }

  @Override
  public Part compile() {
    List<DesignIssue> issues = check();
    DesignException.throwIfInvalid(issues);
    // Invalid issues have already thrown, so only extrapolation warnings are kept.
    return new Compiled(this, issues.stream().filter(i -> i.kind() == DesignIssue.Kind.EXTRAPOLATION).toList());
  }

  private static final class Compiled implements Part {
    private final RamjetDesign design;
    private final List<DesignIssue> issues;
    private final MassProperties mass;
    private final double halfLength;

    private volatile Ramjet.Sizing model;

    Compiled(RamjetDesign design, List<DesignIssue> issues) {
      this.design = design;
      this.issues = issues;
      double m = design.totalMassKg();
      double length = design.length();
      double d = design.diameter();
      // The inertia is that of a solid box, length by diameter by diameter, centred on the part.
      this.mass = MassProperties.of(m, Vec3d.ZERO, InertiaTensor.box(m, new Vec3d(length, d, d)));
      this.halfLength = length / 2.0;
    }

    @Override
    public PartDesign design() {
      return design;
    }

    @Override
    public MassProperties mass() {
      return mass;
    }

    @Override
    public List<CollisionSphere> collision() {
      return List.of();
    }

    @Override
    public List<DesignIssue> issues() {
      return issues;
    }

    @Override
    public List<String> inputs() {
      return List.of("throttle", "ignition");
    }

    @Override
    public int internalStates() {
      // This must match the slots STATE_LIT and STATE_TEMPERATURE.
      return 2;
    }

    @Override
    public int shownValues() {
      // Slot SHOWN_FLAME is 0, and Exhaust.show writes from slot 1 onward.
      return 4;
    }

    @Override
    public void warmUp() {
      model();
    }

    Ramjet.Sizing model() {
      // Double-checked locking on the volatile field: each compiled part fetches the sizing from
      // the cache once.
      Ramjet.Sizing m = model;
      if (m == null) {
        synchronized (this) {
          if (model == null) {
            model = design.model();
          }
          m = model;
        }
      }
      return m;
    }

    @Override
    public void loads(PartStep step) {
      Ramjet.Sizing s = model();
      RamControlDesign c = design.control();
      double dt = step.dt();

      // Air is sampled at the front face, half a length forward. Thrust is applied at the aft
      // face.
      final var air = JetRuntime.air(step, new Vec3d(halfLength, 0, 0));
      Turbojet.Flight flight = air.flight();
      double mach = flight.mach();
      double tt0 = flight.totalTemperature();

      double throttle = Math.clamp(step.input("throttle", 0.0), 0.0, 1.0);
      // With no ignition input the engine counts as switched on. With no throttle input it counts
      // as closed.
      double ignition = step.input("ignition", 1.0);
      boolean lit = step.internal(STATE_LIT) > 0.5;

      // It burns only with ignition on, fed, not drowned and throttled up, and only at or above
      // light-off Mach; once lit it stays lit down to 90% of that.
      boolean can = ignition >= 0.5 && JetRuntime.fed(step) && !air.drowned() && throttle > 0.0;
      // This gives hysteresis: with light-off at Mach 1.2 it lights at 1.2 and stays lit down to
      // 1.08.
      lit = can && mach >= c.lightMach() * (lit ? 0.9 : 1.0);

      // Slew the combustor temperature toward the scheduled one, never below the ram air.
      double t = Math.max(tt0, step.internal(STATE_TEMPERATURE));
      double target = lit ? design.scheduledTemperature(flight, throttle) : tt0;
      // Capping the step fraction at 1 makes a step longer than FUEL_LAG land on the target
      // instead of overshooting it. For example, dt 0.05 closes 25% of the gap.
      t += (target - t) * Math.min(1.0, dt / FUEL_LAG);

      // The point at the temperature actually burnt rather than the one asked for.
      Ramjet.Point p = point(s, flight, lit ? t : tt0);
      if (lit) {
        // A schedule with no point or one below the lean limit blows the flame out.
        Ramjet.Point aim = point(s, flight, target);
        if (aim == null || aim.equivalenceRatio() < c.leanLimit()) {
          lit = false;
          t = tt0;
          p = point(s, flight, tt0);
        }
      }
      double fuel = lit && p != null ? p.fuelKgPerS() : 0.0;
      JetRuntime.burn(step, c.acceptedFluids(), ignition, fuel);

      // Thrust, out the aft face of the engine.
      double thrust = !air.drowned() && p != null ? p.thrustN() : 0.0;
      step.force(
          new AppliedForce(
              AppliedForce.Kind.THRUST, step.offset(new Vec3d(-halfLength, 0, 0)),
              step.axis(Vec3d.X).scale(thrust)));

      step.setInternal(STATE_LIT, lit ? 1.0 : 0.0);
      // When unlit, the ram air is stored, so a relight slews up from there.
      step.setInternal(STATE_TEMPERATURE, lit ? t : tt0);
      step.show(SHOWN_FLAME, lit
          ? Math.clamp((t - tt0) / Math.max(design.combustor().maxTemperatureK() - tt0, 1.0), 0.0, 1.0) : 0.0);
      Exhaust.show(step, 1, lit && p != null && !air.drowned(), p == null ? 0.0 : p.tt4(),
          p == null ? 0.0 : Exhaust.machFromSpeed(p.exitSpeedMps(), p.tt4()), 1.0);

      step.diagnostic("thrustN", thrust);
      step.diagnostic("fuelKgPerS", fuel);
      step.diagnostic("mach", mach);
      step.diagnostic("combustorK", p == null ? tt0 : p.tt4());
      step.diagnostic("airflowKgPerS", p == null ? 0.0 : p.airflowKgPerS());
      step.diagnostic("recovery", p == null ? 0.0 : p.recovery());
      step.diagnostic("equivalenceRatio", p == null ? 0.0 : p.equivalenceRatio());
      step.diagnostic("spillageDragN", p == null ? 0.0 : p.spillageDragN());
      // -1 marks that there is no point.
      step.diagnostic("inletMode", p == null ? -1.0 : p.mode().ordinal());
      step.diagnostic("lit", lit ? 1.0 : 0.0);
    }
  }
}

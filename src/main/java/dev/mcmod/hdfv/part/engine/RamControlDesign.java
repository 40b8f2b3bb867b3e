/*
 * Holds the ramjet's fuel control settings as an immutable record and checks them. The fuel name
 * picks both the fluids the fuel system accepts and the fuel model the cycle uses. check() reports
 * each out-of-range field, and massFor estimates the fuel system's mass from airflow when none was
 * given. read and parameters map the fields under matching keys.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.engine.Fuel;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.fluid.FuelGrades;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The ramjet's fuel control: the fuel, the design point the engine is sized at, and the limits
 * of its flame.
 */
public record RamControlDesign(
    String name,
    String fuel,
    double designMach,
    double designAltitudeM,
    double designTemperatureK,
    double supercriticalMargin,
    double leanLimit,
    double lightMach,
    double massGivenKg)
    implements EngineComponent {

  public static final String TYPE = "hdfv:ram_control";

  /**
   * The fuels check() accepts; model() has a case for each, and matching is exact and
   * case-sensitive.
   */
  public static final List<String> FUELS = List.of("kerosene", "gasoline", "propane", "methanol", "hydrogen");

  public RamControlDesign {
    // Only references are checked; an unknown fuel name is reported by check() rather than
    // rejected here.
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(fuel, "fuel");
  }

  @Override
  public String type() {
    return TYPE;
  }

  /**
   * The fluids the fuel system takes: hydrogen in either form, otherwise the turbine grades of
   * the fuel.
   */
  public Set<String> acceptedFluids() {
    return accepted(fuel);
  }

  static Set<String> accepted(String fuel) {
    // Any fuel other than hydrogen, including an unknown name, is handed to FuelGrades.forTurbine
    // as it stands.
    return fuel.equals("hydrogen") ? Set.of("liquid_hydrogen", "hydrogen") : FuelGrades.forTurbine(fuel);
  }

  public Fuel fuelModel() {
    return model(fuel);
  }

  static Fuel model(String fuel) {
    return switch (fuel) {
      case "kerosene" -> Fuel.KEROSENE;
      case "gasoline" -> Fuel.gasoline(95.0, 85.0);
      case "methanol" -> Fuel.METHANOL;
      case "propane" -> Fuel.PROPANE;
      case "hydrogen" -> Fuel.HYDROGEN;
      // Each name in FUELS has a case above, so a fuel that passed check() always resolves here.
      default -> throw new IllegalArgumentException("Unknown fuel " + fuel);
    };
  }

  @Override
  public List<DesignIssue> check() {
    List<DesignIssue> issues = new ArrayList<>();
    if (!FUELS.contains(fuel)) {
      issues.add(DesignIssue.invalid("fuel", "Fuel must be kerosene, gasoline, propane, methanol or hydrogen"));
    }
    // As with the other ranges, a NaN fails the test and is reported invalid; only a valid Mach
    // number is then compared with the 1.8 to 4.5 band.
    if (!(designMach > 1.0 && designMach <= 8.0)) {
      issues.add(DesignIssue.invalid("designMach", "A ramjet is designed for Mach 1 to 8"));
    } else {
      DesignIssue.range(issues, "designMach", designMach, 1.8, 4.5, "ramjets in service (BOMARC, Bloodhound, Meteor)");
    }
    if (!(designAltitudeM >= 0.0 && designAltitudeM <= 32000.0)) {
      issues.add(DesignIssue.invalid("designAltitudeM", "The design altitude is 0 to 32 km"));
    }
    if (!(designTemperatureK > 800.0 && designTemperatureK < 2800.0)) {
      issues.add(DesignIssue.invalid("designTemperatureK", "The combustor runs at 800 to 2800 K"));
    }
    if (!(supercriticalMargin >= 1.0 && supercriticalMargin <= 1.5)) {
      issues.add(DesignIssue.invalid("supercriticalMargin", "The margin is 1 to 1.5"));
    }
    if (!(leanLimit > 0.0 && leanLimit < 1.0)) {
      issues.add(DesignIssue.invalid("leanLimit", "The lean limit is an equivalence ratio in (0, 1)"));
    } else {
      DesignIssue.range(issues, "leanLimit", leanLimit, 0.25, 0.5, "V-gutter flameholders' lean blowout");
    }
    // Compared with designMach even when that is itself invalid; a NaN design Mach makes this test
    // fail as well.
    if (!(lightMach >= 0.0 && lightMach < designMach)) {
      issues.add(DesignIssue.invalid("lightMach", "It must light below its design Mach number"));
    }
    Rules.mass(issues, massGivenKg);
    return issues;
  }

  /** The fuel system's mass, estimated from the airflow unless one was given. */
  public double massFor(double airflowKgPerS) {
    // With no given mass, 2 kg plus 0.5 kg per kg/s of airflow: 20 kg/s gives 2 + 10 = 12 kg.
    return Double.isNaN(massGivenKg) ? 2.0 + 0.5 * airflowKgPerS : massGivenKg;
  }

  @Override
  public double massKg() {
    return Double.isNaN(massGivenKg) ? 0.0 : massGivenKg;
  }

  @Override
  public Map<String, Object> parameters() {
    return Fields.object(
        "fuel", fuel,
        "designMach", designMach,
        "designAltitudeM", designAltitudeM,
        "designTemperatureK", designTemperatureK,
        "supercriticalMargin", supercriticalMargin,
        "leanLimit", leanLimit,
        "lightMach", lightMach,
        "massKg", Rules.mass(massGivenKg));
  }

  static RamControlDesign read(String name, Fields f) {
    // The defaults fit together: light-off Mach 1.2 sits below design Mach 2.5, and the 2000 K
    // design temperature lies inside the 800 to 2800 K range.
    return new RamControlDesign(
        name,
        f.string("fuel", "kerosene"),
        f.number("designMach", 2.5),
        f.number("designAltitudeM", 15000.0),
        f.number("designTemperatureK", 2000.0),
        f.number("supercriticalMargin", 1.05),
        f.number("leanLimit", 0.35),
        f.number("lightMach", 1.2),
        Rules.massOr(f));
  }
}

/*
 * Describes a ramjet combustor as an immutable record: its area ratio, flameholder loss,
 * efficiency, temperature limit, length, wall material and an optional given mass. check()
 * collects design issues field by field. massFor estimates the mass from the capture area when no
 * mass was given. read and parameters map the fields to and from the design's field set under the
 * same keys.
 */
package dev.mcmod.hdfv.part.engine;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A bare-tube combustor with V-gutter flameholders.
 */
public record RamCombustorDesign(
    String name,
    double areaRatio,
    double flameholderLoss,
    double efficiency,
    double maxTemperatureK,
    double lengthM,
    EngineMaterial material,
    double massGivenKg)
    implements EngineComponent {

  public static final String TYPE = "hdfv:ram_combustor";

  /**
   * Only the references are checked here; numeric values are accepted as they are and left for
   * check() to judge.
   */
  public RamCombustorDesign {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(material, "material");
  }

  @Override
  public String type() {
    return TYPE;
  }

  /**
   * The film-cooled liner's temperature: the ram air plus 30% of the combustor's rise over it.
   */
  public double linerTemperature(double combustorK, double ramAirK) {
    // With a 2100 K combustor and 600 K ram air, the liner runs at 600 + 0.3 × 1500 = 1050 K.
    return ramAirK + 0.3 * (combustorK - ramAirK);
  }

  @Override
  public List<DesignIssue> check() {
    List<DesignIssue> issues = new ArrayList<>();
    // Written as a negated range so that NaN, which fails every comparison, is reported as invalid
    // too; only values that pass go on to the narrower band check.
    if (!(areaRatio > 0.5 && areaRatio <= 4.0)) {
      issues.add(DesignIssue.invalid("areaRatio", "The combustor is 0.5 to 4 times the capture area"));
    } else {
      DesignIssue.range(issues, "areaRatio", areaRatio, 1.2, 2.5, "ramjet combustors");
    }
    if (!(flameholderLoss >= 0.0 && flameholderLoss <= 5.0)) {
      issues.add(DesignIssue.invalid("flameholderLoss", "The flameholders lose 0 to 5 dynamic heads"));
    } else {
      DesignIssue.range(issues, "flameholderLoss", flameholderLoss, 0.5, 2.5, "V-gutter flameholders");
    }
    if (!(efficiency > 0.0 && efficiency <= 1.0)) {
      issues.add(DesignIssue.invalid("efficiency", "Efficiency must be in (0, 1]"));
    } else {
      DesignIssue.range(issues, "efficiency", efficiency, 0.85, 0.98, "ramjet burners");
    }
    if (!(maxTemperatureK > 800.0 && maxTemperatureK < 2800.0)) {
      issues.add(DesignIssue.invalid("maxTemperatureK", "The combustor runs at 800 to 2800 K"));
    }
    Rules.positive(issues, "lengthM", lengthM);
    material.check(issues, "material");
    Rules.mass(issues, massGivenKg);
    return issues;
  }

  public double massFor(double captureAreaM2) {
    // NaN marks a mass that was not given.
    if (!Double.isNaN(massGivenKg)) {
      return massGivenKg;
    }
    // Diameter of a circle whose area is areaRatio times the capture area, e.g. 1.6 × 0.1 m² gives
    // about 0.45 m.
    double diameter = Math.sqrt(4.0 * areaRatio * captureAreaM2 / Math.PI);
    return 2.2 * Math.PI * diameter * lengthM * Rules.shell(diameter) * material.densityKgPerM3();
  }

  @Override
  public double massKg() {
    // Without a given mass this reports 0; the estimate needs the capture area and comes only from
    // massFor.
    return Double.isNaN(massGivenKg) ? 0.0 : massGivenKg;
  }

  @Override
  public Map<String, Object> parameters() {
    return Fields.object(
        "areaRatio", areaRatio,
        "flameholderLoss", flameholderLoss,
        "efficiency", efficiency,
        "maxTemperatureK", maxTemperatureK,
        "lengthM", lengthM,
        "material", material.toJson(),
        "massKg", Rules.mass(massGivenKg));
  }

  static RamCombustorDesign read(String name, Fields f) {
    return new RamCombustorDesign(
        name,
        f.number("areaRatio", 1.6),
        f.number("flameholderLoss", 1.5),
        f.number("efficiency", 0.92),
        f.number("maxTemperatureK", 2100.0),
        f.number("lengthM", 1.5),
        Rules.material(f, "material", EngineMaterial.HASTELLOY_X),
        Rules.massOr(f));
  }
}

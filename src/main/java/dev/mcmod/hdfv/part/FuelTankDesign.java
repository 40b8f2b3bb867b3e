package dev.mcmod.hdfv.part;

import dev.mcmod.aerocore.api.CollisionSphere;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.storage.Insulation;
import dev.mcmod.aerocore.api.storage.PressureVessel;
import dev.mcmod.aerocore.api.vehicle.DesignException;
import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.aerocore.api.vehicle.MassProperties;
import dev.mcmod.aerocore.api.vehicle.MassShapes;
import dev.mcmod.aerocore.api.vehicle.Part;
import dev.mcmod.aerocore.api.vehicle.PartDesign;
import dev.mcmod.aerocore.api.vehicle.PartStep;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.fluid.FuelGrades;
import dev.mcmod.hdfv.fluid.HdfvFluids;
import dev.mcmod.hdfv.fluid.HydrogenStorage;
import dev.mcmod.hdfv.part.engine.EngineComponent;
import dev.mcmod.hdfv.part.engine.EngineMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A tank of fuel or of hydrogen.
 *
 * <p>Mass and {@link Part.Tank capacity} are computed from the geometry; the {@link Kind}
 * selects how.
 *
 * <ul>
 *   <li><b>Ordinary</b> — a single-walled box.</li>
 *   <li><b>Cryogenic</b> — a double wall around insulation; a cryogenic fuel boils off.</li>
 *   <li><b>High-pressure</b> — a capped cylinder whose wall, {@link #cylinderWallM()}, is
 *       sized from the working pressure and safety factor in the vessel's material.</li>
 * </ul>
 */
public record FuelTankDesign(String name, double lengthM, double widthM, double heightM, double wallM,
    EngineMaterial material, String fuel, double fill, Kind kind, Insulation insulation,
    double insulationM, double pressurePa, double safetyFactor) implements PartDesign, RecordEditor.Shown {

  public static final String TYPE = "hdfv:fuel_tank";

  /**
   * The kind decides which fields are shown, which wall rules apply, and how capacity and mass are
   * computed.
   */
  public enum Kind { ORDINARY, CRYOGENIC, HIGH_PRESSURE }

  public FuelTankDesign {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(material, "material");
    Objects.requireNonNull(fuel, "fuel");
    Objects.requireNonNull(kind, "kind");
    Objects.requireNonNull(insulation, "insulation");
  }

  /** An ordinary tank with default insulation and pressure settings. */
  public FuelTankDesign(String name, double lengthM, double widthM, double heightM, double wallM,
      EngineMaterial material, String fuel, double fill) {
    // These insulation and pressure values are carried but hidden and unused for an ordinary tank.
    this(name, lengthM, widthM, heightM, wallM, material, fuel, fill, Kind.ORDINARY,
        Insulation.VACUUM_MLI, 0.03, 70e6, 2.25);
  }

  /** The car tank: a steel box, full. */
  public static FuelTankDesign car(String fuel) {
    return new FuelTankDesign("fuel tank", 0.6, 0.4, 0.25, 0.0015, EngineMaterial.STEEL_1045,
        fuel, 1.0);
  }

  /** A 70 MPa hydrogen cylinder: 890 mm long, 380 mm wide, full. */
  public static FuelTankDesign hydrogenCylinder() {
    // wallM is hidden for this kind, because the wall comes from cylinderWallM.
    return new FuelTankDesign("hydrogen cylinder", 0.89, 0.38, 0.38, 0.002,
        EngineMaterial.CFRP, "hydrogen", 1.0, Kind.HIGH_PRESSURE, Insulation.NONE, 0.0, 70e6, 2.25);
  }

  /** A cryogenic tank for stored liquid hydrogen, full. */
  public static FuelTankDesign liquidHydrogenTank() {
    return new FuelTankDesign("liquid hydrogen tank", 1.0, 0.5, 0.5, 0.002,
        EngineMaterial.STAINLESS_321, "liquid_hydrogen", 1.0, Kind.CRYOGENIC,
        Insulation.VACUUM_MLI, 0.03, 70e6, 2.25);
  }

  /** Usable fraction of the inner volume. */
  public static final double USABLE = 0.97;
  /** Factor on a composite's yield strength when sizing the cylinder wall. */
  static final double FIBRE = 70.0 / 21.0;
  /** Liner and outer layer of a composite vessel: thicknesses and densities. */
  static final double LINER_M = 0.005;
  /**
   * LINER_M + OUTER_M = 0.007 m is the radius lost in capacityM3. LINER_M * LINER_KG_PER_M3 +
   * OUTER_M * OUTER_KG_PER_M3 = 4.75 + 3.8 = 8.55 kg/m^2 is the areal mass added in massKg. Those
   * literals repeat these values, so keep them in step.
   */
  static final double OUTER_M = 0.002;
  static final double LINER_KG_PER_M3 = 950.0;
  static final double OUTER_KG_PER_M3 = 1_900.0;
  /** Fixed mass of the bosses and valve assembly. */
  static final double FITTINGS_KG = 4.0;

  @Override
  public String type() {
    return TYPE;
  }

  @Override
  public boolean shows(String parameter) {
    return switch (parameter) {
      case "insulation", "insulationM" -> kind == Kind.CRYOGENIC;
      case "pressurePa", "safetyFactor" -> kind == Kind.HIGH_PRESSURE;
      // A high-pressure tank's wall is computed, so wallM is shown only for the box kinds.
      case "wallM" -> kind != Kind.HIGH_PRESSURE;
      default -> true;
    };
  }

  /** Half the narrower of width and height. */
  double radiusM() {
    return Math.min(widthM, heightM) / 2.0;
  }

  /**
   * The wall a high-pressure tank needs to hold its burst pressure (safety factor times
   * working pressure) in the vessel's own material.
   */
  public double cylinderWallM() {
    // With the defaults, burst = 2.25 * 70e6 = 157.5e6 Pa.
    double burst = safetyFactor * pressurePa;
    double r = radiusM();
    return composite()
        ? PressureVessel.compositeCylinderWallM(burst, r, FIBRE * material.yieldPa())
        : PressureVessel.metalCylinderWallM(burst, r, material.yieldPa());
  }

  private boolean composite() {
    // Only these two material names take the composite formula. Every other material is treated as
    // metal.
    return material.name().equals("cfrp") || material.name().equals("gfrp");
  }

  /** The inner lengths the walls leave. */
  private double[] inside() {
    double t = switch (kind) {
      case ORDINARY -> wallM;
      // Per side: outer wall, insulation, inner wall.
      case CRYOGENIC -> 2.0 * wallM + insulationM;
      case HIGH_PRESSURE -> 0; // the shell is the wall
    };
    return new double[] {lengthM - 2.0 * t, widthM - 2.0 * t, heightM - 2.0 * t};
  }

  /** Usable inside volume: a capped cylinder for high-pressure tanks, the inner box otherwise. */
  public double capacityM3() {
    if (kind == Kind.HIGH_PRESSURE) {
      // composites also lose the liner and outer layer
      double r = radiusM() - cylinderWallM() - (composite() ? 0.007 : 0);
      // Both ends lose the same radial thickness. The caps are hemispheres, so the straight part
      // is barrel - 2r. For length 0.89 m and inner r 0.17 m: barrel 0.85 m, and capacity = 0.97 *
      // (π * 0.0289 * 0.51 + 4/3 * π * 0.004913) ≈ 0.0649 m^3.
      double barrel = lengthM - 2.0 * (radiusM() - r);
      // Zero when the wall eats the whole radius or the barrel is shorter than a sphere.
      return !(r > 0) || barrel < 2.0 * r
          ? 0
          : USABLE * (Math.PI * r * r * (barrel - 2.0 * r) + 4.0 / 3.0 * Math.PI * r * r * r);
    }
    double[] in = inside();
    // Negative inner lengths clamp to zero rather than giving a negative volume.
    return USABLE * Math.max(0, in[0]) * Math.max(0, in[1]) * Math.max(0, in[2]);
  }

  /** The tank's own mass: what its walls and insulation weigh, not what they hold. */
  public double massKg() {
    return switch (kind) {
      // Size order is length, height, width. compile builds the same order, and the two must
      // agree.
      case ORDINARY -> MassShapes.box(new Vec3d(lengthM, heightM, widthM), wallM)
          .scaled(material.densityKgPerM3()).massKg();
      case HIGH_PRESSURE -> {
        // Composites add liner and outer layer per unit area.
        double r = radiusM();
        // Uses the outer radius: a cylinder side plus two hemispherical caps.
        double area = 2 * Math.PI * r * Math.max(0, lengthM - 2.0 * r) + 4 * Math.PI * r * r;
        yield area * (cylinderWallM() * material.densityKgPerM3()
            + (composite() ? 8.55 : 0)) + FITTINGS_KG;
      }
      case CRYOGENIC -> {
        double t = wallM + insulationM;
        double outer = MassShapes.box(new Vec3d(lengthM, heightM, widthM), wallM)
            .scaled(material.densityKgPerM3()).massKg();
        double inner = MassShapes.box(
            new Vec3d(lengthM - 2 * t, heightM - 2 * t, widthM - 2 * t), wallM)
            .scaled(material.densityKgPerM3()).massKg();
        // Gap is the space inside the outer wall minus the inner box. For the liquid hydrogen
        // tank: 0.996 * 0.496 * 0.496 - 0.936 * 0.436 * 0.436 ≈ 0.0671 m^3, which is about 2.68 kg
        // of vacuum MLI.
        double gap = (lengthM - 2 * wallM) * (widthM - 2 * wallM) * (heightM - 2 * wallM)
            - (lengthM - 2 * t) * (widthM - 2 * t) * (heightM - 2 * t);
        // Insulation density: 35 kg/m^3 for foam, 40 for vacuum MLI.
        double insMass = gap * (insulation == Insulation.FOAM ? 35 : insulation == Insulation.VACUUM_MLI ? 40 : 0);
        yield outer + inner + insMass;
      }
    };
  }

  /** Boil-off of a cryogenic fuel through the insulated walls; zero otherwise. */
  public double boilOffKgPerS() {
    // Boil-off needs both a cryogenic tank and a cryogenic fuel.
    if (kind != Kind.CRYOGENIC || !HdfvFluids.cryogenic(fuel)) return 0;
    double[] in = inside();
    // The face area of the inner box, inside the inner wall. It is clamped to at least zero.
    double area = 2.0 * (in[0] * in[1] + in[1] * in[2] + in[0] * in[2]);
    return HydrogenStorage.boilOffKgPerS(insulation, insulationM, Math.max(0, area));
  }

  /** The fuel's density, or 800 kg/m^3 for an unknown fluid. */
  public double fuelDensity() {
    HdfvFluids.Spec s = HdfvFluids.of(fuel);
    return s == null ? 800.0 : s.densityKgPerM3();
  }

  @Override
  public List<DesignIssue> check() {
    List<DesignIssue> issues = new ArrayList<>();
    EngineComponent.Rules.positive(issues, "lengthM", lengthM);
    EngineComponent.Rules.positive(issues, "widthM", widthM);
    EngineComponent.Rules.positive(issues, "heightM", heightM);
    if (FuelGrades.of(fuel) == null)
      issues.add(DesignIssue.invalid("fuel", "Not a fuel: " + fuel));
    if (!(fill >= 0) || !(fill <= 1))
      issues.add(DesignIssue.invalid("fill", "The tank is 0 to 1 full"));
    if (HdfvFluids.compressedGas(fuel) && kind != Kind.HIGH_PRESSURE)
      issues.add(DesignIssue.invalid("kind", "700 bar hydrogen needs a high-pressure cylinder"));
    if (HdfvFluids.cryogenic(fuel) && kind != Kind.CRYOGENIC)
      issues.add(DesignIssue.invalid("kind", "Liquid hydrogen needs a cryogenic tank: in a bare one it boils away"));
    if (kind == Kind.HIGH_PRESSURE && !HdfvFluids.compressedGas(fuel))
      issues.add(DesignIssue.invalid("fuel", "A high-pressure cylinder holds compressed hydrogen"));
    // Stop here so the geometry checks below never run on bad sizes or a fuel and kind that do not
    // match.
    if (!issues.isEmpty()) return issues;

    if (kind == Kind.HIGH_PRESSURE) {
      // The cylinder's radius comes from the narrower of width and height.
      if (!(pressurePa > 0) || pressurePa > 100e6)
        issues.add(DesignIssue.invalid("pressurePa", "The working pressure is 0 to 1000 bar"));
      else if (!(safetyFactor >= 1) || safetyFactor > 4)
        issues.add(DesignIssue.invalid("safetyFactor", "The safety factor is 1 to 4"));
      else {
        // The hard bounds are 1 to 4. Between those, values outside 2 to 3.5 are reported as
        // extrapolation.
        DesignIssue.range(issues, "safetyFactor", safetyFactor, 2.0, 3.5,
            "UN GTR 13 burst ratios (2.25 carbon, 3.5 glass)");
        // capacityM3 is evaluated only after pressure and safety factor pass, so cylinderWallM
        // gets valid inputs.
        if (lengthM < 2 * radiusM())
          issues.add(DesignIssue.invalid("lengthM", "A cylinder is at least as long as it is wide"));
        else if (!(capacityM3() > 0))
          issues.add(DesignIssue.invalid("pressurePa", "The wall for this pressure leaves no room inside"));
      }
      // The box wall rules below do not apply to a cylinder.
      return issues;
    }

    EngineComponent.Rules.positive(issues, "wallM", wallM);
    // Thickness per side. For the cryogenic defaults, 2 * 0.002 + 0.03 = 0.034 m, so the smallest
    // outer side must exceed 0.068 m.
    double t = kind == Kind.CRYOGENIC ? 2.0 * wallM + insulationM : wallM;
    // The wallM > 0 guard avoids a second issue when wallM is already invalid.
    if (wallM > 0 && 2.0 * t >= Math.min(lengthM, Math.min(widthM, heightM)))
      issues.add(DesignIssue.invalid(kind == Kind.CRYOGENIC ? "insulationM" : "wallM",
          "The walls leave no room inside"));

    if (kind == Kind.CRYOGENIC) {
      // Negated so NaN fails. The range check applies only when there is insulation.
      if (!(insulationM >= 0)) {
        issues.add(DesignIssue.invalid("insulationM", "The insulation is at least 0 thick"));
      } else if (insulation != Insulation.NONE) {
        DesignIssue.range(issues, "insulationM", insulationM, 0.02, 0.15, "cryogenic tanks' insulation");
      }
    }

    return issues;
  }

  @Override
  public Part compile() {
    DesignException.throwIfInvalid(check());
    Vec3d size = new Vec3d(lengthM, heightM, widthM);
    MassProperties mass;
    if (kind == Kind.ORDINARY) {
      mass = MassShapes.box(size, wallM).scaled(material.densityKgPerM3());
    } else {
      // A box shell scaled to the computed tank mass.
      MassProperties shell = MassShapes.box(size, Math.max(wallM, 0.002));
      mass = shell.scaled(massKg() / shell.massKg());
    }
    Part.Tank tank =
        new Part.Tank("tank", capacityM3(), Vec3d.ZERO, fuel, fill * capacityM3() * fuelDensity());
    return new Compiled(this, mass, List.of(tank), boilOffKgPerS(), Set.of(fuel));
  }

  /** The compiled tank: burns off its boil-off each step. */
  record Compiled(FuelTankDesign design, MassProperties mass,
      List<Part.Tank> tanks, double boilOffKgPerS, Set<String> fuels) implements Part {

    @Override
    public List<CollisionSphere> collision() {
      return List.of();
    }

    @Override
    public List<DesignIssue> issues() {
      return List.of();
    }

    @Override
    public void loads(PartStep step) {
      // Burns only this tank's fuel, and only when there is boil-off.
      if (boilOffKgPerS > 0) {
        step.burn(fuels, boilOffKgPerS);
        step.diagnostic("boilOffKgPerS", boilOffKgPerS);
      }
    }
  }

  public Map<String, Object> parameters() {
    return Fields.object(
        "lengthM", lengthM, "widthM", widthM, "heightM", heightM, "wallM", wallM,
        "material", material.toJson(), "fuel", fuel, "fill", fill,
        "kind", kind.name().toLowerCase(Locale.ROOT),
        "insulation", insulation.name().toLowerCase(Locale.ROOT),
        "insulationM", insulationM,
        "pressurePa", pressurePa, "safetyFactor", safetyFactor);
  }

  public static PartDesign read(Fields f) {
    // Defaults come from the car tank, but the kind defaults to ordinary.
    FuelTankDesign d = car("gasoline");
    return new FuelTankDesign(f.string("name", "fuel tank"),
        f.number("lengthM", d.lengthM), f.number("widthM", d.widthM),
        f.number("heightM", d.heightM), f.number("wallM", d.wallM),
        EngineComponent.Rules.material(f, "material", d.material),
        f.string("fuel", d.fuel), f.number("fill", d.fill),
        EngineComponent.Rules.choice(f, "kind", Kind.class, Kind.ORDINARY),
        EngineComponent.Rules.choice(f, "insulation", Insulation.class, d.insulation),
        f.number("insulationM", d.insulationM),
        f.number("pressurePa", d.pressurePa), f.number("safetyFactor", d.safetyFactor));
  }
}

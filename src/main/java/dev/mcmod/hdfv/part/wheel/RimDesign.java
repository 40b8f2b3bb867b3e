package dev.mcmod.hdfv.part.wheel;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.part.engine.EngineComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/// A rim.
///
/// `rimFinish` lives here, not on the tyre.
public record RimDesign(
    String name,
    double rimWidthIn,
    Material material,
    int spokes,
    double massGivenKg,
    Look rimFinish,
    Style rimStyle,
    String rimColor,
    double lipDepthM) implements EngineComponent, RecordEditor.Shown {


  /// A rim with neither a style nor a colour.
  public RimDesign(String name, double rimWidthIn, Material material,
                   int spokes, double massGivenKg, Look rimFinish) {
    // These are exactly the values parameters() leaves out, so a rim built this way writes no
    // style, colour or lip depth.
    this(name, rimWidthIn, material, spokes, massGivenKg,
        rimFinish, Style.AUTO, "", 0.0);
  }

  /// A rim with the automatic finish.
  public RimDesign(String name, double rimWidthIn, Material material,
                   int spokes, double massGivenKg) {
    this(name, rimWidthIn, material, spokes, massGivenKg, Look.AUTO);
  }

  public static final String TYPE = "hdfv:rim";

  public enum Material {
    /**
     * Worked example for steel: 142 × 0.4064 m (16 in) × 0.1651 m (6.5 in) gives about 9.53 kg.
     */
    STEEL(142),
    CAST_ALLOY(127),
    FORGED_ALLOY(105),
    MAGNESIUM(90);

    /// Mass per unit of rim diameter times width, kg/m^2.
    final double perArea;

    Material(double perArea) {
      this.perArea = perArea;
    }
  }

  /// The rim's finish.
  public enum Look {
    /// Whatever the material is painted.
    AUTO,
    CHROME,
    SILVER,
    BLACK,
    GOLD
  }

  /// The rim's style: how much of the disc it leaves open.
  public enum Style {
    /// Whatever the material is painted.
    AUTO,
    /// A plain barrel, not a spoke to be seen.
    STEEL,
    SPOKE,
    TWIN_SPOKE,
    MULTI_SPOKE,
    MESH,
    /// Spokes bowed as turbine blades.
    TURBINE,
    /// A solid face.
    DISC,
    BEADLOCK
  }

  @Override
  public boolean shows(String parameter) {
    return switch (parameter) {
      // Disc and mesh faces have no spoke count to show.
      case "spokes" -> rimStyle != Style.DISC && rimStyle != Style.MESH;
      default -> true;
    };
  }

  @Override
  public String type() {
    return TYPE;
  }

  /// The rim's width, metres.
  public double widthM() {
    // check() caps lipDepthM at 40 % of this width. A 6.5 in rim is about 0.165 m wide, so its lip
    // depth can be at most about 0.066 m.
    return rimWidthIn * TyreDesign.INCH;
  }

  @Override
  public List<DesignIssue> check() {
    var issues = new ArrayList<DesignIssue>();
    // The negated test also rejects NaN. Both limits are exclusive.
    if (!(rimWidthIn > 1 && rimWidthIn < 40))
      issues.add(DesignIssue.invalid("rimWidthIn", "The rim must be 1 to 40 in wide"));
    EngineComponent.Rules.count(issues, "spokes", spokes, 3, 40);
    EngineComponent.Rules.mass(issues, massGivenKg);
    // The colour is checked whatever the style.
    if (!RecordEditor.isColor(rimColor, true))
      issues.add(DesignIssue.invalid("rimColor",
          "A colour is #RRGGBB, or blank"));
    // The face has to sit inside the rim, at most 40 % of its width in.
    if (!(lipDepthM >= 0 && lipDepthM <= 0.4 * widthM()))
      issues.add(DesignIssue.invalid("lipDepthM",
          "The face sits 0 to 40 % of the rim's width in"));
    return issues;
  }

  /// Mass, kg, for a `rimDiameterM` rim.
  public double massKg(double rimDiameterM) {
    // NaN means no mass was given, so the mass is estimated from the material and size. The
    // samples pass Double.NaN for this.
    return Double.isNaN(massGivenKg)
        ? material.perArea * rimDiameterM * widthM()
        : massGivenKg;
  }

  @Override
  public double massKg() {
    // Without a diameter no mass can be estimated, so an unset mass counts as 0 here. Use
    // massKg(double) for the estimate.
    return Double.isNaN(massGivenKg) ? 0 : massGivenKg;
  }

  /// Inertia about the axle, kg*m^2, for a `rimDiameterM` rim, with
  /// most of its mass out at the rim.
  public double inertiaKgM2(double rimDiameterM) {
    // 0.875 lies between a thin hoop (1.0) and a solid disc (0.5). For 9.53 kg and 0.4064 m, this
    // gives 0.875 × 9.53 × 0.2032² ≈ 0.344 kg·m².
    return 0.875 * massKg(rimDiameterM) * Math.pow(rimDiameterM / 2, 2);
  }

  @Override
  public Map<String, Object> parameters() {
    var m = Fields.object(
        "rimWidthIn", rimWidthIn,
        "material", material.name().toLowerCase(),
        "spokes", spokes,
        "massKg", EngineComponent.Rules.mass(massGivenKg),
        "rimFinish", rimFinish.name().toLowerCase());
    // The style, colour and lip depth are written only when set.
    if (rimStyle != Style.AUTO)
      m.put("rimStyle", rimStyle.name().toLowerCase());
    if (!rimColor.isEmpty())
      m.put("rimColor", rimColor);
    // The test is for exactly 0, which matches read()'s default, so an unset lip depth survives a
    // write and read unchanged.
    if (lipDepthM != 0)
      m.put("lipDepthM", lipDepthM);
    return m;
  }

  /// Reads a rim's parameters.
  public static RimDesign read(String name, Fields f) {
    return new RimDesign(name,
        f.number("rimWidthIn", 6.5),
        EngineComponent.Rules.choice(f, "material", Material.class, Material.STEEL),
        f.integer("spokes", 5),
        EngineComponent.Rules.massOr(f),
        EngineComponent.Rules.choice(f, "rimFinish", Look.class, Look.AUTO),
        EngineComponent.Rules.choice(f, "rimStyle", Style.class, Style.AUTO),
        f.string("rimColor", ""),
        f.number("lipDepthM", 0.0));
  }
}

/*
 * Builds ready-made wheel designs: two tyres, nose and main gear for a light aircraft, and front
 * and rear axles for a family car and an off-road machine. Each factory builds a new design from
 * literal values on every call, and the axle factories call carTyre or offRoadTyre for their tyre.
 * Every rim is given a NaN mass, so RimDesign derives its mass from material, diameter and width.
 */
package dev.mcmod.hdfv.part.wheel;

import dev.mcmod.aerocore.api.vehicle.part.AxlePart;
import dev.mcmod.aerocore.api.vehicle.part.LegPart;
import dev.mcmod.aerocore.api.wheel.Suspension;
import dev.mcmod.aerocore.api.wheel.Tyre;

/// Starting points for the wheel designs.
public final class SampleWheels {

  /**
   * The class holds only static factories, so the private constructor keeps it from being
   * instantiated.
   */
  private SampleWheels() {
  }

  /// A road tyre for a family car: 205/55R16.
  public static TyreDesign carTyre() {
    // Both sedanFront and sedanRear call this, so each axle gets its own tyre, and changing it
    // changes both.
    return new TyreDesign("205/55R16", Tyre.Construction.RADIAL, 0.205, 0.55, 16.0,
        230e3,
        300e3,
        Tyre.Tread.ROAD, 1.0);
  }

  /// A knobbly off-road tyre: LT265/75R16.
  public static TyreDesign offRoadTyre() {
    // offRoadFront and offRoadRear both call this, so changing it changes both axles.
    return new TyreDesign("LT265/75R16", Tyre.Construction.RADIAL, 0.265, 0.75, 16.0,
        260e3,
        550e3,
        Tyre.Tread.ALL_TERRAIN, 1.0);
  }

  /// Nose gear for a light aircraft: 5.00-5.
  public static LandingGearDesign lightNoseGear() {
    // The six-argument leg leaves retractTimeS at 0 and the fold AFT, so retractable() is false
    // and the retract field is hidden. As a STEERABLE leg, its 30 degree limit is checked against
    // (0, 180]. The 0.05 m trail is neither shown nor checked, because only CASTERING legs use it.
    // The NaN rim mass makes massKg(d) come out as 127 kg/m^2 for cast alloy times rim diameter
    // times width.
    return new LandingGearDesign("light aircraft nose gear",
        new LegLayoutDesign("leg", 0.55, LegLayoutDesign.Side.CENTRE, LegPart.Steer.STEERABLE,
            30, 0.05),
        new TyreDesign("5.00-5", Tyre.Construction.AIRCRAFT, 0.127, 0.92, 5.0,
            214e3, 345e3, Tyre.Tread.AIRCRAFT_RIB, 1.0),
        new RimDesign("5 in split", 3.5, RimDesign.Material.CAST_ALLOY, 6, Double.NaN),
        BrakeDesign.none(),
        new StrutDesign("oleo", StrutDesign.Kind.OLEO,
            0.17, 175.0,
            0.055, 380e3, 4.0,
            0.009, 4.0, 60e3, 300.0, Double.NaN));
  }

  /// Main gear for a light aircraft: 6.00-6 with a single brake disc.
  public static LandingGearDesign lightMainGear() {
    // The leg is FIXED, so check() skips its 30 degree steer limit and 0.05 m trail and the editor
    // hides them. The 0.9 m length is inside the 0.05 to 6 m range that check() requires.
    return new LandingGearDesign("light aircraft main gear",
        new LegLayoutDesign("leg", 0.9, LegLayoutDesign.Side.LEFT, LegPart.Steer.FIXED, 30, 0.05),
        new TyreDesign("6.00-6", Tyre.Construction.AIRCRAFT, 0.152, 0.96, 6.0,
            290e3, 345e3, Tyre.Tread.AIRCRAFT_RIB, 1.0),
        new RimDesign("6 in split", 4.0, RimDesign.Material.CAST_ALLOY, 6, Double.NaN),
        new BrakeDesign("single disc", BrakeDesign.Kind.DISC, 0.170, 0.00635, 0.035, 2, 4.0e6, 0.0,
            false, 2.0),
        new StrutDesign("spring steel", StrutDesign.Kind.SPRING_STEEL,
            0.25, 490.0,
            0.050, 411e3, 4.0,
            0.012, 4.0, 53e3, 300.0, Double.NaN));
  }

  /// An independent front axle for a family car: MacPherson struts,
  /// 16-inch and nondriven.
  public static AxleDesign sedanFront() {
    // The five-argument rim takes the AUTO finish and style, no colour and zero lip depth, so
    // parameters() writes no rimStyle, rimColor or lipDepthM keys. DifferentialDesign.none()
    // stands for this axle being undriven.
    return new AxleDesign("family car front axle",
        new AxleLayoutDesign("layout",
            1.530, 0.0, true, 38, 0.80, 2.65, 20e3),
        carTyre(),
        new RimDesign("16 x 6.5 cast", 6.5, RimDesign.Material.CAST_ALLOY, 5, Double.NaN),
        new BrakeDesign("vented disc", BrakeDesign.Kind.VENTED_DISC,
            0.288, 0.025,
            0.057, 1, 7.0e6, 0.0, true, Double.NaN),
        new SuspensionDesign("MacPherson", Suspension.Type.MACPHERSON,
            0.18, 0.11,
            25e3, 355.0, 1.5e3, 3.5e3,
            0.0, -1, 20, -0.5, 0.05, Double.NaN),
        DifferentialDesign.none());
  }

  /// An independent rear axle for a family car: multi-link springing,
  /// with a limited-slip differential.
  public static AxleDesign sedanRear() {
    // Uses the same 16 x 6.5 cast rim values as the front axle in a separate instance. The 6.5 in
    // width passes the 1 to 40 in check.
    return new AxleDesign("family car rear axle",
        new AxleLayoutDesign("layout",
            1.550, 0.0, false, 0, 0, 0, 8e3),
        carTyre(),
        new RimDesign("16 x 6.5 cast", 6.5, RimDesign.Material.CAST_ALLOY, 5, Double.NaN),
        new BrakeDesign("solid disc", BrakeDesign.Kind.DISC,
            0.280, 0.012,
            0.038, 1, 6.0e6, 0.35, true, Double.NaN),
        new SuspensionDesign("multi-link", Suspension.Type.MULTI_LINK,
            0.18, 0.10,
            28e3, 290.0, 1.4e3, 3.2e3,
            0.0, -1, 20, -1.2, 0.15, Double.NaN),
        new DifferentialDesign("limited slip", true, 3.73, 0.96, false,
            AxlePart.Differential.CLUTCH, 40, 0.25, 3.0,
            30.0, false, Double.NaN));
  }

  /// A live beam front axle for a light off-road machine: coils,
  /// 16-inch and driven through an open differential.
  public static AxleDesign offRoadFront() {
    // For the same diameter, a steel rim is heavier than the cast-alloy ones. Its mass is perArea
    // times diameter times width, and 142 × 7.5 in is more than 127 × 6.5 in.
    return new AxleDesign("off-road front axle",
        new AxleLayoutDesign("layout", 1.550, 0.05, true, 35, 0.60, 2.80, 0),
        offRoadTyre(),
        new RimDesign("16 x 7.5 steel", 7.5, RimDesign.Material.STEEL, 6, Double.NaN),
        new BrakeDesign("vented disc", BrakeDesign.Kind.VENTED_DISC,
            0.300, 0.028,
            0.048, 2, 8.0e6, 0.0, false, Double.NaN),
        new SuspensionDesign("coil and Panhard rod", Suspension.Type.SOLID_PANHARD,
            0.25, 0.110,
            45e3, 535.0, 2.5e3, 5.5e3,
            0.0, -1, 20, 0.0, 0.10, Double.NaN),
        new DifferentialDesign("open", true, 4.10, 0.95, false,
            AxlePart.Differential.OPEN, 50, 0.30, 3.0,
            30.0, false, Double.NaN));
  }

  /// A live beam rear axle for a light off-road machine: leaf springs,
  /// driven, with a locker.
  public static AxleDesign offRoadRear() {
    // The rim style is AUTO rather than DISC or MESH, so shows("spokes") stays true and the
    // six-spoke count stays visible. It must fall within the 3 to 40 count passed to Rules.count.
    return new AxleDesign("off-road rear axle",
        new AxleLayoutDesign("layout", 1.550, 0.05, false, 0, 0, 0, 0),
        offRoadTyre(),
        new RimDesign("16 x 7.5 steel", 7.5, RimDesign.Material.STEEL, 6, Double.NaN),
        new BrakeDesign("drum", BrakeDesign.Kind.DRUM_LEADING_TRAILING,
            0.280, 0.060,
            0.022, 1, 8.0e6, 0.40, false, Double.NaN),
        new SuspensionDesign("leaf springs", Suspension.Type.SOLID_LEAF,
            0.24, 0.110,
            40e3, 480.0, 2.2e3, 5.0e3,
            0.0, -1, 20, 0.0, 0.0, Double.NaN),
        new DifferentialDesign("locker", true, 4.10, 0.95, false,
            AxlePart.Differential.OPEN, 50, 0.30, 3.0,
            30.0, true, Double.NaN));
  }
}

/*
 * Builds the display meshes for the ramjet, scramjet, pulsejet, solid-rocket and turbo-ramjet
 * families from their design records, each time returning an EngineModel laid along the x axis
 * with the front at positive x. Each builder derives radii and axial stations from the design,
 * then adds turned profiles, plates, pipes and small fittings. Outer shells go into a second mesh
 * when a cutaway is asked for, and that mesh is handed to EngineModel.section at the end. Every
 * part colour passes through c, so the part named by the highlight page stands out. The mesh's hot
 * and finish settings are state: they are switched on before heated or special parts and reset
 * afterwards. rocketExit repeats solidRocket's station arithmetic so callers can find the nozzle
 * exit without building a mesh.
 */
package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.engine.SupersonicInlet;
import dev.mcmod.aerocore.api.engine.Turbojet;
import dev.mcmod.aerocore.api.propellant.SolidRocket;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.look.Finishes;
import dev.mcmod.hdfv.part.engine.GrainDesign;
import dev.mcmod.hdfv.part.engine.JetEngineDesign;
import dev.mcmod.hdfv.part.engine.JetInletDesign;
import dev.mcmod.hdfv.part.engine.PulseTubeDesign;
import dev.mcmod.hdfv.part.engine.PulseValveDesign;
import dev.mcmod.hdfv.part.engine.PulsejetDesign;
import dev.mcmod.hdfv.part.engine.RamjetDesign;
import dev.mcmod.hdfv.part.engine.RocketNozzleDesign;
import dev.mcmod.hdfv.part.engine.ScramjetDesign;
import dev.mcmod.hdfv.part.engine.SolidRocketDesign;
import dev.mcmod.hdfv.part.engine.SupersonicInletDesign;
import dev.mcmod.hdfv.part.engine.TurboRamjetDesign;

public final class JetFamilyModel {
  /**
   * Fixed packed colours for pipes, dark fittings, the two propellant kinds, the chamber liner and
   * the separation band, used wherever no material colour is derived.
   */
  private static final int PIPE = -5206697;
  private static final int DARK = -13749963;
  private static final int KNSB = -1848934;
  private static final int APCP = -3688288;
  private static final int LINER = -12962762;
  private static final int RED = -4048338;

  /**
   * Static builders only; no instances.
   */
  private JetFamilyModel() {
  }

  // parts on the highlighted page are drawn in the highlight colour
  private static int c(String highlight, String page, int base) {
    // page is always a non-null literal from the callers, so a highlight that callers turned from
    // null into "" matches no page and every part keeps its base colour.
    return page.equals(highlight) ? -23238 : base;
  }

  /**
   * Ramjet: inlet, constant-area combustor and tailpipe in that order from front to rear. The
   * total length is split evenly about the origin, so the cowl face sits at +center and the nozzle
   * exit at xC1 - lNoz = -center. When cutaway is true, the turned shells (inlet duct, chamber,
   * nozzle) go into casesM and the fittings stay in fixedM.
   */
  public static EngineModel ramjet(RamjetDesign a, String highlight, boolean cutaway) {
    // Turns null into a string so c can compare pages without a null check at each call.
    var hl = highlight == null ? "" : highlight;
    var fixedM = new PartMesh();
    var casesM = new PartMesh();
    // Any shell the cutaway must slice is drawn through this alias rather than directly into
    // fixedM.
    var tube = cutaway ? casesM : fixedM;
    // Only fixedM is attached here; casesM reaches the model through section at the end, and only
    // in a cutaway.
    var m = new EngineModel(fixedM);
    // capture radius from the inlet area; the combustor radius scales it by the combustor area ratio
    var rIntake = Math.sqrt(Shapes.positive(a.inlet().captureAreaM2(), 0.1) / Math.PI);
    // Example: a capture area of π m² gives rIntake 1.0, and an area ratio of 4 gives rBurn 2.0,
    // because the radius goes with the square root of the area.
    var rBurn = Math.sqrt(Shapes.positive(a.combustor().areaRatio(), 1.5)) * rIntake;
    var lInlet = Shapes.positive(a.inlet().lengthM(), 0.5);
    var lBurn = Shapes.positive(a.combustor().lengthM(), 1.0);
    var lNoz = Shapes.positive(a.nozzle().tailpipeLengthM(), 0.3);
    // Halving the sum centres the engine on the origin, which the section plane through Vec3d.ZERO
    // relies on.
    var center = (lInlet + lBurn + lNoz) / 2.0;
    // For a pitot inlet the cowl lip stays at the very front; the cone and ramp branches move it
    // rearward.
    var xInlet = center;
    // The casing is 5% of the combustor radius thick, and rCase is its outer radius, shared by the
    // intake, chamber and nozzle profiles.
    var wall = 0.05 * rBurn;
    var rCase = rBurn + wall;
    int inletIron = Shapes.material(a.inlet().material());
    int chamberIron = Shapes.material(a.combustor().material());
    int nozzleIron = Shapes.material(a.nozzle().material());
    // the inlet shape follows the chosen shock system: pitot is the plain lip; a cone runs a central
    // spike back into the tube, moving the cowl lip behind the spike tip.
    var kind = a.inlet().kind();
    if (kind == SupersonicInlet.Kind.CONE) {
      // Clamping to 5..40 degrees keeps tan(half) away from zero, so spikeLen stays finite.
      // Example: rIntake 1, half angle 20° gives rSpike 0.62 and 0.62 / 0.364 ≈ 1.70, which the
      // min then caps at 0.9·lInlet.
      var half = Math.toRadians(Math.clamp(a.inlet().coneHalfAngleDeg(), 5.0, 40.0));
      var rSpike = 0.62 * rIntake;
      var spikeLen = Math.min(rSpike / Math.tan(half), 0.9 * lInlet);
      // The cowl lip sits 85% of the spike length behind the tip, so the spike tip projects ahead
      // of the cowl.
      xInlet = center - spikeLen * 0.85;
      var spike = new java.util.ArrayList<double[]>();
      // Profile points are (x, radius) pairs: tip on the axis, out to rSpike, then tapering back
      // to the axis well inside the duct.
      spike.add(new double[]{center, 0.0});
      spike.add(new double[]{center - spikeLen, rSpike});
      spike.add(new double[]{xInlet - 0.35 * lInlet, rSpike * 0.9});
      spike.add(new double[]{xInlet - 0.8 * lInlet + spikeLen * 0.85, 0.02 * rSpike});
      spike.add(new double[]{xInlet - 0.8 * lInlet + spikeLen * 0.85 - 0.01, 0.0});
      JetEngineModel.lathe(fixedM, spike, null, 40, c(hl, "inlet",
          Shapes.machined(inletIron)), false);
      // three radial struts hold the spike inside the cowl
      for (int i = 0; i < 3; i++) {
        // Three struts 120° apart, turned 30° so none sits on a vertical or horizontal line.
        var q = Shapes.aboutX(2.0 * Math.PI * i / 3.0 + Math.PI / 6.0);
        var foot = new Vec3d(xInlet - 0.45 * lInlet, 0.0, 0.0);
        // Each strut is centred radially midway between the spike radius and the combustor radius,
        // then rotated into place by q.
        var from = q.rotate(new Vec3d(0.0, (rSpike + rBurn) / 2.0, 0.0));
        fixedM.box(foot.add(from), new Vec3d(0.08 * lInlet, (rBurn - rSpike) / 2.0, 0.01 * rIntake),
            q, c(hl, "inlet", inletIron));
      }
    } else if (kind == SupersonicInlet.Kind.RAMPS) {
      // With side 2s, the square's area 4s² = π·rIntake² equals the capture area, so the
      // rectangular ramp mouth matches the round inlet it replaces.
      var s = Math.sqrt(Math.PI) * rIntake / 2.0;
      var rampLen = 0.6 * lInlet;
      // The ramp is a slab of thickness wall, sloping from height s at the front down to -0.2s at
      // rampLen behind it, across the full width ±s.
      fixedM.hexahedron(new Vec3d[]{
          new Vec3d(center, s, -s), new Vec3d(center, s, s),
          new Vec3d(center - rampLen, -0.2 * s, s), new Vec3d(center - rampLen, -0.2 * s, -s),
          new Vec3d(center, s + wall, -s), new Vec3d(center, s + wall, s),
          new Vec3d(center - rampLen, -0.2 * s + wall, s), new Vec3d(center - rampLen, -0.2 * s + wall, -s)},
          c(hl, "inlet", inletIron));
      // With ramps the cowl lip sits 30% of the inlet length behind the front.
      xInlet = center - 0.3 * lInlet;
    }
    // swept divergent cowl: swells to the wall casing mid-inlet, the straight duct follows to the face
    var intake = new java.util.ArrayList<double[]>();
    // Cone and ramp cowls get a lip 2% wider than the capture radius; pitot keeps it exact.
    var lip = kind == SupersonicInlet.Kind.PITOT ? rIntake : rIntake * 1.02;
    // The profile runs along the outside from the lip, swells to rCase and reaches the combustor
    // face, then returns along the inside at rBurn back to the lip, closing the wall section.
    intake.add(new double[]{xInlet, lip});
    intake.add(new double[]{xInlet - 0.6 * (xInlet - (center - lInlet)), rCase});
    intake.add(new double[]{center - lInlet, rCase});
    intake.add(new double[]{center - lInlet, rBurn});
    intake.add(new double[]{xInlet - 0.5 * (xInlet - (center - lInlet)), 0.5 * (rIntake + rBurn)});
    intake.add(new double[]{xInlet, lip * 0.99});
    JetEngineModel.lathe(tube, intake, null, 48, c(hl, "inlet", inletIron), false);
    // the combustion chamber: casing outside, liner inside
    var xC0 = center - lInlet;
    var xC1 = xC0 - lBurn;
    // hot is mesh state, so it must be reset after the chamber, or every later part in this mesh
    // would be drawn hot as well.
    tube.hot(true);
    // Parameters 0,1,1,0,0 with radii rCase,rCase,rBurn,rBurn,rCase trace a closed ring section:
    // along the casing, in to the liner, back along the liner and out again, with one colour per
    // point.
    tube.lathe(new Vec3d(xC0, 0, 0), new Vec3d(xC1, 0, 0),
        new double[]{0.0, 1.0, 1.0, 0.0, 0.0},
        new double[]{rCase, rCase, rBurn, rBurn, rCase},
        new int[]{c(hl, "combustor", chamberIron),
            c(hl, "combustor", Shapes.mix(chamberIron, Shapes.heat(0.35), 0.4)),
            c(hl, "combustor", LINER), c(hl, "combustor", LINER), c(hl, "combustor", chamberIron)},
        48, c(hl, "combustor", chamberIron), true);
    tube.hot(false);
    // fuel ring around the casing, with spokes running in to the spray bars
    var spray = xC0 - 0.06 * lBurn;
    // The ring sits 8% outside the casing so it clears the casing and the flanges.
    fixedM.tube(PartMesh.circle(new Vec3d(spray, 0, 0), Vec3d.X, rCase * 1.08, 48), 0.03 * rBurn, null,
        c(hl, "control", PIPE), null, 6, true);
    // Twelve spokes 30° apart run from the ring in to 0.55·rBurn.
    for (int i = 0; i < 12; i++) {
      var ang = 2.0 * Math.PI * i / 12.0;
      var r = new Vec3d(0.0, Math.cos(ang), Math.sin(ang));
      fixedM.cylinder(new Vec3d(spray, 0, 0).add(r.scale(rCase * 1.08)),
          new Vec3d(spray, 0, 0).add(r.scale(0.55 * rBurn)),
          0.012 * rBurn, 0.012 * rBurn, 6, c(hl, "control", Shapes.machined(PIPE)));
    }
    // combustor joins: inlet diffuser, constant-area can and divergent nozzle are bolted sections
    JetEngineModel.flangeAt(tube, xC0, rCase, c(hl, "combustor", Shapes.darker(chamberIron, 0.2)));
    // The rear flange belongs to the nozzle page, so highlighting the nozzle lights it rather than
    // the combustor.
    JetEngineModel.flangeAt(tube, xC1, rCase, c(hl, "nozzle", Shapes.darker(nozzleIron, 0.2)));
    // The fittings use the same twelve angles as the spokes, so each one lands on the casing where
    // a spoke passes through.
    for (int i = 0; i < 12; i++) {
      var ang = 2.0 * Math.PI * i / 12.0;
      Details.place(fixedM, DetailKit.Part.AN_FITTING,
          new Vec3d(spray, 0, 0).add(new Vec3d(0, Math.cos(ang), Math.sin(ang)).scale(rCase)),
          new Vec3d(0, Math.cos(ang), Math.sin(ang)), Vec3d.X, 0.035 * rBurn, 2);
    }
    // spark igniter and two flame-holder rings inside the chamber
    var igniter = new Vec3d(0, Math.cos(2), Math.sin(2));
    Details.place(fixedM, DetailKit.Part.IGNITER,
        new Vec3d(xC0 - 0.22 * lBurn, 0, 0).add(igniter.scale(rCase)), igniter, Vec3d.X, 0.07 * rBurn, 2);
    // Example: s = 0 gives a ring of radius 0.4·rBurn at 0.2·lBurn behind the front; s = 1 gives
    // 0.75·rBurn at 0.26·lBurn.
    for (int s = 0; s < 2; s++) {
      var r = rBurn * (0.4 + 0.35 * s);
      var x = xC0 - lBurn * (0.2 + 0.06 * s);
      fixedM.lathe(new Vec3d(x + 0.03 * lBurn, 0, 0), new Vec3d(x - 0.03 * lBurn, 0, 0),
          new double[]{0.0, 1.0, 1.0, 0.0},
          new double[]{r, r + 0.07 * rBurn, r - 0.07 * rBurn, r},
          null, 40, c(hl, "combustor", Shapes.mix(chamberIron, LINER, 0.5)), true);
    }
    // Two mounting pads sit 20% in from each combustor end, each with two bolts 0.025·lBurn to
    // either side of its centre.
    for (var stationX : new double[]{xC0 - 0.2 * lBurn, xC1 + 0.2 * lBurn}) {
      fixedM.box(new Vec3d(stationX, rCase + 0.04 * rBurn, 0),
          new Vec3d(0.04 * lBurn, 0.05 * rBurn, 0.05 * rBurn), Orientation.IDENTITY,
          c(hl, "combustor", Shapes.darker(chamberIron, 0.2)));
      for (int s = -1; s <= 1; s += 2) {
        Details.place(fixedM, DetailKit.Part.HEX_BOLT,
            new Vec3d(stationX + s * 0.025 * lBurn, rCase + 0.09 * rBurn, 0), Vec3d.Y, Vec3d.X,
            0.02 * rBurn, 2);
      }
    }
    // convergent-divergent or plain converging tailpipe
    double rThroat;
    // If the performance model throws any RuntimeException, the throat falls back to 70% of the
    // combustor radius instead of failing the build.
    try {
      rThroat = Math.sqrt(a.model().throatAreaM2() / Math.PI);
    } catch (RuntimeException ignored) {
      rThroat = 0.7 * rBurn;
    }
    // This keeps the throat between 10% and 100% of the combustor radius; for example, a computed
    // 1.2·rBurn is drawn as rBurn.
    rThroat = Math.clamp(rThroat, 0.1 * rBurn, rBurn);
    var noz = new java.util.ArrayList<double[]>();
    noz.add(new double[]{xC1, rCase});
    if (a.nozzle().convergentDivergent()) {
      // The exit radius is the throat radius times the square root of the area ratio, with ratios
      // below 1 treated as 1, and it is capped at the casing radius. Example: throat 0.5 with
      // ratio 4 gives 1.0.
      var rExit = Math.min(rThroat * Math.sqrt(Math.max(1.0, a.nozzle().exitAreaRatio())), rCase);
      noz.add(new double[]{xC1 - 0.45 * lNoz, rThroat + wall});
      noz.add(new double[]{xC1 - lNoz, rExit + wall});
      noz.add(new double[]{xC1 - lNoz, rExit});
      noz.add(new double[]{xC1 - 0.45 * lNoz, rThroat});
    } else {
      noz.add(new double[]{xC1 - lNoz, rThroat + wall});
      noz.add(new double[]{xC1 - lNoz, rThroat});
    }
    // These two points bring the profile back in to the liner radius and out to the casing at the
    // nozzle flange, closing the section.
    noz.add(new double[]{xC1, rBurn});
    noz.add(new double[]{xC1, rCase});
    var heat = new int[noz.size()];
    for (int i = 0; i < noz.size(); i++) {
      // t runs from 0 at the nozzle flange to 1 at the exit, so the heat tint rises from 0.3 to
      // 0.8 along the tailpipe.
      var t = (xC1 - noz.get(i)[0]) / lNoz;
      heat[i] = c(hl, "nozzle", Shapes.mix(nozzleIron, Shapes.heat(0.3 + 0.5 * t), 0.5));
    }
    tube.hot(true);
    // heat[0], the colour at the flange, also serves as the base colour passed to the lathe.
    JetEngineModel.lathe(tube, noz, heat, 48, heat[0], false);
    tube.hot(false);
    if (cutaway) {
      // Only casesM is handed to section, with the origin and the Z axis, so the fittings in
      // fixedM stay whole.
      m.section(casesM, Vec3d.ZERO, Vec3d.Z);
    }
    return m;
  }

  /**
   * Scramjet: flat plates for the ramps, the isolator and the combustor between two side walls,
   * with injector struts, optional fuel-cooling channels and a braided fuel line.
   */
  public static EngineModel scramjet(ScramjetDesign a, String highlight, boolean cutaway) {
    var hl = highlight == null ? "" : highlight;
    var fixedM = new PartMesh();
    var casesM = new PartMesh();
    var shellM = cutaway ? casesM : fixedM;
    var m = new EngineModel(fixedM);
    // y is the span along z; dividing each area by it turns capture and throat areas into duct
    // heights. Example: width 0.2 and capture area 0.05 give a height of 0.25.
    var y = Shapes.positive(a.width(), 0.2);
    var half = y / 2.0;
    var rInlet = Shapes.positive(a.inlet().captureAreaM2(), 0.05) / y;
    var rThroat = Shapes.positive(a.inlet().throatAreaM2(), 0.01) / y;
    var lInlet = Shapes.positive(a.inlet().lengthM(), 1.0);
    // Isolator length is the length-over-height figure times the square root of the throat area;
    // negative figures give zero length.
    var lIso = Math.max(0.0, a.inlet().isolatorLengthOverHeight())
        * Math.sqrt(Shapes.positive(a.inlet().throatAreaM2(), 0.01));
    var lBurn = Shapes.positive(a.combustor().lengthM(), 0.5);
    // The stations below step back from +center by lInlet, lIso and twice lBurn, so xEnd works out
    // to exactly -center.
    var length = lInlet + lIso + 2.0 * lBurn;
    var center = length / 2.0;
    // Plate thickness is 4% of the larger duct height plus 5 mm.
    var t = 0.04 * Math.max(rInlet, rThroat) + 0.005;
    var xCowl = center - lInlet;
    var xIso = xCowl - lIso;
    var xComb = xIso - lBurn;
    var xEnd = xComb - lBurn;
    // The exit step grows the throat height by the combustor area ratio, never below 1.
    var rExit = rThroat * Math.max(1.0, a.combustor().areaRatio());
    int inletIron = Shapes.material(a.inlet().material());
    int chamberIron = Shapes.material(a.combustor().material());
    // upper wall: two ramp sections, then the flat roof back to the combustor
    var rampEnd = center - 0.55 * lInlet;
    var isoEnd = 0.45 * (rInlet - rThroat) + rThroat;
    var top = c(hl, "inlet", inletIron);
    plate(fixedM, new Vec3d(center, rInlet, 0), new Vec3d(rampEnd, isoEnd, 0), half, t, top);
    plate(fixedM, new Vec3d(rampEnd, isoEnd, 0), new Vec3d(xCowl, rThroat, 0), half, t,
        c(hl, "inlet", Shapes.darker(inletIron, 0.1)));
    plate(fixedM, new Vec3d(xCowl, rThroat, 0), new Vec3d(xComb, rThroat, 0), half, t,
        c(hl, "inlet", inletIron));
    // combustor roof, rising towards the exit
    var holder = c(hl, "combustor", Shapes.mix(chamberIron, Shapes.heat(0.4), 0.45));
    // The hot section covers the combustor roof, cowl and floor and is closed before the cheeks
    // are drawn.
    fixedM.hot(true);
    plate(fixedM, new Vec3d(xComb, rThroat, 0),
        new Vec3d(xEnd, rThroat + 0.9 * (rExit - rThroat) + 0.5 * lBurn * 0.25, 0), half, t,
        c(hl, "combustor", Shapes.mix(chamberIron, Shapes.heat(0.55), 0.5)));
    // lower wall: cowl under the isolator, then the combustor floor dropping to the exit height
    plate(fixedM, new Vec3d(xCowl + 0.02 * lInlet, -t, 0), new Vec3d(xIso, 0, 0), half, t,
        c(hl, "inlet", Shapes.darker(inletIron, 0.2)));
    plate(fixedM, new Vec3d(xIso, 0, 0), new Vec3d(xComb, -(rExit - rThroat), 0), half, t,
        holder);
    fixedM.hot(false);
    // sidewall cheeks close the wedge at both spans
    var cheek = c(hl, "combustor", Shapes.darker(chamberIron, 0.15));
    for (var s : new int[]{-1, 1}) {
      // The cheeks are centred half a thickness outside ±half, where the plates end, so they close
      // the sides without overlapping them.
      var z = s * (half + t / 2.0);
      shellM.hexahedron(new Vec3d[]{
          new Vec3d(xCowl, -t, z - t / 2), new Vec3d(xCowl, rThroat + t, z - t / 2),
          new Vec3d(xEnd, rThroat + t, z - t / 2), new Vec3d(xComb, -(rExit - rThroat) - t, z - t / 2),
          new Vec3d(xCowl, -t, z + t / 2), new Vec3d(xCowl, rThroat + t, z + t / 2),
          new Vec3d(xEnd, rThroat + t, z + t / 2), new Vec3d(xComb, -(rExit - rThroat) - t, z + t / 2)},
          cheek);
    }
    // injector struts across the isolator exit and the optional fuel-cooling channels
    for (int i = 1; i <= 4; i++) {
      // Four struts at fifths of the span, so none touches a side wall.
      var z = -half + y * i / 5.0;
      fixedM.box(new Vec3d(xIso - 0.04 * lBurn, rThroat / 2.0, z),
          new Vec3d(0.04 * lBurn, rThroat / 2.0, 0.006 * y + 0.002), Orientation.IDENTITY,
          c(hl, "control", PIPE));
    }
    if (a.combustor().fuelCooled()) {
      for (int i = 0; i < 10; i++) {
        // Ten channels, each centred in a tenth of the span.
        var z = -half + y * (i + 0.5) / 10.0;
        fixedM.box(new Vec3d((xIso + xComb) / 2.0, rThroat + t + 0.004, z),
            new Vec3d(lBurn / 2.0, 0.003, 0.004 * y + 0.001), Orientation.IDENTITY,
            c(hl, "combustor", PIPE));
      }
    }
    // braided fuel line over the ramp down to the injectors
    var line = PartMesh.bezier(
        new Vec3d(center - 0.2 * lInlet, rInlet + t, 0), new Vec3d(xCowl, rThroat + 3.0 * t, 0),
        new Vec3d(xIso + 0.2 * lBurn, rThroat + 3.0 * t, 0), new Vec3d(xIso, rThroat + t, 0), 10);
    Details.braidedLine(fixedM, line, 0.015 * y + 0.002);
    // bolt rows along both side walls
    var seamCount = Math.max(6, (int) Math.round((xCowl - xEnd) / (0.06 * y + 0.02)));
    for (var s : new int[]{-1, 1}) {
      var z = s * (half + t);
      Details.boltRow(shellM, new Vec3d(xCowl - 0.02 * lInlet, rThroat + 0.5 * t, z),
          new Vec3d(xEnd + 0.05 * lBurn, rThroat + 0.5 * t, z), seamCount, new Vec3d(0, 0, s),
          0.02 * y + 0.002, DetailKit.Part.SOCKET_CAP);
      // The lower row follows the falling floor and uses half the bolts, at least 4.
      Details.boltRow(shellM, new Vec3d(xCowl - 0.02 * lInlet, -0.5 * t, z),
          new Vec3d(xComb + 0.1 * lBurn, -0.5 * t - 0.2 * (rExit - rThroat), z),
          Math.max(4, seamCount / 2), new Vec3d(0, 0, s), 0.02 * y + 0.002, DetailKit.Part.SOCKET_CAP);
    }
    if (cutaway) {
      m.section(casesM, Vec3d.ZERO, Vec3d.Z);
    }
    return m;
  }

  /**
   * Builds a slab spanning z from -half to half, between from and to in the x-y plane, and
   * thickened by t in +y. The first four vertices are the bottom face and the last four are the
   * same corners raised by t, in the same order.
   */
  private static void plate(PartMesh m, Vec3d from, Vec3d to, double half, double t, int color) {
    m.hexahedron(new Vec3d[]{
        new Vec3d(from.x(), from.y(), -half), new Vec3d(from.x(), from.y(), half),
        new Vec3d(to.x(), to.y(), half), new Vec3d(to.x(), to.y(), -half),
        new Vec3d(from.x(), from.y() + t, -half), new Vec3d(from.x(), from.y() + t, half),
        new Vec3d(to.x(), to.y() + t, half), new Vec3d(to.x(), to.y() + t, -half)}, color);
  }

  /**
   * Pulsejet: an optional intake, then chamber, taper and tail from front to rear, centred on the
   * origin like the ramjet. A valved engine gets a bell, a valve plate and reed petals; a
   * valveless one gets an intake pipe, either straight ahead or bent back over the chamber.
   */
  public static EngineModel pulsejet(PulsejetDesign a, String highlight, boolean cutaway) {
    var hl = highlight == null ? "" : highlight;
    var fixedM = new PartMesh();
    var casesM = new PartMesh();
    var tube = cutaway ? casesM : fixedM;
    var m = new EngineModel(fixedM);
    PulseTubeDesign tu = a.tube();
    PulseValveDesign va = a.valve();
    var rC = Shapes.positive(tu.chamberDiameterM(), 0.3) / 2.0;
    var rT = Shapes.positive(tu.tailDiameterM(), 0.2) / 2.0;
    var lC = Shapes.positive(tu.chamberLengthM(), 0.5);
    var lT = Shapes.positive(tu.taperLengthM(), 0.4);
    var lTail = Shapes.positive(tu.tailLengthM(), 1.0);
    // The wall is never thinner than 0.4% of the chamber radius.
    var wall = Math.max(Shapes.positive(tu.wallThicknessM(), 0.001), 0.004 * rC);
    // The valved bell is always 0.35·rC long; only a valveless intake takes its length from the
    // design.
    var intakeLen = va.valveless() ? Shapes.positive(va.intakeLengthM(), 0.2) : 0.35 * rC;
    // A rear-facing valveless intake folds back over the chamber, so it adds no length ahead of
    // the chamber front.
    var total = (va.valveless() && va.intakeFacesRear() ? 0.0 : intakeLen) + lC + lT + lTail;
    var center = total / 2.0;
    // axial stations from front to rear: chamber front, chamber end, tail start, exit
    var xChamberFront = center - (va.valveless() && va.intakeFacesRear() ? 0.0 : intakeLen);
    var xTaperEnd = xChamberFront - lC;
    var xTailFront = xTaperEnd - lT;
    var xExit = xTailFront - lTail;
    int metal = Shapes.material(tu.material());
    // tube wall profile: outside from the chamber front to the exit, then back along the inside
    var profile = new java.util.ArrayList<double[]>();
    profile.add(new double[]{xChamberFront, rC + wall});
    profile.add(new double[]{xTaperEnd, rC + wall});
    profile.add(new double[]{xTailFront, rT + wall});
    // The last 4% of the tail flares out to a mouth 12% wider than the tail bore.
    profile.add(new double[]{xExit + 0.04 * lTail, rT + wall});
    profile.add(new double[]{xExit, rT * 1.12 + wall});
    profile.add(new double[]{xExit, rT * 1.12});
    profile.add(new double[]{xExit + 0.04 * lTail, rT});
    profile.add(new double[]{xTailFront, rT});
    profile.add(new double[]{xTaperEnd, rC});
    profile.add(new double[]{xChamberFront, rC});
    profile.add(new double[]{xChamberFront, rC + wall});
    // wall-temperature gradient along the tube
    var heat = new int[profile.size()];
    for (int i = 0; i < profile.size(); i++) {
      // fromFront runs from 0 at the chamber front to 1 at the exit; the max guards the division.
      // The tint h peaks at 0.65 near fromFront 0.36 and falls back to 0.15 from about 0.71
      // rearward.
      var fromFront = (xChamberFront - profile.get(i)[0]) / Math.max(total, 1.0e-6);
      double h = 0.15 + 0.5 * Math.sin(Math.PI * Math.min(1.0, fromFront * 1.4));
      heat[i] = c(hl, "tube", Shapes.mix(metal, Shapes.heat(h), 0.45));
    }
    tube.hot(true);
    JetEngineModel.lathe(tube, profile, heat, 40, heat[0], false);
    tube.hot(false);
    // clamp bands on the chamber and on the tail, each with a bolted lug
    for (var stationX : new double[]{xTaperEnd + 0.3 * lC, xTailFront - 0.5 * lTail}) {
      // The first station lies ahead of xTaperEnd and takes the chamber radius; the second lies in
      // the tail and takes the tail radius.
      var radius = (stationX > xTaperEnd ? rC : rT) + wall;
      fixedM.tube(PartMesh.circle(new Vec3d(stationX, 0, 0), Vec3d.X, radius * 1.04, 40), 0.03 * radius, null,
          c(hl, "tube", Shapes.darker(metal, 0.3)), null, 6, true);
      fixedM.box(new Vec3d(stationX, radius * 1.15, 0), new Vec3d(0.02 * lC + 0.01, 0.1 * radius, 0.05 * radius + 0.01),
          Orientation.IDENTITY, c(hl, "tube", Shapes.darker(metal, 0.3)));
      Details.place(fixedM, DetailKit.Part.HEX_BOLT, new Vec3d(stationX, radius * 1.25, 0), Vec3d.Y, Vec3d.X,
          0.04 * radius + 0.003, 2);
    }
    // spark plug in the chamber wall
    var plugPos = new Vec3d(xChamberFront - 0.35 * lC, 0, rC + wall);
    Details.place(fixedM, DetailKit.Part.SPARK_PLUG, plugPos, Vec3d.Z, Vec3d.X, 0.09 * rC + 0.006, 2);
    if (!va.valveless()) {
      // valved: intake bell, valve plate and reed petals
      var bell = new java.util.ArrayList<double[]>();
      // Bell profile: outside from the mouth at 1.08·rC in to the flange, then back along the
      // inside to the mouth.
      bell.add(new double[]{center, rC * 1.08});
      bell.add(new double[]{center - 0.5 * intakeLen, rC * 0.92});
      bell.add(new double[]{xChamberFront, rC + wall});
      bell.add(new double[]{xChamberFront, rC});
      bell.add(new double[]{center - 0.5 * intakeLen, rC * 0.88});
      bell.add(new double[]{center, rC * 1.04});
      JetEngineModel.lathe(tube, bell, null, 40, c(hl, "valve", Shapes.machined(metal)), false);
      JetEngineModel.flangeAt(tube, xChamberFront, rC + wall, c(hl, "valve", Shapes.darker(metal, 0.2)));
      // The valve plate is a disc of radius rC and thickness 0.02·rC, centred on the chamber
      // front.
      fixedM.lathe(new Vec3d(xChamberFront + 0.01 * rC, 0, 0), new Vec3d(xChamberFront - 0.01 * rC, 0, 0),
          new double[]{0.0, 0.0, 1.0, 1.0}, new double[]{0.0, rC, rC, 0.0}, null, 32, c(hl, "valve", DARK), true);
      var reed = c(hl, "valve", Shapes.machined(Shapes.material(va.reedMaterial())));
      // Nine petals 40° apart, each centred at 0.55·rC and rotated by q about the axis.
      for (int i = 0; i < 9; i++) {
        var ang = 2.0 * Math.PI * i / 9.0;
        var q = Shapes.aboutX(ang);
        fixedM.box(new Vec3d(xChamberFront - 0.02 * rC, 0, 0).add(q.rotate(new Vec3d(0, 0.55 * rC, 0))),
            new Vec3d(0.004 * rC + 0.001, 0.35 * rC, 0.09 * rC), q, reed);
      }
      fixedM.box(new Vec3d(center - 0.3 * intakeLen, 0, 0), new Vec3d(0.02 * rC, 0.9 * rC, 0.02 * rC),
          Orientation.IDENTITY, c(hl, "control", PIPE));
    } else {
      // valveless: intake pipe either bent back over the chamber or straight ahead of it
      var rIn = Shapes.positive(va.intakeDiameterM(), 0.05) / 2.0;
      int pipeIron = c(hl, "valve", Shapes.mix(metal, Shapes.heat(0.3), 0.4));
      if (va.intakeFacesRear()) {
        var start = new Vec3d(xChamberFront, 0, 0);
        var out = new Vec3d(xChamberFront + 1.4 * rC, 0, 0);
        var over = new Vec3d(xChamberFront + 1.4 * rC, rC + 1.6 * rIn + wall, 0);
        // The pipe's straight run ends 2·rC short of the intake length behind the chamber front,
        // and never ahead of the chamber front.
        var back = new Vec3d(xChamberFront - Math.max(0.0, intakeLen - 2.0 * rC), rC + 1.6 * rIn + wall, 0);
        // A curve leaves the chamber front forward, climbs above the chamber, and the appended
        // point extends it straight back.
        var path = new java.util.ArrayList<Vec3d>(
            PartMesh.bezier(start, out, over.add(new Vec3d(0.2 * rC, 0, 0)), over, 12));
        path.add(back);
        tube.tube(path, rIn + wall, 16, pipeIron);
      } else {
        // straight front-facing intake pipe, slightly flared at the mouth
        tube.cylinder(new Vec3d(xChamberFront, 0, 0), new Vec3d(center, 0, 0), rIn + wall, rIn * 1.1 + wall, 20,
            pipeIron);
      }
      // control line stub at the chamber front
      fixedM.cylinder(new Vec3d(xChamberFront + 0.02, rC * 0.4, 0), new Vec3d(xChamberFront + 0.02, rC + 0.04, 0),
          0.01 * rC + 0.003, 0.01 * rC + 0.003, 6, c(hl, "control", PIPE));
    }
    if (cutaway) {
      m.section(casesM, Vec3d.ZERO, Vec3d.Z);
    }
    return m;
  }

  /**
   * Solid rocket motor: the casing with its domes is turned as one profile, followed by a conical
   * nozzle, a graphite throat insert and fittings. The grain and liner are built only in a
   * cutaway. The stations here must stay in step with rocketExit.
   */
  public static EngineModel solidRocket(SolidRocketDesign a, String highlight, boolean cutaway) {
    var hl = highlight == null ? "" : highlight;
    var fixedM = new PartMesh();
    var casesM = new PartMesh();
    var shell = cutaway ? casesM : fixedM;
    var m = new EngineModel(fixedM);
    GrainDesign g = a.grain();
    RocketNozzleDesign n = a.nozzle();
    var rOuter = Shapes.positive(a.diameter(), 0.1) / 2.0;
    // rId is the grain's outer radius, inside the casing radius rOuter.
    var rId = Shapes.positive(g.outerDiameterM(), 0.08) / 2.0;
    var lGrain = Shapes.positive(a.grainLengthM(), 0.3);
    var rThroat = Shapes.positive(n.throatDiameterM(), 0.02) / 2.0;
    // The exit radius is the throat radius times the square root of the expansion area ratio.
    // Example: a throat radius of 0.01 with ratio 9 gives 0.03.
    var rExitDesign = rThroat * Math.sqrt(Math.max(1.0, n.expansionRatio()));
    // Cone length is the radial rise over the tangent of the half angle, clamped to 5..30 degrees.
    // Example: a rise of 0.02 at 15° gives 0.02 / 0.268 ≈ 0.075.
    var lBell = (rExitDesign - rThroat) / Math.tan(Math.toRadians(Math.clamp(n.divergenceHalfAngleDeg(), 5.0, 30.0)));
    var dome = 0.45 * rOuter;
    // The total is two domes, the grain, a converging run of 0.8·rThroat and the bell, so the exit
    // lands at -total/2.
    var total = dome + lGrain + dome + 0.8 * rThroat + lBell;
    var center = total / 2.0;
    // x stations: nose tip, grain front, grain aft, nozzle throat, exit
    var xNose = center + 0.02 * rOuter;
    var xCapEnd = center - dome;
    var xAft = xCapEnd - lGrain;
    var xThroat = xAft - dome - 0.8 * rThroat;
    var xExit = xThroat - lBell;
    int casingIron = Shapes.material(a.casing().material());
    int nozzleIron = Shapes.material(n.material());
    // casing: rounded domes fore and aft around the cylindrical grain section
    var body = new java.util.ArrayList<double[]>();
    body.add(new double[]{xNose, 0.0});
    // The forward dome is a quarter ellipse: i = 0 gives (center, 0) and i = 6 gives (xCapEnd,
    // rOuter).
    for (int i = 0; i <= 6; i++) {
      var ang = (Math.PI / 2.0) * i / 6.0;
      body.add(new double[]{xCapEnd + dome * Math.cos(ang), rOuter * Math.sin(ang)});
    }
    body.add(new double[]{xAft, rOuter});
    for (int i = 1; i <= 6; i++) {
      var ang = (Math.PI / 2.0) * i / 6.0;
      // The aft dome radius never drops below 2.2·rThroat, so it meets the nozzle entry drawn at
      // that radius.
      body.add(new double[]{xAft - dome * Math.sin(ang), Math.max(rOuter * Math.cos(ang), 2.2 * rThroat)});
    }
    body.add(new double[]{xAft - dome, 0.0});
    var caseFinish = a.casing().material().name().startsWith("aluminium") ? Finishes.BRUSHED_STEEL : Finishes.PAINT;
    // The shell's finish is saved and restored around the casing lathe, so later shell parts keep
    // their previous finish.
    var prev = shell.finish();
    JetEngineModel.lathe(shell.finish(caseFinish), body, null, 40, c(hl, "casing", casingIron), false);
    shell.finish(prev);
    // conical nozzle from the aft dome through the throat to the exit
    var nozzle = new java.util.ArrayList<double[]>();
    var wall = Math.max(0.15 * rThroat, 0.002);
    nozzle.add(new double[]{xAft - dome + 0.01, 2.2 * rThroat + wall});
    nozzle.add(new double[]{xThroat, rThroat + wall});
    nozzle.add(new double[]{xExit, rExitDesign + wall});
    nozzle.add(new double[]{xExit, rExitDesign});
    nozzle.add(new double[]{xThroat, rThroat});
    // The inner entry radius of 2.0·rThroat sits inside the outer 2.2·rThroat + wall, leaving a
    // wall at the joint.
    nozzle.add(new double[]{xAft - dome + 0.01, 2.0 * rThroat});
    nozzle.add(new double[]{xAft - dome + 0.01, 2.2 * rThroat + wall});
    fixedM.hot(true);
    JetEngineModel.lathe(fixedM, nozzle, null, 32, c(hl, "nozzle", Shapes.mix(nozzleIron, Shapes.heat(0.25), 0.3)), false);
    fixedM.hot(false);
    // igniter boss on the nose
    fixedM.cylinder(new Vec3d(center, 0, 0), new Vec3d(center + 0.06 * rOuter + 0.01, 0, 0),
        0.18 * rOuter, 0.12 * rOuter, 12, c(hl, "booster", DARK));
    // socket-cap rings holding the forward and aft domes
    var seams = Math.clamp(Math.round((Math.PI * 2.0 * rOuter) / (0.08 * rOuter + 0.02)), 8, 32);
    for (var seamX : new double[]{xCapEnd - 0.03 * lGrain, xAft + 0.03 * lGrain}) {
      for (int i = 0; i < seams; i++) {
        // The half-step offset keeps bolts off the top and side lines.
        var ang = Math.PI * 2.0 * (i + 0.5) / seams;
        var radial = new Vec3d(0, Math.cos(ang), Math.sin(ang));
        Details.place(fixedM, DetailKit.Part.SOCKET_CAP, new Vec3d(seamX, 0, 0).add(radial.scale(rOuter)),
            radial, Vec3d.X, 0.035 * rOuter + 0.002, 2, false);
      }
    }
    Details.place(fixedM, DetailKit.Part.CONNECTOR, new Vec3d(center + 0.06 * rOuter + 0.01, 0, 0),
        Vec3d.X, Vec3d.Y, 0.12 * rOuter + 0.004, 2);
    Details.place(fixedM, DetailKit.Part.DATA_PLATE,
        new Vec3d((xCapEnd + xAft) / 2.0, 0, rOuter + 0.0005), Vec3d.Z, Vec3d.X,
        Math.min(0.5 * lGrain, 0.6 * rOuter), 3);
    // graphite throat insert
    var insertLen = Math.max(0.8 * rThroat - 0.01, 0.2 * rThroat);
    var ahead = 0.4 * insertLen;
    var behind = 0.3 * lBell;
    // Measured from xThroat + ahead, a fraction split of the span reaches xThroat exactly, so the
    // middle radius 0.985·rThroat sits at the throat.
    var split = ahead / (ahead + behind);
    fixedM.finish(Finishes.GRAPHITE);
    fixedM.hot(true);
    fixedM.lathe(new Vec3d(xThroat + ahead, 0, 0), new Vec3d(xThroat - behind, 0, 0),
        new double[]{1.0, split, 0.0},
        new double[]{0.985 * (rThroat + 0.3 * (rExitDesign - rThroat)), 0.985 * rThroat, 1.379 * rThroat},
        null, 24, c(hl, "nozzle", -12961220), true);
    // Finish and hot are both reset so the lugs and band after this are not drawn as graphite or
    // hot.
    fixedM.finish(null);
    fixedM.hot(false);
    // booster attach lugs, and a red separation band when the booster is jettisoned
    for (double stationX : new double[]{xCapEnd - 0.2 * lGrain, xAft + 0.2 * lGrain}) {
      fixedM.box(new Vec3d(stationX, rOuter + 0.06 * rOuter, 0),
          new Vec3d(0.05 * lGrain + 0.005, 0.07 * rOuter, 0.12 * rOuter), Orientation.IDENTITY,
          c(hl, "booster", Shapes.darker(casingIron, 0.25)));
    }
    if (a.booster().jettisonWhenBurnt()) {
      fixedM.tube(PartMesh.circle(new Vec3d(xCapEnd - 0.05 * lGrain, 0, 0), Vec3d.X, rOuter * 1.01, 40),
          0.03 * rOuter, null, c(hl, "booster", RED), null, 6, true);
    }
    // propellant grain segments and liner, shown only in the cutaway
    if (cutaway) {
      // Any propellant other than "apcp" takes the KNSB colour.
      int prop = c(hl, "grain", g.propellant().equals("apcp") ? APCP : KNSB);
      // An end burner is solid to the axis; other grains get a core of at least 1 mm radius.
      var coreRadius = g.kind() == SolidRocket.GrainKind.END_BURNER ? 0.0
          : Math.max(Shapes.positive(g.coreDiameterM(), 0.02) / 2.0, 0.001);
      // Only BATES grains are split, into at least one segment.
      var segments = g.kind() == SolidRocket.GrainKind.BATES ? Math.max(1, g.segments()) : 1;
      // The gaps together take 4% of the grain length. Example: 4 segments with lGrain 0.4 give
      // gaps of 0.004 and segments of (0.4 - 0.012) / 4 = 0.097.
      var gap = segments > 1 ? 0.04 * lGrain / segments : 0.0;
      var segLen = (lGrain - gap * (segments - 1)) / segments;
      for (int s = 0; s < segments; s++) {
        var from = xCapEnd - s * (segLen + gap);
        var to = from - segLen;
        casesM.lathe(new Vec3d(from, 0, 0), new Vec3d(to, 0, 0),
            new double[]{0.0, 0.0, 1.0, 1.0}, new double[]{coreRadius, rId, rId, coreRadius},
            null, 32, prop, true);
      }
      // The liner is a thin sleeve 1% outside the grain radius.
      casesM.lathe(new Vec3d(xCapEnd, 0, 0), new Vec3d(xAft, 0, 0), new double[]{0.0, 1.0},
          new double[]{rId * 1.01, rId * 1.01}, null, 32, c(hl, "casing", LINER), false);
    }
    if (cutaway) {
      m.section(casesM, Vec3d.ZERO, Vec3d.Z);
    }
    return m;
  }

  /**
   * Nozzle exit of a solid motor in the frame of the model built by solidRocket:
   * [stationX, exitRadius].
   */
  public static double[] rocketExit(SolidRocketDesign a) {
    RocketNozzleDesign n = a.nozzle();
    var rOuter = Shapes.positive(a.diameter(), 0.1) / 2.0;
    var lGrain = Shapes.positive(a.grainLengthM(), 0.3);
    var rThroat = Shapes.positive(n.throatDiameterM(), 0.02) / 2.0;
    var rExitDesign = rThroat * Math.sqrt(Math.max(1.0, n.expansionRatio()));
    var lBell = (rExitDesign - rThroat) / Math.tan(Math.toRadians(Math.clamp(n.divergenceHalfAngleDeg(), 5.0, 30.0)));
    var dome = 0.45 * rOuter;
    var total = dome + lGrain + dome + 0.8 * rThroat + lBell;
    // Repeats solidRocket's arithmetic: xExit = center - total = -total/2, so any change to the
    // stations there must be made here too.
    return new double[]{-total / 2.0, rExitDesign};
  }

  /**
   * Turbo-ramjet: the turbojet core built as a JetEngineDesign, with an inlet spike in front and
   * bypass ducts running around the core.
   */
  public static EngineModel turboRamjet(TurboRamjetDesign t, String highlight, boolean cutaway) {
    SupersonicInletDesign in = t.inlet();
    // The supersonic inlet is recast as a pitot jet inlet with the same capture area, length and
    // material, so the turbojet builder lays out the core front.
    var core = new JetEngineDesign(t.name(),
        new JetInletDesign("inlet", Turbojet.Inlet.PITOT, Shapes.positive(in.captureAreaM2(), 0.5), 0.95,
            Shapes.positive(in.lengthM(), 1.0), in.material(), Double.NaN),
        t.compressor(), t.combustor(), t.turbine(), t.nozzle(), t.control(), t.afterburner());
    // The callback receives the built core's stations, colour function and meshes, and draws the
    // spike and ducts into its fixed mesh.
    return JetEngineModel.build(core, highlight, cutaway, f -> {
      int inletIron = Shapes.material(in.material());
      // inlet spike ahead of the core face
      var rCap = Math.sqrt(Shapes.positive(in.captureAreaM2(), 0.5) / Math.PI);
      var half = Math.toRadians(Math.clamp(in.coneHalfAngleDeg(), 5.0, 40.0));
      var rSpike = 0.55 * rCap;
      // The spike is capped at 1.2 times the inlet section length, front to face.
      var spikeLen = Math.min(rSpike / Math.tan(half), 1.2 * (f.front() - f.face()));
      var spike = new java.util.ArrayList<double[]>();
      // The spike tip projects 0.8·spikeLen ahead of the core's front.
      spike.add(new double[]{f.front() + 0.8 * spikeLen, 0.0});
      spike.add(new double[]{f.front() - 0.2 * spikeLen, rSpike});
      spike.add(new double[]{f.face() + 0.1 * (f.front() - f.face()), 0.6 * rSpike});
      spike.add(new double[]{f.face() + 0.02, 0.0});
      JetEngineModel.lathe(f.fixed(), spike, null, 40, f.c("inlet", Shapes.machined(inletIron)), false);
      // six bypass ducts from the compressor section back to ahead of the nozzle
      int bypassIron = f.c("bypass", Shapes.material(t.bypass().material()));
      // The ducts leave 45% of the way from the face to the compressor end and rejoin 60% of the
      // way from the nozzle start to the turbine end.
      var xIn = f.face() - 0.45 * (f.face() - f.compressorEnd());
      var xMix = f.nozzleStart() + 0.6 * (f.turbineEnd() - f.nozzleStart());
      var hatRadius = f.outer() * 1.12;
      var duct = 0.1 * f.tip();
      int ducts = 6;
      for (int p = 0; p < ducts; p++) {
        // The half-step offset puts the six ducts at 30°, 90°, 150° and so on.
        var a = 2.0 * Math.PI * (p + 0.5) / ducts;
        var radial = new Vec3d(0, Math.cos(a), Math.sin(a));
        // The ducts start just outside the compressor tip, arch over at 1.12 times the outer
        // radius and end just outside the turbine tip.
        var from = new Vec3d(xIn, 0, 0).add(radial.scale(f.tip() * 1.04));
        var crownLeft = new Vec3d(xIn - 0.05, 0, 0).add(radial.scale(hatRadius));
        var crownRight = new Vec3d(xMix + 0.05, 0, 0).add(radial.scale(hatRadius));
        var to = new Vec3d(xMix, 0, 0).add(radial.scale(f.turbineTip() * 1.05));
        var path = PartMesh.bezier(from, crownLeft, crownRight, to, 16);
        f.fixed().tube(path, duct, 10, bypassIron);
        // bolted flanges near both duct ends
        for (var end : new int[]{0, 1}) {
          // The flanges sit on the third point from each end of the curve, with their axis
          // pointing toward the next point inward; the bolt circle uses the reversed axis.
          var flange = path.get(end == 0 ? 2 : path.size() - 3);
          var inward = path.get(end == 0 ? 3 : path.size() - 4);
          var axis = inward.subtract(flange);
          f.fixed().lathe(flange, flange.add(axis.normalized().scale(0.25 * duct)),
              new double[]{0.0, 0.0, 1.0, 1.0},
              new double[]{duct, duct * 1.35, duct * 1.35, duct},
              null, 20, bypassIron, true);
          Details.boltCircle(f.fixed(), flange, axis.scale(-1),
              duct * 1.2, 8, 0.12 * duct, DetailKit.Part.HEX_NUT, 0.0);
        }
      }
    });
  }
}

package dev.mcmod.hdfv.look;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.frame.Frame;
import dev.mcmod.aerocore.api.frame.FrameAnalysis;
import dev.mcmod.aerocore.api.frame.FrameMaterial;
import dev.mcmod.aerocore.api.frame.Section;
import dev.mcmod.hdfv.part.chassis.ChassisDesign;
import dev.mcmod.hdfv.part.chassis.ChassisSettingsDesign;
import dev.mcmod.hdfv.part.chassis.ChassisStationDesign;
import dev.mcmod.hdfv.part.engine.EngineMaterial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * How a chassis is built as a frame. Each station is a set of nodes: the two across the
 * rails on a ladder, a centre node with two out to the sides on a backbone, and a ring of
 * four on a tube frame.
 */
public final class ChassisLayout {

  public enum Role { RAIL, CROSS, BRACE }

  public record Member(Role role, int station) {}

  public final ChassisDesign design;
  public final Frame frame;
  public final List<Member> members;
  /** Per station, the two nodes across it. */
  public final int[][] stationNodes;
  /** Per station, its on-axis node on a backbone (-1 where there isn't one). */
  public final int[] centreNodes;
  public final double railHeightM;

  private ChassisLayout(
      ChassisDesign design,
      Frame frame,
      List<Member> members,
      int[][] stationNodes,
      int[] centreNodes,
      double railHeightM) {
    this.design = design;
    this.frame = frame;
    this.members = List.copyOf(members);
    this.stationNodes = stationNodes;
    this.centreNodes = centreNodes;
    this.railHeightM = railHeightM;
  }

  /** The frame material of the chassis settings, with the shear modulus taken as E / 2.6. */
  public static FrameMaterial material(ChassisSettingsDesign settings) {
    EngineMaterial material = settings.material();
    // E / 2.6 is G = E / (2(1 + ν)) with a Poisson ratio of 0.3.
    return new FrameMaterial(material.densityKgPerM3(), material.modulusPa(), material.modulusPa() / 2.6, material.yieldPa());
  }

  /* Lengths over which the kick and the neck ramp in. */
  public static final double KICK_RAMP_M = 0.3;
  public static final double NECK_RAMP_M = 0.4;

  /**
   * How far a ladder's rails are raised at (x): the full kick up to its ramp, falling to zero
   * across it, plus the neck rising across its ramp after neckX. Zero on anything but a ladder.
   */
  public static double lift(ChassisSettingsDesign settings, double x) {
    // With kickUpM 0.1 and kickUpX 1.0, the lift is 0.1 up to x = 0.7, 0.05 at x = 0.85 and 0 from
    // x = 1.0. With neckM 0.2 and neckX 2.0, it adds 0.1 at x = 2.2 and the full 0.2 from x = 2.4.
    if (settings.kind() != ChassisSettingsDesign.Kind.LADDER) return 0;
    double lift = 0;
    if (settings.kickUpM() > 0) {
      if (x <= settings.kickUpX() - KICK_RAMP_M) lift = settings.kickUpM();
      else if (x < settings.kickUpX()) lift = settings.kickUpM() * (settings.kickUpX() - x) / KICK_RAMP_M;
    }
    if (settings.neckM() > 0) {
      if (x >= settings.neckX() + NECK_RAMP_M) lift += settings.neckM();
      else if (x > settings.neckX()) lift += settings.neckM() * (x - settings.neckX()) / NECK_RAMP_M;
    }
    return lift;
  }

  /** The station indices in x order. */
  public static List<Integer> byX(ChassisDesign chassis) {
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < chassis.stations().size(); i++) order.add(i);
    // The sort is stable, so stations at equal x keep their index order. Braces are built between
    // neighbours in this order.
    order.sort(Comparator.comparingDouble(index -> chassis.stations().get(index).xM()));
    return order;
  }

  /** Build the frame a chassis describes. */
  public static ChassisLayout of(ChassisDesign chassis) {
    ChassisSettingsDesign settings = chassis.frame();
    FrameMaterial mat = material(settings);
    Frame frame = new Frame();
    List<Member> roles = new ArrayList<>();
    int n = chassis.stations().size();
    int[][] at = new int[n][2];
    int[] centre = new int[n];
    // -1 marks a station with no centre node. Only the backbone branch fills this array.
    Arrays.fill(centre, -1);
    List<Integer> order = byX(chassis);
    double joint = settings.joint().factor;

    switch (settings.kind()) {
      case BACKBONE, LADDER -> {
        Section rails = settings.rails();
        double h = settings.railHeightM();
        boolean ladder = settings.kind() == ChassisSettingsDesign.Kind.LADDER;

        // Rail nodes: both ends, each station, and on a ladder the ends of the kick and
        // neck ramps.
        TreeSet<Double> xs = new TreeSet<>(List.of(0.0, settings.lengthM()));
        for (ChassisStationDesign s : chassis.stations()) {
          xs.add(Math.clamp(s.xM(), 0.0, settings.lengthM()));
        }
        if (ladder && settings.kickUpM() > 0) {
          for (double x : new double[]{settings.kickUpX() - KICK_RAMP_M, settings.kickUpX()}) {
            // Putting nodes at the ramp corners lets the straight rail members follow the lift
            // exactly. The ends are already in the set, so only points strictly inside are added.
            if (x > 0 && x < settings.lengthM()) xs.add(x);
          }
        }
        if (ladder && settings.neckM() > 0) {
          for (double x : new double[]{settings.neckX(), settings.neckX() + NECK_RAMP_M}) {
            if (x > 0 && x < settings.lengthM()) xs.add(x);
          }
        }
        List<Double> list = new ArrayList<>(xs);

        // Two rails on a ladder, one centre rail on a backbone.
        int[] left = new int[list.size()];
        int[] right = new int[list.size()];
        int[] middle = new int[list.size()];
        for (int k = 0; k < list.size(); k++) {
          double x = list.get(k);
          // The rail centreline sits half the rail height above zero, raised by the lift.
          double y = h / 2 + lift(settings, x);
          double half = settings.spacingAt(x) / 2;
          if (ladder) {
            left[k] = frame.node(new Vec3d(x, y, -half));
            right[k] = frame.node(new Vec3d(x, y, half));
          } else {
            middle[k] = frame.node(new Vec3d(x, y, 0));
          }
        }
        for (int k = 0; k + 1 < list.size(); k++) {
          if (ladder) {
            frame.member(left[k], left[k + 1], rails, mat, Vec3d.Y, joint);
            roles.add(new Member(Role.RAIL, -1));
            frame.member(right[k], right[k + 1], rails, mat, Vec3d.Y, joint);
            roles.add(new Member(Role.RAIL, -1));
          } else {
            frame.member(middle[k], middle[k + 1], rails, mat, Vec3d.Y, joint);
            roles.add(new Member(Role.RAIL, -1));
          }
        }

        for (int i = 0; i < n; i++) {
          ChassisStationDesign s = chassis.stations().get(i);
          // This lookup finds the station's node because the same clamped value was put into the
          // set, so it matches exactly. Two stations at the same clamped x share one pair of rail
          // nodes.
          int k = list.indexOf(Math.clamp(s.xM(), 0.0, settings.lengthM()));
          if (ladder) {
            at[i] = new int[]{left[k], right[k]};
            frame.member(left[k], right[k], s.cross(), mat, Vec3d.Y, joint);
            roles.add(new Member(Role.CROSS, i));
          } else {
            // Cross members run out from the centre rail to nodes at the rail spacing.
            double x = list.get(k);
            // Lift is always zero off a ladder, so this matches the centre rail's height.
            double y = h / 2;
            double half = settings.spacingAt(x) / 2;
            // Each backbone station gets its own side nodes, even where it shares a centre node
            // with another station.
            int l = frame.node(new Vec3d(x, y, -half));
            int r = frame.node(new Vec3d(x, y, half));
            frame.member(middle[k], l, s.cross(), mat, Vec3d.Y, joint);
            roles.add(new Member(Role.CROSS, i));
            frame.member(middle[k], r, s.cross(), mat, Vec3d.Y, joint);
            roles.add(new Member(Role.CROSS, i));
            at[i] = new int[]{l, r};
            centre[i] = middle[k];
          }
        }

        // Braces along the rails, between neighbouring stations that brace.
        if (ladder) {
          for (int o = 0; o + 1 < order.size(); o++) {
            int i = order.get(o), j = order.get(o + 1);
            ChassisStationDesign s = chassis.stations().get(i);
            // Neighbours at the same x share rail nodes on a ladder, so a brace there would join
            // left[k] to right[k] and lie on top of the cross member.
            if (s.brace() == ChassisStationDesign.Brace.NONE || at[i][0] == at[j][0]) continue;
            // This diagonal runs from the left rail at station i to the right rail at j. An X
            // brace adds the opposite diagonal. Both take station i's brace setting and cross
            // section.
            frame.member(at[i][0], at[j][1], s.cross(), mat, Vec3d.Y, joint);
            roles.add(new Member(Role.BRACE, i));
            if (s.brace() == ChassisStationDesign.Brace.X) {
              frame.member(at[i][1], at[j][0], s.cross(), mat, Vec3d.Y, joint);
              roles.add(new Member(Role.BRACE, i));
            }
          }
        }
        return new ChassisLayout(chassis, frame, roles, at, centre, h);
      }
      default -> {
        Section tube = settings.tubes();
        // Ring nodes 0 and 1 are the bottom pair at the rail spacing. Nodes 2 and 3 are the top
        // pair at the bay's top width, bayHeightM higher.
        int[][] ring = new int[n][4];
        for (int i = 0; i < n; i++) {
          ChassisStationDesign s = chassis.stations().get(i);
          double x = Math.clamp(s.xM(), 0.0, settings.lengthM());
          double half = settings.spacingAt(x) / 2;
          double top = s.bayTopWidthM() / 2;
          double r = settings.tubeDiameterM() / 2;
          ring[i][0] = frame.node(new Vec3d(x, r, -half));
          ring[i][1] = frame.node(new Vec3d(x, r, half));
          ring[i][2] = frame.node(new Vec3d(x, r + s.bayHeightM(), -top));
          ring[i][3] = frame.node(new Vec3d(x, r + s.bayHeightM(), top));
          frame.member(ring[i][0], ring[i][1], tube, mat, Vec3d.Y, joint);
          roles.add(new Member(Role.CROSS, i));
          // These posts run mostly along Y, so they take X as their orientation vector.
          frame.member(ring[i][0], ring[i][2], tube, mat, Vec3d.X, joint);
          roles.add(new Member(Role.CROSS, i));
          frame.member(ring[i][1], ring[i][3], tube, mat, Vec3d.X, joint);
          roles.add(new Member(Role.CROSS, i));
          // An open top leaves out the tube between the two top nodes.
          if (!s.openTop()) {
            frame.member(ring[i][2], ring[i][3], tube, mat, Vec3d.Y, joint);
            roles.add(new Member(Role.CROSS, i));
          }
          at[i] = new int[]{ring[i][0], ring[i][1]};
        }

        for (int o = 0; o + 1 < order.size(); o++) {
          int i = order.get(o), j = order.get(o + 1);
          for (int c = 0; c < 4; c++) {
            frame.member(ring[i][c], ring[j][c], tube, mat, Vec3d.Y, joint);
            roles.add(new Member(Role.RAIL, -1));
          }
          ChassisStationDesign s = chassis.stations().get(i);
          if (s.brace() == ChassisStationDesign.Brace.NONE) continue;
          boolean x = s.brace() == ChassisStationDesign.Brace.X;
          boolean top = !s.openTop() && !chassis.stations().get(j).openTop();
          // The faces are left side, right side, floor and top. The top face is braced only when
          // both stations are closed on top.
          int[][] faces = {{0, 2}, {1, 3}, {0, 1}, {2, 3}};
          for (int fi = 0; fi < faces.length; fi++) {
            if (fi == 3 && !top) continue;
            int a = faces[fi][0], b = faces[fi][1];
            frame.member(ring[i][a], ring[j][b], tube, mat, Vec3d.Y, joint);
            roles.add(new Member(Role.BRACE, i));
            if (x) {
              frame.member(ring[i][b], ring[j][a], tube, mat, Vec3d.Y, joint);
              roles.add(new Member(Role.BRACE, i));
            }
          }
        }
        // A tube frame reports its tube diameter as the rail height.
        return new ChassisLayout(chassis, frame, roles, at, centre, settings.tubeDiameterM());
      }
    }
  }

  /** How a station carries torque, by the nodes it has. */
  public FrameAnalysis.Station twistStation(int station) {
    // The station's x is read from its first node. On a tube frame this is bottom ring node 0.
    double x = frame.position(stationNodes[station][0]).x();
    return centreNodes[station] >= 0
        ? FrameAnalysis.Station.node(x, centreNodes[station])
        : FrameAnalysis.Station.pair(x, stationNodes[station][0], stationNodes[station][1]);
  }
}

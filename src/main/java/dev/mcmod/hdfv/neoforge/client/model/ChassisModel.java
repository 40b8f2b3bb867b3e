package dev.mcmod.hdfv.neoforge.client.model;

import dev.mcmod.aerocore.api.Orientation;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.frame.Frame;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.design.RecordEditor;
import dev.mcmod.hdfv.look.ChassisLayout;
import dev.mcmod.hdfv.part.chassis.ChassisDesign;
import dev.mcmod.hdfv.part.chassis.ChassisSettingsDesign;
import dev.mcmod.hdfv.part.chassis.ChassisStationDesign;

/**
 * The chassis solids: every member of the frame {@link ChassisLayout} builds from the design
 * (the rails, the crossmembers and braces of each station, or a space frame's tubes) drawn
 * with its section, and the fittings each station carries: spring hangers at the axles, engine
 * and body mounts, the fifth-wheel plate, the kingpin and the landing legs. Bolted and riveted
 * frames show their fasteners where the crossmembers meet the rails.
 */
public final class ChassisModel {
    /** The frame's paint when the design names none. */
    static final int FRAME = 0xFF2E3135;
    static final int FITTING = 0xFF4A4F55;
    static final int PLATE = 0xFF3C4046;
    static final int RUBBER = 0xFF1C1D1F;

    private ChassisModel() {
    }

    public static EngineModel build(ChassisDesign d, String highlight) {
        return EngineModel.of(mesh(d, highlight));
    }

    /**
     * The chassis as one static mesh; {@code highlight} is the editor page shown lit ("frame"
     * for the rails, a station's page for its members and fittings), or null.
     */
    public static PartMesh mesh(ChassisDesign d, String highlight) {
        var out = new PartMesh();
        ChassisSettingsDesign f = d.frame();
        ChassisLayout layout = ChassisLayout.of(d);
        int paint = RecordEditor.isColor(f.paintColor(), false) ? RecordEditor.argb(f.paintColor()) : FRAME;
        boolean tubes = f.kind() == ChassisSettingsDesign.Kind.SPACE_FRAME;

        for (int i = 0; i < layout.members.size(); i++) {
            ChassisLayout.Member role = layout.members.get(i);
            Frame.Member m = layout.frame.member(i);
            Vec3d a = layout.frame.position(m.a()), b = layout.frame.position(m.b());
            boolean lit = role.station() < 0 ? "frame".equals(highlight)
                    : d.listPage(role.station()).equals(highlight);
            int colour = lit ? Shapes.HIGHLIGHT : paint;
            if (tubes) {
                out.cylinder(a, b, f.tubeDiameterM() / 2, f.tubeDiameterM() / 2, 12, colour);
            } else if (role.role() == ChassisLayout.Role.RAIL) {
                beam(out, a, b, m.up(), f.railSection(), f.railHeightM(), f.railWidthM(), f.railWallM(), colour);
            } else {
                ChassisStationDesign s = d.stations().get(role.station());
                beam(out, a, b, m.up(), s.crossSection(), s.crossHeightM(), s.crossWidthM(), s.crossWallM(), colour);
            }
        }

        for (int i = 0; i < d.stations().size(); i++) {
            ChassisStationDesign s = d.stations().get(i);
            boolean lit = d.listPage(i).equals(highlight);
            station(out, d, layout, i, lit);
            if (!tubes && f.kind() == ChassisSettingsDesign.Kind.LADDER
                    && f.joint() != ChassisSettingsDesign.Joint.WELDED) {
                fasteners(out, d, s);
            }
        }
        return out;
    }

    /**
     * One straight member from {@code a} to {@code b}, its section's height along {@code up}.
     * A channel's web is on the side away from the frame's centreline, so the rails open inwards.
     */
    private static void beam(PartMesh out, Vec3d a, Vec3d b, Vec3d up, ChassisSettingsDesign.RailSection section,
                             double h, double w, double wall, int colour) {
        Vec3d along = b.subtract(a);
        double len = along.length();
        if (len < 1.0e-6) return;
        if (section == ChassisSettingsDesign.RailSection.ROUND_TUBE) {
            out.cylinder(a, b, h / 2, h / 2, 12, colour);
            return;
        }
        // Local x up, y along the member, z across it.
        Orientation turn = Details.basis(along, up);
        Vec3d mid = a.add(b).scale(0.5);
        double t = Math.clamp(wall, 0.001, Math.min(h, w) / 2);
        switch (section) {
            case CHANNEL -> {
                Vec3d across = turn.rotate(Vec3d.Z);
                double web = mid.z() * across.z() < 0 ? -1 : 1;
                plate(out, turn, mid, 0, web * (w - t) / 2, h / 2, len / 2, t / 2, colour);
                for (int k = -1; k <= 1; k += 2) plate(out, turn, mid, k * (h - t) / 2, 0, t / 2, len / 2, w / 2, colour);
            }
            case I_BEAM -> {
                plate(out, turn, mid, 0, 0, h / 2, len / 2, t / 2, colour);
                for (int k = -1; k <= 1; k += 2) plate(out, turn, mid, k * (h - t) / 2, 0, t / 2, len / 2, w / 2, colour);
            }
            default -> plate(out, turn, mid, 0, 0, h / 2, len / 2, w / 2, colour);
        }
    }

    /** A box in the member's frame: centred {@code x} up and {@code z} across from {@code mid}. */
    private static void plate(PartMesh out, Orientation turn, Vec3d mid, double x, double z,
                              double hx, double hy, double hz, int colour) {
        out.box(mid.add(turn.rotate(new Vec3d(x, 0, z))), new Vec3d(hx, hy, hz), turn, colour);
    }

    /** The fittings of station {@code i}, at the nodes across it. */
    private static void station(PartMesh out, ChassisDesign d, ChassisLayout layout, int i, boolean lit) {
        ChassisStationDesign s = d.stations().get(i);
        ChassisSettingsDesign f = d.frame();
        double x = Math.clamp(s.xM(), 0.0, f.lengthM());
        double bottom = ChassisLayout.lift(f, x), top = d.railTopAt(x);
        double rail = f.kind() == ChassisSettingsDesign.Kind.SPACE_FRAME ? f.tubeDiameterM() : f.railWidthM();
        int fitting = lit ? Shapes.HIGHLIGHT : FITTING;
        int plate = lit ? Shapes.HIGHLIGHT : PLATE;
        int rubber = lit ? Shapes.HIGHLIGHT : RUBBER;
        switch (s.kind()) {
            case AXLE -> {
                // A spring hanger under each side, down to the axle's mount, with its shackle pin.
                double low = Math.min(bottom + s.heightM(), bottom - 0.05);
                for (int node : layout.stationNodes[i]) {
                    double z = layout.frame.position(node).z();
                    out.box(new Vec3d(x - 0.035, low, z - 0.025), new Vec3d(x + 0.035, bottom, z + 0.025), fitting);
                    out.cylinder(new Vec3d(x, low + 0.02, z - 0.035), new Vec3d(x, low + 0.02, z + 0.035),
                            0.012, 0.012, 8, plate);
                }
            }
            case ENGINE_MOUNT -> {
                // A pedestal on each rail with a rubber mount on top, at the engine bay's height.
                double mount = top + Math.max(s.heightM(), 0.03);
                for (int node : layout.stationNodes[i]) {
                    double z = layout.frame.position(node).z();
                    out.box(new Vec3d(x - 0.04, top, z - 0.03), new Vec3d(x + 0.04, mount - 0.03, z + 0.03), fitting);
                    out.cylinder(new Vec3d(x, mount - 0.03, z), new Vec3d(x, mount, z), 0.035, 0.035, 12, rubber);
                }
            }
            case BODY_MOUNT -> {
                for (int node : layout.stationNodes[i]) {
                    double z = layout.frame.position(node).z();
                    out.cylinder(new Vec3d(x, top, z), new Vec3d(x, top + 0.025, z), 0.03, 0.03, 10, rubber);
                }
            }
            case FIFTH_WHEEL -> {
                // The plate on two brackets across the rails, its throat open to the rear.
                double y = top + Math.max(s.heightM(), 0.08);
                double half = f.spacingAt(x) / 2;
                for (int k = -1; k <= 1; k += 2) {
                    out.box(new Vec3d(x - 0.15, top, k * half - rail / 2), new Vec3d(x + 0.15, y - 0.05, k * half + rail / 2),
                            fitting);
                }
                out.cylinder(new Vec3d(x, y - 0.05, 0), new Vec3d(x, y, 0), 0.45, 0.45, 24, plate);
                out.box(new Vec3d(x - 0.46, y - 0.001, -0.05), new Vec3d(x, y + 0.002, 0.05), RUBBER);
            }
            case KINGPIN -> {
                // A plate under the frame and the pin hanging from it.
                double half = f.spacingAt(x) / 2 + rail / 2;
                double low = Math.min(bottom + s.heightM(), bottom - 0.09);
                out.box(new Vec3d(x - 0.3, bottom - 0.012, -half), new Vec3d(x + 0.3, bottom, half), plate);
                out.cylinder(new Vec3d(x, bottom - 0.012, 0), new Vec3d(x, low, 0), 0.025, 0.025, 12, fitting);
            }
            case LANDING_LEGS -> {
                // A square leg each side just outside the rails, down to its foot.
                double z = f.spacingAt(x) / 2 + ChassisDesign.LEG_OUTSIDE_M;
                double foot = Math.min(bottom + s.heightM(), bottom - 0.2);
                for (int k = -1; k <= 1; k += 2) {
                    out.box(new Vec3d(x - 0.04, foot + 0.02, k * z - 0.04), new Vec3d(x + 0.04, top, k * z + 0.04), fitting);
                    out.box(new Vec3d(x - 0.1, foot, k * z - 0.1), new Vec3d(x + 0.1, foot + 0.02, k * z + 0.1), plate);
                    out.box(new Vec3d(x - 0.03, top - 0.08, k * z), new Vec3d(x + 0.03, top - 0.02,
                            k * (z - ChassisDesign.LEG_OUTSIDE_M)), fitting);
                }
            }
            default -> { }
        }
    }

    /** Four fasteners through each rail's web where station {@code s}'s crossmember meets it. */
    private static void fasteners(PartMesh out, ChassisDesign d, ChassisStationDesign s) {
        ChassisSettingsDesign f = d.frame();
        double x = Math.clamp(s.xM(), 0.0, f.lengthM());
        double y = ChassisLayout.lift(f, x) + f.railHeightM() / 2;
        double half = f.spacingAt(x) / 2 + f.railWidthM() / 2;
        boolean rivets = f.joint() == ChassisSettingsDesign.Joint.RIVETED;
        DetailKit.Part part = rivets ? DetailKit.Part.RIVET : DetailKit.Part.HEX_BOLT;
        double size = rivets ? 0.008 : 0.012;
        double dx = Math.max(0.025, 0.4 * s.crossWidthM()), dy = 0.25 * f.railHeightM();
        for (int k = -1; k <= 1; k += 2) {
            for (int i = -1; i <= 1; i += 2) {
                for (int j = -1; j <= 1; j += 2) {
                    Details.place(out, part, new Vec3d(x + i * dx, y + j * dy, k * half), Vec3d.Z.scale(k), Vec3d.X,
                            size, 2);
                }
            }
        }
    }
}

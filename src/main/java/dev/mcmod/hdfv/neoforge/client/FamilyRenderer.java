package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.Mesh;
import dev.mcmod.aerocore.api.mesh.MeshOps;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.manufacture.Head;
import dev.mcmod.hdfv.manufacture.MachineFrame;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.manufacture.ToolConfig;
import dev.mcmod.hdfv.neoforge.HdfvParticles;
import dev.mcmod.hdfv.neoforge.client.model.Details;
import dev.mcmod.hdfv.neoforge.client.model.MachineKit;
import dev.mcmod.hdfv.neoforge.machine.MachineBlockEntity;
import dev.mcmod.hdfv.structure.Pattern;
import dev.mcmod.hdfv.structure.Structures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the machine families' bodies, their moving parts, and the effects a
 * head throws while it works.
 */
final class FamilyRenderer {

    private static final int STEEL = -7564906;
    private static final int BRIGHT = -3551533;
    private static final int DARK = -13749963;
    private static final int IRON = -11907243;
    private static final int WORK = -5788237;
    private static final int SCREEN = -13947085;
    private static final int LCD = -9449109;
    private static final int FLUID = -14729380;
    private static final int WATER = -12750961;
    private static final int SLAT = -11184036;
    private static final int ALU = -3880756;
    private static final int ALU_DARK = -5327944;
    private static final int BRASS = -5206724;
    private static final int CAST = -10657690;
    private static final int GRAPHITE = -14013908;

    private FamilyRenderer() {
    }

    /** The casing tint of each station. */
    static int paint(Station s) {
        // Stations with no case of their own, the riveter among them, take the default tint.
        return switch (s) {
            case GRINDER -> -11900540;
            case FINISHER -> -10784934;
            case GEAR_CUTTER -> -8556722;
            case RAM_MACHINE -> -11575997;
            case SAWING_MACHINE -> -3898838;
            case ELECTRO_MACHINE -> -3157034;
            case CUTTING_TABLE -> -3104212;
            case THREADER -> -11310980;
            default -> -6079952;
        };
    }

    /** One machine resolved against the structure module. */
    private static final class Seen {
        Pattern.Match match;
        /**
         * Starting at half of Long.MIN_VALUE keeps now - at from overflowing, so the first render
         * always re-resolves the structure. The same start makes effects differ from the first
         * tick.
         */
        long at = Long.MIN_VALUE / 2;
        // The tick particles were last thrown on.
        long effects = Long.MIN_VALUE / 2;
    }

    /**
     * Weak keys let an entry drop once its block entity is no longer strongly reachable elsewhere.
     */
    private static final Map<MachineBlockEntity, Seen> SEEN = new WeakHashMap<>();

    /** A recognised block's place in the controller frame. */
    private record Local(int col, int layer, int row, String kind) {}

    /** What the cached meshes depend on. */
    private record Key(Station station, int facing, int size, ToolConfig config, List<Local> cells) {}

    // The block kinds that are tool accessories.
    private static final Set<String> ACCESSORIES = Arrays.stream(ToolConfig.Accessory.values())
            .map(a -> a.kind).collect(Collectors.toSet());

    /**
     * One unit (x, z) step per facing, indexed by facing mod 4. accessories() negates it to get
     * the frame's depth axis and turns that a quarter to get its column axis.
     */
    private static final int[][] FRONT = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
    private static final double G_TOP = 0.95;
    private static final double WORK_Y = 1.25;
    private static final double WORK_Z = 0.26;

    // Effect kinds, as bits.
    private static final int SPARKS = 1;
    private static final int COOLANT = 2;
    private static final int CHIPS = 4;
    private static final int MIST = 8;
    private static final int SMOKE = 16;
    private static final int DUST = 32;
    private static final int FALLING_SPARKS = 64;

    /** The accessory cells of a match, moved into the controller frame. */
    private static List<Local> accessories(Pattern.Match m, BlockPos controller, int col, int layer, int row) {
        // floorMod keeps a negative facing in 0..3 before it indexes FRONT.
        int[] f = FRONT[Math.floorMod(m.facing(), 4)];
        int dx = -f[0];
        int dz = -f[1];
        int rx = -dz;
        int rz = dx;
        List<Local> out = new ArrayList<>();
        for (Pattern.Cell c : m.cells()) {
            // Only accessory cells are kept, so the mesh key changes when an accessory is added,
            // moved or removed, but not when any other block of the structure changes.
            if (!ACCESSORIES.contains(c.kind())) {
                continue;
            }
            int wx = c.x() - controller.getX();
            int wz = c.z() - controller.getZ();
            // Rotates the world offset from the controller into the frame and shifts it by the
            // controller's own cell. For facing 0, f = (0,1), so dx = 0, dz = -1, rx = 1 and rz =
            // 0. A cell at wx = 2, wz = -3 then lands at col + 2, row + 3, with its layer offset
            // by the height difference.
            out.add(new Local(wx * rx + wz * rz + col, c.y() - controller.getY() + layer, wx * dx + wz * dz + row,
                    c.kind()));
        }
        return out;
    }

    static void render(MachineBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (be.getLevel() == null) {
            return;
        }
        Seen s = SEEN.computeIfAbsent(be, b -> new Seen());
        long now = be.getLevel().getGameTime();
        // Re-resolve the structure once a second, or when the clock went back.
        if (now - s.at >= 20 || now < s.at) {
            s.at = now;
            s.match = MachineBlockEntity.machineAt(be.getLevel(), be.getBlockPos(), be.station);
        }
        // A null match is cached like any other, so a machine that is not recognised draws nothing
        // until the next re-resolve, up to 20 ticks later.
        Pattern.Match m = s.match;
        if (m == null) {
            return;
        }
        ToolConfig cfg = Structures.toolConfig(be.station, m);
        MachineFrame mf = MachineFrame.of(be.station);
        if (cfg == null || cfg.head() == null || mf == null) {
            return;
        }
        // The frame places the controller at its column, layer and row within the machine, so
        // frame units start at the pattern's corner.
        Draw d = new Draw(new PatternFrame(m.facing(), mf.controllerCol, mf.controllerLayer, mf.controllerRow),
                paint(be.station));
        int n = cfg.size();
        List<Local> cells = accessories(m, be.getBlockPos(), mf.controllerCol, mf.controllerLayer, mf.controllerRow);
        // Time in seconds, smoothed between ticks: at tick 100 with a partial tick of 0.5, t =
        // 100.5 / 20 = 5.025.
        double t = (now + partialTick) / 20.0;
        boolean working = be.shownWorking();
        // Everything the fixed mesh reads goes into this key: station and facing (through the
        // frame and the paint), size, config and the accessory cells. If fixed() starts to read
        // anything else, add it here, or a stale mesh is drawn for the new state.
        Key key = new Key(be.station, m.facing(), n, cfg, cells);
        Supplier<PartMesh> fixed = () -> {
            PartMesh p = new PartMesh();
            fixed(d, p, cfg, cells, n);
            return p;
        };
        Supplier<PartMesh> moving = () -> {
            PartMesh p = new PartMesh();
            moving(d, p, cfg, n, t, working);
            return p;
        };
        // An idle mesh is drawn under the key plus "rest", so the moving parts of an idle tool
        // must not depend on t. Every moving method returns fixed values when working is false
        // (spin gives 0.3, swing gives its rest value, cut gives -1). A new moving part that still
        // reads t while idle would be frozen at whatever pose was drawn first.
        if (!working) {
            MachineMeshes.drawResting(key, fixed, List.of(key, "rest"), moving, be.getBlockPos(), pose, buffers,
                    light);
            return;
        }
        // A working tool's moving mesh is built anew every frame, because it depends on t.
        MachineMeshes.draw(key, fixed, moving.get(), be.getBlockPos(), pose, buffers, light);
        // Only a working tool throws effects. A head with no effect (null) gets neither a light
        // nor particles.
        Effect e = effect(cfg, n, t);
        if (e == null) {
            return;
        }
        // The effect point is given in frame units. at() turns it into an offset from the block,
        // and the block position is added below for the world position.
        Vec3d at = d.f.at(e.x(), e.y(), e.z());
        if (e.light() != null) {
            MachineEffects.tool(e.light(), at,
                    MachineEffects.toolLevel(e.light(), now, partialTick, be.getBlockPos().hashCode()), pose,
                    buffers);
        }
        // Particles at most once a tick, and only within 48 blocks of the camera.
        if (s.effects != now) {
            // The tick is marked before the distance check, so a distant machine also tests the
            // camera only once per tick.
            s.effects = now;
            Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            // 2304 is 48 squared, compared against the squared distance, so no square root is
            // needed.
            if (camera.distanceToSqr(be.getBlockPos().getCenter()) < 2304.0) {
                particles(be.getLevel().getRandom(), be.getBlockPos().getX() + at.x(),
                        be.getBlockPos().getY() + at.y(), be.getBlockPos().getZ() + at.z(), e.kinds());
            }
        }
    }

    /**
     * Coordinates are in frame units: x runs along the columns and y up the layers, as the
     * accessory loops use col for x and layer for y.
     */
    static final class Draw {

        final PatternFrame f;
        /** The casing of the machine: one tint for every plain painted box. */
        final int paint;
        private final Vec3d right;

        Draw(PatternFrame f, int paint) {
            this.f = f;
            this.paint = paint;
            // The frame's +x direction as a world vector. Taking the difference of two mapped
            // points cancels the frame's translation.
            right = f.at(1, 0, 0).subtract(f.at(0, 0, 0));
        }

        void box(PartMesh m, double x0, double y0, double z0, double x1, double y1, double z1, int c) {
            f.box(m, x0, y0, z0, x1, y1, z1, c);
        }

        void paint(PartMesh m, double x0, double y0, double z0, double x1, double y1, double z1) {
            f.box(m, x0, y0, z0, x1, y1, z1, paint);
        }

        void cyl(PartMesh m, double x0, double y0, double z0, double x1, double y1, double z1, double r, int c) {
            f.cylinder(m, x0, y0, z0, x1, y1, z1, r, c);
        }

        /** A kit part set into the frame at full scale. */
        void kit(PartMesh m, MachineKit.Part p, double x, double y, double z, double yaw) {
            // Full scale, with no spin and no tilt.
            kit(m, p, x, y, z, yaw, 0, 0, 1, true);
        }

        void kit(PartMesh m, MachineKit.Part p, double x, double y, double z, double yaw,
                 double spin, double tilt, double scale, boolean fine) {
            // A single scale is spread evenly over all three axes.
            kit(m, p, x, y, z, yaw, spin, tilt, new Vec3d(scale, scale, scale), fine);
        }

        /** The scale takes each axis separately. */
        void kit(PartMesh m, MachineKit.Part p, double x, double y, double z, double yaw,
                 double spin, double tilt, Vec3d scale, boolean fine) {
            // The yaw turns the frame's axes first, then the spin, then the tilt.
            var up = new Vec3d(0, 1, 0);
            // The kit's own x axis is the frame's -x turned about world up by yaw, and its z axis
            // is the cross product of x and up.
            var kx = turn(right.scale(-1), yaw);
            var ky = up;
            var kz = kx.cross(ky);
            if (spin != 0) {
                // Spin turns the up axis toward kz about kx. Skipping it at zero changes nothing,
                // since cos 0 = 1 and sin 0 = 0. kz is not updated, because nothing reads it
                // afterwards.
                ky = ky.scale(Math.cos(spin)).add(kz.scale(Math.sin(spin)));
            }
            if (tilt != 0) {
                // Tilt turns kx and ky together within their own plane. Both new axes come from
                // the old values before either is overwritten.
                var x2 = kx.scale(Math.cos(tilt)).add(ky.scale(Math.sin(tilt)));
                var y2 = ky.scale(Math.cos(tilt)).subtract(kx.scale(Math.sin(tilt)));
                kx = x2;
                ky = y2;
            }
            Mesh placed = MeshOps.placed(MachineKit.mesh(p, fine, paint), scale,
                    Details.basis(ky, kx), f.at(x, y, z));
            for (var q : placed.quads()) {
                // Drop the two low tag bits of each placed quad.
                m.quads().add(q.withTags(q.tags() & ~3));
            }
        }

        /** A digital readout face: a dark screen with three lit bars. */
        void readout(PartMesh m, double x0, double y0, double z, double x1, double y1) {
            // The screen runs from z - 0.06 to z, and the bars sit in the next 0.01 in front of
            // it, toward lower z.
            box(m, x0, y0, z - 0.06, x1, y1, z, SCREEN);
            for (int k = 0; k < 3; k++) {
                // Bars hang 0.07, 0.14 and 0.21 below y1 and are 0.02 tall each.
                double y = y1 - 0.07 - k * 0.07;
                box(m, x0 + 0.05, y - 0.02, z - 0.07,
                        x0 + 0.05 + (x1 - x0 - 0.1) * (k == 2 ? 0.6 : 0.9), y, z - 0.06, LCD);
            }
        }

        /** A station's control console: a numeric control cabinet, or a painted stand with a pendant. */
        void console(PartMesh m, double y, boolean nc) {
            if (nc) {
                kit(m, MachineKit.Part.NC_CABINET, 0.5, y, 0.5, 0, 0, 0, 0.85, true);
            } else {
                paint(m, 0.12, y, 0.2, 0.88, y + 0.7, 0.85);
                kit(m, MachineKit.Part.CONTROL_PENDANT, 0.5, y + 0.7, 0.4, 0, 0, 0, 0.8, true);
            }
        }
    }

    private static Vec3d turn(Vec3d v, double a) {
        double c = Math.cos(a);
        double s = Math.sin(a);
        // Rotation about the vertical axis by a. For example, (1, 0, 0) turned by pi/2 becomes (0,
        // 0, -1).
        return new Vec3d(v.x() * c + v.z() * s, v.y(), -v.x() * s + v.z() * c);
    }

    // --- per-tool geometry, fixed and moving --------------------------------

    private static double spin(double t, boolean working, double rate) {
        // The angle is wrapped to one turn so it stays small as t grows. An idle tool is held at a
        // fixed 0.3.
        return working ? (t * rate) % Math.TAU : 0.3;
    }

    private static double swing(boolean working, double t, double rate, double rest) {
        // A working swing runs between 0 and 1. An idle one holds the given rest value.
        return working ? 0.5 + 0.5 * Math.sin(t * rate) : rest;
    }

    private static void fixed(Draw d, PartMesh m, ToolConfig cfg, List<Local> cells, int n) {
        // Stations without a case draw no fixed geometry. The threader ignores the size, and the
        // riveter ignores the accessory cells.
        switch (cfg.station()) {
            case GRINDER -> grinderFixed(d, m, cfg, cells, n);
            case FINISHER -> finisherFixed(d, m, cfg, cells, n);
            case GEAR_CUTTER -> gearFixed(d, m, cfg, cells, n);
            case RAM_MACHINE -> ramFixed(d, m, cfg, cells, n);
            case SAWING_MACHINE -> sawFixed(d, m, cfg, cells, n);
            case ELECTRO_MACHINE -> electroFixed(d, m, cfg, cells, n);
            case CUTTING_TABLE -> tableFixed(d, m, cfg, cells, n);
            case THREADER -> threaderFixed(d, m, cfg, cells);
            case RIVETER -> riveterFixed(d, m, cfg, n);
            default -> {
            }
        }
    }

    private static void moving(Draw d, PartMesh m, ToolConfig cfg, int n, double t, boolean working) {
        switch (cfg.station()) {
            case GRINDER -> grinderMoving(d, m, cfg, n, t, working);
            case FINISHER -> finisherMoving(d, m, cfg, n, t, working);
            case GEAR_CUTTER -> gearMoving(d, m, cfg, n, t, working);
            case RAM_MACHINE -> ramMoving(d, m, cfg, n, t, working);
            case SAWING_MACHINE -> sawMoving(d, m, cfg, n, t, working);
            case ELECTRO_MACHINE -> electroMoving(d, m, cfg, n, t, working);
            case CUTTING_TABLE -> tableMoving(d, m, cfg, n, t, working);
            case THREADER -> threaderMoving(d, m, cfg, t, working);
            case RIVETER -> riveterMoving(d, m, cfg, n, t, working);
            default -> {
            }
        }
    }

    // Each movement follows `working` - a tool that is not working stands still.

    // The grinding family.
    private static void grinderFixed(Draw d, PartMesh m, ToolConfig cfg, List<Local> cells, int n) {
        // The bed spans columns 1 to n + 2, after the console in column 0. hx is the centre of the
        // last column.
        double end = n + 2;
        double top = G_TOP;
        double hx = n + 1.5;

        d.console(m, 1, cfg.nc());

        d.paint(m, 1.0, 0, 0.08, end, 0.9, 0.92);
        d.box(m, 1.0, 0.9, 0.15, end, top, 0.85, IRON);
        d.paint(m, 1.0, top, 0.05, end, top + 0.1, 0.1);
        d.paint(m, 1.0, top, 0.9, end, top + 0.3, 0.95);

        switch (cfg.head()) {
            case CYLINDRICAL_GRINDING -> {
                // Centre work - headstock and tailstock carry the stock, the wheel
                // stands behind it.
                d.kit(m, MachineKit.Part.WHEELHEAD, hx, top, 0.8, 0);
                d.box(m, 1.05, top, 0.16, 1.45, top + 0.1, 0.36, IRON);
                d.box(m, n + 1.55, top, 0.16, n + 1.95, top + 0.1, 0.36, IRON);
                d.kit(m, MachineKit.Part.CENTRE_STOCK, 1.25, top + 0.1, 0.26, Math.PI);
                d.kit(m, MachineKit.Part.MOTOR, 1.25, top + 0.1, 0.65, 0, 0, 0, 0.6, true);
                d.kit(m, MachineKit.Part.CENTRE_STOCK, n + 1.8, top + 0.1, 0.26, 0);
                d.kit(m, MachineKit.Part.COOLANT_NOZZLE, hx - 0.15, top + 0.55, 0.6, 0);
            }
            case INTERNAL_GRINDING -> {
                // The internal spindle, a motor on its stand, and coolant to the cut.
                d.kit(m, MachineKit.Part.INTERNAL_SPINDLE, n + 1.65, top, 0.5, 0);
                d.paint(m, n + 0.55, top, 0.25, n + 1.02, top + 0.38, 0.75);
                d.kit(m, MachineKit.Part.MOTOR, n + 0.78, top + 0.38, 0.5, 0, 0, 0, 0.6, true);
                d.kit(m, MachineKit.Part.COOLANT_NOZZLE, n + 1.35, top + 0.35, 0.78, 0);
            }
            case SURFACE_GRINDING -> {
                // A horizontal-spindle grinder: column, wheel housing and motor.
                d.paint(m, n + 1.15, top, 0.7, n + 1.85, top + 1.2, 0.92);
                d.paint(m, n + 1.3, 1.15, 0.42, n + 1.7, 1.45, 0.72);
                d.kit(m, MachineKit.Part.MOTOR, n + 1.5, 1.45, 0.58,
                        Math.PI / 2, 0, 0, 0.6, true);
                d.kit(m, MachineKit.Part.COOLANT_NOZZLE, n + 1.3, 1.45, 0.55, 0);
            }
            case CENTRELESS_GRINDING -> {
                // The two wheels in their frame, with the work rest between.
                d.kit(m, MachineKit.Part.CENTRELESS_FRAME, hx, top, 0.5, 0);
                d.box(m, 1.1, 1.4, 0.44, n + 1.22, 1.47, 0.51, IRON);
                d.kit(m, MachineKit.Part.COOLANT_NOZZLE, hx + 0.2, top + 0.85, 0.75, 0);
            }
            case TOOL_GRINDING -> {
                // The tool grinder's head over its workhead supports.
                d.kit(m, MachineKit.Part.TOOL_GRINDER_HEAD, hx, top, 0.75, 0);
                d.box(m, hx - 0.48, top, 0.3, hx - 0.22, 1.19, 0.46, IRON);
                d.box(m, hx + 0.22, top, 0.3, hx + 0.48, 1.19, 0.46, IRON);
                d.kit(m, MachineKit.Part.CENTRE_STOCK, hx - 0.38, 1.19, 0.38, Math.PI, 0, 0, 0.7, true);
                d.kit(m, MachineKit.Part.CENTRE_STOCK, hx + 0.38, 1.19, 0.38, 0, 0, 0, 0.7, true);
            }
            default -> {
            }
        }

        // The accessories, seen only once placed in the structure.
        for (var c : cells) {
            // Centred in the accessory's own column.
            double x = c.col() + 0.5;
            if (ToolConfig.Accessory.DIAMOND_DRESSER.kind.equals(c.kind())) {
                d.kit(m, MachineKit.Part.DIAMOND_DRESSER, x, top, 0.14, 0);
            } else if (ToolConfig.Accessory.MAGNETIC_CHUCK.kind.equals(c.kind())
                    && cfg.head() != Head.SURFACE_GRINDING) {
                // The surface grinder already carries a chuck of its own.
                d.kit(m, MachineKit.Part.MAGNETIC_CHUCK, x, top, 0.6, 0);
            } else if (ToolConfig.Accessory.STEADY_REST.kind.equals(c.kind())) {
                d.paint(m, x - 0.05, top, 0.1, x + 0.05, 1.37, 0.16);
                d.paint(m, x - 0.05, top, 0.36, x + 0.05, 1.37, 0.42);
                d.paint(m, x - 0.05, 1.33, 0.1, x + 0.05, 1.37, 0.42);
                d.box(m, x - 0.03, 1.22, 0.16, x + 0.03, 1.28, 0.22, BRASS);
                d.box(m, x - 0.03, 1.29, 0.23, x + 0.03, 1.33, 0.23 + 0.06, BRASS);
            } else if (ToolConfig.Accessory.DIGITAL_READOUT.kind.equals(c.kind())) {
                d.readout(m, c.col() + 0.2, 1.3, 0.9, c.col() + 0.8, 1.6);
            }
        }
    }

    /** During work the chuck traverses under the wheel. */
    private static double chuckX(int n, double t, boolean working) {
        // The chuck sits at n + 1.2 and, while working, swings 0.3 either side of it.
        return n + 1.2 + (working ? 0.3 * Math.sin(t * 1.2) : 0);
    }

    private static void grinderMoving(Draw d, PartMesh m, ToolConfig cfg, int n, double t, boolean working) {
        double hx = n + 1.5;
        double top = G_TOP;
        switch (cfg.head()) {
            case CYLINDRICAL_GRINDING -> {
                d.kit(m, MachineKit.Part.GRINDING_WHEEL, hx, WORK_Y, 0.5, 0, spin(t, working, 25), 0, 1, true);
                // The work runs between the two centres, on the work axis at WORK_Y and WORK_Z.
                d.cyl(m, 1.42, WORK_Y, WORK_Z, n + 1.63, WORK_Y, WORK_Z, 0.04, WORK);
                // The drive dog turning with the work.
                double a = spin(t, working, 3);
                // The dog orbits 0.06 from the work axis as a 0.04 cube.
                d.box(m, 1.46, WORK_Y + 0.06 * Math.cos(a) - 0.02, WORK_Z + 0.06 * Math.sin(a) - 0.02,
                        1.50, WORK_Y + 0.06 * Math.cos(a) + 0.02, WORK_Z + 0.06 * Math.sin(a) + 0.02, DARK);
            }
            case INTERNAL_GRINDING -> {
                d.cyl(m, n + 1.02, 1.1, 0.5, n + 1.14, 1.1, 0.5, 0.11, IRON);
                d.cyl(m, n + 1.14, 1.1, 0.5, n + 1.32, 1.1, 0.5, 0.08, WORK);
                // Three jaws turning around the work.
                double a = spin(t, working, 4);
                for (int k = 0; k < 3; k++) {
                    // Three jaws spaced 120 degrees apart, 0.09 from the spindle axis.
                    double q = a + k * 2 * Math.PI / 3.0;
                    double y = 1.1 + 0.09 * Math.cos(q);
                    double z = 0.5 + 0.09 * Math.sin(q);
                    d.box(m, n + 1.14, y - 0.025, z - 0.025, n + 1.2, y + 0.025, z + 0.025, BRIGHT);
                }
            }
            case SURFACE_GRINDING -> {
                // The wheel spins while the chuck carries the work under it.
                d.kit(m, MachineKit.Part.GRINDING_WHEEL, hx, 1.25, 0.35,
                        Math.PI / 2, spin(t, working, 25), 0, 1, true);
                double cx = chuckX(n, t, working);
                d.kit(m, MachineKit.Part.MAGNETIC_CHUCK, cx, top, 0.35, 0);
                d.box(m, cx - 0.25, top + 0.08, 0.24, cx + 0.25, top + 0.10, 0.46, WORK);
            }
            case CENTRELESS_GRINDING -> {
                // The wheels turn against each other while the work feeds through between them.
                d.kit(m, MachineKit.Part.GRINDING_WHEEL, hx, 1.5, 0.72, 0, spin(t, working, 25), 0, 1, true);
                d.kit(m, MachineKit.Part.REGULATING_WHEEL, hx, 1.5, 0.28, 0, -spin(t, working, 2), 0, 1, true);
                // The feed repeats every 0.5, the same as the spacing of the pieces, so the row
                // seems to move without a jump. At 0.15 per second each cycle takes about 3.3 s.
                double feed = working ? (t * 0.15) % 0.5 : 0;
                // Starting one pitch early keeps a piece entering at 1.1. Each 0.46-long piece is
                // clipped to the span from 1.1 to n + 1.95.
                for (double x0 = 1.1 + feed - 0.5; x0 < n + 1.95; x0 += 0.5) {
                    double a = Math.max(1.1, x0);
                    double b = Math.min(n + 1.95, x0 + 0.46);
                    if (b > a) {
                        d.cyl(m, a, 1.49, 0.475, b, 1.49, 0.475, 0.02, WORK);
                    }
                }
            }
            case TOOL_GRINDING -> d.kit(m, MachineKit.Part.HOB, hx, 1.33, 0.38, 0, spin(t, working, 0.8), 0, 1.6, true);
            default -> {
            }
        }
    }

    // The precision family.
    /** The base, column and arm shared by the finisher and the gear machines. */
    private static void columnAndArm(Draw d, PartMesh m, int n) {
        // The arm height grows with the machine's size.
        double top = n + 1;

        d.paint(m, 0.05, 0, 0.1, 0.95, 0.95, 0.95);
        d.kit(m, MachineKit.Part.CONTROL_PENDANT, 0.5, 0.95, 0.12, 0, 0, 0, 0.7, true);
        d.paint(m, 0.15, 0.95, 0.3, 0.85, top + 0.2, 0.92);    // column
        d.paint(m, 0.1, top + 0.2, 0.3, 1.9, top + 0.75, 0.9); // arm
    }

    private static void finisherFixed(Draw d, PartMesh m, ToolConfig cfg, List<Local> cells, int n) {
        double top = n + 1;

        columnAndArm(d, m, n);

        d.paint(m, 1.05, 0, 0.1, 1.95, 0.75, 0.9); // table body
        d.box(m, 1.1, 0.75, 0.15, 1.9, 0.82, 0.85, IRON); // worktable

        switch (cfg.head()) {
            case HONING -> {
                // The honing head hangs from the arm over the worktable.
                d.paint(m, 1.3, 1.55, 0.72, 1.7, top + 0.2, 0.9);
                d.kit(m, MachineKit.Part.HONING_HEAD, 1.5, 1.55, 0.65, 0);
                // A fixture on the table, and the bore it holds.
                d.box(m, 1.25, 0.82, 0.25, 1.75, 1.10, 0.75, CAST);
                d.cyl(m, 1.5, 1.10, 0.5, 1.5, 1.103, 0.5, 0.045, DARK);
            }
            case LAPPING -> {
                // A housing on the arm and three rods down to the rings over the plate.
                d.paint(m, 1.25, top - 0.10, 0.3, 1.75, top + 0.2, 0.75);
                for (int k = 0; k < 3; k++) {
                    double a = Math.PI / 2 + k * 2 * Math.PI / 3.0;
                    double x = 1.5 + 0.2 * Math.cos(a);
                    double z = 0.5 + 0.2 * Math.sin(a);
                    d.cyl(m, x, top - 0.10, z, x, 0.96, z, 0.012, STEEL);
                }
            }
            case POLISHING -> {
                d.kit(m, MachineKit.Part.POLISHING_HEAD, 1.5, 0.82, 0.55, 0);
                // A post up to the arm, drawn only when the arm is higher than the head.
                if (top + 0.20 > 2.10) {
                    d.cyl(m, 1.5, 2.10, 0.7, 1.5, top + 0.2, 0.7, 0.08, d.paint);
                }
            }
            case DEBURRING -> {
                d.kit(m, MachineKit.Part.VIBRATORY_BOWL, 1.5, 0.82, 0.5, 0);
                d.paint(m, 1.3, top - 0.2, 0.35, 1.7, top + 0.2, 0.75);
                d.cyl(m, 1.5, top - 0.2, 0.45, 1.5, 1.45, 0.4, 0.04, STEEL);
            }
            default -> {
            }
        }

        // A readout on the column at the accessory's layer.
        for (var c : cells) {
            if (ToolConfig.Accessory.DIGITAL_READOUT.kind.equals(c.kind())) {
                d.readout(m, 0.2, c.layer() + 0.3, 0.3, 0.8, c.layer() + 0.6);
            }
        }
    }

    /** The honing tool strokes up and down in the bore. */
    private static double honeTop(double t, boolean working) {
        // While working the tool moves between 1.2 and 1.45. At rest it stays at the top, 1.45.
        return 1.2 + 0.25 * swing(working, t, 2.5, 1.0);
    }

    private static void finisherMoving(Draw d, PartMesh m, ToolConfig cfg, int n, double t, boolean working) {
        switch (cfg.head()) {
            case HONING -> {
                double top = honeTop(t, working);
                d.cyl(m, 1.5, 1.55, 0.5, 1.5, top, 0.5, 0.02, STEEL);
                d.kit(m, MachineKit.Part.HONING_TOOL, 1.5, top, 0.5, spin(t, working, 6), 0, 0, 1, true);
            }
            case LAPPING -> {
                // The plate turns under the three rings, which turn on their own.
                d.kit(m, MachineKit.Part.LAPPING_PLATE, 1.5, 0.88, 0.5, spin(t, working, 1.2), 0, 0, 1, true);
                for (int k = 0; k < 3; k++) {
                    double a = Math.PI / 2 + k * 2 * Math.PI / 3.0;
                    // Each ring is offset in phase by k radians, so the three never turn in step.
                    d.kit(m, MachineKit.Part.LAP_RING, 1.5 + 0.2 * Math.cos(a), 0.932, 0.5 + 0.2 * Math.sin(a),
                            spin(t, working, 1.6) + k, 0, 0, 1, false);
                }
            }
            case POLISHING -> {
                d.kit(m, MachineKit.Part.BUFF_WHEEL, 1.2, 1.77, 0.55, 0, spin(t, working, 30), 0, 1, false);
                d.kit(m, MachineKit.Part.BUFF_WHEEL, 1.8, 1.77, 0.55, 0, spin(t, working, 30), 0, 1, false);
            }
            case DEBURRING -> {
                // Six parts circling the bowl and shaking as they go.
                for (int k = 0; k < 6; k++) {
                    // Six parts spaced 60 degrees apart, 0.27 from the bowl's centre.
                    double a = (working ? t * 1.2 : 0) + k * Math.PI / 3;
                    double x = 1.5 + 0.27 * Math.cos(a);
                    double z = 0.5 + 0.27 * Math.sin(a);
                    double y = 1.24 + (working ? 0.015 * Math.sin(t * 25 + k) : 0);
                    d.box(m, x - 0.03, y, z - 0.02, x + 0.03, y + 0.03, z + 0.02, WORK);
                }
            }
            default -> {
            }
        }
    }

    // The gear family - the column plus an index head and a rotary table.
    private static void gearFixed(Draw d, PartMesh m, ToolConfig cfg, List<Local> cells, int n) {
        double top = n + 1;

        columnAndArm(d, m, n);

        d.paint(m, 1.15, 0, 0.1, 1.85, 0.7, 0.6);      // index head body
        d.cyl(m, 1.5, 0.7, 0.4, 1.5, 0.8, 0.4, 0.3, IRON); // rotary table
        // The arbor the gear blank sits on.
        d.cyl(m, 1.5, 0.80, 0.4, 1.5, 1.05, 0.4, 0.022, STEEL);

        switch (cfg.head()) {
            case HOBBING -> {
                d.kit(m, MachineKit.Part.HOB_SLIDE, 1.5, 0.6, 0.73, 0);
                d.paint(m, 1.3, 1.2, 0.78, 1.7, top + 0.2, 0.92);
            }
            case GEAR_SHAPING, SHAVING -> d.paint(m, 1.35, 1.2, 0.45, 1.65, top + 0.2, 0.78);
            case GEAR_GRINDING -> {
                // A wheel head with its motor, a column up to the arm, and coolant.
                d.paint(m, 1.25, 0.75, 0.68, 1.75, 1.1, 0.92);
                d.kit(m, MachineKit.Part.MOTOR, 1.5, 1.1, 0.8, 0, 0, 0, 0.6, true);
                d.paint(m, 1.3, 1.3, 0.78, 1.7, top + 0.2, 0.92);
                d.kit(m, MachineKit.Part.COOLANT_NOZZLE, 1.25, 1.1, 0.6, 0);
            }
            case CHAMFERING -> {
                // The cutter head hangs from the arm.
                d.paint(m, 1.35, 1.05, 0.45, 1.65, 1.35, 0.75);
                d.paint(m, 1.4, 1.35, 0.55, 1.6, top + 0.2, 0.75);
            }
            default -> {
            }
        }

        for (var c : cells) {
            if (ToolConfig.Accessory.AUTO_LOADER.kind.equals(c.kind())) {
                // The loader stands at its own layer in the structure.
                double y = c.layer();
                d.paint(m, 0.25, y, 1.1, 0.75, y + 0.8, 1.9); // the loader's rack
                d.box(m, 0.5, y + 0.65, 1.0, 1.6, y + 0.75, 1.1, STEEL); // its rail
                d.box(m, 1.45, y + 0.45, 0.95, 1.6, y + 0.65, 1.15, DARK); // its gripper
            }
        }
    }

    /** The shaper cutter's stroke. */
    private static double shapeStroke(double t, boolean working) {
        // An idle cutter rests at the top of its stroke.
        return swing(working, t, 8, 1.0);
    }

    private static void gearMoving(Draw d, PartMesh m, ToolConfig cfg, int n, double t, boolean working) {
        d.kit(m, MachineKit.Part.GEAR_WORK, 1.5, 0.9, 0.4, spin(t, working, 0.5), 0, 0, 1, true);
        switch (cfg.head()) {
            case HOBBING -> d.kit(m, MachineKit.Part.HOB, 1.5, 0.9, 0.53, 0, spin(t, working, 15), 0, 1, true);
            case GEAR_SHAPING -> {
                // The cutter strokes up and down beside the blank.
                double y = 0.86 + 0.12 * shapeStroke(t, working);
                d.kit(m, MachineKit.Part.SHAPER_CUTTER, 1.5, y, 0.56, spin(t, working, 0.6), 0, 0, 1, true);
                d.cyl(m, 1.5, y + 0.20, 0.56, 1.5, 1.2, 0.56, 0.025, STEEL);
            }
            case SHAVING -> {
                // The shaving cutter, a gear set at a crossed angle to the work.
                d.kit(m, MachineKit.Part.GEAR_WORK, 1.5, 0.88, 0.60, 0, 0.26, 0, 0.9, true);
                d.cyl(m, 1.5, 0.95, 0.60, 1.5, 1.2, 0.60, 0.025, STEEL);
            }
            case GEAR_GRINDING -> d.kit(m, MachineKit.Part.GRINDING_WHEEL, 1.5, 0.9, 0.61, 0,
                    spin(t, working, 25), 0, 0.6, true);
            case CHAMFERING -> d.cyl(m, 1.5, 0.96, 0.52, 1.5, 1.05, 0.52, 0.02, BRIGHT);
            default -> {
            }
        }
    }

    // The reciprocating family - a ram over the work on a bed.
    private static void ramFixed(Draw d, PartMesh m, ToolConfig cfg, List<Local> cells, int n) {
        double end = n + 2;

        d.console(m, 1, cfg.nc());

        d.paint(m, 1.0, 0, 0.1, end, 0.8, 0.9);
        d.box(m, 1.1, 0.8, 0.15, n + 1.0, 0.95, 0.85, IRON);
        // T-slots along the table.
        for (int k = 0; k < 3; k++) {
            // Three thin slots at z = 0.3, 0.5 and 0.7, each 0.001 above the table.
            d.box(m, 1.1, 0.95, 0.3 + 0.2 * k, n + 1.0, 0.951, 0.32 + 0.2 * k, DARK);
        }

        switch (cfg.head()) {
            case SHAPER -> {
                d.paint(m, n + 1.05, 0.8, 0.1, n + 1.95, 1.75, 0.9); // ram column
                d.kit(m, MachineKit.Part.BAR_VISE, n + 0.5, 0.95, 0.5, 0);
                d.box(m, n + 0.4, 1.11, 0.4, n + 0.6, 1.25, 0.6, WORK); // the work it shapes
            }
            case SLOTTER -> {
                // A tall column and an overhead arm, over a rotary table with the work on it.
                d.paint(m, n + 1.05, 0.8, 0.3, n + 1.95, 2.3, 0.95);
                d.paint(m, n + 0.3, 2.0, 0.35, n + 1.95, 2.3, 0.85);
                d.cyl(m, n + 0.6, 0.95, 0.5, n + 0.6, 1.0, 0.5, 0.25, IRON);
                d.cyl(m, n + 0.6, 1.0, 0.5, n + 0.6, 1.10, 0.5, 0.10, WORK);
            }
            case BROACHING -> {
                d.box(m, n + 0.85, 0.95, 0.25, n + 0.95, 1.45, 0.75, IRON); // upright
                d.cyl(m, n + 0.75, 1.2, 0.5, n + 0.85, 1.2, 0.5, 0.1, WORK);  // blank held
                d.paint(m, n + 1.4, 0.8, 0.2, n + 1.95, 1.6, 0.8);       // pull end
            }
            default -> {
            }
        }
        // A dividing head with its spindle and index plate.
        for (var c : cells) {
            if (ToolConfig.Accessory.DIVIDING_HEAD.kind.equals(c.kind())) {
                double x = c.col();
                d.paint(m, x + 0.2, 0.95, 0.3, x + 0.55, 1.25, 0.7);
                d.cyl(m, x + 0.55, 1.12, 0.5, x + 0.65, 1.12, 0.5, 0.08, IRON);
                d.cyl(m, x + 0.15, 1.12, 0.5, x + 0.20, 1.12, 0.5, 0.10, BRIGHT);
            }
        }
    }

    private static double ramStroke(double t, boolean working) {
        // At rest the ram stays at the start of its stroke.
        return swing(working, t, 4, 0);
    }

    /** The broach's travel through the work, repeating. */
    private static double broachTravel(double t, boolean working) {
        // A sawtooth from 0 to 1 that repeats about every 3.3 s and jumps back to 0.
        return working ? (t * 0.3) % 1.0 : 0;
    }

    private static void ramMoving(Draw d, PartMesh m, ToolConfig cfg, int n, double t, boolean working) {
        switch (cfg.head()) {
            // The shaper ram moves between n + 1.24 and n + 0.84.
            case SHAPER -> d.kit(m, MachineKit.Part.SHAPER_RAM, n + 1.24 - 0.4 * ramStroke(t, working), 1.55, 0.5, 0);
            case SLOTTER -> d.kit(m, MachineKit.Part.SLOTTER_RAM, n + 0.6, 2.11 - 0.27 * ramStroke(t, working), 0.45, 0);
            case BROACHING -> {
                double x = n + 0.6 + 0.6 * broachTravel(t, working);
                d.kit(m, MachineKit.Part.BROACH, x, 1.2, 0.5, 0);
                d.cyl(m, x + 0.4, 1.2, 0.5, n + 1.45, 1.2, 0.5, 0.015, STEEL);
            }
            default -> {
            }
        }
    }

    // The sawing family - a roller table feeding bar stock to the saw.
    private static void sawFixed(Draw d, PartMesh m, ToolConfig cfg, List<Local> cells, int n) {
        d.console(m, 1, cfg.nc());

        d.paint(m, 1.0, 0, 0.25, n + 1.0, 0.7, 0.75);
        // Rollers every 0.5 from 1.25, ending below n + 1. For n = 2 they sit at 1.25, 1.75, 2.25
        // and 2.75.
        for (double x = 1.25; x < n + 1.0; x += 0.5) {
            d.cyl(m, x, 0.78, 0.25, x, 0.78, 0.75, 0.06, STEEL); // roller
        }
        d.paint(m, n + 1.02, 0, 0.08, n + 1.98, 0.8, 0.92);
        d.kit(m, MachineKit.Part.BAR_VISE, n + 1.5, 0.80, 0.5, 0);
        d.cyl(m, 1.1, 0.88, 0.5, n + 1.75, 0.88, 0.5, 0.04, WORK); // the bar it cuts

        switch (cfg.head()) {
            case BAND_SAW -> d.box(m, n + 1.85, 0.8, 0.4, n + 1.98, 1.0, 0.6, IRON); // the bow's pivot
            case COLD_SAW -> {
                d.paint(m, n + 0.8, 0.8, 0.3, n + 0.95, 1.3, 0.5);
                d.kit(m, MachineKit.Part.COOLANT_NOZZLE, n + 1.7, 1.1, 0.75, 0);
            }
            case HACKSAW -> {
                // The post and the arm the frame strokes on.
                d.paint(m, n + 1.75, 0.8, 0.75, n + 1.9, 1.45, 0.90);
                d.paint(m, n + 1.4, 1.2, 0.75, n + 1.85, 1.28, 0.85);
            }
            default -> {
            }
        }

        // A bar feeder over the rollers, or a mitre vise turned to 45 degrees.
        for (var c : cells) {
            double x = c.col() + 0.5;
            if (ToolConfig.Accessory.BAR_FEEDER.kind.equals(c.kind())) {
                d.paint(m, x - 0.20, 0.84, 0.35, x + 0.2, 1.05, 0.65);
                d.box(m, x - 0.5, 0.7, 0.2, x + 0.5, 0.74, 0.25, BRIGHT);
            } else if (ToolConfig.Accessory.MITRE_VISE.kind.equals(c.kind())) {
                d.kit(m, MachineKit.Part.BAR_VISE, x, 0.84, 0.5, Math.PI / 4, 0, 0, 0.8, true);
            }
        }
    }

    /** The progress of the cut through the bar, repeating; -1 while idle. */
    private static double cut(double t, boolean working) {
        // Idle holds the blade up off the work.
        return working ? (t * 0.12) % 1.0 : -1;
    }

    private static void sawMoving(Draw d, PartMesh m, ToolConfig cfg, int n, double t, boolean working) {
        // Callers treat any negative value as idle. A full cut takes about 8.3 s at 0.12 per
        // second.
        double c = cut(t, working);
        switch (cfg.head()) {
            case BAND_SAW -> d.kit(m, MachineKit.Part.BAND_SAW_BOW, n + 1.95, 0.95, 0.5, 0,
                    // Raised while idle, lowered through the cut while working.
                    0, c < 0 ? 0.45 : 0.12 * (1 - c), 1, true);
            case COLD_SAW -> {
                // The head drops onto the stock through the cut.
                double y = c < 0 ? 1.15 : 1.12 - 0.10 * c;
                d.kit(m, MachineKit.Part.COLD_SAW_HEAD, n + 1.2, y, 0.38, Math.PI);
                d.kit(m, MachineKit.Part.CIRCULAR_SAW_BLADE, n + 1.5, y, 0.5,
                        Math.PI, spin(t, working, 6), 0, 1, true);
            }
            case HACKSAW -> {
                // The frame strokes back and forth while it cuts; idle it rests high.
                d.kit(m, MachineKit.Part.HACKSAW_FRAME,
                        n + 1.5 + (working ? 0.08 * Math.sin(t * 5) : 0),
                        c < 0 ? 0.98 : 0.92 - 0.08 * c, 0.5, 0);
            }
            default -> {
            }
        }
    }

    // The electrical family - a dielectric tank with the head over it, and the
    // generator cabinet at the feed end.
    private static void electroFixed(Draw d, PartMesh m, ToolConfig cfg, List<Local> cells, int n) {
        double end = n + 2;
        double hx = n + 1.5;

        d.kit(m, MachineKit.Part.NC_CABINET, 0.5, 1.0, 0.5, 0, 0, 0, 0.85, true);

        // The tank, its fluid and its rim.
        d.paint(m, 1.0, 0, 0.05, end, 0.86, 0.95);
        d.box(m, 1.06, 0.86, 0.11, end - 0.06, 0.90, 0.89,
                cfg.head() == Head.ECM ? DARK : FLUID);
        // The two long rim strips run the whole length, and the two short end strips fit between
        // them, so the corners do not overlap.
        d.box(m, 1.0, 0.86, 0.05, end, 0.95, 0.11, BRIGHT);
        d.box(m, 1.0, 0.86, 0.89, end, 0.95, 0.95, BRIGHT);
        d.box(m, 1.0, 0.86, 0.11, 1.06, 0.95, 0.89, BRIGHT);
        d.box(m, end - 0.06, 0.86, 0.11, end, 0.95, 0.89, BRIGHT);

        switch (cfg.head()) {
            case SINKER_EDM -> {
                d.box(m, hx - 0.2, 0.9, 0.42, hx + 0.2, 0.98, 0.82, WORK); // work
                d.paint(m, n + 1.15, 0.95, 0.85, n + 1.85, 2.15, 0.98);        // column
                d.kit(m, MachineKit.Part.EDM_QUILL, hx, 1.55, 0.75, 0);
            }
            case WIRE_EDM -> {
                d.kit(m, MachineKit.Part.WIRE_HEAD, hx, 0.75, 0.97, 0);
            }
            case HOLE_EDM -> {
                d.box(m, hx - 0.2, 0.9, 0.38, hx + 0.2, 0.98, 0.78, WORK); // work
                d.paint(m, n + 1.15, 0.95, 0.75, n + 1.85, 1.75, 0.98);        // spindle column
                d.kit(m, MachineKit.Part.HOLE_EDM_HEAD, hx, 1.25, 0.7, 0);
            }
            case ECM -> {
                d.kit(m, MachineKit.Part.ECM_CELL, hx, 0.95, 0.55, 0);
            }
            default -> {
            }
        }

        // An electrode changer: a rack holding six electrodes.
        for (var c : cells) {
            if (!ToolConfig.Accessory.ELECTRODE_CHANGER.kind.equals(c.kind())) {
                continue;
            }
            double x = c.col();
            d.paint(m, x + 0.25, 0.95, 0.75, x + 0.75, 1.50, 0.90);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 2; j++) {
                    d.box(m, x + 0.30 + 0.15 * i, 1.10 + 0.20 * j, 0.68,
                            x + 0.40 + 0.15 * i, 1.20 + 0.20 * j, 0.75, GRAPHITE);
                }
            }
        }
    }

    /** The electrode trembles at the gap while it discharges; at rest it waits high. */
    private static double edmFeed(double t, boolean working) {
        // The feed sits near 0.12 and varies by 0.008 either side. At rest it is 0, the highest
        // position.
        return working ? 0.12 + 0.008 * Math.sin(t * 30) : 0;
    }

    private static void electroMoving(Draw d, PartMesh m, ToolConfig cfg, int n, double t, boolean working) {
        double hx = n + 1.5;
        switch (cfg.head()) {
            case SINKER_EDM -> d.kit(m, MachineKit.Part.EDM_RAM, hx, 1.55 - edmFeed(t, working), 0.63, 0);
            case WIRE_EDM -> {
                // The work moves slowly under the wire.
                double dx = working ? 0.10 * Math.sin(t * 0.3) : 0;
                d.box(m, hx - 0.25 + dx, 0.90, 0.35, hx + 0.25 + dx, 1.15, 0.70, WORK);
                d.cyl(m, hx, 0.87, 0.52, hx, 1.37, 0.52, 0.003, BRASS);
            }
            case HOLE_EDM -> {
                // The electrode reaches down to 0.99 while working and to 1.06 at rest.
                d.cyl(m, hx, 1.15, 0.58, hx, working ? 0.99 : 1.06, 0.58, 0.004, BRASS);
            }
            default -> {
                // An ECM cell has no moving head.
            }
        }
    }

    // The cutting-table family - sheet laid flat and a head tracking over it.
    private static void tableFixed(Draw d, PartMesh m, ToolConfig cfg, List<Local> cells, int n) {
        double end = n + 2;

        d.kit(m, MachineKit.Part.NC_CABINET, 0.5, 1.0, 0.5, 0, 0, 0, 0.85, true);

        // The bed, a water bath for the waterjet, and the slats the sheet lies on.
        d.paint(m, 1.0, 0, 0.0, end, 0.7, 2);
        if (cfg.head() == Head.WATERJET) {
            d.box(m, 1.05, 0.7, 0.08, end - 0.05, 0.78, 1.92, WATER);
        }
        for (double x = 1.06; x < end - 0.05; x += 0.12) {
            d.box(m, x, 0.7, 0.08, x + 0.012, 0.85, 1.92, SLAT);
        }

        // The rails along both sides.
        d.box(m, 1.0, 0.7, 0.00, end, 0.95, 0.08, BRIGHT);
        d.box(m, 1.0, 0.7, 1.92, end, 0.95, 2.00, BRIGHT);
        // The sheet on the slats.
        d.box(m, 1.15, 0.85, 0.15, end - 0.15, 0.865, 1.85, STEEL);

        for (var c : cells) {
            if (ToolConfig.Accessory.FUME_EXTRACTOR.kind.equals(c.kind())) {
                d.kit(m, MachineKit.Part.FUME_HOOD, 0.5, 0.0, 1.5, Math.PI / 2);
            }
        }
    }

    /** The gantry travels along the table while working. */
    private static double gantryX(int n, double t, boolean working) {
        // While working the gantry moves between 1.5 and n + 1.5. At rest it stays at n + 1.5.
        // With n = 4 that range is 1.5 to 5.5.
        return working ? 1.5 + n * (0.5 + 0.5 * Math.sin(t * 0.35)) : n + 1.5;
    }

    private static double headZ(double t, boolean working) {
        // The head moves between z = 0.35 and 1.65 across the bed, which is 2 deep. At rest it
        // sits in the middle.
        return working ? 1.0 + 0.65 * Math.sin(t * 0.8) : 1.0;
    }

    private static void tableMoving(Draw d, PartMesh m, ToolConfig cfg, int n, double t, boolean working) {
        double gx = gantryX(n, t, working);
        double hz = headZ(t, working);
        // The head rides beside the beam.
        double hx = gx - 0.22;

        // The beam is scaled along its z axis only.
        d.kit(m, MachineKit.Part.GANTRY_BEAM, gx, 0.95, 1, 0, 0, 0, new Vec3d(1, 1, 0.8403361344537815), true);
        // A bevel head tilts the cutting head rather than using another model.
        boolean bevel = cfg.has(ToolConfig.Accessory.BEVEL_HEAD);
        var head = switch (cfg.head()) {
            case PLASMA -> MachineKit.Part.PLASMA_TORCH;
            case WATERJET -> MachineKit.Part.WATERJET_HEAD;
            default -> MachineKit.Part.LASER_HEAD;
        };
        // A bevel head passes 0.30 as the spin, tipping the head's up axis.
        d.kit(m, head, hx, 1.0, hz, -Math.PI / 2, bevel ? 0.30 : 0, 0, 1, true);
        if (bevel) {
            d.box(m, hx - 0.05, 1.35, hz - 0.12, hx + 0.05, 1.45, hz + 0.12, DARK);
        }
    }

    // The threading family.
    private static void threaderFixed(Draw d, PartMesh m, ToolConfig cfg, List<Local> cells) {
        d.console(m, 1, cfg.nc());
        d.paint(m, 1.0, 0, 0.1, 2.0, 0.85, 0.9);

        switch (cfg.head()) {
            case THREAD_ROLLING -> {
                // The head carries both rolls, which close on the blank.
                d.kit(m, MachineKit.Part.THREAD_ROLLING_HEAD, 1.5, 0.85, 0.5, 0);
                d.box(m, 1.2, 1.2, 0.48, 1.8, 1.22, 0.52, IRON);
            }
            case FLAT_DIE_ROLLING -> {
                // The fixed die, across which the moving die slides.
                d.paint(m, 1.10, 0.85, 0.15, 1.90, 0.95, 0.85);   // the die bed
                d.paint(m, 1.10, 0.95, 0.80, 1.90, 1.20, 0.88);   // the moving die's slide
                d.kit(m, MachineKit.Part.FLAT_DIE, 1.5, 0.95, 0.44, Math.PI);
            }
            case TAPPING -> {
                // The tapping arm over the chuck.
                d.kit(m, MachineKit.Part.TAPPING_ARM, 1.5, 0.85, 0.85, 0, 0, 0, 0.6, true);
                d.box(m, 1.3, 0.85, 0.15, 1.7, 0.98, 0.42, CAST); // the chuck
            }
            case THREAD_MILLING -> {
                d.paint(m, 1.3, 1.2, 0.35, 1.7, 1.65, 0.8);       // the spindle housing
                d.kit(m, MachineKit.Part.MOTOR, 1.5, 1.65, 0.58, Math.PI / 2, 0, 0, 0.6, true);
                d.paint(m, 1.42, 1.1, 0.25, 1.58, 1.20, 0.4);     // the spindle nose
                d.box(m, 1.3, 0.85, 0.15, 1.7, 0.97, 0.45, CAST);
            }
            default -> {
            }
        }

        // A bar feeder beside the bed, feeding stock in.
        for (var c : cells) {
            if (!ToolConfig.Accessory.BAR_FEEDER.kind.equals(c.kind())) {
                continue;
            }
            d.paint(m, 2.1, 0, 0.35, 2.9, 0.75, 0.65);
            d.cyl(m, 2.0, 0.85, 0.5, 2.98, 0.85, 0.5, 0.07, STEEL);
        }
    }

    private static void threaderMoving(Draw d, PartMesh m, ToolConfig cfg, double t, boolean working) {
        switch (cfg.head()) {
            case THREAD_ROLLING -> {
                d.kit(m, MachineKit.Part.THREAD_ROLL, 1.5, 1.25, 0.39, 0, spin(t, working, 4), 0, 1, true);
                d.kit(m, MachineKit.Part.THREAD_ROLL, 1.5, 1.25, 0.61, 0, -spin(t, working, 4), 0, 1, true);
                d.cyl(m, 1.3, 1.25, 0.5, 1.7, 1.25, 0.5, 0.02, WORK); // the blank
            }
            case FLAT_DIE_ROLLING -> {
                // An idle die rests at -0.12, one end of its stroke.
                double s = working ? 0.12 * Math.sin(t * 3) : -0.12;
                d.kit(m, MachineKit.Part.FLAT_DIE, 1.5 + s, 0.95, 0.56, 0);
                // The blank travels half as far as the moving die, as a part rolled between a
                // fixed and a moving die does.
                d.cyl(m, 1.5 + s / 2, 0.95, 0.5, 1.5 + s / 2, 1.01, 0.5, 0.01, WORK);
            }
            case TAPPING -> {
                // The tap goes into the hole and backs out while working.
                double y1 = working ? 0.96 + 0.04 * Math.abs(Math.sin(t * 2.0)) : 1.02;
                d.cyl(m, 1.5, 1.09, 0.28, 1.5, y1, 0.28, 0.006, STEEL);
            }
            case THREAD_MILLING -> {
                // The cutter orbits a small circle.
                double a = working ? t * 3.0 : 0;
                // The cutter orbits at a radius of 0.015 around (1.5, 0.3).
                double x = 1.5 + 0.015 * Math.cos(a);
                double z = 0.3 + 0.015 * Math.sin(a);
                d.cyl(m, x, 1.10, z, x, 0.95, z, 0.008, BRIGHT);
            }
            default -> {
            }
        }
    }

    // The riveting family.
    private static void riveterFixed(Draw d, PartMesh m, ToolConfig cfg, int n) {
        double hx = n + 1.5;

        d.console(m, 1, cfg.nc());

        d.paint(m, 1.0, 0, 0.1, n + 1.0, 0.75, 0.9);
        // The sheets being joined, with a row of rivet heads along them.
        d.box(m, 1.1, 0.75, 0.25, n + 1.75, 0.765, 0.75, ALU);
        d.box(m, 1.4, 0.765, 0.30, n + 1.75, 0.78, 0.70, ALU_DARK);
        // Rivet heads every 0.10 from 1.5 up to below n + 1.3.
        for (double x = 1.5; x < n + 1.3; x += 0.10) {
            d.cyl(m, x, 0.78, 0.5, x, 0.787, 0.5, 0.006, ALU);
        }

        switch (cfg.head()) {
            case SQUEEZE_RIVETER -> {
                d.paint(m, n + 1.2, 0, 0.55, n + 1.8, 0.42, 0.98);
                d.kit(m, MachineKit.Part.C_FRAME_RIVETER, hx, 0.42, 0.95, 0);
            }
            case IMPACT_RIVETER -> {
                d.paint(m, n + 1.75, 0, 0.8, n + 1.9, 2.0, 0.95);    // post
                d.paint(m, n + 1.3, 1.9, 0.25, n + 1.9, 1.98, 0.92);  // arm
                d.box(m, n + 1.2, 0.78, 0.48, n + 1.8, 1.6, 0.52, ALU);
                d.cyl(m, hx, 1.65, 0.315, hx, 1.90, 0.315, 0.004, DARK); // the line down to the gun
            }
            case DRILL_RIVETER -> {
                d.paint(m, n + 1.1, 0, 0.85, n + 1.9, 1.5, 0.98);    // column
                d.paint(m, n + 1.3, 0.84, 0.84, n + 1.7, 1.44, 0.98); // head
            }
            default -> {
            }
        }
    }

    private static double squeeze(double t, boolean working) {
        return swing(working, t, 3, 0);
    }

    private static void riveterMoving(Draw d, PartMesh m, ToolConfig cfg, int n, double t, boolean working) {
        double hx = n + 1.5;
        switch (cfg.head()) {
            // The ram moves down from 1.04 to 0.89 as the squeeze runs from 0 to 1.
            case SQUEEZE_RIVETER -> d.kit(m, MachineKit.Part.RIVET_RAM, hx, 1.04 - 0.15 * squeeze(t, working), 0.5, 0);
            case IMPACT_RIVETER ->
                    d.kit(m, MachineKit.Part.RIVET_GUN, hx, 1.15, 0.315 + (working ? 0.006 * Math.sin(t * 90) : 0), Math.PI);
            // While working the head moves between 0.84 and 0.86. At rest it holds the top, 0.86.
            case DRILL_RIVETER ->
                    d.kit(m, MachineKit.Part.DRILL_RIVET_HEAD, hx, 0.84 + (working ? 0.02 * squeeze(t, working) : 0.02), 0.7, 0);
            default -> {
            }
        }
    }

    // --- the effect a head throws while it works ---

    // The kinds are bits, so one head can throw several at once.
    private record Effect(double x, double y, double z, int kinds, String light) {}

    /**
     * What the head throws and where from, in the frame's own units, with the
     * name of the tool light if it has one.
     */
    private static Effect effect(ToolConfig cfg, int n, double t) {
        double hx = n + 1.5;
        return switch (cfg.head()) {
            case CYLINDRICAL_GRINDING -> new Effect(hx, WORK_Y, 0.31, SPARKS | COOLANT, null);
            case INTERNAL_GRINDING -> new Effect(n + 1.3, 1.1, 0.5, SPARKS | COOLANT, null);
            case SURFACE_GRINDING -> new Effect(hx, 1.05, 0.35, SPARKS | COOLANT, null);
            case CENTRELESS_GRINDING -> new Effect(hx, 1.5, 0.48, SPARKS | COOLANT, null);
            case TOOL_GRINDING -> new Effect(hx, 1.33, 0.45, SPARKS, null);
            case HONING -> new Effect(1.5, 1.1, 0.5, COOLANT, null);
            // A kinds value of 0 throws no particles. The edm heads below show only their light.
            case LAPPING -> new Effect(1.5, 0.95, 0.30, 0, null);
            case POLISHING -> new Effect(1.2, 1.62, 0.45, DUST, null);
            // A null effect means nothing is thrown, and render() stops before the light and
            // particles.
            case DEBURRING -> null;
            case HOBBING, GEAR_SHAPING, SHAVING -> new Effect(1.5, 0.9, 0.5, COOLANT | CHIPS, null);
            case GEAR_GRINDING -> new Effect(1.5, 0.9, 0.5, SPARKS | COOLANT, null);
            case CHAMFERING -> new Effect(1.5, 0.96, 0.5, CHIPS, null);
            case SHAPER -> new Effect(n + 0.5, 1.25, 0.5, CHIPS, null);
            case SLOTTER -> new Effect(n + 0.6, 1.05, 0.45, CHIPS, null);
            case BROACHING -> new Effect(n + 0.9, 1.2, 0.5, CHIPS, null);
            case BAND_SAW, HACKSAW -> new Effect(hx, 0.9, 0.5, CHIPS, null);
            case COLD_SAW -> new Effect(hx, 0.9, 0.5, COOLANT | CHIPS, null);
            case SINKER_EDM -> new Effect(hx, 0.985, 0.63, 0, "edm");
            case WIRE_EDM -> new Effect(hx, 1.02, 0.52, 0, "edm");
            case HOLE_EDM -> new Effect(hx, 0.985, 0.58, 0, "edm");
            case ECM -> new Effect(hx, 1.75, 0.55, MIST, null);
            // The cutting-table heads follow the same gantry and head motion the renderer draws.
            case PLASMA -> new Effect(gantryX(n, t, true) - 0.32, 0.866, headZ(t, true),
                    FALLING_SPARKS | SMOKE, "plasma");
            case WATERJET -> new Effect(gantryX(n, t, true) - 0.32, 0.866, headZ(t, true), MIST, null);
            case THREAD_ROLLING -> new Effect(1.5, 1.25, 0.5, COOLANT, null);
            case TAPPING, THREAD_MILLING -> new Effect(1.5, 0.98, 0.28, CHIPS, null);
            case DRILL_RIVETER -> new Effect(hx - 0.07, 0.79, 0.5, CHIPS, null);
            case LASER -> new Effect(gantryX(n, t, true) - 0.32, 0.866, headZ(t, true), FALLING_SPARKS, "laser");
            default -> null;
        };
    }

    // Particle colours.
    private static final int SPARK = -16272;
    private static final int HOT = -8032;
    private static final int CHIP = -4604220;
    private static final int DROP = -1864831752;
    private static final int MIST_C = 1626535674;
    private static final int SMOKE_C = 1885364320;
    private static final int DUST_C = 1893257144;

    private static void particles(RandomSource r, double x, double y, double z, int kinds) {
        // Particles go to the client's current level, while the random source comes from the block
        // entity's level.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // A handful of sparks thrown outward and up.
        if ((kinds & SPARKS) != 0) {
            // Three to six sparks per tick. They fly out at 0.15 to 0.30 in a random direction and
            // rise at 0.05 to 0.15.
            int n = 3 + r.nextInt(4);
            for (int i = 0; i < n; i++) {
                double a = r.nextDouble() * 2 * Math.PI;
                double v = 0.15 + 0.15 * r.nextDouble();
                level.addParticle(new HdfvParticles.Options(HdfvParticles.SPARK.get(),
                        0.020f + 0.015f * r.nextFloat(), r.nextBoolean() ? SPARK : HOT,
                        0.3f + 0.3f * r.nextFloat()),
                        x, y, z, v * Math.cos(a), 0.05 + 0.10 * r.nextDouble(), v * Math.sin(a));
            }
        }
        // Sparks falling from just below the cut.
        if ((kinds & FALLING_SPARKS) != 0) {
            // Two to four sparks per tick, falling at 0.15 to 0.25 with a small sideways spread.
            int n = 2 + r.nextInt(3);
            for (int i = 0; i < n; i++) {
                level.addParticle(new HdfvParticles.Options(HdfvParticles.SPARK.get(), 0.020f,
                        r.nextBoolean() ? SPARK : HOT, 0.4f),
                        x, y - 0.02, z, 0.03 * r.nextGaussian(), -0.15 - 0.10 * r.nextDouble(),
                        0.03 * r.nextGaussian());
            }
        }
        // Chips appear on about 60% of ticks, one at a time.
        if ((kinds & CHIPS) != 0 && r.nextFloat() < 0.6f) {
            level.addParticle(new HdfvParticles.Options(HdfvParticles.SPARK.get(), 0.025f, CHIP, 0.6f),
                    x, y, z, 0.05 * r.nextGaussian(), 0.04, 0.05 * r.nextGaussian());
        }
        // Coolant drops appear on about half the ticks.
        if ((kinds & COOLANT) != 0 && r.nextFloat() < 0.5f) {
            level.addParticle(new HdfvParticles.Options(HdfvParticles.SMOKE.get(), 0.060f, DROP, 0.6f), x, y, z,
                    0.02 * r.nextGaussian(), 0.01, 0.02 * r.nextGaussian());
        }
        if ((kinds & MIST) != 0) {
            level.addParticle(new HdfvParticles.Options(HdfvParticles.SMOKE.get(), 0.15f, MIST_C, 1.2f), x, y, z,
                    0.03 * r.nextGaussian(), 0.02, 0.03 * r.nextGaussian());
        }
        if ((kinds & SMOKE) != 0 && r.nextFloat() < 0.5f) {
            level.addParticle(new HdfvParticles.Options(HdfvParticles.SMOKE.get(), 0.12f, SMOKE_C, 1.5f), x, y + 0.05, z,
                    0.0, 0.03, 0.0);
        }
        // Dust appears on about 40% of ticks and drifts slightly down and toward -z.
        if ((kinds & DUST) != 0 && r.nextFloat() < 0.4f) {
            level.addParticle(new HdfvParticles.Options(HdfvParticles.SMOKE.get(), 0.05f, DUST_C, 0.8f), x, y, z,
                    0.02 * r.nextGaussian(), -0.01, -0.03);
        }
    }
}

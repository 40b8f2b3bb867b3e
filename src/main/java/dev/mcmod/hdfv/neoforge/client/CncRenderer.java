/*
 * Draws a multiblock CNC machine and passes other machine stations to their own renderers: family
 * stations, tool stations and lit stations each go elsewhere, and only the CNC station is drawn
 * here. The built pattern is matched at most once every 20 game ticks per block entity and kept in
 * a weak map. Parts are laid out in a local model space, and Frame turns that space to match the
 * block's facing. The fixed shell is cached under a key made of the facing and the module flags.
 * Moving parts are built again each frame while the machine works; when idle they are drawn in one
 * still pose under a separate ":rest" key.
 */
package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.look.Finishes;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.manufacture.ToolConfig;
import dev.mcmod.hdfv.neoforge.machine.MachineBlockEntity;
import dev.mcmod.hdfv.neoforge.multiblock.Multiblocks;
import dev.mcmod.hdfv.structure.Pattern;
import dev.mcmod.hdfv.structure.Structures;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

/** Renders the CNC machine from the modules found in its built pattern. The frame is a cached
 * fixed mesh; the spindle head, work holding and turrets move while working, with turrets
 * indexing by slots. Other stations are handed to their own renderers. */
public final class CncRenderer implements BlockEntityRenderer<MachineBlockEntity> {
    /**
     * Packed colours with alpha in the top byte; GLASS is the only one whose top byte is not 0xFF.
     */
    private static final int BED = 0xFF4A4F55, FRAME = 0xFF9AA3AB, GUARD = 0xFFD8DCDF,
        STRIPE = 0xFF2F6FB5, STEEL = 0xFF8C9196, DARK = 0xFF2E3135, BRIGHT = 0xFFC9CED3,
        GLASS = 0x5578A0C0, CHUCK = 0xFF6C7A86, BRASS = 0xFFB08D3C, HEAD = 0xFFB8BEC4;

    /**
     * The context is ignored, because every cache this renderer uses is static.
     */
    public CncRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Holds the last pattern match for one block entity and the game time when it was computed.
     */
    private static final class Seen {
        Pattern.Match match;
        // Far in the past, but not so far that subtracting it from the game time overflows.
        long at = Long.MIN_VALUE / 2;
    }

    /**
     * Weak keys let an entry go away once its block entity is no longer reachable elsewhere.
     */
    private static final Map<MachineBlockEntity, Seen> SEEN = new WeakHashMap<>();

    /**
     * Matches again after 20 or more ticks, or when the game time goes backwards. For example,
     * with at=100 a call at now=115 returns the cached match and a call at now=120 matches again.
     * The first call always matches, because the starting value of at is far in the past.
     */
    private static Pattern.Match match(MachineBlockEntity be) {
        Seen s = SEEN.computeIfAbsent(be, k -> new Seen());
        long now = be.getLevel() == null ? 0 : be.getLevel().getGameTime();
        if (now - s.at >= 20 || now < s.at) {
            s.at = now;
            BlockPos pos = be.getBlockPos();
            // Without a horizontal facing property the pattern is matched as facing 0.
            int facing = be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING).get2DDataValue() : 0;
            s.match = Structures.CNC.match(Multiblocks.world(be.getLevel()),
                pos.getX(), pos.getY(), pos.getZ(), facing);
        }
        return s.match;
    }

    @Override
    public void render(MachineBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // The order of these checks sets priority, so a family station never reaches the tool or
        // effect renderers.
        if (be.station.family) {
            FamilyRenderer.render(be, partialTick, pose, buffers, light); return;
        }
        if (ToolConfig.STATIONS.contains(be.station)) {
            ToolRenderer.render(be, partialTick, pose, buffers, light); return;
        }
        if (MachineEffects.lit(be.station)) {
            MachineEffects.machine(be, partialTick, pose, buffers); return;
        }
        // Drawing below needs the level's game time, so a missing level draws nothing.
        if (be.station != Station.CNC || be.getLevel() == null) return;

        Pattern.Match m = match(be);
        // A null match means the multiblock is not complete, so nothing is drawn.
        if (m == null) return;
        // Time in seconds at 20 ticks per second, with partialTick added so motion stays smooth
        // between ticks.
        double t = ((double) be.getLevel().getGameTime() + partialTick) / 20.0;
        boolean working = be.shownWorking();
        Frame f = new Frame(m.facing());
        // Each module adds one digit in a fixed order. Facing 2 with a turning spindle and a sub
        // spindle gives "cnc:2:01001".
        StringBuilder modules = new StringBuilder("cnc:").append(m.facing()).append(':');
        for (String k : new String[] {
            "b_axis_head", "turning_spindle", "trunnion", "rotary_table", "sub_spindle"
        }) modules.append(m.has(k) ? '1' : '0');
        String key = modules.toString();
        // While idle, moving() gets t=0 and working=false, so the pose never changes and can share
        // a cache entry. Both meshes are passed as suppliers, which leaves building them to
        // drawResting.
        if (!working) {
            MachineMeshes.drawResting(key, () -> fixed(f, m), key + ":rest",
                () -> { PartMesh still = new PartMesh(); moving(f, still, m, 0, false); return still; },
                be.getBlockPos(), pose, buffers, light);
            return;
        }
        // While working, only the moving parts are rebuilt; the shell still comes from the cache
        // key.
        PartMesh moving = new PartMesh();
        moving(f, moving, m, t, working);
        MachineMeshes.draw(key, () -> fixed(f, m), moving, be.getBlockPos(), pose, buffers, light);
    }

    /**
     * Model units span x 0 to 4, y 0 to 3 and z 0 to 3. A turning spindle takes priority over a
     * trunnion or rotary table. A rotary table alone adds nothing here because its table is a
     * moving part. With none of these three modules, a plain fixed table is drawn.
     */
    private static PartMesh fixed(Frame f, Pattern.Match m) {
        PartMesh solid = new PartMesh();
        f.box(solid, 0.00, 0.00, 0.90, 4.00, 0.85, 3.00, BED);
        f.box(solid, 0.00, 0.00, 0.10, 3.00, 0.85, 0.90, BED);
        // Draws slot strips at x = .30, 1.20, 2.10 and 3.00; the next value, 3.90, fails the
        // bound.
        for (double x = .30; x < 3.8; x += .90) f.box(solid, x, .85, 1.05, x + .08, .90, 1.95, DARK);
        f.box(solid, .05, 0.00, 2.15, 3.95, 3.00, 2.95, FRAME);
        f.box(solid, .15, 2.70, .15, 3.85, 3.00, 2.15, FRAME);
        f.box(solid, .05, 1.00, 2.10, 3.95, 1.08, 2.15, STRIPE);
        for (double x : new double[] {.00, 1.45, 2.90})
            f.box(solid, x, .85, .00, x + .10, 3.00, .12, GUARD);
        f.box(solid, 0.00, .85, .00, 3.00, 1.15, .12, GUARD);
        f.box(solid, 0.00, 2.75, .00, 3.00, 3.00, .12, STRIPE);
        // The two boxes between these calls are drawn with the glass finish; the second call
        // returns to no finish before the remaining guards.
        solid.clear(true).finish(Finishes.GLASS);
        f.box(solid, .10, 1.15, .03, 2.90, 2.75, .07, GLASS);
        f.box(solid, .00, 1.15, .20, .04, 2.60, 2.00, GLASS);
        solid.clear(false).finish(null);
        f.box(solid, 3.00, 1.00, 0.00, 4.00, 3.00, .12, GUARD);
        f.box(solid, 0.00, .85, .12, .06, 3.00, 2.15, GUARD);
        f.box(solid, 3.94, .85, .12, 4.00, 3.00, 2.15, GUARD);

        if (m.has("turning_spindle")) {
            f.box(solid, .10, .85, 1.20, .55, 1.60, 1.80, CHUCK);
            f.cylinder(solid, .85, 1.25, 1.50, 2.20, 1.25, 1.50, .07, BRIGHT);
        } else if (m.has("trunnion") || m.has("rotary_table")) {
            if (m.has("trunnion")) {
                f.box(solid, 1.05, .85, 1.30, 1.20, 1.35, 1.70, FRAME);
                f.box(solid, 2.60, .85, 1.30, 2.75, 1.35, 1.70, FRAME);
                f.cylinder(solid, 1.20, 1.20, 1.50, 2.60, 1.20, 1.50, .05, DARK);
            }
        } else {
            f.box(solid, 1.20, .90, 1.25, 2.60, 1.10, 1.75, BRIGHT);
            f.box(solid, 1.15, .85, 1.20, 1.25, 1.20, 1.80, DARK);
        }
        return solid;
    }

    private static void moving(Frame f, PartMesh solid, Pattern.Match m, double t,
                               boolean working) {
        // While working, the head sweeps x over 1.90±.65 and z over 1.50±.25, and y rises from
        // 1.75 to 1.93. When idle it rests at x 1.90, y 2.00 and z 1.50.
        double x = 1.90 + (working ? .65 * Math.sin(t * .7) : 0);
        double z = 1.50 + (working ? .25 * Math.sin(t * 1.1 + 1) : 0);
        double y = 1.75 + (working ? .18 * (.5 + .5 * Math.sin(t * 2.3)) : .25);
        boolean bHead = m.has("b_axis_head");
        f.box(solid, x - .18, 2.45, z - .20, x + .18, 2.70, 2.15, HEAD);
        f.box(solid, x - .20, y + .25, z - .20, x + .20, 2.45, z + .20, HEAD);
        if (bHead) f.cylinder(solid, x - .24, y + .45, z, x + .24, y + .45, z, .12, STRIPE);
        // Tilt swings within ±.35 radians only on a working B-axis head. A tilt of 0 points the
        // spindle straight down by .20.
        double tilt = bHead && working ? .35 * Math.sin(t * .5) : 0;
        f.cylinder(solid, x, y + .25, z, x + Math.sin(tilt) * .20,
            y + .25 - Math.cos(tilt) * .20, z, .08, STEEL);
        double tx = x + Math.sin(tilt) * .20, ty = y + .05;
        f.cylinder(solid, tx, ty, z, tx + Math.sin(tilt) * .12, ty - Math.cos(tilt) * .12,
            z, .025, BRIGHT);
        // Spins at 40 radians per second; the short bar turns in the x-z plane so the rotation can
        // be seen.
        double spin = working ? t * 40 : 0;
        f.cylinder(solid, x - .09 * Math.cos(spin), y + .20, z - .09 * Math.sin(spin),
            x + .09 * Math.cos(spin), y + .20, z + .09 * Math.sin(spin), .015, DARK);

        // The main chuck faces +x at 25 radians per second. The sub spindle turns the other way at
        // the same rate.
        if (m.has("turning_spindle")) chuck(f, solid, .55, 1.25, 1.50, 1, working ? t * 25 : 0, .32);
        else if (m.has("trunnion") || m.has("rotary_table")) {
            boolean trunnion = m.has("trunnion");
            // A trunnion tilts the table's axis about x by up to ±.40 radians. A plain rotary
            // table stays level at a lower height. The four slots turn at .6 radians per second.
            double a = trunnion && working ? .40 * Math.sin(t * .4) : 0;
            double turn = working ? t * .6 : 0;
            double cy = trunnion ? 1.20 : .95;
            Vec3d axis = new Vec3d(0, Math.cos(a), Math.sin(a));
            f.cylinder(solid, 1.90, cy, 1.50, 1.90 + axis.x() * .08,
                cy + axis.y() * .08, 1.50 + axis.z() * .08, .42, STEEL);
            for (int k = 0; k < 4; k++) {
                double q = turn + k * Math.PI / 2;
                f.box(solid, 1.90 + .05 * Math.cos(q) - .02, cy + .08, 1.50 + .05 * Math.sin(q) - .02,
                    1.90 + .35 * Math.cos(q) + .02, cy + .085, 1.50 + .35 * Math.sin(q) + .02, DARK);
            }
            f.box(solid, 1.75, cy + .08, 1.35, 2.05, cy + .30, 1.65, BRIGHT);
        }
        if (m.has("sub_spindle")) chuck(f, solid, .45, 1.60, 1.50, 1, working ? -t * 25 : 0, .24);

        // The first turret sits at (2.50, 1.05) and every later one at (3.45, 1.90). Each turret
        // indexes by one slot of π/4 every 2 seconds, and the turret count shifts later turrets
        // one slot ahead. At t=5 the first is at floor(2.5)·π/4 = π/2 and the second at
        // floor(3.5)·π/4 = 3π/4.
        int turrets = 0;
        for (Pattern.Cell c : m.cells()) {
            boolean turret = "turret".equals(c.kind()) || "y_turret".equals(c.kind());
            if (!turret) continue;
            double index = working ? Math.floor(t / 2 + turrets) * Math.PI / 4 : 0;
            double cx = turrets == 0 ? 2.50 : 3.45, cy = turrets == 0 ? 1.05 : 1.90;
            turret(f, solid, cx, cy, 1.50, index, "y_turret".equals(c.kind()));
            turrets++;
        }
    }

    /**
     * The body runs from x along dir, and three jaws sit 120° apart at 0.6r from the axis,
     * rotating with angle.
     */
    private static void chuck(Frame f, PartMesh m, double x, double y, double z, int dir,
                              double angle, double r) {
        f.cylinder(m, x, y, z, x + dir * .18, y, z, r, CHUCK);
        for (int k = 0; k < 3; k++) {
            double q = angle + k * 2 * Math.PI / 3;
            double jy = y + .6 * r * Math.cos(q), jz = z + .6 * r * Math.sin(q);
            f.box(m, x + dir * .18, jy - .04, jz - .04, x + dir * .26, jy + .04, jz + .04, BRIGHT);
        }
    }

    /**
     * The disc extends toward -x, with eight brass tool holders at radius .27 spaced π/4 apart; a
     * y_turret body is drawn in STRIPE.
     */
    private static void turret(Frame f, PartMesh m, double x, double y, double z, double angle,
                               boolean yAxis) {
        f.cylinder(m, x, y, z, x - .15, y, z, .30, yAxis ? STRIPE : STEEL);
        for (int k = 0; k < 8; k++) {
            double q = angle + k * Math.PI / 4;
            double ty = y + .27 * Math.cos(q), tz = z + .27 * Math.sin(q);
            f.box(m, x - .22, ty - .03, tz - .03, x - .15, ty + .03, tz + .03, BRASS);
        }
    }

    /**
     * Maps model coordinates to positions relative to the block by facing. For facing 0, fr=(0,1)
     * gives dx=0, dz=-1, rx=1 and rz=0. floorMod keeps negative facings in range.
     */
    private static final class Frame {
        final double rx, rz, dx, dz;

        Frame(int facing) {
            int[][] front = {{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
            int[] fr = front[Math.floorMod(facing, 4)];
            dx = -fr[0];
            dz = -fr[1];
            rx = -dz;
            rz = dx;
        }

        Vec3d at(double x, double y, double z) {
            // Model point (3.5, y, .5) lands on the controller block's centre. With facing 0,
            // model (0,0,0) maps to (-3.0, 0, 1.0).
            double ox = x - 3.5, oz = z - .5;
            return new Vec3d(.5 + ox * rx + oz * dx, y, .5 + ox * rz + oz * dz);
        }

        void box(PartMesh m, double x0, double y0, double z0,
                 double x1, double y1, double z1, int colour) {
            // Rotation can swap which corner is smaller, for example when dz=-1 a larger model z
            // gives a smaller z, so min and max are taken per axis.
            Vec3d a = at(x0, y0, z0), b = at(x1, y1, z1);
            m.box(new Vec3d(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z())),
                new Vec3d(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z())),
                colour);
        }

        void cylinder(PartMesh m, double x0, double y0, double z0,
                      double x1, double y1, double z1, double r, int colour) {
            // Uses 16 sides and the same radius at both ends.
            m.cylinder(at(x0, y0, z0), at(x1, y1, z1), r, r, 16, colour);
        }
    }

    /**
     * These stations draw past their own block, so culling is turned off for them and their box is
     * grown. A radius of 4.5 covers the CNC's reach of 3.5 in x and 2.5 in z from the controller.
     */
    private static boolean whole(MachineBlockEntity be) {
        return be.station == Station.CNC || ToolConfig.STATIONS.contains(be.station);
    }

    @Override
    public boolean shouldRenderOffScreen(MachineBlockEntity be) {
        return whole(be);
    }

    @Override
    public AABB getRenderBoundingBox(MachineBlockEntity be) {
        return whole(be) ? new AABB(be.getBlockPos()).inflate(be.station == Station.CNC ? 4.5 : 9.5)
            : new AABB(be.getBlockPos());
    }
}

package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.Mesh;
import dev.mcmod.aerocore.api.mesh.MeshOps;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.aerocore.neoforge.probe.WorldAir;
import dev.mcmod.hdfv.look.Finishes;
import dev.mcmod.hdfv.neoforge.airport.WindsockBlockEntity;
import dev.mcmod.hdfv.neoforge.client.model.AirfieldKit;
import dev.mcmod.hdfv.neoforge.client.model.Details;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The wind sock. The mast is fixed; the cone points downwind and droops when the air goes slack,
 * and its stripes flutter along the length, more so in a stronger wind.
 */
public final class WindsockRenderer implements BlockEntityRenderer<WindsockBlockEntity> {
    public WindsockRenderer(BlockEntityRendererProvider.Context c) {
    }

    static final double TOP = 5.5;
    static final double BAND = 0.55;
    static final int BANDS = 5;
    private static final int ORANGE = 0xFFFF6A13;
    private static final int WHITE = 0xFFF2F2EE;
    private static final int MAST = 0xFFF2F2F2;
    private static final int HEAD = 0xFF8A9097;

    /** The wind speed at which the cone is shown fully out. */
    private static final double FULL_MPS = 7.716666666666667;

    @Override
    public void render(WindsockBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        // With no level there is no air to sample, so nothing is drawn.
        if (be.getLevel() == null) {
            return;
        }
        BlockPos pos = be.getBlockPos();
        // The air is sampled at the block's centre and at sock height, TOP above the block, not at
        // ground level.
        WorldAir.Air air = WorldAir.at(be.getLevel(), pos.getX() + 0.5, pos.getY() + TOP, pos.getZ() + 0.5);
        Vec3d wind = air.meanWind().add(air.gust());
        // Only the horizontal wind counts, so vertical air never lifts or turns the sock.
        double speed = Math.hypot(wind.x(), wind.z());
        // The heading is measured in the x–z plane and matches "along" in sock(), which is (cos,
        // 0, sin) of this angle.
        double target = Math.atan2(wind.z(), wind.x());

        // The sock settles downwind over a few seconds and builds out gradually; neither jumps.
        double fill = Math.min(1.0, speed / FULL_MPS);
        // Real frame time in seconds, at 20 ticks a second, so the easing below runs at the same
        // rate at any frame rate.
        double dt = Minecraft.getInstance().getTimer().getRealtimeDeltaTicks() / 20.0;
        // NaN marks the first frame, so the sock starts already settled instead of swinging in
        // from zero.
        if (Double.isNaN(be.shownAngle)) {
            be.shownAngle = target;
            be.shownFill = fill;
        }
        // Below 0.3 m/s the heading is noise, so the sock keeps its last heading while still going
        // slack.
        if (speed > 0.3) {
            // This is the signed shortest turn in (-π, π]. For example, going from 170° to -170°
            // turns +20° rather than -340°.
            double turn = Math.atan2(Math.sin(target - be.shownAngle), Math.cos(target - be.shownAngle));
            // The sock closes on the heading over about 1.5 s. The clamp stops a long frame from
            // overshooting.
            be.shownAngle += turn * Math.min(1.0, dt / 1.5);
        }
        be.shownFill += (fill - be.shownFill) * Math.min(1.0, dt / 1.0);

        double t = ((double) be.getLevel().getGameTime() + partialTick) / 20.0;
        // The cone is this block entity's own and moves every frame.
        // The pole is static and shares its model with every other instance.
        var moving = new PartMesh();
        // Seeding with the position puts neighbouring socks out of step with each other.
        sock(moving, be.shownAngle, be.shownFill, t, pos.hashCode());
        MachineMeshes.draw(MAST_KEY, WindsockRenderer::mast, moving, pos, pose, buffers, light, 24.0, 96.0,
                new Vec3(pos.getX() + 0.5, pos.getY() + 2.75, pos.getZ() + 0.5));
    }

    /** The fixed half: the pole. The cone is per instance. */
    private static PartMesh mast() {
        var m = new PartMesh();
        m.finish(Finishes.PAINT);
        // A slightly tapered pole with a collar near its top.
        m.cylinder(new Vec3d(0.5, 1.0, 0.5), new Vec3d(0.5, TOP, 0.5), 0.05, 0.045, 10, MAST);
        m.cylinder(new Vec3d(0.5, 5.0, 0.5), new Vec3d(0.5, 5.48, 0.5), 0.052, 0.052, 10, 0xFFC8261E);
        return m;
    }

    /** The cone itself: a bracket head and five stripes that curve and flutter along their length. */
    static void sock(PartMesh m, double angle, double fill, double t, int seed) {
        Vec3d along = new Vec3d(Math.cos(angle), 0.0, Math.sin(angle));
        Vec3d up = new Vec3d(0.0, 1.0, 0.0);

        // The head sits on top of the pole, turned to face along the wind.
        Vec3d pole = new Vec3d(0.5, TOP, 0.5);
        Mesh head = MeshOps.placed(AirfieldKit.mesh(AirfieldKit.Part.WINDSOCK_HEAD, true, HEAD),
                new Vec3d(1, 1, 1), Details.basis(up, along), pole);
        m.quads().addAll(head.quads());

        Vec3d side = along.cross(up);
        Vec3d at = pole.add(along.scale(AirfieldKit.HOOP_X)).add(up.scale(AirfieldKit.HOOP_Y));
        // The tip droops 80° at fill 0 and not at all at full fill.
        double droop = Math.toRadians(80) * (1.0 - fill);
        // Each band is 0.55 × 0.55 ≈ 0.30 long when slack and 0.55 when full, so a full sock is
        // 2.75 long.
        double length = BAND * (0.55 + 0.45 * fill);
        double r = AirfieldKit.HOOP_R;
        m.finish(Finishes.FABRIC);

        for (int i = 0; i < BANDS; i++) {
            // The cone curls with the fill: held out it is nearly straight, and it droops away
            // downwind as it goes slack, more towards the tail.
            double curl = droop * (0.6 + 0.4 * (i + 1) / (double) BANDS);
            double flutter = 0.06 * fill * Math.sin(t * (7 + i) + seed * 0.37 + i * 1.3);
            // The direction is normalised so each band keeps exactly "length", whatever the
            // flutter.
            Vec3d dir = along.scale(Math.cos(curl)).subtract(up.scale(Math.sin(curl))).add(side.scale(flutter)).normalized();
            Vec3d next = at.add(dir.scale(length));
            // Each band narrows towards the tail, and more so when slack.
            double r1 = AirfieldKit.HOOP_R * (1.0 - 0.11 * (i + 1)) * (0.75 + 0.25 * fill);
            // Each band starts at the last one's end and radius, so the bands join without a gap;
            // the stripes alternate, starting orange.
            m.cylinder(at, next, r, r1, 12, i % 2 == 0 ? ORANGE : WHITE);
            at = next;
            r = r1;
        }
    }

    // The cone swings out past the block's own bounds.
    @Override
    public boolean shouldRenderOffScreen(WindsockBlockEntity be) {
        return true;
    }

    public int getViewDistance() {
        // 192 blocks.
        return 96 * 2;
    }

    @Override
    public AABB getRenderBoundingBox(WindsockBlockEntity be) {
        // The box reaches 3.5 sideways, enough for the hoop offset plus a full sock (0.30 + 2.75),
        // and 6 up, enough to cover the pole to 5.5.
        return new AABB(be.getBlockPos())
                .inflate(3.5, 0.0, 3.5).expandTowards(0.0, 6.0, 0.0);
    }

    private static final Object MAST_KEY = new Object();
}

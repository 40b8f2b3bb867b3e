package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.assembly.BuildSequence;
import dev.mcmod.hdfv.assembly.CraneRunway;
import dev.mcmod.hdfv.neoforge.assembly.HdfvVehicle;
import dev.mcmod.hdfv.neoforge.assembly.RoomControllerBlock;
import dev.mcmod.hdfv.neoforge.assembly.RoomControllerBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

/**
 * The room controller's display: a screen on its front face with a build progress bar, and, while a build is shown
 * with the crane, an overhead crane over the build box whose hook follows the part being hoisted
 * (see {@link CraneRunway}).
 */
public final class RoomControllerRenderer implements BlockEntityRenderer<RoomControllerBlockEntity> {

    private static final int GIRDER = 0xFFD9A521;
    private static final int TRUCK = 0xFF3A3D40;
    private static final int ROPE = 0xFF2A2C30;
    private static final int HOOK = 0xFFD9A521;

    private static final int SCREEN = 0xFF10161C;
    private static final int BAR = 0xFF3FBF5F;
    private static final int BAR_BACK = 0xFF2A3A2A;

    public RoomControllerRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(RoomControllerBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        // Screen, bar and crane share one mesh and go out in a single no-cull emit.
        var m = new PartMesh();
        screen(be, m);
        int[] box = be.shownBox();
        // The crane needs a six-value box and a level for the vehicle lookup. Otherwise only the
        // screen is drawn.
        if (be.shownCrane() && box.length == 6 && be.getLevel() != null) crane(be, box, m, partialTick);
        m.emit(buffers.getBuffer(RenderType.entityCutoutNoCull(PartMesh.TEXTURE)), pose, light, false);
    }

    /**
     * The controller's own face: a thin screen quad on the facing side, with the build's progress bar across it
     * when a state is shown.
     */
    private static void screen(RoomControllerBlockEntity be, PartMesh m) {
        var f = be.getBlockState().getValue(RoomControllerBlock.FACING);
        float built = be.shownBuilt();
        // 0.002 past the face, so the screen does not z-fight with the block surface.
        double out = 1.002;
        Vec3d n = new Vec3d(f.getStepX(), 0, f.getStepZ());
        // The facing normal turned a quarter turn about up. For north (0,0,-1) this gives (1,0,0).
        Vec3d across = new Vec3d(-f.getStepZ(), 0, f.getStepX());
        Vec3d c = new Vec3d(0.5, 0.62, 0.5).add(n.scale(out - 0.5));
        quad(m, c, across, 0.38, 0.20, SCREEN, n);
        if (be.shownState() > 0) {
            // The back is 0.64 wide, so the fill spans built·0.64. At built 0.5 it is 0.32 wide,
            // centred 0.16 right of the left edge.
            double w = 0.64 * built;
            // The left edge of the bar. Each bar layer is nudged 0.001 out from the screen.
            Vec3d left = c.add(across.scale(-0.32)).add(n.scale(0.001));
            quad(m, c.add(n.scale(0.001)), across, 0.32, 0.05, BAR_BACK, n);
            quad(m, left.add(across.scale(w / 2)).add(n.scale(0.001)), across, w / 2, 0.05,
                    be.shownState() == 2 ? 0xFF5FA8FF : BAR, n);
        }
    }

    /** A quad from its centre: half-extents along {@code across} and world-up, facing {@code normal}. */
    private static void quad(PartMesh m, Vec3d c, Vec3d across, double halfW, double halfH, int colour, Vec3d normal) {
        Vec3d u = across.scale(halfW), v = new Vec3d(0, halfH, 0);
        m.quad(c.subtract(u).subtract(v), c.add(u).subtract(v), c.add(u).add(v), c.subtract(u).add(v), colour, normal);
    }

    /** The overhead crane over the build box: girder on two end trucks, trolley, rope and hook, following the hoisted part if any. */
    private static void crane(RoomControllerBlockEntity be, int[] box, PartMesh m, float partialTick) {
        double minX = box[0];
        double minY = box[1];
        double minZ = box[2];
        // Box values are inclusive block coordinates, so the far faces are one block further.
        double maxX = box[3] + 1;
        double maxY = box[4] + 1;
        double maxZ = box[5] + 1;
        // The girder spans the shorter horizontal side and travels along the longer one. Ties go
        // to X.
        boolean alongX = (maxX - minX) >= (maxZ - minZ);
        double rail = maxY - 0.15;
        double girderY = rail - 0.45;

        Vec3d hook = null;
        // The first vehicle in the box that yields a hook drives the crane.
        for (HdfvVehicle v : be.getLevel().getEntitiesOfClass(HdfvVehicle.class,
                new AABB(minX, minY, minZ, maxX, maxY, maxZ))) {
            hook = hookOf(v, partialTick);
            if (hook != null) break;
        }
        // Vertices are made relative to the controller block, where the pose is anchored.
        Vec3d base = new Vec3d(be.getBlockPos().getX(), be.getBlockPos().getY(), be.getBlockPos().getZ());
        // With no hook, the girder parks one block in from the low end and the trolley centres
        // across the box.
        double along = hook != null ? (alongX ? hook.x() : hook.z()) : (alongX ? minX + 1 : minZ + 1);
        double across = hook != null ? (alongX ? hook.z() : hook.x()) : (alongX ? 0.5 * (minZ + maxZ) : 0.5 * (minX + maxX));
        double a0 = alongX ? minZ : minX, a1 = alongX ? maxZ : maxX;
        box(m, base, alongX, along - 0.20, girderY, a0 + 0.10, along + 0.20, girderY + 0.40, a1 - 0.10, GIRDER);
        box(m, base, alongX, along - 0.60, rail - 0.25, a0, along + 0.60, rail, a0 + 0.30, TRUCK);
        box(m, base, alongX, along - 0.60, rail - 0.25, a1 - 0.30, along + 0.60, rail, a1, TRUCK);
        box(m, base, alongX, along - 0.30, girderY + 0.35, across - 0.35, along + 0.30, girderY + 0.65, across + 0.35, TRUCK);
        double hookY = hook != null ? hook.y() + 0.35 : girderY - 0.8;
        // rope from the girder down to the hook, then the hook
        box(m, base, alongX, along - 0.02, hookY + 0.20, across - 0.02, along + 0.02, girderY, across + 0.02, ROPE);
        box(m, base, alongX, along - 0.12, hookY, across - 0.08, along + 0.12, hookY + 0.22, across + 0.08, HOOK);
    }

    private static void box(PartMesh m, Vec3d base, boolean alongX,
                            double l0, double y0, double c0, double l1, double y1, double c1, int colour) {
        // Swaps the along and across values into x or z by axis. Sorting the corners keeps the box
        // valid when a hook rises above the girder.
        Vec3d a = alongX ? new Vec3d(l0, y0, c0) : new Vec3d(c0, y0, l0);
        Vec3d b = alongX ? new Vec3d(l1, y1, c1) : new Vec3d(c1, y1, l1);
        m.box(new Vec3d(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z())).subtract(base),
                new Vec3d(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z())).subtract(base), colour);
    }

    /**
     * World position of the crane hook while the vehicle's current build step is a crane hoist of an installed part,
     * following {@link CraneRunway#hook} in vehicle space and rotated by the vehicle's visual orientation; otherwise null.
     */
    static Vec3d hookOf(HdfvVehicle v, float partialTick) {
        Vehicle vehicle = v.vehicle();
        if (v.assembled() || vehicle == null || v.blueprint() == null) return null;
        var seq = RoomControllerBlockEntity.sequence(v.blueprint());
        var step = seq.at(v.built());
        if (step == null || step.kind() != BuildSequence.Kind.HOIST || !step.crane() || step.part() == null) return null;
        var in = vehicle.installed(step.part());
        if (in == null) return null;
        var b = HdfvVehicleRenderer.bounds(vehicle);
        Vec3d drop = in.mount().position();
        // Part is picked up at its mount's x, 1.5 blocks beyond b[1]'s z.
        Vec3d pick = new Vec3d(drop.x(), b[0].y(), b[1].z() + 1.5);
        Vec3d local = CraneRunway.hook(pick, drop, 2.5, step.within(v.built()));
        var q = v.visualOrientation(partialTick);
        Vec3d com = vehicle.properties().centerOfMassLocal();
        var at = v.getPosition(partialTick);
        Vec3d p = new Vec3d(at.x, at.y, at.z);
        // Vehicle-space points are rotated about the centre of mass, then placed at the
        // interpolated entity position.
        return q.rotate(local.subtract(com)).add(p);
    }

    @Override
    public boolean shouldRenderOffScreen(RoomControllerBlockEntity be) { return true; }

    @Override
    public AABB getRenderBoundingBox(RoomControllerBlockEntity be) {
        int[] b = be.shownBox();
        // The build box is grown one block each way (the +2 also covers the inclusive max) and
        // joined with the controller's own block. For example, 0..9 gives -1..11.
        return b.length == 6
                ? new AABB(b[0] - 1, b[1] - 1, b[2] - 1, b[3] + 2, b[4] + 2, b[5] + 2).minmax(new AABB(be.getBlockPos()))
                : new AABB(be.getBlockPos());
    }

    /**
     * A 96-block view distance keeps the crane visible from across a large build.
     */
    @Override
    public int getViewDistance() { return 96; }
}

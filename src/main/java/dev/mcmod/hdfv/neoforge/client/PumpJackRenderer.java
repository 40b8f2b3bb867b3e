package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.hdfv.neoforge.multiblock.Multiblocks;
import dev.mcmod.hdfv.neoforge.petroleum.PumpJackBlockEntity;
import dev.mcmod.hdfv.structure.Pattern;
import dev.mcmod.hdfv.structure.Structures;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

/**
 * The pump jack's mesh model: skid, sampson post, a walking beam rocking about its saddle bearing, the horse head
 * with its rod, and the cranks turning the counterweights and pitman arms. Drawn only while the multiblock pattern
 * matches; the moving parts animate while the jack is pumping and rest at their last crank angle otherwise.
 */
public final class PumpJackRenderer implements BlockEntityRenderer<PumpJackBlockEntity> {

    private static final int SKID = 0xFF3A3D40;
    private static final int POST = 0xFF5A6066;
    private static final int BEAM = 0xFF2F6F3F;
    private static final int HEAD = 0xFF2F6F3F;
    private static final int WEIGHT = 0xFF8A2F2A;
    private static final int ROD = 0xFFC9CED3;
    private static final int PITMAN = 0xFF3A3D40;

    /** Pattern-local saddle bearing of the walking beam, and the beam's depth. */
    private static final double PX = 2.5, PY = 2.75, Z = 0.5;

    /** Per-block-entity render state: the cached pattern match, the game time it was checked, and the crank animation. */
    private static final class Seen {
        Pattern.Match match;
        /**
         * Starts at half of Long.MIN_VALUE so that time - at on the first render is large and
         * positive. With Long.MIN_VALUE itself the subtraction would overflow negative and the
         * pattern would never be checked.
         */
        long at = Long.MIN_VALUE / 2;

        double crank;
        long drawnNanos;
    }

    /**
     * Weak keys let an unloaded block entity's render state be collected without explicit removal.
     */
    private static final Map<PumpJackBlockEntity, Seen> SEEN = new WeakHashMap<>();

    /** Crank shaft centre and crank radius. */
    private static final double CX = 3.95, CY = 1.25, CR = 0.45;

    public PumpJackRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(PumpJackBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        if (be.getLevel() == null) return;
        var pos = be.getBlockPos();
        int facing = be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING).get2DDataValue();
        var seen = SEEN.computeIfAbsent(be, b -> new Seen());
        long time = be.getLevel().getGameTime();
        // Re-matches the pattern at most once every 20 game ticks. A game time earlier than the
        // last check forces a fresh match at once.
        if (time - seen.at >= 20 || time < seen.at) {
            seen.at = time;
            seen.match = Structures.PUMP_JACK_PATTERN.match(Multiblocks.world(be.getLevel()),
                    pos.getX(), pos.getY(), pos.getZ(), facing);
        }
        // A broken rig can keep drawing for up to 20 ticks until the cached match expires.
        if (seen.match == null) return;
        // Wall-clock delta, capped at 0.1 s, so the crank turns smoothly between ticks.
        long nanos = java.lang.System.nanoTime();
        // The first frame advances nothing. After a long stall the crank moves at most 0.1 s worth
        // instead of jumping.
        double dt = seen.drawnNanos == 0L ? 0.0 : Math.min(0.1, (nanos - seen.drawnNanos) * 1.0e-9);
        seen.drawnNanos = nanos;
        if (be.shownPumping()) {
            // Advances 2π·spm/60 rad per second. For example, 12 spm over a 0.05 s frame adds
            // about 0.063 rad. The modulo keeps the angle below 2π.
            seen.crank = (seen.crank + 2.0 * Math.PI * be.shownSpm() / 60.0 * dt) % (2.0 * Math.PI);
        }
        var frame = new PatternFrame(facing, 4, 0, 0);

        // When stopped, the moving parts are cached per facing and crank angle.
        String key = "pump_jack:" + facing;
        if (!be.shownPumping()) {
            // Gives at most about 629 resting meshes per facing.
            double crank = Math.round(seen.crank * 100) / 100.0; // rounded to 0.01 rad so a resting rig reuses its mesh
            // The fixed parts do not depend on the crank, so they are keyed by facing alone. The
            // resting moving parts also key on the rounded angle.
            MachineMeshes.drawResting(key, () -> fixed(frame), key + ":" + crank,
                    () -> { var still = new PartMesh(); moving(frame, still, crank); return still; },
                    pos, pose, buffers, light);
            return;
        }
        // While pumping, the moving parts are rebuilt every frame.
        var moving = new PartMesh();
        moving(frame, moving, seen.crank);
        MachineMeshes.draw(key, () -> fixed(frame), moving, pos, pose, buffers, light);
    }

    /** The stationary rig: skid, sampson post legs, saddle bearing and crank shaft. */
    private static PartMesh fixed(PatternFrame frame) {
        var fixed = new PartMesh();
        frame.box(fixed, 0.9, 0.0, 0.2, 4.0, 0.3, 0.8, SKID);
        for (double side : new double[] { 0.22, 0.78 }) {
            frame.bar(fixed, 1.9, 0.3, side, PX, PY, Z, 0.05, POST);
            frame.bar(fixed, 3.1, 0.3, side, PX, PY, Z, 0.05, POST);
        }
        frame.cylinder(fixed, PX, PY, 0.3, PX, PY, 0.7, 0.07, POST);
        frame.cylinder(fixed, CX, CY, 0.05, CX, CY, 0.95, 0.06, POST);
        return fixed;
    }

    /** The moving parts at crank angle {@code crank}: walking beam, horse head, rod, cranks, counterweights and pitmans. */
    private static void moving(PatternFrame frame, PartMesh moving, double crank) {
        {                                        // walking beam, rocking about the saddle bearing
            // The beam tilts up to ±0.22 rad, in step with the crank.
            double rock = 0.22 * Math.sin(crank);
            // Signed arm lengths from the bearing: front end -2.05 (x 0.45), tail +1.05 (x 3.55).
            double fx = 0.45 - PX, bx = 3.55 - PX;
            double endX = PX + fx * Math.cos(rock), endY = PY + fx * Math.sin(rock);
            double tailX = PX + bx * Math.cos(rock), tailY = PY + bx * Math.sin(rock);
            frame.bar(moving, endX, endY + 0.08, Z, tailX, tailY + 0.08, Z, 0.09, BEAM);
            // the horse head: five boxes fanned around the beam's front end
            for (int i = 0; i < 5; i++) {
                double a = rock + Math.PI + (i - 2) * 0.12;
                double r = 0.55;
                double ax = endX + r * Math.cos(a) * 0.4;
                double ay = endY + r * Math.sin(a) + 0.1;
                frame.box(moving, ax - 0.08, ay - 0.12, 0.38, ax + 0.02, ay + 0.12, 0.62, HEAD);
            }
            // the rod hangs from below the head
            frame.cylinder(moving, 0.5, endY - 0.45, Z, 0.5, 0.8, Z, 0.025, ROD);

            // on both sides: crank arm, counterweight opposite the crank pin, and the pitman up to the beam's tail;
            // then the equalizer shaft across the tail
            double pinX = CX + CR * Math.cos(crank), pinY = CY + CR * Math.sin(crank);
            for (double side : new double[] { 0.12, 0.88 }) {
                frame.bar(moving, CX, CY, side, pinX, pinY, side, 0.06, PITMAN);
                // The counterweight sits 0.27 from the shaft on the side opposite the crank pin.
                double lx = CX - 0.27 * Math.cos(crank), ly = CY - 0.27 * Math.sin(crank);
                frame.box(moving, lx - 0.22, ly - 0.22, side - 0.06, lx + 0.22, ly + 0.22, side + 0.06, WEIGHT);
                frame.bar(moving, pinX, pinY, side, tailX, tailY, side, 0.04, PITMAN);
            }
            frame.cylinder(moving, tailX, tailY, 0.08, tailX, tailY, 0.92, 0.04, PITMAN);
        }
    }

    @Override
    public boolean shouldRenderOffScreen(PumpJackBlockEntity be) { return true; }

    @Override
    public AABB getRenderBoundingBox(PumpJackBlockEntity be) {
        // Five blocks each way covers the rig around the controller block. Off-screen rendering
        // keeps it drawn when that block is out of view.
        return new AABB(be.getBlockPos()).inflate(5.0);
    }
}

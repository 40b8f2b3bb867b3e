package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.mesh.Lamp;
import dev.mcmod.aerocore.neoforge.client.MeshBakery;
import dev.mcmod.aerocore.neoforge.client.PartLayers;
import dev.mcmod.aerocore.neoforge.client.PartMesh;
import dev.mcmod.aerocore.neoforge.client.PartRenderer;
import dev.mcmod.hdfv.look.Finishes;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.neoforge.machine.MachineBlock;
import dev.mcmod.hdfv.neoforge.machine.MachineBlockEntity;
import dev.mcmod.hdfv.neoforge.material.AlloyFurnaceBlock;
import dev.mcmod.hdfv.neoforge.material.AlloyFurnaceBlockEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Station glow drawn as lamp lenses: a lit pane with a point lamp, cached per kind
 *  and drawn through the GPU lamp lane. The flicker is procedural but deterministic
 *  per block position. */
public final class MachineEffects {
    static final int FURNACE = 0xFFFF8A2A;  // warm molten white-orange
    static final int ARC = 0xFFCFE2FF;      // cold arc blue

    private MachineEffects() {}

    private static final Map<String, PartMesh> LENSES = new ConcurrentHashMap<>();

    /** Lens placement in sixteenths of a block, in the unrotated (north) frame, with
     *  the lamp's colour, radius and sector. */
    private record Light(double x0, double y0, double x1, double y1, double z,
                         int argb, double radiusM, double sectorDeg) {}

    /**
     * Unknown ids return null, and draw then draws nothing for them.
     */
    private static Light light(String id) {
        return switch (id) {
            // z is in sixteenths like the rest, so 0.38 puts the pane about 0.024 block in from
            // the north face.
            case "foundry" -> new Light(5, 4.4, 11, 8.6, 0.38, FURNACE, 0.14, 170); // crucible bowl
            case "alloy_furnace" -> new Light(4, 1.5, 12, 6.5, 0.48, FURNACE, 0.16, 170); // mouth
            case "welding_station" -> new Light(9.6, 9.9, 10.4, 10.7, 2.0, ARC, 0.05, 360); // torch
            default -> null;
        };
    }

    /** The stations that glow while working. */
    static boolean lit(Station s) {
        // The alloy furnace is not listed here; it glows through Furnace while its LIT blockstate
        // is set.
        return s == Station.FOUNDRY || s == Station.WELDING_STATION;
    }

    /** Draws the lens for a station kind, turned to its facing, at the given level. */
    static void draw(String id, Direction facing, float level, PoseStack pose,
                     MultiBufferSource buffers) {
        Light s = light(id);
        // The negated comparison also rejects NaN, so a level at or below 0.01 or NaN draws
        // nothing.
        if (s == null || !(level > 0.01f)) return;
        // Built once per id and kept for the life of the class; computeIfAbsent on
        // ConcurrentHashMap builds each key at most once.
        PartMesh quads = LENSES.computeIfAbsent(id, i -> mesh(s));
        MeshBakery.Baked baked = MeshBakery.get(quads, () -> quads, MeshBakery.Spec.WORLD);
        if (baked == null || baked.lamps().isEmpty()) return;
        pose.pushPose();
        // Spin about the block centre, not the block-local origin, so the pane stays
        // in place for every facing.
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-yRotation(facing)));
        pose.translate(-0.5, 0, -0.5);
        // The single level entry matches the single lamp each lens mesh adds.
        PartLayers layers = new PartLayers().gpu(true).late(true);
        layers.lamps(new PartRenderer.Drawn(baked, 0, new float[]{level}), 0, pose);
        layers.flush(buffers);
        pose.popPose();
    }

    /** One pane + its lamp. */
    private static PartMesh mesh(Light s) {
        PartMesh m = new PartMesh();
        // One sixteenth of a block, so foundry x0 = 5 becomes 0.3125.
        double p = 0.0625;
        double z = s.z * p;
        m.pens(Finishes.LAMP_CLEAR, 256);
        Vec3d fwd = new Vec3d(0, 0, -1);
        // The pane lies flat at depth z with its normal toward -z, the front in the unrotated
        // north frame.
        m.quad(new Vec3d(s.x1 * p, s.y0 * p, z), new Vec3d(s.x0 * p, s.y0 * p, z),
            new Vec3d(s.x0 * p, s.y1 * p, z), new Vec3d(s.x1 * p, s.y1 * p, z), s.argb, fwd);
        // Lamp at the pane centre, 0.01 block in front of it: for the alloy furnace, (8, 4)
        // sixteenths gives (0.5, 0.25), at z 0.03 - 0.01 = 0.02.
        Vec3d at = new Vec3d(0.5 * (s.x0 + s.x1) * p, 0.5 * (s.y0 + s.y1) * p, z - 0.01);
        m.addLamp(Lamp.point(0, 0, at, fwd,
            s.radiusM, s.argb, s.sectorDeg, -1));
        return m;
    }

    /** Y rotation in degrees for a horizontal facing, north being 0. */
    static float yRotation(Direction d) {
        return switch (d) {
            case EAST -> 90;
            case SOUTH -> 180;
            case WEST -> 270;
            // NORTH and any vertical facing fall through to 0.
            default -> 0;
        };
    }

    /** Deterministic flicker per station: two summed sine waves offset by the seed,
     *  so no two stations move in lockstep. */
    static float level(String id, long gameTime, float partial, int seed) {
        // Seconds at 20 ticks per second; partial smooths the sines between ticks.
        double t = (gameTime + partial) / 20.0;
        if ("welding_station".equals(id)) {
            // The torch steps on a hashed tick value: mostly arcing, sometimes dim.
            long tick = gameTime + seed;
            // n in [0, 1] from ten bits of the hashed tick; it ignores partial, so the torch
            // changes once per tick.
            double n = (((tick * 2654435761L) >>> 16) & 1023) / 1023.0;
            // About 15% of ticks sit dim at 0.2; the rest span 0.92 to 1.6.
            return n < 0.15 ? 0.2f : (float) (0.8 + 0.8 * n); // torch dim ↔ arcing
        }
        // Stays within 0.70 to 1.00; the seed shifts only the slow wave, the fast wave runs the
        // same for every station.
        return (float) (0.85 + 0.10 * Math.sin(t * 2.3 + seed) + 0.05 * Math.sin(t * 7.1));
    }

    /** The glow of a machine block while it is shown working
     *  ({@link MachineBlockEntity#shownWorking}). */
    static void machine(MachineBlockEntity be, float partial, PoseStack pose,
                        MultiBufferSource buffers) {
        // Without a level there is no game time to drive the flicker.
        if (be.getLevel() == null || !be.shownWorking()) return;
        String id = MachineBlock.id(be.station);
        BlockState bs = be.getBlockState();
        Direction facing = bs.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
            ? bs.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        draw(id, facing, level(id, be.getLevel().getGameTime(), partial,
                be.getBlockPos().hashCode()), pose, buffers);
    }

    // ---- tool lenses: light made where work happens ----

    /** One lens per tool kind, drawn at the given tool-local point. */
    static void tool(String id, Vec3d at, float level, PoseStack pose,
                     MultiBufferSource buffers) {
        if (!(level > 0.01f)) return;
        // The "tool:" prefix keeps tool lenses apart from station lenses in the shared cache.
        PartMesh visor = LENSES.computeIfAbsent("tool:" + id, i -> toolLens(id));
        MeshBakery.Baked baked = MeshBakery.get(visor, () -> visor, MeshBakery.Spec.WORLD);
        if (baked == null || baked.lamps().isEmpty()) return;
        pose.pushPose();
        // No facing turn: the lens follows the caller's pose, offset to the tool-local point.
        pose.translate(at.x(), at.y(), at.z());
        PartLayers layers = new PartLayers().gpu(true).late(true);
        layers.lamps(new PartRenderer.Drawn(baked, 0, new float[]{level}), 0, pose);
        layers.flush(buffers);
        pose.popPose();
    }

    private static PartMesh toolLens(String id) {
        int argb = switch (id) {
            case "edm" -> ARC;                 // cold arc white-blue
            case "plasma" -> 0xFFE6D8FF;       // magenta-white spark
            default -> 0xFFFFF2E0;             // laser warm dot
        };
        // s is the half-width: the tip box spans 2s on each axis, 12 mm for laser and EDM, 24 mm
        // for plasma, and the lamp sits at its centre.
        double s = "plasma".equals(id) ? 0.012 : 0.006; // emitter tip size, metres
        PartMesh m = new PartMesh();
        m.pens(Finishes.LAMP_CLEAR, 256);
        m.box(new Vec3d(-s, 0, -s), new Vec3d(s, 2 * s, s), argb); // lit spindle tip
        if ("laser".equals(id)) // warm beam down the stock axis
            m.box(new Vec3d(-0.0015, -0.12, -0.0015), new Vec3d(0.0015, 0, 0.0015), 0xFFFF9A40);
        if ("plasma".equals(id)) // arc streamer
            m.box(new Vec3d(-0.004, -0.1, -0.004), new Vec3d(0.004, 0, 0.004), argb);
        m.addLamp(Lamp.point(0, 0, new Vec3d(0, s, 0), new Vec3d(0, 1, 0),
            "plasma".equals(id) ? 0.10 : 0.05, argb, 360.0, -1));
        return m;
    }

    /** Per-tool stepped flicker, deterministic per machine; the laser stays steady. */
    static float toolLevel(String id, long gameTime, float partial, int seed) {
        long t = gameTime + seed;
        // Steps once per game tick; partial is not read here.
        long m = (t * 2654435761L) >>> 16;
        double n = (m & 1023) / 1023.0;
        return switch (id) {
            // A quarter of ticks the arc is out at 0.15; otherwise 0.8 to 1.4.
            case "edm" -> n < 0.25 ? 0.15f : (float) (0.6 + 0.8 * n);  // arc struck ↔ out
            // Plasma spans 1.1 to 1.4; the laser and any other id stay at 1.0.
            case "plasma" -> (float) (1.1 + 0.3 * n);                   // thermal glow
            default -> 1.0f;
        };
    }

    /** The alloy furnace glows while its LIT blockstate is set. */
    public static final class Furnace implements BlockEntityRenderer<AlloyFurnaceBlockEntity> {
        public Furnace(BlockEntityRendererProvider.Context ctx) {}

        @Override
        public void render(AlloyFurnaceBlockEntity be, float partial, PoseStack pose,
                           MultiBufferSource buffers, int light, int overlay) {
            BlockState s = be.getBlockState();
            if (be.getLevel() == null || !s.getValue(AlloyFurnaceBlock.LIT)) return;
            String id = "alloy_furnace";
            // Uses the sine flicker, since only the welding station takes the stepped path.
            MachineEffects.draw(id, s.getValue(AlloyFurnaceBlock.FACING),
                MachineEffects.level(id, be.getLevel().getGameTime(), partial,
                    be.getBlockPos().hashCode()), pose, buffers);
        }
    }
}

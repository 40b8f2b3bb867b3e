// Stand-in for aerocore's Listening: what lies between the listener and a sound -- blocks in the way, the air's
// absorption of high frequencies -- and the room the listener stands in, found by casting rays about the ear.
package dev.mcmod.aerocore.neoforge.client.sound;

import dev.mcmod.aerocore.api.ContactMaterial;
import dev.mcmod.aerocore.api.acoustics.Propagation;
import dev.mcmod.aerocore.api.acoustics.RoomAcoustics;
import dev.mcmod.aerocore.neoforge.probe.BlockMaterials;
import dev.mcmod.aerocore.neoforge.probe.BodyWorld;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class Listening {
    /** Broadband and high-frequency transmission through one block. */
    private static final float BLOCK_GAIN = 0.5f, BLOCK_HF = 0.3f;
    /** Reference frequency of the high band, Hz, and how far the room rays reach, m. */
    private static final double HF_HZ = 4000, ROOM_REACH_M = 24;
    private static final int RAYS = 26;

    private static volatile boolean scanning = true;
    private static RoomAcoustics.Room room = RoomAcoustics.Room.OPEN;
    private static long scannedAt = Long.MIN_VALUE;

    private Listening() {}

    /** Solid blocks crossed on the straight line from the ear to the sound. */
    public static int between(ClientLevel level, Vec3 ear, Vec3 at) {
        Set<BlockPos> crossed = new HashSet<>();
        double d = ear.distanceTo(at);
        int steps = (int) Math.ceil(d / 0.25);
        for (int i = 1; i < steps; i++) {
            Vec3 p = ear.add(at.subtract(ear).scale((double) i / steps));
            BlockPos b = BlockPos.containing(p.x(), p.y(), p.z());
            if (!crossed.contains(b) && BodyWorld.solid(level, b, level.getBlockState(b))) crossed.add(b);
        }
        return crossed.size();
    }

    /** {gain, high-frequency gain} through that many blocks. */
    public static float[] occlusion(int blocks) {
        return new float[]{(float) Math.pow(BLOCK_GAIN, blocks), (float) Math.pow(BLOCK_HF, blocks)};
    }

    /** The share of the high band (4 kHz) left after the air over the distance, ISO 9613 absorption. */
    public static float airHf(double distanceM, double temperatureK, double humidityPercent) {
        double db = Propagation.absorptionDbPerM(HF_HZ, temperatureK, humidityPercent, 101_325) * Math.max(0, distanceM);
        return (float) Math.pow(10, -db / 20);
    }

    public static void scan(boolean on) {
        scanning = on;
        if (!on) room = RoomAcoustics.Room.OPEN;
    }

    /** The listener's room, rescanned at most once a tick; open when scanning is off. */
    public static synchronized RoomAcoustics.Room room() {
        Minecraft mc = Minecraft.getInstance();
        if (!scanning || mc == null || mc.level == null || mc.player == null) return RoomAcoustics.Room.OPEN;
        long now = mc.level.getGameTime();
        if (now != scannedAt) {
            scannedAt = now;
            room = scan(mc.level, new Vec3(mc.player.getX(), mc.player.getY() + 1.6, mc.player.getZ()));
        }
        return room;
    }

    /**
     * Rays about the ear: the share that meet a wall is the enclosure; the mean free distance gives the volume; each
     * wall absorbs by its material, each open ray fully; Sabine gives the reverberation time.
     */
    private static RoomAcoustics.Room scan(ClientLevel level, Vec3 ear) {
        int hit = 0;
        double sum = 0, absorbing = 0;
        for (int i = 0; i < RAYS; i++) {
            // Directions spread over the sphere on a golden-angle spiral.
            double yy = 1 - 2 * (i + 0.5) / RAYS, r = Math.sqrt(1 - yy * yy), a = i * Math.PI * (3 - Math.sqrt(5));
            Vec3 dir = new Vec3(r * Math.cos(a), yy, r * Math.sin(a));
            double reach = ROOM_REACH_M;
            ContactMaterial wall = null;
            for (double s = 0.5; s <= ROOM_REACH_M; s += 0.5) {
                Vec3 p = ear.add(dir.scale(s));
                BlockPos b = BlockPos.containing(p.x(), p.y(), p.z());
                BlockState state = level.getBlockState(b);
                if (BodyWorld.solid(level, b, state)) {
                    reach = s;
                    wall = BlockMaterials.of(state);
                    break;
                }
            }
            sum += reach;
            if (wall != null) {
                hit++;
                absorbing += absorption(wall);
            } else {
                absorbing += 1;
            }
        }
        double enclosure = (double) hit / RAYS;
        if (hit == 0) return RoomAcoustics.Room.OPEN;
        double mean = sum / RAYS;
        double volume = 4.0 / 3 * Math.PI * mean * mean * mean;
        double area = 4 * Math.PI * mean * mean * absorbing / RAYS;
        return new RoomAcoustics.Room(0.161 * volume / Math.max(area, 1e-6), enclosure, volume);
    }

    /** Sound absorption coefficient of a wall: soft porous ground absorbs, light wood somewhat, hard stone little. */
    private static double absorption(ContactMaterial m) {
        if (m.youngsPa() < 1e9) return 0.3;
        return m.densityKgM3() < 1000 ? 0.1 : 0.03;
    }
}

// Stand-in for aerocore's SoundHooks: the sound engine's stream budget and the subtitles shown for runtime sounds.
package dev.mcmod.aerocore.neoforge.client.sound;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

public final class SoundHooks {
    /** Streaming channels the engine offers. */
    static final int STREAMS = 8;
    private static final int SHOWN = 8;

    /** A subtitle: its translation key, where the sound is, and the tick it was shown. */
    record Subtitle(String key, Vec3 at, long tick) {}

    private static final Deque<Subtitle> SUBTITLES = new ArrayDeque<>();

    private SoundHooks() {}

    public static int freeStreams() {
        return Math.max(0, STREAMS - SynthInstance.STREAMS.get());
    }

    /** Shows a subtitle for a sound at the point when the listener is within {@code range} of it. */
    public static synchronized void subtitle(String key, double x, double y, double z, float range) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null || mc.level == null) return;
        if (mc.player.distanceToSqr(x, y, z) > (double) range * range) return;
        SUBTITLES.addFirst(new Subtitle(key, new Vec3(x, y, z), mc.level.getGameTime()));
        while (SUBTITLES.size() > SHOWN) SUBTITLES.removeLast();
    }
}

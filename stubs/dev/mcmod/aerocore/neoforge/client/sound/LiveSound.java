// Stand-in for aerocore's LiveSound: a continuing sound (a baked loop or a live stream) that is moved, turned up or
// down and re-pitched every tick, started on its first update and restarted if the sound engine dropped it.
package dev.mcmod.aerocore.neoforge.client.sound;

import dev.mcmod.aerocore.api.acoustics.Voice;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public final class LiveSound {
    private final Supplier<SynthInstance> make;
    private SynthInstance instance;
    private boolean stopped;

    private LiveSound(Supplier<SynthInstance> make) {
        this.make = make;
    }

    /** A looped buffer defined in RuntimeSounds. */
    public static LiveSound looped(ResourceLocation id, SoundSource source) {
        return new LiveSound(() -> SynthInstance.buffered(id, source, true));
    }

    /** A voice rendered live. */
    public static LiveSound streamed(ResourceLocation id, SoundSource source, Voice voice) {
        return new LiveSound(() -> SynthInstance.streamed(id, source, voice));
    }

    /** The playing instance, or null before the first update or after stopping. */
    public SynthInstance instance() { return instance; }

    public boolean playing() {
        return instance != null && !instance.isStopped() && manager() != null && manager().isActive(instance);
    }

    public void update(double x, double y, double z, float gain, float pitch, boolean relative) {
        if (stopped) return;
        if (instance == null || instance.isStopped()) {
            instance = make.get();
            if (manager() != null) manager().play(instance);
        }
        instance.at(x, y, z).volume(gain).pitch(pitch).relative(relative);
    }

    public void stop() {
        stopped = true;
        if (instance != null) {
            instance.finish();
            if (manager() != null) manager().stop(instance);
        }
        instance = null;
    }

    private static net.minecraft.client.sounds.SoundManager manager() {
        Minecraft mc = Minecraft.getInstance();
        return mc == null ? null : mc.getSoundManager();
    }
}

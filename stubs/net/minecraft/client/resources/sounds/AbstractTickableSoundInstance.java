// Stand-in for Minecraft's AbstractTickableSoundInstance: a field-held sound that can stop itself.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance implements TickableSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(ResourceLocation location, SoundSource source) {
        super(location, source);
    }

    @Override
    public boolean isStopped() { return stopped; }

    protected final void stop() { stopped = true; }
}

// Stand-in for Minecraft's SoundInstance: what a playing sound is and where.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    enum Attenuation { NONE, LINEAR }

    ResourceLocation getLocation();

    boolean isLooping();

    boolean isRelative();

    float getVolume();

    double getX();

    double getY();

    double getZ();
}

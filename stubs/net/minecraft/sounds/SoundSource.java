// Stand-in for Minecraft's SoundSource: the mixer category a sound plays in.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS("block"),
    NEUTRAL("neutral");

    SoundSource(String name) { }
}

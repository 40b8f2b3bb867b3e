// Stand-in for Minecraft's SoundType: a block's volume and pitch for its step/break/place sounds.
package net.minecraft.world.level.block;

/**
 * This stub keeps only volume and pitch. Minecraft's SoundType also carries the sound events for
 * break, step, place, hit and fall.
 */
public record SoundType(float volume, float pitch) {
    public static final SoundType WOOD = new SoundType(1, 1);
    public static final SoundType STONE = new SoundType(1, 1);
    public static final SoundType METAL = new SoundType(1, 1.5F);
    public static final SoundType GLASS = new SoundType(1, 1);
    public static final SoundType WOOL = new SoundType(1, 1);
    public static final SoundType GRASS = new SoundType(1, 1);
    public static final SoundType MUD = new SoundType(1, 1);
    public static final SoundType LANTERN = new SoundType(1, 1);
    public static final SoundType DEEPSLATE = new SoundType(1, 1);
}

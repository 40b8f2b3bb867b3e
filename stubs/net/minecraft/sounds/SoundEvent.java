// Stand-in for Minecraft's SoundEvent: a sound's id, and how far it carries.
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
    public static SoundEvent createVariableRangeEvent(ResourceLocation id) { return new SoundEvent(id, Optional.empty()); }

    public static SoundEvent createFixedRangeEvent(ResourceLocation id, float range) { return new SoundEvent(id, Optional.of(range)); }

    public ResourceLocation getLocation() { return location; }

    /** Sixteen blocks per unit of volume above one, unless the range is fixed. */
    public float getRange(float volume) { return fixedRange.orElse(volume > 1 ? 16 * volume : 16); }
}

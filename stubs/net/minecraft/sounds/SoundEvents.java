// Stand-in for Minecraft's SoundEvents: the vanilla sounds HDFV names.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent VILLAGER_WORK_ARMORER = of("entity.villager.work_armorer");
    public static final SoundEvent VILLAGER_WORK_CARTOGRAPHER = of("entity.villager.work_cartographer");

    private static SoundEvent of(String id) { return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(id)); }
}

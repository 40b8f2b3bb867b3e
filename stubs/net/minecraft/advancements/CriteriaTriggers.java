// Stand-in for Minecraft's CriteriaTriggers: the game's own criterion triggers, registered as trigger types on first use.
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.PlayerTrigger;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class CriteriaTriggers {
    /** Met on the player's next tick: the criterion of advancements granted as soon as one plays. */
    public static final PlayerTrigger TICK = Registry.register(BuiltInRegistries.registry(Registries.TRIGGER_TYPE),
            ResourceLocation.withDefaultNamespace("tick"), new PlayerTrigger());

    private CriteriaTriggers() {}
}

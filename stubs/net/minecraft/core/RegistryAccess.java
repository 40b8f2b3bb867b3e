// Stand-in for Minecraft's RegistryAccess: the registries a level or server sees; here the built-in ones.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /** Every registry of BuiltInRegistries, where everything registered in this process lives. */
    RegistryAccess BUILT_IN = new RegistryAccess() {};

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return BuiltInRegistries.registry(key);
    }
}

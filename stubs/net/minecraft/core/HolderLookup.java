// Stand-in for Minecraft's HolderLookup: only its Provider is used, the registries handed to saving and loading.
package net.minecraft.core;

public interface HolderLookup<T> {
    /** Access to registries while reading or writing data; RegistryAccess is the one in use. */
    interface Provider {}
}

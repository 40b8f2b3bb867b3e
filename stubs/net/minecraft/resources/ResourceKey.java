// Stand-in for Minecraft's ResourceKey: an id within a named registry; equal keys are the same object.
package net.minecraft.resources;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private record Id(ResourceLocation registry, ResourceLocation location) {}
    /**
     * Holds every key strongly, so none is ever dropped; Minecraft's interning map holds its keys
     * as weak values.
     */
    private static final ConcurrentHashMap<Id, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();

    private final ResourceLocation registry, location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (ResourceKey<T>) INTERNED.computeIfAbsent(new Id(registry.location, location),
                id -> new ResourceKey<>(id.registry(), id.location()));
    }

    /** The key of a registry itself: it lives in the root registry "minecraft:root". */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return (ResourceKey<Registry<T>>) INTERNED.computeIfAbsent(
                new Id(ResourceLocation.withDefaultNamespace("root"), location),
                id -> new ResourceKey<>(id.registry(), id.location()));
    }

    public ResourceLocation location() { return location; }
    public ResourceLocation registry() { return registry; }

    @Override
    public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}

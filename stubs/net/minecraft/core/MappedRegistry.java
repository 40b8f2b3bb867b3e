// Stand-in for Minecraft's MappedRegistry: a Registry kept in insertion-ordered maps.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> idOf = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * There is no freezing here: Minecraft's registry refuses registrations once frozen, but this
     * one accepts them at any time.
     */
    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> k, T value) {
        Holder.Reference<T> ref = byId.computeIfAbsent(k.location(), id -> new Holder.Reference<>(k));
        if (ref.isBound()) throw new IllegalStateException("Duplicate registration of " + k.location() + " in " + key.location());
        ref.bindValue(value);
        idOf.put(value, k.location());
        return ref;
    }

    @Override public synchronized ResourceLocation getKey(T value) { return idOf.get(value); }

    @Override
    public synchronized T get(ResourceLocation id) {
        Holder.Reference<T> ref = byId.get(id);
        return ref == null || !ref.isBound() ? null : ref.value();
    }

    @Override public synchronized Set<ResourceLocation> keySet() { return Set.copyOf(idOf.values()); }

    @Override
    public synchronized Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) {
        return Optional.ofNullable(byId.get(k.location())).filter(Holder::isBound);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return byId.values().stream().filter(Holder::isBound).map(Holder::value).toList().iterator();
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}

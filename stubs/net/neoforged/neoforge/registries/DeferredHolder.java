// Stand-in for NeoForge's DeferredHolder: names a registry entry before it exists and hands it out once registered.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<R> key;

    protected DeferredHolder(ResourceKey<R> key) { this.key = key; }

    /**
     * Looks the registry up on every call; NeoForge binds and caches the holder instead.
     */
    private Registry<R> registry() { return BuiltInRegistries.registry(ResourceKey.<R>createRegistryKey(key.registry())); }

    /** The registered object; fails before its registry's registration event has run. */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        R value = registry().get(key.location());
        if (value == null) throw new IllegalStateException("Registry object not present: " + key.location());
        return (T) value;
    }

    @Override public R value() { return get(); }

    @Override public boolean isBound() { return registry().get(key.location()) != null; }

    @Override public Optional<ResourceKey<R>> unwrapKey() { return Optional.of(key); }

    /** The registered holder's tags. */
    @Override
    public boolean is(TagKey<R> tag) {
        return registry().getHolder(key).map(h -> h.is(tag)).orElse(false);
    }

    @Override
    public boolean equals(Object o) { return o instanceof DeferredHolder<?, ?> h && h.key == key; }

    @Override
    public int hashCode() { return key.hashCode(); }

    @Override
    public String toString() { return "DeferredHolder{" + key + "}"; }
}

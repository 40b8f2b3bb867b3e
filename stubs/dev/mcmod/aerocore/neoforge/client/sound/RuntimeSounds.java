// Stand-in for aerocore's RuntimeSounds: sounds defined at run time as sample buffers (mono, 44.1 kHz) under ids.
package dev.mcmod.aerocore.neoforge.client.sound;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public final class RuntimeSounds {
    private static final Map<ResourceLocation, float[]> SAMPLES = new ConcurrentHashMap<>();

    private RuntimeSounds() {}

    public static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    public static void define(ResourceLocation id, float[] samples) {
        SAMPLES.put(id, samples.clone());
    }

    public static boolean defined(ResourceLocation id) {
        return SAMPLES.containsKey(id);
    }

    public static void undefine(ResourceLocation id) {
        SAMPLES.remove(id);
    }

    /** The samples defined under the id, or null. */
    static float[] samples(ResourceLocation id) {
        return SAMPLES.get(id);
    }
}

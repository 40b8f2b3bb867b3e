// Stand-in for aerocore's FieldLamps: the field lighting (runway and apron lamps) shown per owner and dimension,
// with each lamp circuit's brightness.
package dev.mcmod.aerocore.neoforge.client;

import dev.mcmod.aerocore.api.light.FieldLamp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class FieldLamps {
    /** An owner's lamps in a dimension and its circuits' levels (0..1). */
    record Set(ResourceKey<Level> dimension, List<FieldLamp> lamps, Map<Integer, Float> circuits) {}

    private static final Map<Object, Set> SETS = new HashMap<>();

    private FieldLamps() {}

    public static synchronized void put(ResourceKey<Level> dimension, Object owner, List<FieldLamp> lamps) {
        Set was = SETS.get(owner);
        SETS.put(owner, new Set(dimension, List.copyOf(lamps), was == null ? new HashMap<>() : was.circuits()));
    }

    public static synchronized void remove(Object owner) {
        SETS.remove(owner);
    }

    /** Sets a circuit of the owner's lamps to a level, 0..1. */
    public static synchronized void circuit(Object owner, int circuit, float level) {
        Set s = SETS.get(owner);
        if (s != null) s.circuits().put(circuit, Math.clamp(level, 0f, 1f));
    }
}

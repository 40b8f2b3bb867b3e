// Stand-in for aerocore's FarSounds: sightings of loud vehicles beyond the entity range, sent to the clients.
// The server samples each vehicle's signature; server and client share a process here, so the sightings are
// handed over directly.
package dev.mcmod.aerocore.neoforge.vehicle;

import dev.mcmod.aerocore.api.Vec3d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class FarSounds {
    /** How often a vehicle is sighted, ticks; sightings older than this many ticks are forgotten. */
    static final int EVERY = 10, FORGET = 100;

    private static volatile Function<PartVehicle, Signature> provider = v -> null;
    private static final Map<Integer, Far> HEARD = new ConcurrentHashMap<>();
    private static final Map<Integer, Long> SEEN_AT = new ConcurrentHashMap<>();
    private static long clock;

    private FarSounds() {}

    /** How loud a vehicle is (dB at 1 m), which kind of far sound it makes, and its engine rate (Hz). */
    public record Signature(double levelDb, int kind, double rateHz) {}

    /** One sighting: the vehicle's key, where it was and how it moved, and what it sounded like. */
    public record Far(int key, Vec3d position, Vec3d velocity, Signature signature) {}

    public static void provide(Function<PartVehicle, Signature> signatures) {
        provider = signatures;
    }

    /** Called by each vehicle as it ticks on the server. */
    static void sight(PartVehicle v, long tick) {
        clock = Math.max(clock, tick);
        if (tick % EVERY != 0) return;
        Signature s = provider.apply(v);
        int key = v.getUUID().hashCode();
        if (s == null) {
            HEARD.remove(key);
            return;
        }
        HEARD.put(key, new Far(key, new Vec3d(v.getX(), v.getY(), v.getZ()), v.velocity(), s));
        SEEN_AT.put(key, tick);
    }

    static void gone(PartVehicle v) {
        HEARD.remove(v.getUUID().hashCode());
    }

    /** The current sightings. */
    public static Collection<Far> heard() {
        HEARD.keySet().removeIf(k -> age(k) > FORGET);
        return new ArrayList<>(HEARD.values());
    }

    /** Ticks since the vehicle with the key was last sighted. */
    public static int age(int key) {
        Long at = SEEN_AT.get(key);
        return at == null ? Integer.MAX_VALUE : (int) Math.min(Integer.MAX_VALUE, clock - at);
    }
}

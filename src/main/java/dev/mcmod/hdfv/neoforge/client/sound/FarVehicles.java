package dev.mcmod.hdfv.neoforge.client.sound;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.acoustics.Loudness;
import dev.mcmod.aerocore.api.acoustics.Propagation;
import dev.mcmod.aerocore.api.acoustics.SourceTrack;
import dev.mcmod.aerocore.api.acoustics.Transmission;
import dev.mcmod.aerocore.neoforge.client.sound.Efx;
import dev.mcmod.aerocore.neoforge.client.sound.Listening;
import dev.mcmod.aerocore.neoforge.client.sound.LiveSound;
import dev.mcmod.aerocore.neoforge.client.sound.RuntimeSounds;
import dev.mcmod.aerocore.neoforge.vehicle.FarSounds;
import dev.mcmod.hdfv.neoforge.HdfvClientConfig;
import dev.mcmod.hdfv.sound.VehicleSound;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The far-field half of the vehicle sound engine: loud vehicles past the part
 * culling get one looped tonal layer each, from their far sound signatures.
 */
final class FarVehicles {
    static final int MAX = 8; // simultaneous far voices
    static final double QUIET_DB = 20; // below this it is not worth a channel

    private FarVehicles() {}

    /** One tracked far vehicle and its loop. */
    static final class Far {
        final int key;
        final SourceTrack track = new SourceTrack();
        LiveSound loop;
        ResourceLocation id;
        SourceTrack.Hearing hearing;
        /**
         * -100 dB marks a vehicle that is not heard.
         */
        double heardDb = -100, gain;
        float pitch = 1;
        FarSounds.Far last;
        /**
         * Half of Long.MIN_VALUE keeps getGameTime() - boomedAt from overflowing, so the first
         * boom always passes the 40-tick gap.
         */
        long boomedAt = Long.MIN_VALUE / 2;

        Far(int key) { this.key = key; }
    }

    private static final Map<Integer, Far> FAR = new HashMap<>();
    /**
     * Bake completion is handed to the Minecraft executor, so BAKING is changed on the client
     * thread.
     */
    private static final Set<ResourceLocation> BAKING = new HashSet<>();

    /** The tracked far vehicles, for debug display. */
    static List<Far> heard() { return new ArrayList<>(FAR.values()); }

    /**
     * Refresh every far vehicle's loop. {@code tracked} are entities the part
     * engine handles, which drop out of the far set.
     */
    static void tick(ClientLevel level, Set<Integer> tracked, Vec3d listener, Vec3d listenerVelocity,
                     double time, double c, boolean doppler, double temperatureK, double humidity,
                     Transmission.Insulation cabin) {
        if (!HdfvClientConfig.farSounds()) {
            stopAll();
            return;
        }
        double volume = HdfvClientConfig.volume(VehicleSound.Group.ENGINES);
        var now = new HashSet<Integer>();
        var heard = new ArrayList<Far>();
        for (var f : FarSounds.heard()) {
            // Vehicles the part engine handles are skipped, so they fall out of FAR in the
            // removeIf below.
            if (tracked.contains(f.key())) continue;
            var e = FAR.computeIfAbsent(f.key(), Far::new);
            now.add(f.key());
            // The sighting is ticks old: extrapolate to where the source is now.
            double age = Math.min(15, FarSounds.age(f.key())) * 0.05;
            Vec3d at = f.position().add(f.velocity().scale(age));
            e.last = f;
            e.track.record(time, at);
            e.hearing = e.track.hear(listener, listenerVelocity, time, c, doppler, doppler);
            // The distance is floored at 1 m. The cabin gain is floored at 0.001, which is -60 dB.
            // For example, a gain of 0.1 takes off 20 dB.
            e.heardDb = e.hearing.heard()
                    ? Propagation.levelAt(f.signature().levelDb(), 0,
                            Math.max(1, e.hearing.distanceM()))
                        + 20 * Math.log10(Math.max(0.001, cabin.gain()))
                    : -100;
            // A boom at the apparent position, at most once every 40 ticks.
            if (e.hearing.boom() && HdfvClientConfig.booms()
                    && level.getGameTime() - e.boomedAt > 40) {
                e.boomedAt = level.getGameTime();
                Vec3d b = e.hearing.apparent();
                // Every far boom assumes a 15 m body. The Mach number is the source speed over c.
                Cues.boom(level, new Vec3(b.x(), b.y(), b.z()), 15,
                        e.hearing.sourceVelocity().length() / c, e.hearing.distanceM(), c, volume);
            }
            heard.add(e);
        }
        // Entries not sighted this tick lose their loop and are forgotten.
        FAR.entrySet().removeIf(m -> {
            if (now.contains(m.getKey())) return false;
            if (m.getValue().loop != null) SoundDebug.log("far ({}) gone", m.getKey());
            stop(m.getValue());
            return true;
        });
        // Sorted loudest first, so the MAX cap keeps the loudest eight.
        heard.sort((a, b) -> Double.compare(b.heardDb, a.heardDb));
        for (int i = 0; i < heard.size(); i++) {
            var e = heard.get(i);
            if (i >= MAX || e.heardDb < QUIET_DB || volume <= 0) {
                stop(e);
                continue;
            }
            // A silent track only starts on a fresh sighting.
            if (e.loop == null && FarSounds.age(e.key) > 5) continue;
            play(e, doppler, volume, temperatureK, humidity, cabin);
        }
    }

    private static void play(Far e, boolean doppler, double volume, double temperatureK,
                             double humidity, Transmission.Insulation cabin) {
        var s = e.last.signature();
        var kinds = VehicleSound.Far.values();
        // A kind index out of range is clamped to the nearest enum constant.
        var kind = kinds[Math.clamp(s.kind(), 0, kinds.length - 1)];
        // Quantize the rate to a third of an octave so the baked variants stay
        // bounded; the pitch makes up the rest.
        double rev = s.rateHz();
        // Rounds log2 of the rate to thirds. For example, 50 Hz gives 2^(17/3), about 50.8, so the
        // id ends _r5080 and the pitch is about 0.984. Rates of 1 or below share bin 0.
        double bin = rev > 1 ? Math.pow(2, Math.round(Math.log(rev) / Math.log(2) * 3) / 3.0) : 0;
        var id = RuntimeSounds.id("hdfv", "far/" + kind.name().toLowerCase(Locale.ROOT)
                + "_r" + Math.round(bin * 100));
        if (!RuntimeSounds.defined(id)) {
            // Bake off thread, at most two at a time.
            if (BAKING.size() >= 2 || !BAKING.add(id)) return;
            double at = bin > 0 ? bin : rev;
            CompletableFuture.supplyAsync(
                            () -> VehicleSound.loop(VehicleSound.far(kind, at, kind.ordinal() * 31L + 7), 1.5),
                            Util.backgroundExecutor())
                    .whenCompleteAsync((samples, err) -> {
                        BAKING.remove(id);
                        // A failed bake defines nothing, and since the id has left BAKING a later
                        // tick bakes it again.
                        if (samples != null) RuntimeSounds.define(id, samples);
                    }, Minecraft.getInstance());
            return;
        }
        // Crossing into another bin swaps the loop, and the old one stops first.
        if (e.loop == null || !id.equals(e.id)) {
            if (e.loop != null) e.loop.stop();
            e.loop = LiveSound.looped(id, SoundSource.NEUTRAL);
            e.id = id;
            SoundDebug.log("far {} ({}): {} dB at {} m", kind, e.key,
                    Math.round(e.heardDb), Math.round(e.hearing.distanceM()));
        }
        // Plays from the apparent point.
        Vec3d at = e.hearing.apparent();
        // Within a third-octave bin the rate ratio stays between about 0.89 and 1.12. The clamp
        // only bounds odd cases.
        e.pitch = (float) ((bin > 0 ? Math.clamp(rev / bin, 0.5, 2.0) : 1.0)
                * (doppler ? e.hearing.doppler() : 1.0));
        e.gain = Math.min(1, Loudness.gain(e.heardDb) * volume);
        e.loop.update(at.x(), at.y(), at.z(), (float) e.gain, e.pitch, false);
        // High frequencies fall off with air absorption over the distance and
        // through the cabin.
        if (Efx.available() && e.loop.instance() != null) {
            float hf = Listening.airHf(e.hearing.distanceM(), temperatureK, humidity)
                    * (float) cabin.gainHf();
            Efx.path(e.loop.instance(), new Efx.Path(1, hf, 0));
        }
    }

    private static void stop(Far e) {
        if (e.loop != null) {
            e.loop.stop();
            e.loop = null;
            // Clearing id makes the next play() build a fresh loop.
            e.id = null;
        }
        e.gain = 0;
    }

    static void stopAll() {
        for (var e : FAR.values()) stop(e);
        FAR.clear();
    }
}

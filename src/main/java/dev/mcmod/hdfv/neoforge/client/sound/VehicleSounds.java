package dev.mcmod.hdfv.neoforge.client.sound;

import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.ContactMaterial;
import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.aerocore.api.acoustics.Loudness;
import dev.mcmod.aerocore.api.acoustics.Propagation;
import dev.mcmod.aerocore.api.acoustics.SourceTrack;
import dev.mcmod.aerocore.api.acoustics.Surface;
import dev.mcmod.aerocore.api.acoustics.Transmission;
import dev.mcmod.aerocore.api.vehicle.Vehicle;
import dev.mcmod.aerocore.neoforge.client.sound.Efx;
import dev.mcmod.aerocore.neoforge.client.sound.LiveSound;
import dev.mcmod.aerocore.neoforge.client.sound.RuntimeSounds;
import dev.mcmod.aerocore.neoforge.client.sound.SoundHooks;
import dev.mcmod.aerocore.neoforge.client.sound.SynthInstance;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.aerocore.neoforge.vehicle.VehicleContacts;
import dev.mcmod.hdfv.neoforge.HdfvClientConfig;
import dev.mcmod.hdfv.neoforge.power.EngineStandBlockEntity;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.part.engine.PistonEngineDesign;
import dev.mcmod.hdfv.sound.MachineSound;
import dev.mcmod.hdfv.sound.SoundInputs;
import dev.mcmod.hdfv.sound.VehicleSound;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;

/** Plays the sounds of nearby vehicles and engine stands from the synthesis model of [VehicleSound].
 * The loudest sources get live streams, within the configured budget; the others that are still loud
 * enough get a baked engine loop. */
@EventBusSubscriber(modid = "hdfv", value = Dist.CLIENT)
public final class VehicleSounds {
    private VehicleSounds() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Distance in blocks within which vehicles and engine stands are heard. */
    static final double RANGE = 320.0;
    /** Rank in dB below which a source gets neither a stream nor a loop. */
    static final double QUIET_DB = 18.0;
    /** How much louder, in dB, a waiting source must rank than the quietest playing one to take its stream. */
    static final double SWAP_DB = 6.0;
    /** Rate in dB per tick at which the rank of a source falls once the hold has passed. */
    static final double RANK_FALL_DB = 0.25;
    /** Ticks for which the rank of a source is held after its level drops. */
    static final int RANK_HOLD_TICKS = 160;
    /** Ticks a stream must have played before a louder source can take it. */
    static final int HOLD_TICKS = 40;

    /** Most engine loops played at once. */
    static final int MAX_LOOPS = 12;
    /** Ticks over which a stopped or replaced loop fades out. */
    static final int LOOP_FADE_TICKS = 5;
    /** Length in seconds of a baked engine loop. */
    static final double LOOP_SECONDS = 1.5;

    /** Sound id of the streamed vehicle voice. */
    private static final ResourceLocation STREAM = ResourceLocation.fromNamespaceAndPath("hdfv", "vehicle_stream");

    /** Share of the gap to the reported position that the emitter of a fast vehicle closes per tick. */
    static final double FAST_EASE = 0.3;

    /** The playback state of one source. */
    static final class Entry {
        /** A vehicle or an engine stand: exactly one of the pair is set. */
        final PartVehicle vehicle;
        final EngineStandBlockEntity stand;
        /** The model inputs of an engine stand. */
        final StandInputs standInputs;
        /** The engine design the sound of a stand was built from. */
        Object built;
        Vehicle compiled;
        VehicleSound sound;
        /** Recorded positions of the source, for delay and Doppler shift. */
        final SourceTrack track = new SourceTrack();
        /** Running stream, null when not chosen. */
        LiveSound live;
        /** What the listener hears of the source this tick. */
        SourceTrack.Hearing hearing;
        /** Level in dB at the listener this tick. */
        double heardDb = -100.0;
        double gain;
        double distance;
        /** Level used for ranking: follows rises at once, falls slowly after a hold. */
        double rankDb = -100.0;
        /** Ticks since {@link #rankDb} was last reached or raised. */
        int rankHeld;
        /** Listener rides the vehicle with its body closed. */
        boolean inside;
        boolean playing;
        /** Listener rides the vehicle. */
        boolean ridden;
        /** Ticks the current stream has played. */
        int playedTicks;

        /** Engine loop played when the source has no stream. */
        LiveSound loop;
        ResourceLocation loopId;
        /** Sound path state of the stream or loop. */
        final SoundPaths.Cached path = new SoundPaths.Cached();

        // Previous horn and door state, for the cues.
        boolean wasHorn, wasOpen;
        /** Game time of the last boom. */
        long boomedAt = Long.MIN_VALUE / 2;

        /** Rotor that drives the engine; -2 until looked up. */
        int engineRotor = -2;
        /** Pitch of the current loop. */
        float loopPitch = 1.0f;

        // Rev and level bins the current loop was baked for.
        double loopBin;
        double loopLevel;

        /** Last position fed to the track and its time. */
        private Vec3d fed;
        private double fedTime;

        Entry(PartVehicle vehicle) {
            this.vehicle = vehicle;
            this.stand = null;
            this.standInputs = null;
        }

        Entry(EngineStandBlockEntity stand) {
            this.vehicle = null;
            this.stand = stand;
            this.standInputs = new StandInputs();
        }

        /** Name for the debug log. */
        String name() {
            if (stand != null) {
                return "engine stand " + stand.getBlockPos().toShortString();
            }
            return vehicle.blueprint() == null ? "vehicle" : vehicle.blueprint().name();
        }

        /** Identifier for the debug log and the loop variant. */
        String id() {
            return stand != null ? stand.getBlockPos().toShortString() : String.valueOf(vehicle.getId());
        }

        /** The point recorded on the track: for fast vehicles the last point carried on by the velocity,
         * eased toward the reported position. */
        Vec3d trackPoint(PartVehicle v, double time) {
            Vec3d at = new Vec3d(v.getX(), v.getY(), v.getZ());
            Vec3d velocity = v.velocity();
            // Extrapolation applies only from 80 m/s and only when time has advanced, so a second
            // call in the same tick does not carry the point on twice.
            if (fed != null && time > fedTime && velocity.length() >= 80.0) {
                Vec3d carried = fed.add(velocity.scale(time - fedTime));
                // Example: fed x = 0, velocity 100 m/s, 0.05 s later gives carried x = 5. With the
                // reported x = 8, the recorded x is 5 + 0.3 × 3 = 5.9.
                at = carried.add(at.subtract(carried).scale(FAST_EASE));
            }
            fed = at;
            fedTime = time;
            return at;
        }
    }

    private static final Map<Object, Entry> ENTRIES = new HashMap<>();
    private static final ClientInputs INPUTS = new ClientInputs();
    /** Loops fading out: sound, ticks left, gain, position, pitch. */
    private static final List<Object[]> FADING = new ArrayList<>();
    /** Loops being baked. */
    private static final Set<ResourceLocation> BAKING = new HashSet<>();
    /** Last tick each baked loop was used, for eviction. */
    private static final Map<ResourceLocation, Long> LOOP_USED = new HashMap<>();
    private static long ticks;

    /** The insulation of the cabin the listener sits in. */
    private static Transmission.Insulation cabin = Transmission.Insulation.NONE;

    static {
        VehicleContacts.listen((vehicle, impact) -> {
            Entry e = ENTRIES.get(vehicle.getId());
            if (e != null && e.sound != null) {
                ContactMaterial m = VehicleContacts.material(impact.material());
                e.sound.impact(impact.impulseNs(), impact.approachMps(),
                        impact.body() ? Surface.STEEL : m == null ? Surface.ROCK : Surface.of(m));
                Cues.subtitle("impact", vehicle.position(), 32.0);
                SoundDebug.log("impact {} ({}): {} N s at {} m/s", e.name(), e.id(), Math.round(impact.impulseNs()),
                        String.format(Locale.ROOT, "%.1f", impact.approachMps()));
            }
        });
    }

    /** The insulation of the cabin the listener sits in (NONE outside). */
    static Transmission.Insulation listenerCabin() {
        return cabin;
    }

    /** All sources, highest rank first. */
    static List<Entry> entries() {
        List<Entry> list = new ArrayList<>(ENTRIES.values());
        list.sort(Comparator.comparingDouble((Entry e) -> -e.rankDb));
        return list;
    }

    @SuppressWarnings({"checkstyle:MethodLength", "checkstyle:NPathComplexity", "checkstyle:CyclomaticComplexity"})
    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) {
            // Without a level or player everything stops and all entries are dropped. A pause,
            // below, keeps all sounds as they are.
            stopAll();
            return;
        }
        if (mc.isPaused()) {
            return;
        }
        SoundPaths.settings();

        // The listener is the camera.
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        // The player's movement per tick is scaled by 20 to blocks per second when not riding.
        Vec3d listener = new Vec3d(camera.x, camera.y, camera.z);
        // A riding listener moves with the vehicle.
        Vec3d listenerVelocity = mc.player.getVehicle() instanceof PartVehicle ridden ? ridden.velocity()
                : new Vec3d(mc.player.getDeltaMovement().x * 20.0, mc.player.getDeltaMovement().y * 20.0, mc.player.getDeltaMovement().z * 20.0);
        // Game time is in ticks; 20 ticks make one second.
        double time = level.getGameTime() * 0.05; // Seconds of the game.
        // Air at the listener.
        BlockPos here = BlockPos.containing(camera);
        // Maps the biome base temperature to -10 + 30 × base °C, clamped to -30..45. Base 0.8
        // gives 14 °C, 287.15 K.
        double temperatureK = 273.15 + Math.clamp(-10.0F + 30.0F * level.getBiome(here).value().getBaseTemperature(), -30.0F, 45.0F);
        double humidity = level.isRainingAt(here) ? 100.0 : 70.0;
        double c = Propagation.speedOfSound(temperatureK);
        boolean doppler = HdfvClientConfig.doppler();
        Set<Object> seen = new HashSet<>();
        // Copied into an ArrayList so the ridden vehicle can be added.
        List<PartVehicle> near = new ArrayList<>(level.getEntitiesOfClass(PartVehicle.class, mc.player.getBoundingBox().inflate(RANGE)));
        if (mc.player.getVehicle() instanceof PartVehicle rider && !near.contains(rider)) {
            near.add(rider); // The ridden vehicle is always heard.
        }
        for (PartVehicle v : near) {
            Vehicle compiled = v.vehicle();
            if (compiled == null) {
                continue;
            }
            // Vehicles are keyed by entity id and stands by BlockPos in one map. The keys in seen
            // and the impact listener's lookup must use the same keys.
            Entry e = ENTRIES.computeIfAbsent(v.getId(), k -> new Entry(v));
            seen.add(v.getId());
            // Compared by reference: any new compiled Vehicle rebuilds the model, and the old
            // stream is stopped so a new one starts with the new voice.
            if (e.compiled != compiled) { // New or rebuilt vehicle: new sound model.
                e.compiled = compiled;
                // The seed is the XOR of the UUID halves, stable for the vehicle. bakeLoop builds
                // its copy with the same seed.
                e.sound = VehicleSound.of(compiled, v.getUUID().getLeastSignificantBits() ^ v.getUUID().getMostSignificantBits());
                e.engineRotor = -2;
                stop(e, "rebuilt");
            }
            // A source without a model sits at -100 dB, below every threshold. choose skips it.
            if (e.sound == null) {
                e.heardDb = -100.0;
                continue;
            }
            e.sound.update(INPUTS.at(v, level));
            e.track.record(time, e.trackPoint(v, time));
            e.ridden = mc.player.getVehicle() == v;
            // Doors count as closed below 0.5; an open body never counts as inside.
            e.inside = e.ridden && !e.sound.openBody()
                    && (double) v.controls().getOrDefault("doors", 0.0) < 0.5;
            e.hearing = e.track.hear(listener, listenerVelocity, time, c, doppler, doppler);
            // Inside, the sound is heard from the cabin.
            e.distance = e.inside ? 1.5 : (e.hearing.heard() ? e.hearing.distanceM() : listener.subtract(e.track.latest()).length());
            // -100 dB marks a source that is not heard, unless the listener is inside.
            e.heardDb = e.inside || e.hearing.heard() ? e.sound.levelAt(e.distance, e.inside) : -100.0;
            cues(e, v, level, c);
            if (SoundDebug.log && v.velocity().length() > c) {
                Vec3d p = e.track.latest();
                SoundDebug.log("supersonic {} ({}): t {} at {} {} {}, {} m/s; {} arrivals{}",
                        e.name(), e.id(), String.format(Locale.ROOT, "%.2f", time),
                        Math.round(p.x()), Math.round(p.y()), Math.round(p.z()),
                        Math.round(v.velocity().length()), e.hearing.arrivals(),
                        e.hearing.boom() ? ", boom" : "");
            }
        }
        // Engine stands that the server reports as humming.
        for (Long2ObjectMap.Entry<MachineSound.Hum> hum : SoundSync.heard().long2ObjectEntrySet()) {
            if (hum.getValue().process() != null) {
                continue;
            }
            BlockPos pos = BlockPos.of(hum.getLongKey());
            if (!(level.getBlockEntity(pos) instanceof EngineStandBlockEntity stand)
                    || listener.subtract(new Vec3d(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5)).length() > RANGE) {
                continue;
            }
            PistonEngineDesign design = stand.design();
            if (design == null) {
                continue;
            }
            Entry e = ENTRIES.computeIfAbsent(pos, k -> new Entry(stand));
            // An entry left by an earlier block entity at this position is not marked seen. The
            // removal pass below drops it this tick, and a new entry is made next tick.
            if (e.stand != stand) {
                continue; // The entry belongs to an earlier block entity at this position.
            }
            seen.add(pos);
            if (!design.equals(e.built)) {
                e.built = design;
                e.sound = VehicleSound.engine(design, pos.asLong());
            }
            e.sound.update(e.standInputs.at(stand, hum.getValue()));
            e.track.record(time, new Vec3d(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5));
            e.ridden = false;
            e.inside = false;
            e.hearing = e.track.hear(listener, listenerVelocity, time, c, doppler, doppler);
            e.distance = e.hearing.heard() ? e.hearing.distanceM() : listener.subtract(e.track.latest()).length();
            e.heardDb = e.hearing.heard() ? e.sound.levelAt(e.distance, false) : -100.0;
        }
        // Drop sources that were not seen this tick or were removed.
        Iterator<Map.Entry<Object, Entry>> entryIt = ENTRIES.entrySet().iterator();
        while (entryIt.hasNext()) {
            Map.Entry<Object, Entry> m = entryIt.next();
            Entry e = m.getValue();
            // Exactly one of vehicle and stand is set, so one of the two checks always applies.
            boolean gone = e.vehicle != null ? e.vehicle.isRemoved() : e.stand.isRemoved();
            if (!seen.contains(m.getKey()) || gone) {
                stop(e, "gone");
                stopLoop(e);
                entryIt.remove();
            }
        }

        // Recomputed each tick; if several entries count as inside, the last one in map order sets
        // the cabin.
        cabin = Transmission.Insulation.NONE;
        for (Entry e : ENTRIES.values()) {
            if (e.inside && e.sound != null) {
                cabin = e.sound.cabin();
            }
            // Rank rises at once and falls slowly after the hold.
            if (e.heardDb >= e.rankDb) {
                // A rise is taken at once and resets the hold. For example, heardDb dropping from
                // 40 to 20 keeps the rank at 40 for 160 ticks, then it falls 0.25 dB a tick and
                // reaches 20 after 80 more.
                e.rankDb = e.heardDb;
                e.rankHeld = 0;
            } else if (++e.rankHeld > RANK_HOLD_TICKS) {
                // The rank never falls below the current level.
                e.rankDb = Math.max(e.heardDb, e.rankDb - RANK_FALL_DB);
            }
        }
        int allowed = HdfvClientConfig.streams();
        Map<VehicleSound.Group, Double> volumes = new EnumMap<>(VehicleSound.Group.class);
        for (VehicleSound.Group g : VehicleSound.Group.values()) {
            volumes.put(g, HdfvClientConfig.volume(g));
        }
        List<Entry> chosen = choose(entries(), allowed);
        for (Entry e : ENTRIES.values()) {
            // The lookup goes by object identity; Entry does not override equals.
            if (!chosen.contains(e)) {
                stop(e, e.rankDb > QUIET_DB ? "outranked" : "quiet");
                continue;
            }
            e.playedTicks++;
            e.gain = e.sound.balance(e.distance, e.inside, volumes, temperatureK, humidity);
            SoundDebug.controls(e);
            if (e.live == null) {
                e.live = LiveSound.streamed(STREAM, SoundSource.NEUTRAL, e.sound.voice());
                SoundDebug.log("start {} ({}) at {} dB, {} m", e.name(), e.id(),
                        Math.round(e.heardDb), Math.round(e.distance));
                Vec3d s = e.track.latest();
                Cues.subtitle(e.stand != null ? "engine_stand" : "engine", new Vec3(s.x(), s.y(), s.z()), 48.0);
            }
            // Inside, the voice is placed at the origin with the inside flag set, and pitch stays
            // 1 so no Doppler shift applies.
            Vec3d at = e.inside ? Vec3d.ZERO : e.hearing.apparent();
            float pitch = (float) (e.inside || !doppler ? 1.0 : e.hearing.doppler());
            e.live.update(at.x(), at.y(), at.z(), (float) Math.min(1.0, e.gain), pitch, e.inside);
            e.playing = e.live.playing();
            if (e.inside) {
                // Inside, the path is left clear rather than traced.
                e.path.last = Efx.Path.CLEAR;
            } else {
                e.path.update(level, camera, new Vec3(at.x(), at.y(), at.z()), e.distance, false,
                        temperatureK, humidity, cabin);
            }
            e.path.apply(e.live.instance());
            // Any loop is faded out once the source has a stream.
            stopLoop(e); // A streamed source needs no loop.
        }
        // ticks advances only on unpaused ticks with a level. Loop use times and eviction are
        // measured in it.
        ticks++;

        // Loud sources without a stream get an engine loop, loudest first, up to MAX_LOOPS.
        int looping = 0;
        double engines = HdfvClientConfig.volume(VehicleSound.Group.ENGINES);
        for (Entry e : entries()) {
            // A loop slot is taken even while its loop is still baking and nothing plays.
            if (chosen.contains(e) || e.sound == null || e.rankDb < QUIET_DB
                    || looping >= MAX_LOOPS || engines <= 0.0 || e.hearing == null) {
                stopLoop(e);
                continue;
            }
            looping++;
            loop(e, level, doppler, engines, temperatureK, humidity);
            if (e.loop != null) {
                Vec3d at = e.hearing.apparent();
                e.path.update(level, camera, new Vec3(at.x(), at.y(), at.z()), e.distance, true,
                        temperatureK, humidity, cabin);
                e.path.apply(e.loop.instance());
            }
        }

        // Fade out stopped loops.
        Iterator<Object[]> fadeIt = FADING.iterator();
        while (fadeIt.hasNext()) {
            Object[] fade = fadeIt.next();
            LiveSound s = (LiveSound) fade[0];
            // Entries are {LiveSound, Integer, Float, double[3], Float}. Both producers must keep
            // this layout, or these casts fail.
            int left = (Integer) fade[1] - 1;
            if (left <= 0) {
                s.stop();
                fadeIt.remove();
            } else {
                fade[1] = left;
                // Gain falls linearly. Added with 5 ticks at gain 0.8, it plays 0.64, 0.48, 0.32,
                // 0.16, then stops on the fifth tick.
                float g = (float) fade[2] * left / LOOP_FADE_TICKS;
                double[] at = (double[]) fade[3];
                // Keeps its last position and pitch.
                s.update(at[0], at[1], at[2], g, (float) fade[4], false);
            }
        }

        // Hash codes of the UUIDs of the vehicles handled here, passed on to FarVehicles.
        Set<Integer> tracked = new HashSet<>();
        for (PartVehicle v : near) {
            tracked.add(v.getUUID().hashCode());
        }
        FarVehicles.tick(level, tracked, listener, listenerVelocity, time, c, doppler,
                temperatureK, humidity, cabin);

        // Evict loops unused for a minute.
        if (ticks % 200 == 0) {
            // Checks every 200 ticks, 10 s, and undefines loops unused for over 1200 ticks, a
            // minute. A loop still serving is refreshed each tick in loop().
            Iterator<Map.Entry<ResourceLocation, Long>> usedIt = LOOP_USED.entrySet().iterator();
            while (usedIt.hasNext()) {
                Map.Entry<ResourceLocation, Long> used = usedIt.next();
                if (ticks - used.getValue() > 1200) {
                    RuntimeSounds.undefine(used.getKey());
                    usedIt.remove();
                }
            }
        }
    }

    /** Crank revolutions per second of the source's engine, 0 without an engine rotor. */
    private static double engineRev(Entry e) {
        if (e.stand != null) {
            return e.standInputs.rpm / 60.0; // rpm -> rev/s.
        }
        if (e.engineRotor == -2) {
            e.engineRotor = VehicleSound.engineRotor(e.compiled);
        }
        // The rotor speed is taken as rad/s: 188.5 rad/s gives 30 rev/s. The -2 sentinel is looked
        // up once per model; a negative result means no engine rotor.
        return e.engineRotor >= 0 ? Math.abs(e.vehicle.rotorSpeed(e.engineRotor)) / (2.0 * Math.PI) : 0.0;
    }

    /** Keeps an engine loop matching the source's rev and level, baking a new one when needed,
     * and pitches it to the current rev. */
    @SuppressWarnings({"checkstyle:NPathComplexity", "checkstyle:CyclomaticComplexity", "checkstyle:MethodLength"})
    private static void loop(Entry e, ClientLevel level, boolean doppler, double volume, double temperatureK, double humidity) {
        double rev = engineRev(e);
        double levelDb = e.sound.levelAt(1.0, false);
        Vec3d at = e.hearing.apparent();
        // Gain comes from the heard level times the engine volume, capped at 1.
        float gain = (float) Math.min(1.0, Loudness.gain(e.heardDb) * volume);
        // The current loop serves while the rev stays within half an octave and the level within 9 dB.
        boolean serves = e.loop != null
                && (e.loopBin > 0.0 ? rev > 1.0 && Math.abs(Math.log(rev / e.loopBin) / Math.log(2.0)) <= 0.5 : rev <= 1.0)
                && Math.abs(levelDb - e.loopLevel) <= 9.0;
        // A loop serves while rev stays within half an octave of its bin: bin 25.2 serves 17.8 to
        // 35.6 rev/s. A bin-0 loop serves only rev ≤ 1, and the level must be within 9 dB.
        if (!serves) {
            // Rev in third-octave bins, level in 6 dB bins.
            double bin = rev > 1.0 ? Math.pow(2.0, Math.round(Math.log(rev) / Math.log(2.0) * 3.0) / 3.0) : 0.0;
            // Levels fall into 6 dB bins: 47 dB gives round(7.83) = 8, stored below as loopLevel
            // 48.
            int levelBin = (int) Math.round(levelDb / 6.0);
            // A stand's key comes from the hash of its built design. A vehicle with no blueprint
            // uses 0, so all such vehicles share loop names.
            String design = e.stand != null ? "stand" + Integer.toHexString(e.built.hashCode()) : Integer.toHexString(e.vehicle.blueprint() == null ? 0 : e.vehicle.blueprint().hashCode());
            ResourceLocation id = RuntimeSounds.id("hdfv",
                    "vehicle/" + design + "_r" + Math.round(bin * 100) + "_l" + levelBin + "_s" + Math.floorMod(e.id().hashCode(), 3));
            // The id is marked as used before it is defined, so a loop still baking is not
            // evicted.
            LOOP_USED.put(id, ticks);
            if (!RuntimeSounds.defined(id)) {
                // Scale bin / rev makes the copy's rotors turn at the bin's rev. For rev 30 and
                // bin 32, the scale is about 1.067; playback pitch 30 / 32 = 0.9375 later brings
                // the loop back down to 30.
                bakeLoop(e, id, bin > 0.0 && rev > 0.0 ? bin / rev : 1.0, level, temperatureK, humidity);
                // The bake never sets e.loop. With no loop yet, nothing plays until a later tick
                // finds the baked sound defined. With an older loop, that loop keeps playing,
                // pitched against its own bin, until the new one is ready.
                if (e.loop == null) {
                    return;
                }
            } else {
                if (e.loop != null) { // Fade out the replaced loop.
                    // The replaced loop fades from its current gain, position and pitch.
                    FADING.add(new Object[]{e.loop, LOOP_FADE_TICKS, gain, new double[]{at.x(), at.y(), at.z()},
                            e.loopPitch});
                }
                e.loop = LiveSound.looped(id, SoundSource.NEUTRAL);
                e.loopId = id;
                e.loopBin = bin;
                e.loopLevel = levelBin * 6.0;
                SoundDebug.log("loop {} ({}): {}", e.name(), e.id(), id.getPath());
            }
        } else if (e.loopId != null) {
            LOOP_USED.put(e.loopId, ticks);
        }
        // The pitch ratio is clamped to 0.5..2, so a rev far from the bin is not fully matched
        // while a new loop bakes.
        float pitch = (float) ((e.loopBin > 0.0 && rev > 0.0 ? Math.clamp(rev / e.loopBin, 0.5, 2.0) : 1.0)
                * (doppler ? e.hearing.doppler() : 1.0));
        e.loopPitch = pitch;
        e.gain = gain;
        e.loop.update(at.x(), at.y(), at.z(), gain, pitch, false);
    }

    /** Bakes a loop from a copy of the source's sound with its rotors scaled to the bin's rev,
     * at most two at a time. */
    private static void bakeLoop(Entry e, ResourceLocation id, double scale, ClientLevel level, double temperatureK, double humidity) {
        // At most two bakes run at once. A failed add means this id is already baking, so it is
        // not started twice.
        if (BAKING.size() >= 2 || !BAKING.add(id)) {
            return;
        }
        // The copy is built with the same seed as the source's own model, a stand's position or a
        // vehicle's UUID halves XORed, so the loop matches the stream.
        VehicleSound copy = e.stand != null
                ? VehicleSound.engine((PistonEngineDesign) e.built, e.stand.getBlockPos().asLong())
                : VehicleSound.of(e.compiled, e.vehicle.getUUID().getLeastSignificantBits() ^ e.vehicle.getUUID().getMostSignificantBits());
        if (copy == null) {
            BAKING.remove(id);
            return;
        }
        SoundInputs now = e.stand != null ? e.standInputs : INPUTS.at(e.vehicle, level);
        copy.update(new Scaled(now, scale));
        // Balancing at 7.5 m with unity volumes keeps user volumes out of the baked samples.
        // Volume is applied later as gain.
        copy.balance(7.5, false, VehicleSound.unity(), temperatureK, humidity);
        // The bake runs on the background executor; completion runs on the client thread, so
        // BAKING and RuntimeSounds are only changed there. BAKING is cleared on success and on
        // failure. If neither samples nor an error arrive, a later tick may bake again.
        CompletableFuture.supplyAsync(() -> copy.bakeLoop(LOOP_SECONDS), Util.backgroundExecutor())
                .whenCompleteAsync((samples, error) -> {
                    BAKING.remove(id);
                    if (samples != null) {
                        RuntimeSounds.define(id, samples);
                    } else if (error != null) {
                        LOGGER.warn("hdfv: could not make the loop {}", id, error);
                    }
                }, Minecraft.getInstance());
    }

    private static void stopLoop(Entry e) {
        if (e.loop != null) {
            SynthInstance inst = e.loop.instance();
            // Without a sound instance, the fade keeps position (0, 0, 0).
            double[] at = inst == null ? new double[]{0, 0, 0}
                    : new double[]{inst.getX(), inst.getY(), inst.getZ()};
            FADING.add(new Object[]{e.loop, LOOP_FADE_TICKS, (float) Math.min(1.0, e.gain), at,
                    e.loopPitch});
            e.loop = null;
            e.loopId = null;
        }
    }

    /** Inputs with rotor speeds scaled and no scrape. */
    private record Scaled(SoundInputs in, double scale) implements SoundInputs {
        @Override public double shown(String partId, int index) { return in.shown(partId, index); }
        @Override public double rotorSpeed(int rotor) { return in.rotorSpeed(rotor) * scale; }
        @Override public double input(String partId, String role) { return in.input(partId, role); }
        @Override public double control(String channel) { return in.control(channel); }
        @Override public Vec3d velocity() { return in.velocity(); }
        @Override public Surface surface(String partId, int wheel) { return in.surface(partId, wheel); }
        @Override public boolean wet() { return in.wet(); }
        @Override public boolean inWater() { return in.inWater(); }
        @Override public boolean raining() { return in.raining(); }
        @Override public double time() { return in.time(); }
        @Override public int blinkSeed() { return in.blinkSeed(); }
        /**
         * Baked loops never carry scrape noise.
         */
        @Override public Scrape scrape() { return null; }
    }

    /** Booms and subtitles of a vehicle. */
    private static void cues(Entry e, PartVehicle v, ClientLevel level, double c) {
        Vec3d at = e.hearing.heard() ? e.hearing.apparent() : e.track.latest();
        Vec3 here = new Vec3(at.x(), at.y(), at.z());

        // Sonic boom, not for the ridden vehicle, at most once per 40 ticks.
        if (e.hearing.boom() && !e.ridden && HdfvClientConfig.booms()
                && level.getGameTime() - e.boomedAt > 40) {
            // The start value Long.MIN_VALUE / 2 keeps the subtraction above from overflowing, so
            // the first boom always passes the 40-tick check.
            e.boomedAt = level.getGameTime();
            AABB box = v.getBoundingBox();
            double length = Math.max(box.getXsize(), Math.max(box.getYsize(), box.getZsize()));
            // Passes the speed over c, the Mach number, e.g. 680 m/s at c = 340 gives 2.0.
            Cues.boom(level, here, length, e.hearing.sourceVelocity().length() / c,
                    e.hearing.distanceM(), c, HdfvClientConfig.volume(VehicleSound.Group.ENGINES));
        }

        boolean horn = v.controls().getOrDefault("horn", 0.0) > 0.5;
        boolean open = v.controls().getOrDefault("doors", 0.0) > 0.5;
        // The horn subtitle fires only on the rising edge and above 18 dB. The door subtitle fires
        // on any change above 8 dB.
        if (horn && !e.wasHorn && e.heardDb > QUIET_DB) {
            Cues.subtitle("horn", here, 64.0);
        }
        if (open != e.wasOpen && e.heardDb > 8.0) {
            Cues.subtitle(open ? "door_open" : "door_close", here, 16.0);
        }
        e.wasHorn = horn;
        e.wasOpen = open;
    }

    /** Picks the sources that get a stream.
     *
     * <p>The ridden vehicle comes first; playing sources keep their stream down to 3 dB below
     * the quiet threshold; a waiting source takes a free stream or replaces the quietest playing one
     * that has played for the hold, if it ranks {@link #SWAP_DB} above it. */
    static List<Entry> choose(List<Entry> loudestFirst, int allowed) {
        List<Entry> playing = new ArrayList<>();
        List<Entry> waiting = new ArrayList<>();
        for (Entry e : loudestFirst) {
            if (e.sound == null) {
                continue;
            }
            // The ridden vehicle goes to the front whenever heard at all. The -90 bound excludes
            // the -100 used for unheard sources.
            if (e.ridden && e.heardDb > -90.0) {
                playing.add(0, e);
            } else if (e.live != null && e.rankDb > QUIET_DB - 3.0) {
                // Hysteresis: a stream starts only above 18 dB rank but is kept down to 15 dB, so
                // a source near the threshold does not flicker.
                playing.add(e);
            } else if (e.rankDb > QUIET_DB) {
                waiting.add(e);
            }
        }
        // Trim to the budget, dropping the quietest.
        while (playing.size() > allowed) {
            // The list is loudest first, so this drops the quietest. The ridden vehicle at index 0
            // survives unless the budget is 0.
            playing.removeLast();
        }
        for (Entry w : waiting) {
            if (playing.size() < allowed) {
                playing.add(w);
                continue;
            }
            Entry quietest = null;
            for (Entry p : playing) {
                // The ridden vehicle and streams younger than 40 ticks are never displaced.
                if (!p.ridden && p.playedTicks >= HOLD_TICKS
                        && (quietest == null || p.rankDb < quietest.rankDb)) {
                    quietest = p;
                }
            }
            // A waiting source must beat the quietest by more than 6 dB. Waiting sources are tried
            // loudest first.
            if (quietest != null && w.rankDb > quietest.rankDb + SWAP_DB) {
                playing.remove(quietest);
                playing.add(w);
            }
        }
        return playing;
    }

    private static void stop(Entry e, String why) {
        // Resets the hold count even when no stream was running.
        e.playedTicks = 0;
        if (e.live != null) {
            e.live.stop();
            e.live = null;
            SoundDebug.log("stop {} ({}): {} at {} dB (ranked {})", e.name(), e.id(), why,
                    Math.round(e.heardDb), Math.round(e.rankDb));
        }
        e.playing = false;
    }

    private static void stopAll() {
        for (Entry e : ENTRIES.values()) {
            stop(e, "left");
            stopLoop(e);
        }
        // Baked loops and their use times survive this; only entries and fades are cleared.
        ENTRIES.clear();
        for (Object[] f : FADING) {
            ((LiveSound) f[0]).stop();
        }
        FADING.clear();
        FarVehicles.stopAll();
    }

    static int freeStreams() {
        return SoundHooks.freeStreams();
    }

    static Logger logger() {
        return LOGGER;
    }

    /** Model inputs of an engine stand, from the state it shows. */
    static final class StandInputs implements SoundInputs {
        double rpm;
        double load;
        private boolean running;

        StandInputs at(EngineStandBlockEntity stand, MachineSound.Hum hum) {
            running = hum.running() && stand.shownRunning();
            // The rpm jumps to the target only when it is exactly 0, as on a first start.
            // Otherwise it closes 18 % of the gap per tick, e.g. 1000 toward 1200 gives 1036.
            // Stopping decays by the same rate, so a restart while spinning down eases instead of
            // jumping.
            double target = running ? stand.shownRpm() : 0.0;
            // Jumps to the target on start, then eases toward it.
            rpm += (target - rpm) * (rpm == 0.0 && running ? 1.0 : 0.18);
            load = stand.shownLoad();
            return this;
        }

        @Override
        public double shown(String partId, int index) {
            if (index == 1) {
                return running ? 1.0 : 0.0;
            }
            if (index == 0) {
                return load;
            }
            return index == 2 ? 1.0 : 0.0;
        }

        @Override
        public double rotorSpeed(int rotor) {
            // Every rotor turns at the stand's rpm, converted to rad/s: 600 rpm gives 62.8.
            return rpm * Math.PI / 30.0;
        }

        @Override
        public double input(String partId, String role) {
            // The throttle is load plus 0.1, clamped to 0..1; every other role reads 1 while
            // running and 0 otherwise.
            return "throttle".equals(role) ? Math.clamp(0.1 + load, 0.0, 1.0) : (running ? 1.0 : 0.0);
        }

        @Override
        public double control(String channel) {
            return 0.0;
        }

        @Override
        public Vec3d velocity() {
            return Vec3d.ZERO;
        }

        @Override
        public Surface surface(String partId, int wheel) {
            return Surface.ROCK;
        }

        @Override
        public boolean wet() {
            return false;
        }
    }
}

/*
 * Keeps clients' machine hums in step with server block entities. `report` runs on each server
 * tick and compares the new hum with the last one sent for that position. It sends a `HumPayload`
 * to players tracking the chunk on a discrete change, or on any other change after at least
 * `MIN_TICKS`. A chunk-watch event replays stored hums to a new watcher, while chunk unload and
 * server stop drop the stored state. One-shot events go out directly and are kept in a recent list
 * of at most 64. On the client, hums land in `HEARD` by position and events queue in `EVENTS` for
 * the audio code to read.
 */
package dev.mcmod.hdfv.neoforge.sound;

import dev.mcmod.aerocore.api.acoustics.ProcessNoise;
import dev.mcmod.hdfv.sound.MachineSound;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "hdfv")
public final class SoundSync {
    /**
     * Minimum ticks between sends of a non-discrete change: if the last send was at tick 100, a
     * change at tick 105 is held, and one at tick 110 goes out.
     */
    static final int MIN_TICKS = 10;

    /**
     * Keyed dimension, then chunk key, then block position, so a chunk unload can drop all of that
     * chunk's entries with one remove.
     */
    private static final Map<ResourceKey<Level>, Long2ObjectMap<Long2ObjectMap<Sent>>> SENT = new HashMap<>();

    /** Total hum packets put on the wire, all dimensions. */
    public static volatile int sends;

    /** Recently announced events, bounded to the last 64. */
    private static final ArrayDeque<EventPayload> TOLD = new ArrayDeque<>();

    private SoundSync() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payloads are registered under protocol version "1" and are delivered only server to
        // client.
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(
                HumPayload.TYPE, HumPayload.CODEC,
                (payload, ctx) -> received(payload)
        );
        r.playToClient(
                EventPayload.TYPE, EventPayload.CODEC,
                (payload, ctx) -> received(payload)
        );
    }

    /**
     * Proposes the hum for one block entity during its server tick. Sends only
     * when a change matters: process, running or teeth changed (discrete) or
     * anything changed and the rate limit allows.
     */
    public static void report(BlockEntity be, MachineSound.Hum hum) {
        // Client levels and removed block entities never touch the tracking maps.
        if (!(be.getLevel() instanceof ServerLevel level) || be.isRemoved()) {
            return;
        }

        BlockPos pos = be.getBlockPos();
        long chunkKey = ChunkPos.asLong(pos);
        Long2ObjectMap<Long2ObjectMap<Sent>> chunks = SENT.computeIfAbsent(
                level.dimension(),
                k -> new Long2ObjectOpenHashMap<>()
        );
        Long2ObjectMap<Sent> chunk = chunks.get(chunkKey);
        Sent sent = chunk == null ? null : chunk.get(pos.asLong());

        // A null hum withdraws the entry and prunes an emptied chunk map. A stop packet is sent
        // only if a hum had actually gone out.
        if (hum == null) {
            if (sent == null) {
                return;
            }
            chunk.remove(pos.asLong());
            if (chunk.isEmpty()) {
                chunks.remove(chunkKey);
            }
            if (sent.hum != null) {
                send(level, pos, null);
            }
            return;
        }

        // Entries are created lazily with a null hum, so an entity's first report is always
        // discrete and sent at once.
        if (chunk == null) {
            chunk = new Long2ObjectOpenHashMap<>();
            chunks.put(chunkKey, chunk);
        }
        if (sent == null) {
            sent = new Sent();
            chunk.put(pos.asLong(), sent);
        }

        long now = level.getGameTime();
        MachineSound.Hum was = sent.hum;
        boolean discrete = was == null
                || was.process() != hum.process()
                || was.running() != hum.running()
                || was.teeth() != hum.teeth();
        // A held change is not stored, so later reports keep comparing against the last hum sent.
        // The change goes out once `MIN_TICKS` have passed if `differs` still holds.
        if (discrete || (hum.differs(was) && now - sent.tick >= MIN_TICKS)) {
            sent.hum = hum;
            sent.tick = now;
            sent.count++;
            send(level, pos, hum);
        }
    }

    private static void send(ServerLevel level, BlockPos pos, MachineSound.Hum hum) {
        // Counts every hum packet, stop packets included; replays from `watched` bypass this
        // counter.
        sends++;
        PacketDistributor.sendToPlayersTrackingChunk(
                level,
                new ChunkPos(pos),
                new HumPayload(pos, hum)
        );
    }

    /**
     * Announces a one-shot sound to players tracking the chunk at a position,
     * and remembers it among the recent events.
     */
    public static void event(Level level, Vec3 at, MachineSound.Event event, double argument) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // The argument is narrowed to float here, which is also the precision it has on the wire.
        EventPayload p = new EventPayload(at, event, (float) argument);
        // `TOLD` is guarded by its own lock; when it goes past 64 entries the oldest are dropped,
        // so the newest 64 remain.
        synchronized (TOLD) {
            TOLD.addLast(p);
            while (TOLD.size() > 64) {
                TOLD.removeFirst();
            }
        }
        PacketDistributor.sendToPlayersTrackingChunk(server, new ChunkPos(BlockPos.containing(at)), p);
    }

    /** Recently announced events near a listening point. */
    public static List<EventPayload> told(Vec3 near) {
        synchronized (TOLD) {
            // Returns the events strictly within 1.5 blocks of `near`, oldest first, as a list
            // built while holding the lock.
            return TOLD.stream()
                    .filter(p -> p.at().distanceTo(near) < 1.5)
                    .toList();
        }
    }

    /** Hum packets put on the wire for one block entity. */
    public static int sendsAt(ServerLevel level, BlockPos pos) {
        // This lookup only reads the maps and never creates entries; a position with no entry
        // reports 0 sends.
        Long2ObjectMap<Long2ObjectMap<Sent>> chunks = SENT.get(level.dimension());
        Long2ObjectMap<Sent> chunk = chunks == null ? null : chunks.get(ChunkPos.asLong(pos));
        Sent sent = chunk == null ? null : chunk.get(pos.asLong());
        return sent == null ? 0 : sent.count;
    }

    /** The hum last put on the wire for one block entity. */
    public static MachineSound.Hum sent(ServerLevel level, BlockPos pos) {
        // Same read-only lookup as `sendsAt`, returning null when nothing was stored.
        Long2ObjectMap<Long2ObjectMap<Sent>> chunks = SENT.get(level.dimension());
        Long2ObjectMap<Sent> chunk = chunks == null ? null : chunks.get(ChunkPos.asLong(pos));
        Sent sent = chunk == null ? null : chunk.get(pos.asLong());
        return sent == null ? null : sent.hum;
    }

    /** A client starting to track a chunk needs the hums already in it. */
    @SubscribeEvent
    static void watched(ChunkWatchEvent.Sent event) {
        Long2ObjectMap<Long2ObjectMap<Sent>> chunks = SENT.get(event.getLevel().dimension());
        // `ChunkPos.toLong` here and `ChunkPos.asLong` in `report` give the same key for a chunk,
        // so the lookups match.
        Long2ObjectMap<Sent> chunk = chunks == null ? null : chunks.get(event.getPos().toLong());
        if (chunk == null) {
            return;
        }
        ObjectIterator<Long2ObjectMap.Entry<Sent>> it = chunk.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            Long2ObjectMap.Entry<Sent> entry = it.next();
            BlockPos pos = BlockPos.of(entry.getLongKey());
            // Removing through the iterator is what allows pruning during the walk; a plain remove
            // on the map would break the iteration.
            if (event.getLevel().getBlockEntity(pos) == null) {
                it.remove(); // block entity gone; drop its stale state
                continue;
            }
            if (entry.getValue().hum != null) {
                // Replays go only to the player who began watching, not to every tracker of the
                // chunk.
                PacketDistributor.sendToPlayer(
                        event.getPlayer(),
                        new HumPayload(pos, entry.getValue().hum)
                );
            }
        }
    }

    /** Forgets sent hums for an unloading chunk. */
    @SubscribeEvent
    static void unloaded(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Long2ObjectMap<Long2ObjectMap<Sent>> chunks = SENT.get(level.dimension());
        if (chunks != null) {
            // Clients are not told about the removal. If the chunk reloads and the block entity
            // reports again, it has no entry, so its hum is sent afresh.
            chunks.remove(event.getChunk().getPos().toLong());
        }
    }

    @SubscribeEvent
    static void stopped(ServerStoppedEvent event) {
        // Clears every dimension, so a later server in the same process starts with empty state.
        SENT.clear();
    }

    // -- client end -------------------------------------------------------

    /** The client's received hums, position-keyed, consumed by its audio. */
    private static final Long2ObjectOpenHashMap<MachineSound.Hum> HEARD = new Long2ObjectOpenHashMap<>();

    /** One-shot events announced nearby. */
    private static final ArrayDeque<EventPayload> EVENTS = new ArrayDeque<>();

    /**
     * A null hum removes the position from `HEARD`; any other hum replaces what was stored there.
     */
    private static void received(HumPayload p) {
        if (p.hum() == null) {
            HEARD.remove(p.pos().asLong());
        } else {
            HEARD.put(p.pos().asLong(), p.hum());
        }
    }

    private static void received(EventPayload p) {
        // When the client queue already holds 64 events, new arrivals are dropped. `TOLD` instead
        // drops the oldest.
        if (EVENTS.size() < 64) {
            EVENTS.add(p);
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see later packets and must not assume it
     * stays unchanged.
     */
    public static Long2ObjectOpenHashMap<MachineSound.Hum> heard() {
        return HEARD;
    }

    public static EventPayload nextEvent() {
        return EVENTS.poll();
    }

    /**
     * Empties both client stores; nothing else clears `HEARD`.
     */
    public static void forget() {
        HEARD.clear();
        EVENTS.clear();
    }

    /** Per-entity change-detection state (server). */
    private static final class Sent {
        /**
         * The hum most recently sent; null only before the first send.
         */
        MachineSound.Hum hum;
        /**
         * Game time of the last send, used for the `MIN_TICKS` check.
         */
        long tick;
        /**
         * Sends made through `report` for this position, read by `sendsAt`.
         */
        int count;
    }

    /**
     * A block entity's machine hum for the client's audio; a null hum tells the
     * client to stop it.
     */
    public record HumPayload(BlockPos pos, MachineSound.Hum hum) implements CustomPacketPayload {
        public static final Type<HumPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("hdfv", "sound_hum"));
        public static final StreamCodec<RegistryFriendlyByteBuf, HumPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos());
                    MachineSound.Hum h = p.hum();
                    // The first byte is a tag: −2 means no hum and ends the packet, −1 means a hum
                    // with a null process, and any other value is the process ordinal.
                    buf.writeByte(h == null ? -2 : (h.process() == null ? -1 : h.process().ordinal()));
                    if (h == null) {
                        return;
                    }
                    buf.writeFloat((float) h.powerW());
                    // Teeth go out as one byte and are read back unsigned, so values 0 to 255
                    // round-trip.
                    buf.writeByte(h.teeth());
                    buf.writeFloat((float) h.revPerS());
                    buf.writeFloat((float) h.strokeHz());
                    // Load travels in steps of 1/250: 0.5 becomes 125, which reads back as 0.5,
                    // and anything above 255/250 wraps when read unsigned.
                    buf.writeByte((int) Math.round(h.load() * 250)); // 1/250 grid
                    buf.writeBoolean(h.running());
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos();
                    // Read signed so the −1 and −2 tags survive.
                    int ord = buf.readByte();
                    if (ord == -2) {
                        return new HumPayload(pos, null);
                    }
                    ProcessNoise.Process[] processes = ProcessNoise.Process.values();
                    // A negative ordinal yields a null process.
                    ProcessNoise.Process process = ord < 0 || ord >= processes.length ? null : processes[ord];
                    // All hum fields are read before the ordinal check, so the buffer is fully
                    // consumed even when the hum is dropped.
                    double power = buf.readFloat();
                    int teeth = buf.readUnsignedByte();
                    double rev = buf.readFloat();
                    double stroke = buf.readFloat();
                    double load = buf.readUnsignedByte() / 250.0;
                    boolean running = buf.readBoolean();
                    // An unknown process ordinal drops the hum instead of failing the handler.
                    if (ord >= processes.length) {
                        return new HumPayload(pos, null);
                    }
                    return new HumPayload(
                            pos,
                            new MachineSound.Hum(
                                    process,
                                    power,
                                    teeth,
                                    rev,
                                    stroke,
                                    load,
                                    running
                            )
                    );
                }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A one-shot machine sound at a position. */
    public record EventPayload(net.minecraft.world.phys.Vec3 at, MachineSound.Event event, float argument)
            implements CustomPacketPayload {
        public static final Type<EventPayload> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("hdfv", "sound_event"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EventPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    // The position goes out as three doubles and the event as its ordinal in one
                    // byte, followed by the float argument.
                    buf.writeDouble(p.at().x);
                    buf.writeDouble(p.at().y);
                    buf.writeDouble(p.at().z);
                    buf.writeByte(p.event().ordinal());
                    buf.writeFloat(p.argument());
                },
                buf -> {
                    net.minecraft.world.phys.Vec3 at =
                            new net.minecraft.world.phys.Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                    // Read unsigned, so the ordinal is never negative before it is clamped below.
                    int kind = buf.readUnsignedByte();
                    MachineSound.Event[] events = MachineSound.Event.values();
                    // an out-of-range ordinal clamps to the last event; a non-finite argument reads as zero
                    float argument = buf.readFloat();
                    return new EventPayload(
                            at,
                            events[Math.min(kind, events.length - 1)],
                            Float.isFinite(argument) ? argument : 0
                    );
                }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}

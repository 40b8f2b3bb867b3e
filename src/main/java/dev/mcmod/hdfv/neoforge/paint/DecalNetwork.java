package dev.mcmod.hdfv.neoforge.paint;

import dev.mcmod.hdfv.look.Sticker;
import dev.mcmod.hdfv.neoforge.client.DecalCache;
import dev.mcmod.hdfv.neoforge.client.DecalUpload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * How decal pictures move between clients and the server.
 *
 * <p>The picture itself does not fit in a single packet, so it travels in chunks the recipient puts
 * back together.
 */
public final class DecalNetwork {
    private DecalNetwork() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("hdfv", path);
    }

    /** The longest name a picture may travel under. */
    private static final int SHA_SIZE = 64;

    /** What travels in a single upload packet, well under the limit a packet may carry. */
    public static final int UP_CHUNK = 30_000;

    /** What travels in a single download packet. */
    public static final int DOWN_CHUNK = 256 * 1024;

    /** Asks allowed per player within one window before further asks are refused. */
    private static final int ASKS = 64;

    /** The window asks are counted in, which is ten seconds as Minecraft counts them. */
    private static final int ASK_TICKS = 200;

    /** The most pictures the list reply may carry. */
    private static final int MOST_LISTED = 4096;

    /** The picture each player is mid-way through sending, one at a time per player. */
    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();

    /** When each player's current window began, and how often they asked within it. */
    private static final Map<UUID, long[]> ASKED = new HashMap<>();

    /**
     * Counts in fixed windows of ASK_TICKS, not a sliding one. A player's first ask opens a window
     * at the current tick with a count of nought, which the return then raises to one.
     */
    private static boolean mayAsk(ServerPlayer who) {
        long now = who.server.getTickCount();
        long[] got = ASKED.computeIfAbsent(who.getUUID(), key -> new long[] {now, 0});
        // A window that has run its full length starts afresh. For example, a window opened at
        // tick 1000 is replaced by one opened at tick 1200 or later.
        if (now - got[0] >= ASK_TICKS) {
            got[0] = now;
            got[1] = 0;
        }
        // The 65th ask inside one window is the first refused. Refused asks still raise the count,
        // so they stay refused until the window runs out.
        return ++got[1] <= ASKS;
    }

    /**
     * Reads one upload packet, and stores the picture when its last chunk arrives.
     *
     * <p>Packets arrive in the order they were sent, which is what makes the bytes line up again —
     * so a packet carrying an unexpected offset is nothing to repair, and the whole picture is
     * dropped instead.
     *
     * @return the verdict, or {@code null} while the picture is still arriving
     */
    public static DecalStore.Result receive(
            MinecraftServer server, UUID user, String name, UploadPayload packet, DecalStore.Limits limits) {
        // Each refusal also forgets any picture part-way sent, so one bad packet ends the upload
        // in progress.
        if (!Sticker.isImage(packet.sha())) {
            UPLOADS.remove(user);
            return new DecalStore.Result(packet.sha(), DecalStore.Refusal.HASH, 0, 0);
        }
        // A closed gate is closed before a single chunk is put aside, whatever the picture.
        if (!limits.uploads()) {
            UPLOADS.remove(user);
            return new DecalStore.Result(packet.sha(), DecalStore.Refusal.DISABLED, 0, 0);
        }
        // The claimed total is held to the limit before anything is allocated, since a new Upload
        // allocates an array of exactly that many bytes.
        if (packet.total() <= 0 || packet.total() > limits.maxBytes()) {
            UPLOADS.remove(user);
            return new DecalStore.Result(packet.sha(), DecalStore.Refusal.TOO_LARGE, 0, 0);
        }

        Upload upload = UPLOADS.get(user);
        // A packet that starts again starts the picture again.
        if (packet.offset() == 0) {
            // Any earlier, unfinished picture from this player is discarded here without a reply.
            upload = new Upload(packet.sha(), packet.total());
            UPLOADS.put(user, upload);
        }
        // Anything else out of step — chunks that never began, a picture changed mid-way, chunks
        // arriving out of order or spilling out of range — drops the picture rather than joining
        // it anyway. The server never trusts what a client sends it.
        if (upload == null
                || !upload.sha.equals(packet.sha())
                || upload.bytes.length != packet.total()
                || packet.offset() != upload.received
                || packet.offset() + packet.data().length > packet.total()) {
            UPLOADS.remove(user);
            return new DecalStore.Result(packet.sha(), DecalStore.Refusal.NOT_PNG, 0, 0);
        }

        // The checks above keep this copy within the array: the offset equals what has arrived,
        // and offset plus length never passes the total.
        System.arraycopy(packet.data(), 0, upload.bytes, upload.received, packet.data().length);
        upload.received += packet.data().length;
        // There is one reply per picture, not per chunk. For example, 70,000 bytes arrive as
        // chunks at offsets 0, 30,000 and 60,000, and only the third packet yields a verdict.
        if (upload.received < upload.bytes.length) {
            return null;
        }
        // The upload is forgotten before storing, so a failed store leaves no finished picture
        // behind to be joined onto.
        UPLOADS.remove(user);

        return DecalStore.store(server, user, name, upload.sha, upload.bytes, limits);
    }

    /** A picture being put together chunk by chunk. */
    private static final class Upload {
        final String sha;
        final byte[] bytes;
        int received;

        Upload(String sha, int total) {
            this.sha = sha;
            this.bytes = new byte[total];
        }
    }

    /** A client asking for a picture it recorded but has not got. */
    public record AskPayload(String sha) implements CustomPacketPayload {
        public static final Type<AskPayload> TYPE = new Type<>(id("decal_ask"));
        /**
         * writeUtf and readUtf both fail on a name longer than SHA_SIZE characters.
         */
        public static final StreamCodec<FriendlyByteBuf, AskPayload> STREAM_CODEC = StreamCodec.of(
                (buf, packet) -> buf.writeUtf(packet.sha(), SHA_SIZE),
                buf -> new AskPayload(buf.readUtf(SHA_SIZE)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A client asking what pictures the server is holding for it. */
    public record ListPayload() implements CustomPacketPayload {
        public static final Type<ListPayload> TYPE = new Type<>(id("decal_list"));
        public static final StreamCodec<FriendlyByteBuf, ListPayload> STREAM_CODEC = StreamCodec.of((buf, packet) -> {}, buf -> new ListPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One picture the server is holding, as far as a client learns of it. */
    public record Listed(String sha, int width, int height) {}

    /** The pictures the server is holding for a player, and its limits. */
    public record PicturesPayload(
            List<Listed> pictures, boolean uploads, int maxSide, int maxBytes, int perPlayer) implements CustomPacketPayload {
        public static final Type<PicturesPayload> TYPE = new Type<>(id("decal_pictures"));
        public static final StreamCodec<FriendlyByteBuf, PicturesPayload> STREAM_CODEC = StreamCodec.of(
                (buf, packet) -> {
                    buf.writeVarInt(packet.pictures().size());
                    for (Listed item : packet.pictures()) {
                        buf.writeUtf(item.sha(), SHA_SIZE);
                        buf.writeVarInt(item.width());
                        buf.writeVarInt(item.height());
                    }
                    buf.writeBoolean(packet.uploads());
                    buf.writeVarInt(packet.maxSide());
                    buf.writeVarInt(packet.maxBytes());
                    buf.writeVarInt(packet.perPlayer());
                },
                buf -> {
                    // Never so many pictures will anyone see, whatever the server claims to hold.
                    int count = Math.min(buf.readVarInt(), MOST_LISTED);
                    List<Listed> pictures = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        pictures.add(new Listed(buf.readUtf(SHA_SIZE), buf.readVarInt(), buf.readVarInt()));
                    }
                    // Arguments are evaluated left to right, which reads the fields in the same
                    // order the writer wrote them. Reordering the record components breaks the
                    // decoding.
                    return new PicturesPayload(
                            pictures,
                            buf.readBoolean(),
                            buf.readVarInt(),
                            buf.readVarInt(),
                            buf.readVarInt());
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A client sending a picture to the server, chunk by chunk. */
    public record UploadPayload(String sha, int total, int offset, byte[] data) implements CustomPacketPayload {
        public static final Type<UploadPayload> TYPE = new Type<>(id("decal_upload"));
        public static final StreamCodec<FriendlyByteBuf, UploadPayload> STREAM_CODEC = StreamCodec.of(
                (buf, packet) -> {
                    buf.writeUtf(packet.sha(), SHA_SIZE);
                    buf.writeVarInt(packet.total());
                    buf.writeVarInt(packet.offset());
                    buf.writeByteArray(packet.data());
                },
                buf -> new UploadPayload(
                        buf.readUtf(SHA_SIZE),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readByteArray(UP_CHUNK))); // Never a chunk bigger than the client may send in the first place

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A picture coming down to a client, chunk by chunk. */
    public record PicturePayload(String sha, int total, int offset, byte[] data) implements CustomPacketPayload {
        public static final Type<PicturePayload> TYPE = new Type<>(id("decal_picture"));
        public static final StreamCodec<FriendlyByteBuf, PicturePayload> STREAM_CODEC = StreamCodec.of(
                (buf, packet) -> {
                    buf.writeUtf(packet.sha(), SHA_SIZE);
                    buf.writeVarInt(packet.total());
                    buf.writeVarInt(packet.offset());
                    buf.writeByteArray(packet.data());
                },
                buf -> new PicturePayload(
                        buf.readUtf(SHA_SIZE), buf.readVarInt(), buf.readVarInt(), buf.readByteArray(DOWN_CHUNK)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The server's answer to an upload — sending the bytes alone would not tell a client why its
     * picture never appears. {@code refusal < 0} means it was stored; otherwise, the
     * {@linkplain DecalStore.Refusal#ordinal() ordinal} of what refused it.
     */
    public record UploadedPayload(String sha, int refusal, int width, int height) implements CustomPacketPayload {
        public static final Type<UploadedPayload> TYPE = new Type<>(id("decal_uploaded"));
        public static final StreamCodec<FriendlyByteBuf, UploadedPayload> STREAM_CODEC = StreamCodec.of(
                (buf, packet) -> {
                    buf.writeUtf(packet.sha(), SHA_SIZE);
                    // Stored is sent as -1. The shift makes it 0, since a negative VarInt takes
                    // five bytes and a small positive one takes one. The reader undoes the shift
                    // by subtracting one.
                    buf.writeVarInt(packet.refusal() + 1);
                    buf.writeVarInt(packet.width());
                    buf.writeVarInt(packet.height());
                },
                buf -> new UploadedPayload(
                        buf.readUtf(SHA_SIZE), buf.readVarInt() - 1, buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A picture the server no longer holds. */
    public record GonePayload(String sha) implements CustomPacketPayload {
        public static final Type<GonePayload> TYPE = new Type<>(id("decal_gone"));
        public static final StreamCodec<FriendlyByteBuf, GonePayload> STREAM_CODEC =
                StreamCodec.of((buf, packet) -> buf.writeUtf(packet.sha(), SHA_SIZE), buf -> new GonePayload(buf.readUtf(SHA_SIZE)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The picture going back down to one player, chunk by chunk. */
    static void send(ServerPlayer to, String sha) {
        byte[] bytes = DecalStore.read(to.server, sha);
        if (bytes == null) {
            // A picture that cannot be read still has to be answered, or a client asking for it
            // sits there waiting forever.
            PacketDistributor.sendToPlayer(to, new GonePayload(sha));
            return;
        }

        // For example, a 600,000-byte picture goes out as chunks of 262,144, 262,144 and 75,712
        // bytes. Every chunk carries the full length so the client can size its buffer from any of
        // them.
        for (int offset = 0; offset < bytes.length; offset += DOWN_CHUNK) {
            int len = Math.min(DOWN_CHUNK, bytes.length - offset);
            PacketDistributor.sendToPlayer(
                    to, new PicturePayload(sha, bytes.length, offset, Arrays.copyOfRange(bytes, offset, offset + len)));
        }
    }

    /** Everyone is told a picture has gone. */
    static void gone(String sha) {
        PacketDistributor.sendToAllPlayers(new GonePayload(sha));
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same version string to connect. Any change to a
        // codec here calls for a new one.
        PayloadRegistrar registrar = event.registrar("1");

        registrar.playToServer(UploadPayload.TYPE, UploadPayload.STREAM_CODEC, (packet, context) -> {
            if (context.player() instanceof ServerPlayer who) {
                // The limits are read on the side that enforces them.
                DecalStore.Result result = receive(
                        who.server, who.getUUID(), who.getGameProfile().getName(), packet, DecalStore.Limits.config());
                // Null means more chunks are still due, so nothing is sent back yet.
                if (result != null) {
                    PacketDistributor.sendToPlayer(
                            who, new UploadedPayload(result.sha(), result.ok() ? -1 : result.refusal().ordinal(), result.width(), result.height()));
                }
            }
        });
        registrar.playToServer(AskPayload.TYPE, AskPayload.STREAM_CODEC, (packet, context) -> {
            // Short-circuiting means a malformed name is dropped without using up any of the
            // player's asks.
            if (context.player() instanceof ServerPlayer who && Sticker.isImage(packet.sha()) && mayAsk(who)) {
                send(who, packet.sha());
            }
        });
        registrar.playToServer(ListPayload.TYPE, ListPayload.STREAM_CODEC, (packet, context) -> {
            if (context.player() instanceof ServerPlayer who) {
                List<Listed> pictures = new ArrayList<>();
                for (DecalIndex.Entry entry : DecalStore.list(who.server, who.getUUID())) {
                    // The list is stopped at MOST_LISTED so the client reader's cap never cuts
                    // into it.
                    if (pictures.size() >= MOST_LISTED) break;
                    pictures.add(new Listed(entry.sha(), entry.width(), entry.height()));
                }
                DecalStore.Limits limits = DecalStore.Limits.config();
                PacketDistributor.sendToPlayer(who, new PicturesPayload(pictures, limits.uploads(), limits.maxSide(), limits.maxBytes(), limits.perPlayer()));
            }
        });

        // Nothing is decided on the client; it only passes what arrives on.
        registrar.playToClient(UploadedPayload.TYPE, UploadedPayload.STREAM_CODEC, (packet, context) -> DecalUpload.uploaded(packet.sha(), packet.refusal(), packet.width(), packet.height()));
        registrar.playToClient(PicturePayload.TYPE, PicturePayload.STREAM_CODEC, (packet, context) -> DecalCache.received(packet.sha(), packet.total(), packet.offset(), packet.data()));
        registrar.playToClient(GonePayload.TYPE, GonePayload.STREAM_CODEC, (packet, context) -> DecalCache.gone(packet.sha()));
        registrar.playToClient(PicturesPayload.TYPE, PicturesPayload.STREAM_CODEC, (packet, context) -> DecalUpload.listed(packet));
    }

    /** A client sending a picture to the server. */
    public static void upload(String sha, byte[] bytes) {
        // For example, 70,000 bytes become chunks of 30,000, 30,000 and 10,000 bytes. They must be
        // sent in this order, because the server refuses any chunk whose offset is not what it has
        // received so far.
        for (int offset = 0; offset < bytes.length; offset += UP_CHUNK) {
            int len = Math.min(UP_CHUNK, bytes.length - offset);
            PacketDistributor.sendToServer(
                    new UploadPayload(sha, bytes.length, offset, Arrays.copyOfRange(bytes, offset, offset + len)));
        }
    }

    /** A client fetching what a recorded picture contains. */
    public static void ask(String sha) {
        PacketDistributor.sendToServer(new AskPayload(sha));
    }

    /** A client asking what the server is holding. */
    public static void list() {
        PacketDistributor.sendToServer(new ListPayload());
    }
}

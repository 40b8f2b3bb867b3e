// Stand-in for NeoForge's NetworkRegistry: the registered payload handlers, and delivery to them in one process.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Server and client run side by side in one process: the client is the player the host connects. A payload sent
 * either way is written with its stream codec when sent, and read back and handed to its handler on the receiving
 * side's next tick (the server's for payloads to the server, the client's for payloads to the client).
 */
public final class NetworkRegistry {
    private NetworkRegistry() {}

    private record Handler<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                          IPayloadHandler<T> handler) {
        /** Writes the payload now; the delivery reads it back and hands it over: on the server, as the player. */
        @SuppressWarnings("unchecked")
        Runnable send(CustomPacketPayload payload, ServerPlayer player, boolean toServer) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
            codec.encode(buf, (T) payload);
            return () -> {
                try {
                    T received = codec.decode(buf);
                    if (buf.isReadable()) {
                        throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
                    }
                    Player receiver = toServer ? player : Minecraft.getInstance().player;
                    handler.handle(received, () -> receiver);
                } finally {
                    buf.release();
                }
            };
        }
    }

    private static final Map<ResourceLocation, Handler<?>> TO_SERVER = new HashMap<>();
    private static final Map<ResourceLocation, Handler<?>> TO_CLIENT = new HashMap<>();
    /** What is on its way, in the order it was sent. */
    private static final Queue<Runnable> SERVER_BOUND = new ArrayDeque<>(), CLIENT_BOUND = new ArrayDeque<>();
    private static ServerPlayer client;

    static <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Map<ResourceLocation, Handler<?>> map = toServer ? TO_SERVER : TO_CLIENT;
        if (map.putIfAbsent(type.id(), new Handler<>(codec, handler)) != null) {
            throw new IllegalArgumentException("Payload " + type.id() + " is already registered");
        }
    }

    public static void clear() {
        TO_SERVER.clear();
        TO_CLIENT.clear();
    }

    /** The player whose client runs in this process (null: no client); what was on its way to another is dropped. */
    public static void connect(ServerPlayer player) {
        client = player;
        SERVER_BOUND.clear();
        CLIENT_BOUND.clear();
    }

    public static ServerPlayer client() {
        return client;
    }

    /** From the client to the server, as the client's player. */
    public static void toServer(CustomPacketPayload payload) {
        if (client == null) throw new IllegalStateException("No client is connected to send " + payload.type().id());
        SERVER_BOUND.add(handler(TO_SERVER, payload, "server").send(payload, client, true));
    }

    /** From the server to a player's client; a player with no client here receives nothing. */
    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        Handler<?> handler = handler(TO_CLIENT, payload, "client");
        if (player == client) CLIENT_BOUND.add(handler.send(payload, player, false));
    }

    /** The server's tick takes what arrived from the client; the client's tick what arrived from the server. */
    public static void receive(boolean onServer) {
        Queue<Runnable> queue = onServer ? SERVER_BOUND : CLIENT_BOUND;
        for (int n = queue.size(); n > 0; n--) queue.poll().run();
    }

    private static Handler<?> handler(Map<ResourceLocation, Handler<?>> map, CustomPacketPayload payload, String side) {
        Handler<?> handler = map.get(payload.type().id());
        if (handler == null) throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered to go to the " + side);
        return handler;
    }
}

// Stand-in for NeoForge's NetworkRegistry: the registered payload handlers, and delivery to them in one process.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Server and client run side by side in one process: the client is the player the host connects. A payload sent
 * either way goes through its stream codec (written to a buffer and read back) and then straight to its handler.
 */
public final class NetworkRegistry {
    private NetworkRegistry() {}

    private record Handler<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                          IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        void deliver(CustomPacketPayload payload, Player player) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
            try {
                codec.encode(buf, (T) payload);
                T received = codec.decode(buf);
                if (buf.isReadable()) {
                    throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
                }
                handler.handle(received, () -> player);
            } finally {
                buf.release();
            }
        }
    }

    private static final Map<ResourceLocation, Handler<?>> TO_SERVER = new HashMap<>();
    private static final Map<ResourceLocation, Handler<?>> TO_CLIENT = new HashMap<>();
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

    /** The player whose client runs in this process (null: no client). */
    public static void connect(ServerPlayer player) {
        client = player;
    }

    public static ServerPlayer client() {
        return client;
    }

    /** From the client to the server, as the client's player. */
    public static void toServer(CustomPacketPayload payload) {
        if (client == null) throw new IllegalStateException("No client is connected to send " + payload.type().id());
        handler(TO_SERVER, payload, "server").deliver(payload, client);
    }

    /** From the server to a player's client; a player with no client here receives nothing. */
    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        Handler<?> handler = handler(TO_CLIENT, payload, "client");
        if (player == client) handler.deliver(payload, player);
    }

    private static Handler<?> handler(Map<ResourceLocation, Handler<?>> map, CustomPacketPayload payload, String side) {
        Handler<?> handler = map.get(payload.type().id());
        if (handler == null) throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered to go to the " + side);
        return handler;
    }
}

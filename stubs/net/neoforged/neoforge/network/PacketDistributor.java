// Stand-in for NeoForge's PacketDistributor: sends payloads to the server or to players' clients.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    /** How many chunks around a player its client keeps loaded (the server's default view distance). */
    private static final int VIEW_DISTANCE = 10;

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        NetworkRegistry.toServer(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.toClient(player, payload);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        ServerPlayer client = NetworkRegistry.client();
        if (client != null) NetworkRegistry.toClient(client, payload);
    }

    /** To the clients whose players are in the level within view distance of the chunk. */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload) {
        ServerPlayer client = NetworkRegistry.client();
        if (client == null || client.level() != level) return;
        int cx = (int) Math.floor(client.getX()) >> 4;
        int cz = (int) Math.floor(client.getZ()) >> 4;
        if (Math.abs(cx - chunk.x) <= VIEW_DISTANCE && Math.abs(cz - chunk.z) <= VIEW_DISTANCE) {
            NetworkRegistry.toClient(client, payload);
        }
    }
}

// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection as the server sees it.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerGamePacketListenerImpl(ServerPlayer player) {
    }

    /** Client and server here are the same build in one process, so the client has every channel the server has. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return true; }
}

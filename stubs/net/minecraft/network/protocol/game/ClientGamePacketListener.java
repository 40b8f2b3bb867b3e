// Stand-in for Minecraft's ClientGamePacketListener: the client side of the game protocol, named by packets' types.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}

// Stand-in for NeoForge's IPayloadContext: what a payload handler knows of the packet's arrival.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server, the player who sent it; on the client, the client's own player. */
    Player player();
}

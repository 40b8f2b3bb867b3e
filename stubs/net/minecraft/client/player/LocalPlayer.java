// Stand-in for Minecraft's LocalPlayer: the client's own player in its client level.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, BlockPos pos, float yRot, GameProfile profile) {
        super(level, pos, yRot, profile);
    }

    /** Where it moves, the server hears it has moved. */
    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        ServerPlayer joined = NetworkRegistry.client();
        if (joined != null && !joined.position().equals(position())) joined.setPos(x, y, z);
    }

    /** It rides what its player on the server rides. */
    @Override
    public Entity getVehicle() {
        ServerPlayer joined = NetworkRegistry.client();
        return joined == null ? super.getVehicle() : joined.getVehicle();
    }

    /** Closes the screen and its menu here and tells the server, which closes its menu. */
    @Override
    public void closeContainer() {
        clientSideCloseContainer();
        ServerPlayer joined = NetworkRegistry.client();
        if (joined != null && joined.containerMenu != joined.inventoryMenu) joined.closeContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}

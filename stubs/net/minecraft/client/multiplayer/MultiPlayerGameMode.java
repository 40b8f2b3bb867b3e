// Stand-in for Minecraft's MultiPlayerGameMode: the player's menu actions, sent to the server, which carries them out
// on its menu as the player there (one process: at once); the client's menu hears back when the server broadcasts.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class MultiPlayerGameMode {
    public MultiPlayerGameMode(Minecraft minecraft) {
    }

    /** Presses a menu button, if that menu is the one open on the server. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = open(containerId);
        if (menu != null) menu.clickMenuButton(NetworkRegistry.client(), buttonId);
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        AbstractContainerMenu menu = open(containerId);
        if (menu != null) menu.clicked(slotId, button, type, NetworkRegistry.client());
    }

    /** The server's open menu of the connected player, if it is the one with that id. */
    private static AbstractContainerMenu open(int containerId) {
        ServerPlayer joined = NetworkRegistry.client();
        return joined != null && joined.containerMenu.containerId == containerId ? joined.containerMenu : null;
    }
}

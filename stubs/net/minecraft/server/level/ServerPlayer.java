// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, advancements and open menus.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private final PlayerAdvancements advancements;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0, profile);
        this.server = server;
        this.advancements = new PlayerAdvancements(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public PlayerAdvancements getAdvancements() { return advancements; }

    public void setPermissionLevel(int level) { }

    /**
     * Opens the provider's menu with the next window id; the extra data a client would get with the open-screen
     * packet is written as the server would write it.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        extraData.accept(data);
        containerMenu = menu;
        // The open-screen packet reaches this process's client: it makes its menu from the data and opens the screen.
        if (NetworkRegistry.client() == this) openOnClient(menu.getType(), containerCounter, data, provider.getDisplayName());
        return OptionalInt.of(containerCounter);
    }

    private static <T extends AbstractContainerMenu> void openOnClient(MenuType<T> type, int id,
            RegistryFriendlyByteBuf data, Component title) {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) MenuScreens.open(type, client, type.create(id, client.player.getInventory(), data), title);
    }

    @Override
    public void tick() {
        super.tick();
        CriteriaTriggers.TICK.trigger(this);
        containerMenu.broadcastChanges();
    }
}

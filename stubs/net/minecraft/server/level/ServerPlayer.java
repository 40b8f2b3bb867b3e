// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection, advancements and open menus.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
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
        if (NetworkRegistry.client() == this)
            openOnClient(menu, menu.getType(), containerCounter, data, provider.getDisplayName());
        return OptionalInt.of(containerCounter);
    }

    /** From then on the menu's changed slots and data reach the client's menu whenever they are broadcast. */
    private static <T extends AbstractContainerMenu> void openOnClient(AbstractContainerMenu menu, MenuType<T> type,
            int id, RegistryFriendlyByteBuf data, Component title) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) return;
        T copy = type.create(id, client.player.getInventory(), data);
        if (MenuScreens.open(type, client, copy, title)) menu.addSlotListener(mirror(() -> copy));
    }

    /** Joined: the inventory's changes reach this player's client whenever they are broadcast. */
    public void initInventoryMenu() {
        inventoryMenu.addSlotListener(mirror(() -> {
            Player own = NetworkRegistry.client() == this ? Minecraft.getInstance().player : null;
            return own == null ? null : own.inventoryMenu;
        }));
    }

    /** Hands each broadcast change of slots and data on to the client's menu for it, if there is one. */
    private static AbstractContainerMenu.ContainerListener mirror(Supplier<AbstractContainerMenu> copy) {
        return new AbstractContainerMenu.ContainerListener() {
            @Override
            public void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack) {
                if (copy.get() != null) copy.get().getSlot(slot).set(stack.copy());
            }

            @Override
            public void dataChanged(AbstractContainerMenu menu, int index, int value) {
                if (copy.get() != null) copy.get().setData(index, value);
            }
        };
    }

    /** Where the server puts it, its client's player goes too. */
    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        LocalPlayer own = NetworkRegistry.client() == this ? Minecraft.getInstance().player : null;
        if (own != null && !own.position().equals(position())) own.setPos(x, y, z);
    }

    /** A menu closed on the server closes the client's screen too. */
    @Override
    public void closeContainer() {
        boolean open = containerMenu != inventoryMenu;
        super.closeContainer();
        LocalPlayer own = open && NetworkRegistry.client() == this ? Minecraft.getInstance().player : null;
        if (own != null && own.containerMenu != own.inventoryMenu) own.clientSideCloseContainer();
    }

    /** To the client's thread, the connected player is the client's own player. */
    @Override
    protected Entity seen() {
        Minecraft client = NetworkRegistry.client() == this ? Minecraft.getInstance() : null;
        return client != null && client.isSameThread() && client.player != null ? client.player : this;
    }

    @Override
    public void tick() {
        super.tick();
        CriteriaTriggers.TICK.trigger(this);
    }
}

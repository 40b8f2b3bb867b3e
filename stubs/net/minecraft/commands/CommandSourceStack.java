// Stand-in for Minecraft's CommandSourceStack: who runs a command (server, entity, permission level) and the feedback it got.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    /** One message sent back to whoever ran the command. */
    public record Feedback(Component message, boolean failure) {}

    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final List<Feedback> feedback = new ArrayList<>();

    /** entity: null for the server console. */
    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() { return server; }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** allowLogging would tell the operators too; here there is only the source. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        feedback.add(new Feedback(message.get(), false));
    }

    public void sendFailure(Component message) {
        feedback.add(new Feedback(message, true));
    }

    /** Everything sent back so far, oldest first. */
    public List<Feedback> feedback() { return Collections.unmodifiableList(feedback); }
}

// Stand-in for Minecraft's GameProfileArgument: one player name or @s / @a, resolved to online players' profiles.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    /** The profiles an argument names, found when the command runs. */
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }

    private GameProfileArgument() {}

    public static GameProfileArgument gameProfile() {
        return new GameProfileArgument();
    }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, Result.class).getNames(context.getSource());
    }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            String selector = reader.readUnquotedString();
            // Only @s and @a are recognised here, and any other selector fails at parse time;
            // vanilla Minecraft parses full player selectors such as @p, @r and bracketed
            // arguments.
            return switch (selector) {
                case "s" -> source -> List.of(source.getPlayerOrException().getGameProfile());
                case "a" -> source -> players(source).stream().map(ServerPlayer::getGameProfile).toList();
                default -> throw new CommandSyntaxException("Unknown selector type '" + selector + "'", reader.getString(), start);
            };
        }
        String player = reader.readUnquotedString();
        if (player.isEmpty()) throw new CommandSyntaxException("Expected a player name", reader.getString(), start);
        // Names are matched against online players only, ignoring case; vanilla looks the name up
        // in the server's profile cache instead.
        return source -> {
            List<GameProfile> found = players(source).stream().map(ServerPlayer::getGameProfile)
                .filter(p -> p.getName().equalsIgnoreCase(player)).toList();
            if (found.isEmpty()) throw new CommandSyntaxException("Unknown player '" + player + "'");
            return found;
        };
    }

    private static List<ServerPlayer> players(CommandSourceStack source) {
        return source.getServer().getPlayerList().getPlayers();
    }
}

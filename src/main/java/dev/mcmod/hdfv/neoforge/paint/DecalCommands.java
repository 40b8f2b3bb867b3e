/*
 * Builds the /decal command tree, limited to permission level 2, with list, remove and purge over
 * stored decal pictures. list reads DecalStore and can filter it by players. remove resolves a hex
 * prefix through DecalIndex to exactly one sha, deletes it with DecalStore and then tells
 * DecalNetwork it is gone. purge takes players off their pictures and reports to DecalNetwork only
 * the pictures that left the index. Each executor returns a count as the command result.
 */
package dev.mcmod.hdfv.neoforge.paint;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.Component;

public final class DecalCommands {

    private DecalCommands() {
    }

    /**
     * Times are shown to the minute, in the server's default time zone.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT).withZone(ZoneId.systemDefault());

    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        return Commands.literal("decal").requires(s -> s.hasPermission(2))
            .then(Commands.literal("list")
                .executes(c -> list(c, null))
                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                    .executes(c -> list(c, GameProfileArgument.getGameProfiles(c, "player")))))
            .then(Commands.literal("remove")
                .then(Commands.argument("name", StringArgumentType.word())
                    .executes(DecalCommands::remove)))
            .then(Commands.literal("purge")
                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                    .executes(DecalCommands::purge)));
    }

    private static int list(CommandContext<CommandSourceStack> c, Collection<GameProfile> players) throws CommandSyntaxException {
        CommandSourceStack s = c.getSource();
        // A null profile collection, from the bare list form, means no player filter.
        List<UUID> who = players == null ? null : players.stream().map(GameProfile::getId).toList();
        // With a filter, an entry is kept when any of its users is among the given players.
        List<DecalIndex.Entry> entries = DecalStore.list(s.getServer(), null).stream().filter(e -> who == null || e.users().stream().anyMatch(who::contains)).toList();

        s.sendSuccess(() -> Component.translatableWithFallback("hdfv.decal.command.count", "%s sticker pictures", entries.size()), false);

        for (DecalIndex.Entry e : entries) {
            // Example: 20480 bytes prints as "20 KB", and an entry with 3 users gets "  (+2)"
            // appended. The sha is cut to its first 12 characters.
            s.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "%s  %dx%d  %.0f KB  %s  %s%s", e.sha().substring(0, 12), e.width(), e.height(), e.bytes() / 1024.0, e.firstName(), WHEN.format(Instant.ofEpochMilli(e.time())), e.users().size() > 1 ? "  (+" + (e.users().size() - 1) + ")" : "")), false);
        }

        return entries.size();
    }

    private static int remove(CommandContext<CommandSourceStack> c) {
        CommandSourceStack s = c.getSource();
        // Lowercased so that an uppercase hex prefix still matches the stored shas.
        String name = StringArgumentType.getString(c, "name").toLowerCase(Locale.ROOT);
        // A name shorter than 8 characters or containing anything but hex digits gives an empty
        // list, which is then reported as 0 matches.
        List<DecalIndex.Entry> matches = name.length() >= 8 && name.matches("[0-9a-f]+") ? DecalIndex.of(s.getServer()).starting(name) : List.of();

        // Both no match and several matches fail with result 0, so a short ambiguous prefix never
        // removes anything.
        if (matches.size() != 1) {
            s.sendFailure(Component.translatableWithFallback("hdfv.decal.command.which", "%s pictures match %s; give at least 8 digits of one", matches.size(), name));

            return 0;
        }

        String sha = matches.get(0).sha();

        DecalStore.remove(s.getServer(), sha);

        // Called after the store removal, so DecalNetwork is told only of a picture already
        // deleted.
        DecalNetwork.gone(sha);

        s.sendSuccess(() -> Component.translatableWithFallback("hdfv.decal.command.removed", "Removed sticker picture %s", sha.substring(0, 12)), true);

        return 1;
    }

    private static int purge(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        CommandSourceStack s = c.getSource();
        int total = 0;

        for (GameProfile p : GameProfileArgument.getGameProfiles(c, "player")) {
            // The full sha list is taken before each player's purge, so shas missing from the
            // index afterwards are exactly those this purge left with no users.
            List<String> before = DecalStore.list(s.getServer(), null).stream().map(DecalIndex.Entry::sha).toList();
            int n = DecalStore.purge(s.getServer(), p.getId());

            // A picture another player still lists is not gone: only the ones
            // that left the index are reported as gone.
            for (String sha : before) {
                if (DecalIndex.of(s.getServer()).get(sha) == null) {
                    DecalNetwork.gone(sha);
                }
            }

            // The command result is the sum of what DecalStore.purge reported for each player.
            total += n;

            s.sendSuccess(() -> Component.translatableWithFallback("hdfv.decal.command.purged", "Took %s off %s sticker pictures", p.getName(), n), true);
        }

        return total;
    }

}

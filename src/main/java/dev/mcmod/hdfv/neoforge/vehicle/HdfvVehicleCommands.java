/*
 * Builds the operator-only "vehicle samples" command subtree. Running it creates the server's
 * vehicle folder if needed. It then writes each sample blueprint there as <name>.json, skipping
 * files that already exist, and reports how many new files were written.
 */
package dev.mcmod.hdfv.neoforge.vehicle;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.aerocore.neoforge.vehicle.VehicleCommands;
import dev.mcmod.hdfv.part.SampleBlueprints;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** The {@code vehicle} subcommand: writes the sample blueprints into the vehicle folder. */
public final class HdfvVehicleCommands {

    private HdfvVehicleCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> tree() {
        // Permission level 2 limits the command to operators.
        return Commands.literal("vehicle")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("samples")
                        .executes(c -> samples(c.getSource())));
    }

    private static int samples(CommandSourceStack source) {
        Path dir = VehicleCommands.folder(source.getServer());
        int written = 0;
        try {
            // This call does nothing if the folder already exists, and fails only on a real I/O
            // error.
            Files.createDirectories(dir);
            for (Map.Entry<String, VehicleBlueprint> e : SampleBlueprints.all().entrySet()) {
                // The file name is the map key plus .json, so a key of glider becomes glider.json.
                Path file = dir.resolve(e.getKey() + ".json");
                if (Files.exists(file)) continue;   // never clobber an edited copy
                Files.writeString(file, e.getValue().toJsonText(), StandardCharsets.UTF_8);
                written++;
            }
        } catch (IOException e) {
            source.sendFailure(Component.translatable("command.hdfv.vehicle.io", e.getMessage()));
            return 0;
        }
        // The count is copied into an effectively final local so the message lambda can capture
        // it.
        int count = written;
        source.sendSuccess(() -> Component.translatable(
                "command.hdfv.vehicle.samples", count, dir.toAbsolutePath().toString()), false);
        // The command result is the number of newly written files. It is 0 when every sample
        // already existed.
        return count;
    }
}

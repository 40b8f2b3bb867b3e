// Stand-in for aerocore's VehicleCommands: where a server keeps vehicle blueprints on disk.
package dev.mcmod.aerocore.neoforge.vehicle;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class VehicleCommands {
    private VehicleCommands() {}

    /** The world's vehicles folder, or one in the temporary directory without a server. */
    public static Path folder(MinecraftServer server) {
        Path root = server != null ? server.getWorldPath(LevelResource.ROOT)
                : Path.of(System.getProperty("java.io.tmpdir"), "aerocore");
        return root.resolve("vehicles");
    }
}

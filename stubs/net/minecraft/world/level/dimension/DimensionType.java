// Stand-in for Minecraft's DimensionType: where a dimension keeps its files in the world folder.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DimensionType {
    private DimensionType() {}

    /** The overworld lives in the world folder itself; vanilla's others in DIM-1/DIM1; modded ones under dimensions/ns/path. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        String id = dimension.location().toString();
        return switch (id) {
            case "minecraft:overworld" -> worldFolder;
            case "minecraft:the_nether" -> worldFolder.resolve("DIM-1");
            case "minecraft:the_end" -> worldFolder.resolve("DIM1");
            default -> worldFolder.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        };
    }
}

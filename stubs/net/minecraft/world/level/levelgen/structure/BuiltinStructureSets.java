// Stand-in for Minecraft's BuiltinStructureSets: the keys of the vanilla structure sets HDFV avoids.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltinStructureSets {
    private BuiltinStructureSets() {}

    public static final ResourceKey<StructureSet> VILLAGES = key("villages");
    public static final ResourceKey<StructureSet> PILLAGER_OUTPOSTS = key("pillager_outposts");

    private static ResourceKey<StructureSet> key(String name) {
        return ResourceKey.create(Registries.STRUCTURE_SET, ResourceLocation.withDefaultNamespace(name));
    }
}

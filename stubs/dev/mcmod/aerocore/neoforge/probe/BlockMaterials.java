// Stand-in for aerocore's BlockMaterials: the contact material a block is made of, read from its registry name.
package dev.mcmod.aerocore.neoforge.probe;

import dev.mcmod.aerocore.api.ContactMaterial;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockMaterials {
    private BlockMaterials() {}

    public static ContactMaterial of(BlockState state) {
        if (!state.getFluidState().isEmpty()) return ContactMaterial.WATER;
        String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        String name = id.substring(id.indexOf(':') + 1);
        if (name.contains("glass") || name.contains("ice")) return ContactMaterial.GLASS;
        if (name.contains("log") || name.contains("plank") || name.contains("wood") || name.contains("fence")
                || name.contains("leaves")) return ContactMaterial.WOOD;
        if (name.contains("sand")) return ContactMaterial.SAND;
        if (name.contains("dirt") || name.contains("grass") || name.contains("mud") || name.contains("farmland")
                || name.contains("gravel") || name.contains("clay") || name.contains("snow")) return ContactMaterial.SOIL;
        if (name.contains("iron") || name.contains("copper") || name.contains("gold") || name.contains("anvil")
                || name.contains("steel") || name.contains("rail")) return ContactMaterial.STEEL;
        return ContactMaterial.ROCK;
    }
}

// Stand-in for Minecraft's Fluids: the vanilla fluids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.neoforged.neoforge.fluids.FluidType;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = register("empty", new Fluid(new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air"))));
    public static final Fluid WATER = register("water", new Fluid(new FluidType(FluidType.Properties.create()
        .descriptionId("block.minecraft.water"))).tag(FluidTags.WATER));
    public static final Fluid LAVA = register("lava", new Fluid(new FluidType(FluidType.Properties.create()
        .descriptionId("block.minecraft.lava"))));

    private static Fluid register(String id, Fluid fluid) {
        Registry<Fluid> fluids = BuiltInRegistries.registry(Registries.FLUID);
        return Registry.register(fluids, ResourceLocation.withDefaultNamespace(id), fluid);
    }
}

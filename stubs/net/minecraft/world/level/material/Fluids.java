// Stand-in for Minecraft's Fluids: the vanilla fluids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidType;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = register("empty", new Fluid(new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air"))));

    private static Fluid register(String id, Fluid fluid) {
        Registry<Fluid> fluids = BuiltInRegistries.registry(Registries.FLUID);
        return Registry.register(fluids, ResourceLocation.withDefaultNamespace(id), fluid);
    }
}

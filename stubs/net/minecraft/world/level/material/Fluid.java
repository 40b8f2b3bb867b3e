// Stand-in for Minecraft's Fluid: a kind of fluid, its NeoForge fluid type and tag membership.
package net.minecraft.world.level.material;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.fluids.FluidType;

public class Fluid {
    private final FluidType type;
    private final Set<TagKey<Fluid>> tags = new HashSet<>();
    private final FluidState defaultState = new FluidState(this);

    public Fluid(FluidType type) { this.type = type; }

    public FluidType getFluidType() { return type; }
    public FluidState defaultFluidState() { return defaultState; }
    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }
}

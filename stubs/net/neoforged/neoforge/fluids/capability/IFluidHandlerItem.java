// Stand-in for NeoForge's IFluidHandlerItem: the fluid handler of an item, which may change the container stack.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}

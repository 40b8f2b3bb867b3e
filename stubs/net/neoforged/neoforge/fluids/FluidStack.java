// Stand-in for NeoForge's FluidStack: an amount (mB) of one fluid; saved to a tag by the fluid's registry id.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * An amount of one fluid, counted as empty when the fluid is empty or the amount is not positive;
 * an empty stack then reads back as the empty fluid with amount 0. Copies of empty stacks give the
 * shared EMPTY, and save throws on an empty or unregistered fluid.
 */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    private final Fluid fluid;
    private int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() { return isEmpty() ? Fluids.EMPTY : fluid; }
    public FluidType getFluidType() { return getFluid().getFluidType(); }
    public int getAmount() { return isEmpty() ? 0 : amount; }
    public boolean isEmpty() { return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0; }

    public void setAmount(int n) { if (this != EMPTY) amount = n; }
    public void grow(int n) { setAmount(amount + n); }
    public void shrink(int n) { setAmount(amount - n); }

    public FluidStack copy() { return isEmpty() ? EMPTY : new FluidStack(fluid, amount); }
    public FluidStack copyWithAmount(int n) { return isEmpty() ? EMPTY : new FluidStack(fluid, n); }

    public Component getHoverName() { return getFluidType().getDescription(this); }

    public static boolean isSameFluid(FluidStack a, FluidStack b) { return a.getFluid() == b.getFluid(); }

    /** Same fluid (stacks here carry no components of their own). */
    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) { return isSameFluid(a, b); }

    private static Registry<Fluid> registry() { return BuiltInRegistries.registry(Registries.FLUID); }

    /** {id, amount}; fails for an empty stack or an unregistered fluid. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty FluidStack");
        ResourceLocation id = registry().getKey(fluid);
        if (id == null) throw new IllegalStateException("Unregistered fluid");
        CompoundTag t = new CompoundTag();
        t.putString("id", id.toString());
        t.putInt("amount", amount);
        return t;
    }

    public static FluidStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (!tag.contains("id", Tag.TAG_STRING)) return EMPTY;
        Fluid f = registry().get(ResourceLocation.parse(tag.getString("id")));
        return f == null ? EMPTY : new FluidStack(f, tag.getInt("amount"));
    }

    @Override public String toString() { return getAmount() + " mB " + registry().getKey(getFluid()); }
}

/*
 * Defines a recipe that pairs each sized ingredient with its own distinct input slot. matches
 * calls slots, which runs the backtracking search in assign and then rejects any input that leaves
 * a non-empty slot unclaimed; assemble returns a copy of the fixed result. The byproduct and tick
 * count are only stored and serialized here. A map codec for data files and a stream codec for the
 * network are both handed out by Serializer.
 */
package dev.mcmod.hdfv.neoforge.material;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/** When every input meets its requirement together, output this */
public record AlloyingRecipe(List<SizedIngredient> ingredients, ItemStack result, ItemStack byproduct, int ticks) implements Recipe<AlloyingRecipe.Input> {

    /**
     * getItem uses List.get, so an index outside the stack list throws rather than returning an
     * empty stack.
     */
    public record Input(List<ItemStack> stacks) implements RecipeInput {
        @Override public ItemStack getItem(int i) { return stacks.get(i); }
        @Override public int size() { return stacks.size(); }
    }

    /// The inputs each ingredient consumes, by slot index, or null for no match
    public int[] slots(Input in) {
        // used[k] records the slot chosen for ingredient k, and taken marks claimed slots so no
        // slot serves two ingredients.
        int[] used = new int[ingredients.size()];
        boolean[] taken = new boolean[in.size()];
        if (!assign(in, 0, used, taken)) return null;
        // Every non-empty slot must be claimed by some ingredient
        for (int i = 0; i < in.size(); i++) if (!taken[i] && !in.getItem(i).isEmpty()) return null;
        // Example: with ingredients [2 copper, 1 tin] and inputs [tin x1, copper x3, empty], the
        // result is [1, 0]. A stack is only checked against the minimum count, and the amount
        // consumed is not part of the result.
        return used;
    }

    /// Tries each fitting slot for ingredient k, undoing a choice if later ingredients cannot be placed
    private boolean assign(Input in, int k, int[] used, boolean[] taken) {
        // Every ingredient has a slot; recursion goes at most one level per ingredient.
        if (k == ingredients.size()) return true;
        SizedIngredient need = ingredients.get(k);
        for (int i = 0; i < in.size(); i++) {
            ItemStack s = in.getItem(i);
            // A larger stack than required is accepted, but it still serves only this one
            // ingredient.
            if (!taken[i] && !s.isEmpty() && need.ingredient().test(s) && s.getCount() >= need.count()) {
                taken[i] = true;
                used[k] = i;
                if (assign(in, k + 1, used, taken)) return true;
                // Freeing the slot lets later iterations retry it, so an early choice cannot block
                // a match. For example, if ingredient 0 fits slots 0 and 1 but ingredient 1 fits
                // only slot 0, the search moves ingredient 0 to slot 1.
                taken[i] = false;
            }
        }
        // No free slot fits ingredient k under the earlier choices, so the caller tries its next
        // slot.
        return false;
    }

    @Override public boolean matches(Input in, Level level) {
        return slots(in) != null;
    }

    @Override public ItemStack assemble(Input in, HolderLookup.Provider registries) {
        // A copy, so callers may change or consume the returned stack without altering the stored
        // result.
        return result.copy();
    }

    /**
     * Inputs are a flat list, so grid size never limits this recipe.
     */
    @Override public boolean canCraftInDimensions(int width, int height) { return true; }

    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

    @Override public RecipeSerializer<?> getSerializer() { return HdfvMaterials.ALLOYING_SERIALIZER.get(); }

    @Override public RecipeType<?> getType() { return HdfvMaterials.ALLOYING.get(); }

    @Override public boolean isSpecial() { return true; }

    /**
     * Decoding fails for fewer than one or more than four ingredients, or for ticks outside
     * 1..72000; a missing byproduct decodes as an empty stack.
     */
    public static final MapCodec<AlloyingRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        SizedIngredient.NESTED_CODEC.listOf(1, 4).fieldOf("ingredients").forGetter(AlloyingRecipe::ingredients),
        ItemStack.STRICT_CODEC.fieldOf("result").forGetter(AlloyingRecipe::result),
        ItemStack.OPTIONAL_CODEC.optionalFieldOf("byproduct", ItemStack.EMPTY).forGetter(AlloyingRecipe::byproduct),
        Codec.intRange(1, 72000).fieldOf("ticks").forGetter(AlloyingRecipe::ticks)
    ).apply(i, AlloyingRecipe::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, AlloyingRecipe> STREAM_CODEC =
        StreamCodec.composite(
            SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list(4)), r -> new ArrayList<>(r.ingredients()),
            ItemStack.STREAM_CODEC, AlloyingRecipe::result,
            ItemStack.OPTIONAL_STREAM_CODEC, AlloyingRecipe::byproduct,
            ByteBufCodecs.VAR_INT, AlloyingRecipe::ticks,
            AlloyingRecipe::new
        );

    public static final class Serializer implements RecipeSerializer<AlloyingRecipe> {
        @Override public MapCodec<AlloyingRecipe> codec() { return CODEC; }
        @Override public StreamCodec<RegistryFriendlyByteBuf, AlloyingRecipe> streamCodec() { return STREAM_CODEC; }
    }
}

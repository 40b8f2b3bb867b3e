/*
 * Defines a recipe that counts items across slots, so one ingredient may draw from several stacks
 * and one stack may feed several ingredients. matches calls takes, which deducts each ingredient's
 * count from what the slots still hold and returns how many items to take from each slot, or null
 * when an ingredient falls short. Unlike the alloying search, leftover or unrelated stacks do not
 * prevent a match. Serializer exposes a map codec (one to eighteen ingredients, 1..360000 seconds)
 * and a matching network codec.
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

/** Collect the listed materials; when every ingredient is met together, output this */
public record AssemblingRecipe(List<SizedIngredient> ingredients, ItemStack result, int seconds) implements Recipe<AssemblingRecipe.Input> {

    public record Input(List<ItemStack> stacks) implements RecipeInput {
        @Override public ItemStack getItem(int i) { return stacks.get(i); }
        @Override public int size() { return stacks.size(); }
    }

    /// How much is consumed per input slot, or null when not all ingredients are present
    public int[] takes(Input in) {
        // left holds what each slot still has after earlier ingredients, and take accumulates how
        // much is drawn from each slot.
        int[] left = new int[in.size()];
        int[] take = new int[in.size()];
        for (int i = 0; i < in.size(); i++) left[i] = in.getItem(i).getCount();
        for (SizedIngredient need : ingredients) {
            int n = need.count();
            // Slots are scanned in order, and the scan stops as soon as the ingredient is
            // satisfied.
            for (int i = 0; i < in.size() && n > 0; i++) {
                ItemStack s = in.getItem(i);
                // A slot drained by an earlier ingredient is skipped even if its item would match.
                if (left[i] <= 0 || s.isEmpty() || !need.ingredient().test(s)) continue;
                // Example: needing 5 iron with slots of 3 and 4 iron takes 3 from slot 0 and 2
                // from slot 1, leaving 2 in slot 1.
                int t = Math.min(n, left[i]);
                left[i] -= t;
                take[i] += t;
                n -= t;
            }
            // Slots are filled first-fit in ingredient order with no retry, so whether a match is
            // found can depend on the order of the ingredients.
            if (n > 0) return null;
        }
        // Slots that no ingredient used stay at zero, and their items are ignored.
        return take;
    }

    @Override public boolean matches(Input in, Level level) {
        return takes(in) != null;
    }

    @Override public ItemStack assemble(Input in, HolderLookup.Provider registries) {
        // Copied so the caller can consume the stack without changing the recipe's result.
        return result.copy();
    }

    @Override public boolean canCraftInDimensions(int width, int height) { return true; }

    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

    @Override public RecipeSerializer<?> getSerializer() { return HdfvMaterials.ASSEMBLING_SERIALIZER.get(); }

    @Override public RecipeType<?> getType() { return HdfvMaterials.ASSEMBLING.get(); }

    @Override public boolean isSpecial() { return true; }

    /**
     * Decoding fails outside one to eighteen ingredients or outside 1..360000 seconds.
     */
    public static final MapCodec<AssemblingRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        SizedIngredient.NESTED_CODEC.listOf(1, 18).fieldOf("ingredients").forGetter(AssemblingRecipe::ingredients),
        ItemStack.STRICT_CODEC.fieldOf("result").forGetter(AssemblingRecipe::result),
        Codec.intRange(1, 360000).fieldOf("seconds").forGetter(AssemblingRecipe::seconds)
    ).apply(i, AssemblingRecipe::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, AssemblingRecipe> STREAM_CODEC =
        StreamCodec.composite(
            SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list(18)), r -> new ArrayList<>(r.ingredients()),
            ItemStack.STREAM_CODEC, AssemblingRecipe::result,
            ByteBufCodecs.VAR_INT, AssemblingRecipe::seconds,
            AssemblingRecipe::new
        );

    public static final class Serializer implements RecipeSerializer<AssemblingRecipe> {
        @Override public MapCodec<AssemblingRecipe> codec() { return CODEC; }
        @Override public StreamCodec<RegistryFriendlyByteBuf, AssemblingRecipe> streamCodec() { return STREAM_CODEC; }
    }
}

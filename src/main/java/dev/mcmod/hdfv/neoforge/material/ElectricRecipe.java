/*
 * Defines one recipe record for two machine kinds; the machine field picks both the serializer and
 * the recipe type. Matching reuses the alloying input type and slot search by building a temporary
 * alloying recipe with the same ingredients, so the one-slot-per-ingredient and no-leftover-stack
 * rules apply here too. Byproducts and energy are only stored, and joules converts the kWh figure.
 * The machine is not part of the encoded data: each Serializer is built for one machine and bakes
 * it into the codecs it creates.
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
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/** Arc furnace and electrolysis cell share this ingredients-to-result shape; kwh is the total energy */
public record ElectricRecipe(Machine machine, List<SizedIngredient> ingredients, ItemStack result, List<ItemStack> byproducts, double kwh) implements Recipe<AlloyingRecipe.Input> {

    public enum Machine { ARC_FURNACE, ELECTROLYSIS }

    /// Each ingredient consumes one input, by slot index, or null for no match
    public int[] slots(AlloyingRecipe.Input in) {
        // Only the ingredients matter to the search; the empty byproduct and tick count of 1 do
        // not affect the slots returned. A new alloying recipe is built on every call.
        return new AlloyingRecipe(ingredients, result, ItemStack.EMPTY, 1).slots(in);
    }

    @Override public boolean matches(AlloyingRecipe.Input in, Level level) {
        return slots(in) != null;
    }

    @Override public ItemStack assemble(AlloyingRecipe.Input in, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override public boolean canCraftInDimensions(int width, int height) { return true; }

    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

    @Override public RecipeSerializer<?> getSerializer() {
        // Any machine other than ARC_FURNACE resolves to the electrolysis registration; the same
        // choice is made in getType.
        return machine == Machine.ARC_FURNACE ? HdfvMaterials.ARC_FURNACE_SERIALIZER.get()
                                              : HdfvMaterials.ELECTROLYSIS_SERIALIZER.get();
    }

    @Override public RecipeType<?> getType() {
        return machine == Machine.ARC_FURNACE ? HdfvMaterials.ARC_FURNACE.get()
                                              : HdfvMaterials.ELECTROLYSIS.get();
    }

    @Override public boolean isSpecial() { return true; }

    /**
     * 1 kWh is 3,600,000 J; for example, kwh 0.5 gives 1,800,000.
     */
    public double joules() { return kwh * 3_600_000.0; }

    /**
     * The machine comes from the serializer, not from the data, so every recipe decoded by the arc
     * furnace serializer is ARC_FURNACE. byproducts may be absent (empty list) or hold up to two
     * stacks, and kwh must lie within 0.001..100000.
     */
    static MapCodec<ElectricRecipe> codec(Machine m) {
        return RecordCodecBuilder.mapCodec(i -> i.group(
            SizedIngredient.NESTED_CODEC.listOf(1, 4).fieldOf("ingredients").forGetter(ElectricRecipe::ingredients),
            ItemStack.STRICT_CODEC.fieldOf("result").forGetter(ElectricRecipe::result),
            ItemStack.STRICT_CODEC.listOf(0, 2).optionalFieldOf("byproducts", List.of()).forGetter(ElectricRecipe::byproducts),
            Codec.doubleRange(0.001, 100000.0).fieldOf("kwh").forGetter(ElectricRecipe::kwh)
        ).apply(i, (ingredients, result, byproducts, kwh) -> new ElectricRecipe(m, ingredients, result, byproducts, kwh)));
    }

    /**
     * The network form also leaves out the machine, so both sides must decode with the serializer
     * for the same machine. Decoding caps ingredients at four and byproducts at two.
     */
    static StreamCodec<RegistryFriendlyByteBuf, ElectricRecipe> streamCodec(Machine m) {
        return StreamCodec.composite(
            SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list(4)), r -> new ArrayList<>(r.ingredients()),
            ItemStack.STREAM_CODEC, ElectricRecipe::result,
            ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list(2)), r -> new ArrayList<>(r.byproducts()),
            ByteBufCodecs.DOUBLE, ElectricRecipe::kwh,
            (ingredients, result, byproducts, kwh) -> new ElectricRecipe(m, ingredients, result, byproducts, kwh)
        );
    }

    public static final class Serializer implements RecipeSerializer<ElectricRecipe> {
        private final MapCodec<ElectricRecipe> codec;
        private final StreamCodec<RegistryFriendlyByteBuf, ElectricRecipe> stream;

        /**
         * Each instance builds its two codecs once, for its machine.
         */
        public Serializer(Machine m) {
            this.codec = ElectricRecipe.codec(m);
            this.stream = ElectricRecipe.streamCodec(m);
        }

        @Override public MapCodec<ElectricRecipe> codec() { return codec; }
        @Override public StreamCodec<RegistryFriendlyByteBuf, ElectricRecipe> streamCodec() { return stream; }
    }
}

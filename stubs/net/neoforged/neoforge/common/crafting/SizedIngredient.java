// Stand-in for NeoForge's SizedIngredient: an ingredient and how many of it a recipe takes.
package net.neoforged.neoforge.common.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public record SizedIngredient(Ingredient ingredient, int count) {
    /** {"ingredient": ..., "count": n}; count defaults to 1. */
    public static final Codec<SizedIngredient> NESTED_CODEC = RecordCodecBuilder.create(i -> i.group(
            RecordCodecBuilder.of(SizedIngredient::ingredient, Ingredient.CODEC.fieldOf("ingredient")),
            RecordCodecBuilder.of(SizedIngredient::count, Codec.intRange(1, Integer.MAX_VALUE).optionalFieldOf("count", 1))
    ).apply(i, SizedIngredient::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, SizedIngredient> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, SizedIngredient::ingredient,
            ByteBufCodecs.VAR_INT, SizedIngredient::count,
            SizedIngredient::new);

    public SizedIngredient {
        if (count <= 0) throw new IllegalArgumentException("Size must be positive");
    }

    /** The ingredient's stacks, each with this count. */
    public ItemStack[] getItems() {
        // Copies the stacks anew on each call; NeoForge's SizedIngredient builds the array once,
        // caches it and returns that same array afterwards.
        ItemStack[] stacks = ingredient.getItems();
        ItemStack[] out = new ItemStack[stacks.length];
        for (int k = 0; k < stacks.length; k++) out[k] = stacks[k].copyWithCount(count);
        return out;
    }
}

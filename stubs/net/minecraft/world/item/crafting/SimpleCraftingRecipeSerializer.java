// Stand-in for Minecraft's SimpleCraftingRecipeSerializer: serialises a code-made crafting recipe by its category only.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    private final MapCodec<T> codec;
    private final StreamCodec<RegistryFriendlyByteBuf, T> streamCodec;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) {
        this.codec = MapCodec.of(
            (recipe, map) -> {
                map.put("category", recipe.category().name().toLowerCase(java.util.Locale.ROOT));
                return DataResult.success(map);
            },
            map -> {
                Object c = map.getOrDefault("category", "misc");
                try {
                    // Any letter case is accepted here, "MISC" too; the game's codec takes only
                    // the lower-case names.
                    return DataResult.success(factory.create(CraftingBookCategory.valueOf(String.valueOf(c).toUpperCase(java.util.Locale.ROOT))));
                } catch (IllegalArgumentException e) {
                    return DataResult.error(() -> "Unknown crafting category " + c);
                }
            });
        this.streamCodec = StreamCodec.of(
            (buf, recipe) -> buf.writeVarInt(recipe.category().ordinal()),
            buf -> factory.create(CraftingBookCategory.values()[buf.readVarInt()]));
    }

    @Override public MapCodec<T> codec() { return codec; }
    @Override public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(CraftingBookCategory category);
    }
}

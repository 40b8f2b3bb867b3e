// Stand-in for JEI's IRecipeRegistration: recipes and item descriptions.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import java.util.List;

public interface IRecipeRegistration {
    <T> void addRecipes(RecipeType<T> type, List<T> recipes);

    void addIngredientInfo(ItemLike item, Component... descriptions);

    void addItemStackInfo(List<ItemStack> stacks, Component... descriptions);
}

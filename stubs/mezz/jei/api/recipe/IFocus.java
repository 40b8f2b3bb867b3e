// Stand-in for JEI's IFocus: one ingredient in one role to look recipes up by.
package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

public record IFocus<V>(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) {}

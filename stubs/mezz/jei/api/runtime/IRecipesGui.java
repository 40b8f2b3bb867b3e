// Stand-in for JEI's IRecipesGui: the recipe view, opened at a focus.
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IFocus;

public interface IRecipesGui {
    void show(IFocus<?> focus);
}

package dev.mcmod.hdfv.neoforge.compat;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.world.item.ItemStack;

/** Holds the JEI runtime and opens its recipe view. */
public final class JeiLink {

    static volatile IJeiRuntime runtime;

    private JeiLink() {}

    /** Opens JEI's recipes-for-this-output view; false when JEI is not running. */
    public static boolean showRecipes(ItemStack stack) {
        IJeiRuntime r = runtime;
        if (r == null) return false;
        r.getRecipesGui()
                .show(r.getJeiHelpers().getFocusFactory().createFocus(
                        RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, stack));
        return true;
    }
}

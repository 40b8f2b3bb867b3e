/*
 * Registers a JEI recipe category that displays alloying recipes. setRecipe lays the ingredients
 * out in a two-column grid on the left, then places the result and, when present, a byproduct on
 * the right. draw adds an arrow and the cook time in whole seconds, and JEI frames both within the
 * fixed 120 by 46 area.
 */
package dev.mcmod.hdfv.neoforge.compat;

import dev.mcmod.hdfv.neoforge.material.AlloyingRecipe;
import dev.mcmod.hdfv.neoforge.material.HdfvMaterials;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/** Alloy furnace: inputs in two columns, a result and an optional byproduct. */
final class AlloyingCategory implements IRecipeCategory<AlloyingRecipe> {

    /**
     * Key that JEI uses to match alloying recipes to this category, under namespace "hdfv" and
     * path "alloying".
     */
    static final RecipeType<AlloyingRecipe> TYPE =
            RecipeType.create("hdfv", "alloying", AlloyingRecipe.class);

    private final IDrawable icon;

    AlloyingCategory(IGuiHelper gui) {
        // The furnace item stack is built once here and reused as the tab icon.
        this.icon = gui.createDrawableItemStack(new ItemStack(HdfvMaterials.ALLOY_FURNACE_ITEM.get()));
    }

    @Override public RecipeType<AlloyingRecipe> getRecipeType() { return TYPE; }
    @Override public Component getTitle() {
        return Component.translatable("block.hdfv.alloy_furnace");
    }
    @Override public IDrawable getIcon() { return icon; }
    @Override public int getWidth() { return 120; }
    @Override public int getHeight() { return 46; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder b, AlloyingRecipe r, IFocusGroup focuses) {
        List<SizedIngredient> in = r.ingredients();
        for (int i = 0; i < in.size(); i++) {
            // Two slots per row at an 18-pixel pitch; for example, index 3 gives column 3 % 2 = 1
            // and row 3 / 2 = 1, so position (19, 19). Each slot cycles through every stack the
            // ingredient matches.
            b.addSlot(RecipeIngredientRole.INPUT, 1 + 18 * (i % 2), 1 + 18 * (i / 2))
                    .addItemStacks(Arrays.asList(in.get(i).getItems()))
                    .setStandardSlotBackground();
        }
        // Result slot, plus a byproduct slot when the recipe has one.
        b.addSlot(RecipeIngredientRole.OUTPUT, 75, 1).addItemStack(r.result()).setOutputSlotBackground();
        // An empty byproduct stack means the recipe has none, so the second output slot at x 101
        // is left out.
        if (!r.byproduct().isEmpty()) {
            b.addSlot(RecipeIngredientRole.OUTPUT, 101, 1)
                    .addItemStack(r.byproduct()).setStandardSlotBackground();
        }
    }

    @Override
    public void draw(AlloyingRecipe r, IRecipeSlotsView slots, GuiGraphics g,
            double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        g.drawString(font, "→", 52, 6, 0xFF808080, false);
        // Ticks become seconds at 20 per second and are rounded to a whole number, so 200 ticks
        // shows "10". Locale.ROOT keeps the digits independent of the player's locale.
        g.drawString(font, Component.translatable("hdfv.jei.seconds",
                String.format(Locale.ROOT, "%.0f", r.ticks() / 20.0)), 44, 37, 0xFF808080, false);
    }
}

/*
 * Registers a JEI recipe category that displays assembly bench recipes. setRecipe lays out up to
 * six ingredients per row, with each shown stack carrying the ingredient's required count, and
 * places a single result slot at the right. draw adds an arrow and the labour time, converted from
 * seconds to hours, beneath the grid.
 */
package dev.mcmod.hdfv.neoforge.compat;

import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.neoforge.machine.HdfvMachines;
import dev.mcmod.hdfv.neoforge.material.AssemblingRecipe;

import java.util.ArrayList;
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

/** Assembly bench — items in, labour owed, item out; no fuel, no fluids. */
final class AssemblingCategory implements IRecipeCategory<AssemblingRecipe> {

    /**
     * Key that JEI uses to match assembling recipes to this category, under namespace "hdfv" and
     * path "assembling".
     */
    static final RecipeType<AssemblingRecipe> TYPE =
            RecipeType.create("hdfv", "assembling", AssemblingRecipe.class);

    private final IDrawable icon;

    AssemblingCategory(IGuiHelper gui) {
        // The icon is taken from the machine registered for the assembly bench station.
        this.icon = gui.createDrawableItemStack(new ItemStack(
                HdfvMachines.MACHINES.get(Station.ASSEMBLY_BENCH).get()));
    }

    @Override public RecipeType<AssemblingRecipe> getRecipeType() { return TYPE; }
    @Override public Component getTitle() {
        return Component.translatable("hdfv.jei.assembling");
    }
    @Override public IDrawable getIcon() { return icon; }
    @Override public int getWidth() { return 150; }
    @Override public int getHeight() { return 64; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder b, AssemblingRecipe r, IFocusGroup focuses) {
        List<SizedIngredient> in = r.ingredients();
        for (int i = 0; i < in.size(); i++) {
            // Every matching item is copied with the ingredient's count, so the slot shows how
            // many are needed rather than a single item.
            List<ItemStack> stacks = new ArrayList<>();
            for (ItemStack s : in.get(i).getItems()) {
                stacks.add(s.copyWithCount(in.get(i).count()));
            }
            // Six slots per row at an 18-pixel pitch; for example, index 7 gives column 1 and row
            // 1, so position (19, 19).
            b.addSlot(RecipeIngredientRole.INPUT, 1 + 18 * (i % 6), 1 + 18 * (i / 6))
                    .addItemStacks(stacks)
                    .setStandardSlotBackground();
        }
        // The output sits at y 19, level with the second input row, to the right of the arrow
        // drawn at x 113.
        b.addSlot(RecipeIngredientRole.OUTPUT, 128, 19).addItemStack(r.result())
                .setOutputSlotBackground();
    }

    @Override
    public void draw(AssemblingRecipe r, IRecipeSlotsView slots, GuiGraphics g,
            double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        g.drawString(font, "→", 113, 24, 0xFF808080, false);
        // Labour shown in hours.
        double h = r.seconds() / 3600.0;
        // Two decimals keep short jobs visible: for example, 5400 seconds gives 1.50 hours.
        // Locale.ROOT fixes the decimal separator as a dot.
        g.drawString(font, Component.translatable("hdfv.jei.labour",
                String.format(Locale.ROOT, "%.2f", h)), 1, 56, 0xFF808080, false);
    }
}

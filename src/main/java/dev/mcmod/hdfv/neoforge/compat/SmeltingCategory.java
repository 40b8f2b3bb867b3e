package dev.mcmod.hdfv.neoforge.compat;

import dev.mcmod.hdfv.neoforge.material.ElectricRecipe;
import dev.mcmod.hdfv.neoforge.smelting.HdfvSmelting;
import dev.mcmod.hdfv.recipe.Metallurgy;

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

/**
 * The arc furnace and electrolysis cell recipes as JEI categories. One class serves both,
 * chosen by the {@code arc} flag: inputs, product and byproducts, with the stated energy bill.
 */
final class SmeltingCategory implements IRecipeCategory<ElectricRecipe> {
    /**
     * Both types carry ElectricRecipe, so the arc flag alone decides which category an instance
     * serves. Each type needs its own registered instance.
     */
    static final RecipeType<ElectricRecipe> ARC = RecipeType.create("hdfv", "electric_furnace", ElectricRecipe.class);
    static final RecipeType<ElectricRecipe> CELL = RecipeType.create("hdfv", "electrolysis", ElectricRecipe.class);

    private final IDrawable icon;
    private final boolean arc;

    SmeltingCategory(IGuiHelper gui, boolean arc) {
        this.arc = arc;
        this.icon = gui.createDrawableItemStack(new ItemStack(arc
                ? HdfvSmelting.ARC_FURNACE_ITEM.get() : HdfvSmelting.ELECTROLYSIS_CELL_ITEM.get()));
    }

    @Override public RecipeType<ElectricRecipe> getRecipeType() { return arc ? ARC : CELL; }
    @Override public Component getTitle() {
        return Component.translatable(arc ? "block." + "hdfv" + ".arc_furnace"
                : "block." + "hdfv" + ".electrolysis_cell");
    }
    @Override public IDrawable getIcon() { return icon; }
    @Override public int getWidth() { return 140; }
    @Override public int getHeight() { return 56; }

    @Override
    public void setRecipe(IRecipeLayoutBuilder b, ElectricRecipe r, IFocusGroup focuses) {
        // The inputs, in a grid two wide.
        List<SizedIngredient> in = r.ingredients();
        // Inputs fill two columns 18 apart: i 0 to 3 sit at (1,1), (19,1), (1,19) and (19,19). A
        // third row starts at y 37.
        for (int i = 0; i < in.size(); i++) {
            // Each slot cycles through the items matching the ingredient, at its required count.
            List<ItemStack> stacks = new ArrayList<>();
            // Each match is re-counted to the required amount rather than its own count.
            // copyWithCount leaves the ingredient's stacks unchanged.
            for (ItemStack s : in.get(i).getItems())
                stacks.add(s.copyWithCount(in.get(i).count()));
            b.addSlot(RecipeIngredientRole.INPUT, 1 + 18 * (i % 2), 1 + 18 * (i / 2))
                    .addItemStacks(stacks)
                    .setStandardSlotBackground();
        }

        // The product, then any byproducts beside it.
        b.addSlot(RecipeIngredientRole.OUTPUT, 75, 1).addItemStack(r.result())
                .setOutputSlotBackground();
        // Byproducts go right of the product from x 101, in steps of 18.
        for (int k = 0; k < r.byproducts().size(); k++)
            b.addSlot(RecipeIngredientRole.OUTPUT, 101 + 18 * k, 1).addItemStack(r.byproducts().get(k))
                    .setStandardSlotBackground();
    }

    @Override
    public void draw(ElectricRecipe r, IRecipeSlotsView slots, GuiGraphics g, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        int gray = 0xFF808080;

        // The arrow between the inputs and the product.
        g.drawString(font, "→", 52, 6, gray, false);

        // The energy in kWh, the machine's draw in kW, and the resulting time in hours.
        double kw = (arc ? Metallurgy.ARC_FURNACE_W : Metallurgy.CELL_W) / 1000.0;
        // Hours are energy over draw: 50 kWh at 25 kW shows 2.00.
        double hours = r.kwh() / kw;
        g.drawString(font, Component.translatable("hdfv.jei.smelting",
                String.format(Locale.ROOT, "%.1f", r.kwh()),
                String.format(Locale.ROOT, "%.0f", kw),
                String.format(Locale.ROOT, "%.2f", hours)),
                1, 40, gray, false);
    }
}

package dev.mcmod.hdfv.neoforge.compat;

import dev.mcmod.hdfv.neoforge.fluid.HdfvFluidRegistry;
import dev.mcmod.hdfv.neoforge.fuel.Fuelling;
import dev.mcmod.hdfv.neoforge.petroleum.HdfvRefinery;
import dev.mcmod.hdfv.petroleum.Refining;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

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

/**
 * A JEI category rendering {@link Refining.Yield} splits: the feeds, the products ranked by
 * share, and the burnt fraction and grid energy on a fixed basis of feed.
 */
final class RefiningCategory implements IRecipeCategory<Refining.Yield> {
    /**
     * Registration and recipe lookup must use this same id and Yield class.
     */
    static final RecipeType<Refining.Yield> TYPE = RecipeType.create("hdfv", "refining", Refining.Yield.class);

    /** The basis the split is shown for, in kilograms of feed. */
    static final double BASIS_KG = 100.0;

    private final IDrawable icon;

    RefiningCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemStack(new ItemStack(HdfvRefinery.COLUMN.get()));
    }

    @Override public RecipeType<Refining.Yield> getRecipeType() { return TYPE; }
    @Override public Component getTitle() { return Component.translatable("hdfv.jei.refining"); }
    @Override public IDrawable getIcon() { return icon; }
    @Override public int getWidth() { return 150; }
    @Override public int getHeight() { return 66; }

    /** Kilograms as a tank volume at the fluid's density, never less than one. */
    private static long litres(String fluid, double kg) {
        // The result is rounded and floored at 1, so even a trace share shows a non-empty stack.
        // For example, 70 kg at a density of 700 gives 100.
        return Math.max(1L, Math.round(kg / Fuelling.density(fluid) * 1000.0));
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder b, Refining.Yield y, IFocusGroup focuses) {
        // The feeds, in name order.
        int i = 0;
        // Copying into a TreeMap orders the feeds by name, so slots do not shift with the source
        // map's order. A share of 0.25 fills the slot for 25 kg.
        for (Map.Entry<String, Double> f
                : new TreeMap<String, Double>(y.feeds()).entrySet()) {
            b.addSlot(RecipeIngredientRole.INPUT, 1, 11 + 18 * i++)
             .addFluidStack(HdfvFluidRegistry.fluid(f.getKey()),
                     litres(f.getKey(), BASIS_KG * f.getValue()))
             .setStandardSlotBackground();
        }

        // The products, largest share first, five to a row.
        List<Map.Entry<String, Double>> products = new ArrayList<>(y.products().entrySet());
        // The arguments are swapped to sort the shares in descending order. The sort is stable, so
        // equal shares keep the map's order.
        products.sort(Map.Entry.comparingByValue((a, c) -> Double.compare(c, a)));
        int j = 0;
        for (Map.Entry<String, Double> p : products) {
            // Five columns 20 apart: the sixth product wraps to x 50, y 31.
            int x = 50 + 20 * (j % 5), yy = 11 + 20 * (j / 5);
            double kg = BASIS_KG * p.getValue();
            // Item products are shown as stacks, the rest as fluids.
            if (Refining.item(p.getKey())) {
                // Every name that Refining.item accepts needs an ITEM_KG entry, or unboxing the
                // missing value throws. For example, 30 kg at 4 kg per item rounds 7.5 up to 8
                // items.
                int n = (int) Math.max(1L, Math.round(kg / Refining.ITEM_KG.get(p.getKey())));
                b.addSlot(RecipeIngredientRole.OUTPUT, x, yy)
                 .addItemStack(new ItemStack(HdfvRefinery.product(p.getKey()), n))
                 .setOutputSlotBackground();
            } else {
                b.addSlot(RecipeIngredientRole.OUTPUT, x, yy)
                 .addFluidStack(HdfvFluidRegistry.fluid(p.getKey()), litres(p.getKey(), kg))
                 .setStandardSlotBackground();
            }
            j++;
        }
    }

    /**
     * The burnt share is scaled to the basis: 0.05 shows as 5.0 kg. Grid energy in J/kg times 1000
     * over 3.6e6 gives kWh per tonne, so 3.6e6 J/kg shows as 1000.
     */
    @Override
    public void draw(Refining.Yield y, IRecipeSlotsView slots, GuiGraphics g, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;
        int gray = 0xFF808080, dark = 0xFF404040;

        // The unit making the split.
        g.drawString(font, Component.translatable("hdfv.refinery.unit." + y.name()),
                1, 0, dark, false);

        // Feed in, products out.
        g.drawString(font, "\u2192", 30, 15, gray, false);

        // The basis, the burnt share of it, and the grid energy in kWh per tonne.
        g.drawString(font, Component.translatable("hdfv.jei.refining.basis",
                String.format(Locale.ROOT, "%.0f", BASIS_KG),
                String.format(Locale.ROOT, "%.1f", BASIS_KG * y.burnt()),
                String.format(Locale.ROOT, "%.0f", y.gridJPerKg() * 1000.0 / 3.6e6)),
                1, 56, gray, false);
    }
}

package dev.mcmod.hdfv.neoforge.compat;

import dev.mcmod.hdfv.manufacture.Consumable;
import dev.mcmod.hdfv.manufacture.Feature;
import dev.mcmod.hdfv.manufacture.Head;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.neoforge.machine.HdfvMachines;
import dev.mcmod.hdfv.neoforge.machining.HdfvMachining;
import dev.mcmod.hdfv.neoforge.multiblock.HdfvMultiblocks;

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
 * A JEI category rendering {@link Head} programs: the member they grow from, the station that
 * hosts them, the supplies they consume and the machining abilities they produce.
 */
final class MachiningCategory implements IRecipeCategory<Head> {
    /**
     * Registration and recipe lookup must use this same id and Head class, or JEI finds no recipes
     * for the category.
     */
    static final RecipeType<Head> TYPE = RecipeType.create("hdfv", "machining", Head.class);

    private final IDrawable icon;

    MachiningCategory(IGuiHelper gui) {
        // The grinder station's machine item serves as the tab icon; it is built once here, not on
        // each frame.
        this.icon = gui.createDrawableItemStack(new ItemStack(HdfvMachines.MACHINES.get(Station.GRINDER).get()));
    }

    @Override public RecipeType<Head> getRecipeType() { return TYPE; }
    @Override public Component getTitle() { return Component.translatable("hdfv.jei.machining"); }
    @Override public IDrawable getIcon() { return icon; }
    @Override public int getWidth() { return 160; }
    /**
     * The ability list stops 20 below this height and the footer sits 9 below it, so both move if
     * the height changes.
     */
    @Override public int getHeight() { return 96; }

    /** The supplies a head consumes, if it consumes one. */
    static java.util.List<Consumable.Supply> supplies(Head h) {
        java.util.List<Consumable.Supply> out = new java.util.ArrayList<>();
        for (Consumable.Supply s : Consumable.Supply.values()) {
            // A head with no supply yields an empty list. Matching is by reference, and every
            // supply that matches is kept, so one head can list several.
            if (h.uses != null && s.supplies == h.uses) out.add(s);
        }
        return out;
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder b, Head h, IFocusGroup focuses) {
        // The member the head belongs to.
        b.addSlot(RecipeIngredientRole.INPUT, 1, 1)
         .addItemStack(new ItemStack(HdfvMultiblocks.MEMBERS.get(h.kind).get()))
         .setStandardSlotBackground();
        // The station that must host the program.
        b.addSlot(RecipeIngredientRole.CATALYST, 21, 1)
         .addItemStack(new ItemStack(HdfvMachines.MACHINES.get(h.station).get()))
         .setStandardSlotBackground();
        // The supplies it consumes, right-aligned.
        int i = 0;
        for (Consumable.Supply s : supplies(h)) {
            // Supplies fill from the right edge in 18-wide steps: with a width of 160 the first
            // sits at x 142, the second at 124.
            b.addSlot(RecipeIngredientRole.INPUT, getWidth() - 18 * (i + 1), 1)
             .addItemStack(HdfvMachining.stack(s, 1))
             .setStandardSlotBackground();
            i++;
        }
    }

    /** The translated name for a process, with the feature appended unless it is NONE. */
    static Component process(dev.mcmod.hdfv.manufacture.Process p, Feature f) {
        String k = "hdfv.process." + p.name().toLowerCase(java.util.Locale.ROOT);
        // A process P with feature F gives "hdfv.process.p.f", and with NONE just
        // "hdfv.process.p", so the lang file needs both forms.
        return Component.translatable(f == Feature.NONE ? k : k + "." + f.name().toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public void draw(Head h, IRecipeSlotsView slots, GuiGraphics g, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;

        // The member this head belongs to.
        g.drawString(font, Component.translatable("block." + "hdfv" + "." + h.kind),
                1, 21, 0xFF404040, false);

        // The abilities the program produces.
        int y = 32;
        // Lines run from y 32 in steps of 10 while y stays at or under 76: at most five lines (32
        // to 72). Once the limit is hit, each later ability breaks at its first feature.
        for (Head.Ability a : h.abilities()) {
            for (Feature f : a.features()) {
                if (y > getHeight() - 20) break;
                g.drawString(font, Component.translatable("hdfv.jei.machining.grade",
                        process(a.process(), f), a.grade()), 4, y, 0xFF505050, false);
                y += 10;
            }
        }

        // How it cuts: numerically controlled or manual, and whether electric-only.
        Component how = h.station.nc ? Component.translatable("hdfv.jei.machining.nc")
                : Component.translatable("hdfv.jei.machining.manual");
        // The translated component is typed as Component, and append needs a mutable copy.
        if (h.electricOnly) how = how.copy().append(", ").append(Component.translatable("hdfv.jei.machining.electric"));
        g.drawString(font, how, 1, getHeight() - 9, 0xFF808080, false);
    }
}

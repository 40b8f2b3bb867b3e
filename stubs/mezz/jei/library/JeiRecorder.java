// Stand-in for JEI's own side: the registrations and runtime JEI hands a plug-in, recording what it is given.
package mezz.jei.library;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.material.Fluid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class JeiRecorder implements ISubtypeRegistration, IRecipeCategoryRegistration,
        IRecipeCatalystRegistration, IRecipeRegistration, IJeiRuntime, IJeiHelpers, IGuiHelper, IFocusFactory,
        IRecipesGui {

    public final Map<Item, ISubtypeInterpreter<ItemStack>> subtypes = new LinkedHashMap<>();
    public final Map<RecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    public final Map<RecipeType<?>, List<ItemLike>> catalysts = new LinkedHashMap<>();
    public final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final Map<ItemStack, List<Component>> info = new LinkedHashMap<>();
    /** The last focus the recipe view was opened at. */

    /** A drawn item stack. */
    public record ItemDrawable(ItemStack stack) implements IDrawable {}

    /** One laid-out slot with its ingredients (item stacks, or fluids with their amounts). */
    public record Slot(RecipeIngredientRole role, int x, int y, List<Object> ingredients, boolean output) {}

    /** Runs the plug-in through every registration, as JEI does at start, then hands it the runtime. */
    public JeiRecorder load(IModPlugin plugin) {
        plugin.registerItemSubtypes(this);
        plugin.registerCategories(this);
        plugin.registerRecipes(this);
        plugin.registerRecipeCatalysts(this);
        plugin.onRuntimeAvailable(this);
        return this;
    }

    /** Lays one recipe out through its category, returning the slots. */
    @SuppressWarnings("unchecked")
    public <T> List<Slot> layout(RecipeType<T> type, T recipe) {
        List<Slot> slots = new ArrayList<>();
        IRecipeLayoutBuilder builder = (role, x, y) -> {
            List<Object> in = new ArrayList<>();
            slots.add(new Slot(role, x, y, in, false));
            int at = slots.size() - 1;
            return new IRecipeSlotBuilder() {
                public IRecipeSlotBuilder addItemStack(ItemStack stack) { in.add(stack); return this; }
                public IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks) { in.addAll(stacks); return this; }
                public IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount) {
                    in.add(Map.entry(fluid, amount));
                    return this;
                }
                // Draws no background in this stub, unlike JEI, where this call gives the slot its
                // standard slot background.
                public IRecipeSlotBuilder setStandardSlotBackground() { return this; }
                public IRecipeSlotBuilder setOutputSlotBackground() {
                    slots.set(at, new Slot(role, x, y, in, true));
                    return this;
                }
            };
        };
        ((IRecipeCategory<T>) categories.get(type)).setRecipe(builder, recipe, new IFocusGroup() {});
        return slots;
    }

    @Override public void registerSubtypeInterpreter(Item item, ISubtypeInterpreter<ItemStack> interpreter) {
        subtypes.put(item, interpreter);
    }

    @Override public void addRecipeCategories(IRecipeCategory<?>... added) {
        for (var c : added) categories.put(c.getRecipeType(), c);
    }

    @Override public void addRecipeCatalysts(RecipeType<?> type, ItemLike... added) {
        catalysts.computeIfAbsent(type, t -> new ArrayList<>()).addAll(List.of(added));
    }

    @Override public <T> void addRecipes(RecipeType<T> type, List<T> added) {
        recipes.computeIfAbsent(type, t -> new ArrayList<>()).addAll(added);
    }

    @Override public void addIngredientInfo(ItemLike item, Component... descriptions) {
        info.put(new ItemStack(item), List.of(descriptions));
    }

    @Override public void addItemStackInfo(List<ItemStack> stacks, Component... descriptions) {
        for (var s : stacks) info.put(s, List.of(descriptions));
    }

    @Override public IJeiHelpers getJeiHelpers() { return this; }
    @Override public IGuiHelper getGuiHelper() { return this; }
    @Override public IFocusFactory getFocusFactory() { return this; }
    @Override public IRecipesGui getRecipesGui() { return this; }
    /**
     * Only records the stack, unlike JEI's helper, which returns a drawable that renders the item.
     */
    @Override public IDrawable createDrawableItemStack(ItemStack stack) { return new ItemDrawable(stack); }

    @Override public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) {
        return new IFocus<>(role, type, ingredient);
    }

    /**
     * Does nothing in this stub, unlike JEI's recipes GUI, which opens the recipe view at the
     * given focus.
     */
    @Override public void show(IFocus<?> focus) { }
}

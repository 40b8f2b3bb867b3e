/*
 * Builds the tech-tree stage table from the loaded recipes and caches it per RecipeManager
 * instance. compute turns each recipe with a mod output into TechTree.Way entries, one per output,
 * whose needs are sets of alternative ids plus the machine that runs the recipe. Outside
 * ingredients of those recipes join the mined items as available in the world. Recipe ways, fixed
 * ways and component ways then go to TechTree.stages. id gives each alloy's stock and bits their
 * own node ids, so alloys count as separate items.
 */
package dev.mcmod.hdfv.neoforge.material;

import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.recipe.TechTree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/**
 * Tech stages computed from the live {@linkplain RecipeManager}: every recipe becomes
 * ways to make its outputs, which {@link TechTree} turns into stages.
 */
public final class TechStages {

    private TechStages() {
    }

    /** Cached against the last recipe manager seen. */
    private static volatile Map<String, TechTree.Stage> stages = Map.of();
    /**
     * Compared by identity, so a new RecipeManager instance triggers a rebuild even when it holds
     * the same recipes.
     */
    private static volatile RecipeManager from;

    /** The stage table for the given recipes, rebuilt only when they change. */
    public static Map<String, TechTree.Stage> of(RecipeManager manager, HolderLookup.Provider registries) {
        // stages is written before from, so a reader that sees the new manager also sees the table
        // built from it.
        if (manager != from) {
            stages = compute(manager, registries);
            from = manager;
        }
        return stages;
    }

    /**
     * An item's id for the tech tree; stock and bits map to their alloy's ids.
     */
    public static String id(ItemStack stack) {
        // raw is the registry key, such as "minecraft:iron_ingot". Any stack carrying a known
        // alloy component maps to an alloy id instead: the bit id for stock bits and the stock id
        // for everything else.
        String raw = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        Alloy alloy = Stock.alloy(stack);
        if (alloy != null) {
            return stack.is(HdfvMaterials.STOCK_BIT.get()) ? TechTree.bit(alloy) : TechTree.stock(alloy);
        }
        return raw;
    }

    /**
     * The set lists the alternative items one ingredient accepts; LinkedHashSet keeps ingredient
     * order and merges stacks that map to the same id.
     */
    private static Set<String> ids(Ingredient ingredient) {
        Set<String> out = new LinkedHashSet<>();
        for (ItemStack stack : ingredient.getItems()) {
            out.add(id(stack));
        }
        return out;
    }

    /**
     * Turns every recipe with an output from this mod into ways, counts the outside
     * ingredients of those recipes as available in the world, then adds the fixed and
     * component ways.
     */
    static Map<String, TechTree.Stage> compute(RecipeManager manager, HolderLookup.Provider registries) {
        List<TechTree.Way> ways = new ArrayList<>();
        // Starts with TechTree.MINED and gains every non-mod ingredient of the recipes kept below.
        Set<String> world = new HashSet<>(TechTree.MINED);
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            Recipe<?> recipe = holder.value();
            List<String> outputs = new ArrayList<>();
            ItemStack result;
            // A recipe whose result lookup throws, or whose result is empty as in custom recipes,
            // is skipped without stopping the whole table.
            try {
                result = recipe.getResultItem(registries);
            } catch (RuntimeException e) {
                continue;
            }
            if (result.isEmpty()) {
                continue;
            }
            outputs.add(id(result));
            List<Set<String>> needs = new ArrayList<>();
            String where = "crafting";
            // Mod recipe types add their machine as a one-id need and set where; electric recipes
            // also need "hdfv:power", and their byproducts become extra outputs.
            switch (recipe) {
                case AlloyingRecipe alloying -> {
                    for (SizedIngredient ingredient : alloying.ingredients()) {
                        needs.add(ids(ingredient.ingredient()));
                    }
                    if (!alloying.byproduct().isEmpty()) {
                        outputs.add(id(alloying.byproduct()));
                    }
                    needs.add(Set.of("hdfv:alloy_furnace"));
                    where = "alloying";
                }
                case AssemblingRecipe assembling -> {
                    for (SizedIngredient ingredient : assembling.ingredients()) {
                        needs.add(ids(ingredient.ingredient()));
                    }
                    needs.add(Set.of("hdfv:assembly_bench"));
                    where = "assembling";
                }
                case ElectricRecipe electric -> {
                    for (SizedIngredient ingredient : electric.ingredients()) {
                        needs.add(ids(ingredient.ingredient()));
                    }
                    for (ItemStack byproduct : electric.byproducts()) {
                        outputs.add(id(byproduct));
                    }
                    boolean arc = electric.machine() == ElectricRecipe.Machine.ARC_FURNACE;
                    needs.add(Set.of(arc ? "hdfv:arc_furnace" : "hdfv:electrolysis_cell"));
                    needs.add(Set.of("hdfv:power"));
                    where = arc ? "electric_furnace" : "electrolysis";
                }
                // Other recipes keep only non-empty ingredients, so blank cells of a shaped grid
                // add no needs; where stays "crafting" unless the recipe is a cooking recipe.
                default -> {
                    for (Ingredient ingredient : recipe.getIngredients()) {
                        if (!ingredient.isEmpty()) {
                            needs.add(ids(ingredient));
                        }
                    }
                    if (recipe instanceof AbstractCookingRecipe) {
                        where = "smelting";
                    }
                }
            }
            // Recipes with no output from this mod are dropped whole, so their ingredients never
            // reach world.
            if (outputs.stream().noneMatch(output -> output.startsWith("hdfv:"))) {
                continue;
            }
            for (Set<String> ingredient : needs) {
                for (String each : ingredient) {
                    // Ids beginning "hdfv:" or "powered:" are never taken as world items. A recipe
                    // needing minecraft:iron_ingot and hdfv:alloy_furnace adds only
                    // minecraft:iron_ingot.
                    if (!each.startsWith("hdfv:") && !each.startsWith("powered:")) {
                        world.add(each);
                    }
                }
            }
            for (String output : outputs) {
                // Each output, byproducts included, becomes its own way sharing the same needs
                // list and where.
                ways.add(new TechTree.Way(output, where, needs, 0));
            }
        }
        // Fixed and component ways are appended after every recipe way, and world is handed to
        // stages along with them.
        ways.addAll(TechTree.fixed());
        ways.addAll(TechTree.components());
        return TechTree.stages(ways, world);
    }
}

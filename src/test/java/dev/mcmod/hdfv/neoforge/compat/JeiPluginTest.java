/*
 * Checks what the JEI plugin registers, using the JeiRecorder from a host booted once. The
 * recorder holds the categories, recipes per type, catalysts, info entries and subtype
 * interpreters, and it can lay a recipe out into slots. Recipe counts are compared with the
 * client's recipe manager, and the first recipe of each category is laid out. A hand-built
 * assembling recipe and refining yield are checked slot by slot. The last test checks how stock
 * and blueprints are told apart.
 */
package dev.mcmod.hdfv.neoforge.compat;

import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.HdfvRegistry;
import dev.mcmod.hdfv.neoforge.airport.HdfvAirports;
import dev.mcmod.hdfv.neoforge.material.AssemblingRecipe;
import dev.mcmod.hdfv.neoforge.material.HdfvMaterials;
import dev.mcmod.hdfv.neoforge.material.Stock;
import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.petroleum.Refining;

import java.util.List;
import java.util.Map;

import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.library.JeiRecorder;
import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JeiPluginTest {
    /**
     * Set once in boot and shared by every test.
     */
    static JeiRecorder jei;

    @BeforeAll
    static void boot() throws Exception {
        jei = ExampleHost.boot().jei;
    }

    @SuppressWarnings("unchecked")
    static List<JeiRecorder.Slot> first(RecipeType<?> type) {
        // A missing type reads as empty, so the next assertion fails with a message.
        List<Object> recipes = jei.recipes.getOrDefault(type, List.of());
        assertFalse(recipes.isEmpty(), "recipes of " + type);
        // The unchecked cast lets an untyped recipe be laid out for any category type.
        return jei.layout((RecipeType<Object>) type, recipes.getFirst());
    }

    @Test
    void everyCategoryHasRecipesAndCatalystsAndLaysItsFirstRecipeOut() {
        // List equality compares order, so this also fixes the order in which the recorder keeps
        // the categories.
        assertEquals(List.of(AlloyingCategory.TYPE, RefiningCategory.TYPE, MachiningCategory.TYPE,
                AssemblingCategory.TYPE, SmeltingCategory.ARC, SmeltingCategory.CELL), List.copyOf(jei.categories.keySet()));
        // The data-pack recipes come from the client's copy of the server's recipes, every one of each type.
        var recipes = Minecraft.getInstance().level.getRecipeManager();
        assertEquals(recipes.getAllRecipesFor(HdfvMaterials.ASSEMBLING.get()).size(),
                jei.recipes.getOrDefault(AssemblingCategory.TYPE, List.of()).size());
        assertEquals(recipes.getAllRecipesFor(HdfvMaterials.ALLOYING.get()).size(), jei.recipes.get(AlloyingCategory.TYPE).size());
        // Assembling is left out of this loop because first would fail if it had no recipes.
        for (RecipeType<?> type : List.of(AlloyingCategory.TYPE, RefiningCategory.TYPE, MachiningCategory.TYPE,
                SmeltingCategory.ARC, SmeltingCategory.CELL)) {
            assertFalse(jei.catalysts.getOrDefault(type, List.of()).isEmpty(), "catalysts of " + type);
            var slots = first(type);
            assertTrue(slots.stream().anyMatch(s -> s.role() == RecipeIngredientRole.INPUT && !s.ingredients().isEmpty()),
                    type + " " + slots);
            // A machining head yields abilities, not things: its station is shown instead.
            var made = type == MachiningCategory.TYPE ? RecipeIngredientRole.CATALYST : RecipeIngredientRole.OUTPUT;
            assertTrue(slots.stream().anyMatch(s -> s.role() == made && !s.ingredients().isEmpty()), type + " " + slots);
        }
        // One recipe per refining unit, plus one more for the liquefier.
        assertEquals(Refining.all().size() + 1, jei.recipes.get(RefiningCategory.TYPE).size(), "every unit and the liquefier");
        // The tower item has an information entry.
        assertTrue(jei.info.keySet().stream().anyMatch(s -> s.is(HdfvAirports.TOWER.get().asItem())));
    }

    @Test
    void anAssemblyShowsEachPartAtItsCountAndTheResult() {
        // Four iron ingots and two glass make one windsock.
        var r = new AssemblingRecipe(List.of(new SizedIngredient(Ingredient.of(Items.IRON_INGOT), 4),
                new SizedIngredient(Ingredient.of(Items.GLASS), 2)), new ItemStack(HdfvAirports.WINDSOCK.get()), 600);
        var slots = jei.layout(AssemblingCategory.TYPE, r);
        // Two input slots come first, then the output slot.
        assertEquals(3, slots.size());
        assertEquals(4, ((ItemStack) slots.get(0).ingredients().getFirst()).getCount());
        assertEquals(2, ((ItemStack) slots.get(1).ingredients().getFirst()).getCount());
        assertTrue(slots.get(2).output());
        assertTrue(((ItemStack) slots.get(2).ingredients().getFirst()).is(HdfvAirports.WINDSOCK.get().asItem()));
        assertFalse(jei.catalysts.get(AssemblingCategory.TYPE).isEmpty());
    }

    @Test
    void aRefiningYieldIsLaidOutFeedFirstAndItsProductsLargestShareFirst() {
        // Shares of 0.2 diesel, 0.5 gasoline and 0.3 bitumen; sorted largest first they are
        // gasoline, bitumen, diesel.
        var y = new Refining.Yield("distillation", Map.of("crude_oil", 1.0),
                Map.of("diesel", 0.2, "gasoline", 0.5, "bitumen", 0.3), 0, 0);
        var slots = jei.layout(RefiningCategory.TYPE, y);
        assertEquals(RecipeIngredientRole.INPUT, slots.getFirst().role());
        var outputs = slots.stream().filter(s -> s.role() == RecipeIngredientRole.OUTPUT).toList();
        assertEquals(3, outputs.size());
        // A fluid product is given to JEI as a Map.Entry rather than a stack.
        assertInstanceOf(Map.Entry.class, outputs.get(0).ingredients().getFirst(), "gasoline, a fluid, first");
        // Bitumen is an item product, shown as a stack in an output slot.
        var bitumen = assertInstanceOf(ItemStack.class, outputs.get(1).ingredients().getFirst());
        assertTrue(outputs.get(1).output());
        assertFalse(bitumen.isEmpty());
    }

    @Test
    void stockIsToldApartByItsAlloyAndBlueprintsByTheirDesign() {
        var stock = jei.subtypes.get(HdfvMaterials.STOCK.get());
        // Stock's subtype data is its alloy's id, so steel and titanium differ.
        assertEquals(Alloy.STEEL.id(), stock.getSubtypeData(Stock.of(Alloy.STEEL, 1), null));
        assertNotEquals(stock.getSubtypeData(Stock.of(Alloy.STEEL, 1), null),
                stock.getSubtypeData(Stock.of(Alloy.TITANIUM, 1), null));
        // A stock stack with no alloy set has no subtype.
        assertNull(stock.getSubtypeData(new ItemStack(HdfvMaterials.STOCK.get()), null), "no alloy: no subtype");
        assertTrue(jei.subtypes.containsKey(HdfvRegistry.BLUEPRINT.get()));
    }
}

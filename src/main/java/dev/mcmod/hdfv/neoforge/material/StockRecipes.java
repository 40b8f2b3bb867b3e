/*
 * Defines the crafting recipe that turns one stock into ten bits of the same alloy. Both matches
 * and assemble ask only for the grid's alloy, so they always agree on which grids count.
 */
package dev.mcmod.hdfv.neoforge.material;

import dev.mcmod.hdfv.manufacture.Alloy;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Custom crafting recipes for stock.
 */
public final class StockRecipes {

    private StockRecipes() {
    }

    /**
     * One stock becomes ten bits of the same alloy.
     */
    public static final class Split extends CustomRecipe {

        public Split(CraftingBookCategory category) {
            super(category);
        }

        @Override
        public boolean matches(CraftingInput input, Level level) {
            // Matches only when only finds exactly one stock with a readable alloy.
            return only(input) != null;
        }

        @Override
        public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
            Alloy alloy = only(input);
            // EMPTY is a guard for an input that does not match; a matching grid gives 10 bits.
            return alloy == null ? ItemStack.EMPTY : Stock.bits(alloy, 10);
        }

        @Override
        public boolean canCraftInDimensions(int width, int height) {
            // Any grid with at least one slot fits, since a single stock is the whole input.
            return width * height >= 1;
        }

        @Override
        public RecipeSerializer<?> getSerializer() {
            // Ties this recipe to the stock_split serializer registered in HdfvMaterials.
            return HdfvMaterials.STOCK_SPLIT.get();
        }
    }

    /** The one alloy in the grid when it holds exactly one stock, else null. */
    static Alloy only(CraftingInput input) {
        // Any non-stock item returns null at once, and total counts occupied slots rather than
        // items. One steel stock among empty slots gives STEEL; two stocks give null; a single
        // stock with a missing or unknown alloy also gives null, through Stock.alloy.
        Alloy found = null;
        int total = 0;
        for (int slot = 0; slot < input.size(); slot++) {
            ItemStack stack = input.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            if (!stack.is(HdfvMaterials.STOCK.get())) {
                return null;
            }
            found = Stock.alloy(stack);
            total++;
        }
        return total == 1 ? found : null;
    }
}

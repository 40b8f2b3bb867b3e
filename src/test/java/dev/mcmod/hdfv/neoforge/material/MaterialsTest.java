/*
 * Tests the alloy furnace and stock materials in a booted example world, all against one shared
 * host. A helper places a furnace and opens its screen, and shiftIn feeds it through that screen.
 * The tests check that charcoal burns 9 copper and 1 tin into 10 bronze stock over 400 ticks, with
 * the client's screen, block state and particles following the server. They also check that
 * progress stops without fuel and falls back when the charge is broken, which faces a hopper may
 * feed or drain, the crafting split of one stock into ten bits, and the tier line the tooltip
 * event adds.
 */
package dev.mcmod.hdfv.neoforge.material;

import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.neoforge.PlayerHands;
import dev.mcmod.hdfv.neoforge.client.ExhaustParticle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MaterialsTest {

    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
    }

    static ItemStack item(String id, int n) {
        // Looks up the material item registered under this id.
        return new ItemStack(HdfvMaterials.MATERIAL_ITEMS.get(id).get(), n);
    }

    /** Places an alloy furnace at {@code pos} (a right-click on that air) and opens it by a right-click. */
    static AlloyFurnaceMenu furnace(BlockPos pos) {
        var p = host.player;
        // Clearing first leaves hotbar slot 0 free for shiftIn and the slot the result later lands
        // in empty.
        p.getInventory().clearContent();
        p.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 2.5);
        // The first click, with the furnace item, places it; the second, empty-handed, opens the
        // screen.
        for (var held : List.of(new ItemStack(HdfvMaterials.ALLOY_FURNACE_ITEM.get()), ItemStack.EMPTY)) {
            p.setItemInHand(InteractionHand.MAIN_HAND, held);
            p.gameMode.useItemOn(p, host.level, held, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        }
        return assertInstanceOf(AlloyFurnaceMenu.class, p.containerMenu);
    }

    /** Each stack given to the player's first hotbar slot and shift-clicked in on the furnace's screen. */
    static void shiftIn(ItemStack... stacks) {
        for (ItemStack s : stacks) {
            host.player.getInventory().setItem(0, s);
            // Skips the furnace's SLOTS and the 27 main-inventory slots to reach the first hotbar
            // slot, where the stack was just set.
            PlayerHands.click(host, AlloyFurnaceBlockEntity.SLOTS + 27, ClickType.QUICK_MOVE);
        }
    }

    @Test
    void theAlloyFurnaceBurnsFuelToMakeBronzeStockFromCopperAndTin() {
        var pos = new BlockPos(0, -61, 0);
        var menu = furnace(pos);
        shiftIn(new ItemStack(Items.COPPER_INGOT, 9), item("tin_ingot", 1), new ItemStack(Items.CHARCOAL, 2));
        // Both charcoal sit in the fuel slot before anything burns.
        assertEquals(2, menu.getSlot(AlloyFurnaceBlockEntity.FUEL).getItem().getCount());
        host.tick();
        assertTrue(host.level.getBlockState(pos).getValue(AlloyFurnaceBlock.LIT));
        // One charcoal is worth 1600 ticks of fire, and one batch takes 400 ticks.
        assertEquals(1600, menu.burnMax());
        assertEquals(400, menu.total());
        // Adds 99 ticks to the first, so 100 have passed.
        for (int t = 1; t < 100; t++) host.tick();
        // the screen shows what the server's furnace does
        var shown = assertInstanceOf(AlloyFurnaceMenu.class, host.client.player.containerMenu);
        // 1501 is 1600 less one for each of the 99 ticks after the one that lit the fire, while
        // progress stands at 100 of 400.
        assertEquals(List.of(1501, 1600, 100, 400), List.of(shown.burn(), shown.burnMax(), shown.progress(), shown.total()));
        assertEquals(List.of(menu.burn(), menu.progress()), List.of(shown.burn(), shown.progress()));
        // The 9 copper are still in slot 0 mid-batch; the charge is used only when the batch
        // finishes.
        assertEquals(9, shown.getSlot(0).getItem().getCount());
        assertTrue(host.client.particleEngine.particles().stream().anyMatch(p -> p instanceof ExhaustParticle),
                "the lit furnace smokes on the client");
        // Ticks 100 to 399 finish the 400-tick batch.
        for (int t = 100; t < 400; t++) host.tick();
        var bronze = menu.getSlot(AlloyFurnaceBlockEntity.RESULT).getItem();
        assertEquals(Alloy.BRONZE, Stock.alloy(bronze));
        assertEquals(10, bronze.getCount());
        // The 10 stock weigh 100 kg between them, 10 kg each.
        assertEquals(100, Stock.kg(bronze), 1e-9);
        assertTrue(menu.getSlot(0).getItem().isEmpty() && menu.getSlot(1).getItem().isEmpty());
        // A 400-tick batch uses less than one 1600-tick charcoal, so the second is untouched.
        assertEquals(1, menu.getSlot(AlloyFurnaceBlockEntity.FUEL).getItem().getCount());   // one item burnt
        PlayerHands.click(host, AlloyFurnaceBlockEntity.RESULT, ClickType.QUICK_MOVE);
        // Quick-moving the result out puts all 10 in inventory slot 8.
        assertEquals(10, host.player.getInventory().getItem(8).getCount());
    }

    @Test
    void withoutFuelNothingCooksAndProgressFallsBackWhenTheChargeIsBroken() {
        var pos = new BlockPos(0, -61, 6);
        var menu = furnace(pos);
        shiftIn(new ItemStack(Items.COPPER_INGOT, 9), item("tin_ingot", 1));
        host.tick();
        // With no fuel, the copper and tin sit there and progress stays at 0.
        assertEquals(0, menu.progress());
        assertFalse(host.level.getBlockState(pos).getValue(AlloyFurnaceBlock.LIT));

        shiftIn(new ItemStack(Items.CHARCOAL));
        for (int t = 0; t < 10; t++) host.tick();
        // Progress gains one for each tick of fire.
        assertEquals(10, menu.progress());
        PlayerHands.click(host, 1, ClickType.QUICK_MOVE);                  // the tin taken out
        host.tick();
        // Breaking the charge costs 2 of progress in a single tick, from 10 to 8.
        assertEquals(8, menu.progress());
        assertTrue(menu.burn() > 0);                                         // the fire goes on, idle
    }

    @Test
    void aHopperFeedsFuelFromTheSideInputsFromAboveNothingFromBelowAndTakesOnlyTheResults() {
        var pos = new BlockPos(0, -61, 12);
        furnace(pos);
        var side = host.level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.EAST);
        var top = host.level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        var below = host.level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.DOWN);
        var coal = new ItemStack(Items.COAL, 4);
        assertEquals(4, side.insertItem(0, coal, false).getCount());          // fuel is not an input from the side
        assertTrue(side.insertItem(AlloyFurnaceBlockEntity.FUEL, coal, false).isEmpty());
        assertTrue(top.insertItem(0, coal, false).isEmpty());                // from above it is
        // Fuel offered from above is refused; the true flag only simulates the insert, so nothing
        // moves either way.
        assertEquals(4, top.insertItem(AlloyFurnaceBlockEntity.FUEL, coal, true).getCount());
        // Nothing goes in from below: the tin comes back whole.
        assertEquals(1, below.insertItem(2, item("tin_ingot", 1), false).getCount());
        // The coal put in from above cannot be pulled back out from the side.
        assertTrue(side.extractItem(0, 4, false).isEmpty());
        // The result slot takes nothing in from the side.
        assertTrue(side.insertItem(AlloyFurnaceBlockEntity.RESULT, item("tin_ingot", 1), false).getCount() == 1);
    }

    @Test
    void oneStockSplitsIntoTenBitsOfItsAlloyInTheCraftingGridAndNothingElseDoes() {
        var recipes = host.level.getRecipeManager();
        // A 3 by 3 grid of empty stacks, into which a single stock goes at the centre, index 4.
        List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        grid.set(4, Stock.of(Alloy.STAINLESS_STEEL, 1));
        var split = recipes.getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(3, 3, grid), host.level).orElseThrow();
        var bits = split.value().assemble(CraftingInput.of(3, 3, grid), host.level.registryAccess());
        assertTrue(bits.is(HdfvMaterials.STOCK_BIT.get()));
        assertEquals(Alloy.STAINLESS_STEEL, Stock.alloy(bits));
        assertEquals(10, bits.getCount());
        // The ten bits weigh the same as the stock they came from.
        assertEquals(Stock.kg(grid.get(4)), Stock.kg(bits), 1e-9);

        grid.set(0, Stock.of(Alloy.STEEL, 1));                               // two stocks
        assertTrue(recipes.getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(3, 3, grid), host.level).isEmpty());
        grid.set(0, Stock.bits(Alloy.STEEL, 1));                             // a stock and a bit
        assertTrue(recipes.getRecipeFor(RecipeType.CRAFTING, CraftingInput.of(3, 3, grid), host.level).isEmpty());
    }

    static List<Component> tooltip(ItemStack stack) {
        // Posts a tooltip event with an empty line list on the NeoForge bus and returns the lines
        // its listeners added.
        return NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, new ArrayList<>())).getToolTip();
    }

    @Test
    void theTooltipStagesAMinedOreInTheWorldAndLeavesUnreachableMetalUnstaged() {
        var mined = tooltip(item("bauxite", 1));
        // Tier 0, found in the world: the only line expected for an ore that is mined.
        var world = Component.translatable("hdfv.tier", 0, Component.translatable("hdfv.tier.where.world"));
        assertEquals(List.of(world.getString()), mined.stream().map(Component::getString).toList());
        // the cell and its power are made by nothing in these recipes, so neither is aluminium
        assertTrue(tooltip(item("aluminium_ingot", 1)).isEmpty());
        assertTrue(tooltip(new ItemStack(Items.IRON_INGOT)).isEmpty());       // not the mod's
    }
}

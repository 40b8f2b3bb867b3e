/*
 * Tests the smelter blocks, the arc furnace and the electrolysis cell, through a real player on
 * one shared host. The player places blocks with useItemOn, opens the smelter's menu, shift-clicks
 * stacks in from hotbar slot 0 and ticks until a result appears. State, batch energy, draw and
 * progress are read through the menu, and the lit flag from the block state. Each test builds at
 * its own z on layer y = -61, with or without a creative power source on the smelter's west side.
 */
package dev.mcmod.hdfv.neoforge.smelting;

import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.neoforge.PlayerHands;
import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.neoforge.material.HdfvMaterials;
import dev.mcmod.hdfv.neoforge.material.Stock;
import dev.mcmod.hdfv.neoforge.power.HdfvPower;
import dev.mcmod.hdfv.neoforge.power.PowerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SmeltingTest {

    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
    }

    /** Right-clicks the block at {@code pos} holding {@code held}: a block item takes its place if it is air. */
    static void use(BlockPos pos, ItemStack held, Direction face) {
        // The player stands one block above and 2.5 blocks south of the target block's corner and
        // clicks at the block's centre on the given face.
        var p = host.player;
        p.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 2.5);
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        p.gameMode.useItemOn(p, host.level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
    }

    static void place(BlockPos pos, ItemLike block) {
        use(pos, new ItemStack(block), Direction.UP);
    }

    /** Places a smelter with a creative power source beside it (or none) and opens its menu, hands empty. */
    static SmelterMenu smelter(BlockPos pos, ItemLike block, boolean powered) {
        // Clearing the inventory empties the hand for the menu click and frees hotbar slot 0 for
        // shiftIn.
        host.player.getInventory().clearContent();
        if (powered) place(pos.offset(-1, 0, 0), HdfvPower.POWER.get(PowerBlock.Kind.CREATIVE_POWER).get());
        place(pos, block);
        // An empty-handed click on the north face opens the menu. assertInstanceOf both checks the
        // open menu and returns it already cast.
        use(pos, ItemStack.EMPTY, Direction.NORTH);
        return assertInstanceOf(SmelterMenu.class, host.player.containerMenu);
    }

    /** Shift-clicks each stack from the hotbar into the menu, on its screen. */
    static void shiftIn(SmelterMenu menu, ItemStack... stacks) {
        for (ItemStack s : stacks) {
            host.player.getInventory().setItem(0, s);
            // SLOTS + 27 skips the smelter's slots and the 27 main inventory slots to reach hotbar
            // slot 0.
            PlayerHands.click(host, SmelterBlockEntity.SLOTS + 27, ClickType.QUICK_MOVE);
        }
    }

    /**
     * Returns the 1-based tick on which the slot first holds an item. fail is generic, so its call
     * also serves as the int return.
     */
    static int tickUntil(SmelterMenu menu, int slot, int most) {
        for (int t = 1; t <= most; t++) {
            host.tick();
            if (!menu.getSlot(slot).getItem().isEmpty()) return t;
        }
        return fail("nothing in slot " + slot + " after " + most + " ticks, state " + menu.state());
    }

    @Test
    void theArcFurnaceMeltsIronAndCokeIntoSteelStockOnNetworkPower() {
        var pos = new BlockPos(0, -61, 0);
        var menu = smelter(pos, HdfvSmelting.ARC_FURNACE_ITEM.get(), true);
        shiftIn(menu, new ItemStack(Items.IRON_INGOT, 8), new ItemStack(HdfvMaterials.MATERIAL_ITEMS.get("coke").get()));
        // Two ticks pass before the batch is checked as working. The timing check below adds them
        // back.
        host.tick();
        host.tick();
        assertEquals(SmelterBlockEntity.State.WORKING, menu.state());
        assertTrue(host.level.getBlockState(pos).getValue(SmelterBlock.LIT));
        // The batch needs about 38.6 kWh, and the menu reports a draw of 1000.
        assertEquals(38.6, menu.batchKwh(), 0.05);
        assertEquals(1000, menu.drawn());
        assertTrue(menu.progress() > 0);

        int ticks = tickUntil(menu, SmelterBlockEntity.RESULT, 1000);
        // At 100 kW, each tick is 3.6 s of work, which is 100 kW × 3.6 s = 0.1 kWh. So 38.617 kWh
        // takes about 386 ticks, counting the two already ticked, within three.
        assertEquals(38.617 / 0.1, ticks + 2, 3);                           // 100 kW, 3.6 s of work a tick
        PlayerHands.click(host, SmelterBlockEntity.RESULT, ClickType.QUICK_MOVE);
        // Quick-moving the result puts the steel in player inventory index 8, where its alloy and
        // count of eight are checked.
        var steel = host.player.getInventory().getItem(8);
        assertEquals(Alloy.STEEL, Stock.alloy(steel));
        assertEquals(8, steel.getCount());
        // The whole batch is consumed, leaving every input slot empty.
        for (int i = 0; i < SmelterBlockEntity.INPUTS; i++) assertTrue(menu.getSlot(i).getItem().isEmpty());
        host.tick();
        assertEquals(SmelterBlockEntity.State.NO_RECIPE, menu.state());
        assertFalse(host.level.getBlockState(pos).getValue(SmelterBlock.LIT));
    }

    @Test
    void theElectrolysisCellReducesBauxiteButRunsNoArcFurnaceRecipe() {
        var pos = new BlockPos(0, -61, 6);
        var menu = smelter(pos, HdfvSmelting.ELECTROLYSIS_CELL_ITEM.get(), true);
        shiftIn(menu, new ItemStack(Items.IRON_INGOT, 8), new ItemStack(HdfvMaterials.MATERIAL_ITEMS.get("coke").get()));
        host.tick();
        assertEquals(SmelterBlockEntity.State.NO_RECIPE, menu.state());
        // Quick-moving slots 0 and 1 takes the iron and coke back out before the bauxite goes in.
        for (int i = 0; i < 2; i++) PlayerHands.click(host, i, ClickType.QUICK_MOVE);

        shiftIn(menu, new ItemStack(HdfvMaterials.MATERIAL_ITEMS.get("bauxite").get(), 5));
        tickUntil(menu, SmelterBlockEntity.RESULT, 2400);
        assertEquals(HdfvMaterials.MATERIAL_ITEMS.get("aluminium_ingot").get(), menu.getSlot(SmelterBlockEntity.RESULT).getItem().getItem());
        // One of the five bauxite remains, so the batch used four.
        assertEquals(1, menu.getSlot(0).getItem().getCount());
    }

    @Test
    void withoutPowerOrRoomForTheResultTheBatchWaitsAndAStrayInputMatchesNothing() {
        var pos = new BlockPos(0, -61, 12);
        var menu = smelter(pos, HdfvSmelting.ARC_FURNACE_ITEM.get(), false);
        shiftIn(menu, new ItemStack(Items.IRON_INGOT, 8), new ItemStack(HdfvMaterials.MATERIAL_ITEMS.get("coke").get()));
        host.tick();
        assertEquals(SmelterBlockEntity.State.NO_POWER, menu.state());
        assertEquals(0, menu.progress());

        var be = (SmelterBlockEntity) host.level.getBlockEntity(pos);
        // Coal is placed directly in the result slot. The steel cannot stack onto it, so once
        // power arrives the batch waits on output.
        be.items().setItem(SmelterBlockEntity.RESULT, new ItemStack(Items.COAL));
        place(pos.offset(-1, 0, 0), HdfvPower.POWER.get(PowerBlock.Kind.CREATIVE_POWER).get());
        host.tick();
        assertEquals(SmelterBlockEntity.State.OUTPUT_FULL, menu.state());

        // Coal alone in the inputs matches no recipe.
        shiftIn(menu, new ItemStack(Items.COAL));
        host.tick();
        assertEquals(SmelterBlockEntity.State.NO_RECIPE, menu.state());
    }
}

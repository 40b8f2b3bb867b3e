/*
 * Tests the air separation unit in a booted example world, placing and working it through one
 * right-click helper. Empty cylinders go in and are filled with oxygen on power from a creative
 * power block beside the unit, and an empty-handed use hands a full cylinder back. The unit
 * reports states for no cylinder, no power and a full output slot, and a sneaking use switches the
 * gas. The class shares one booted host, and each test stands at its own position at y -61.
 */
package dev.mcmod.hdfv.neoforge.machining;

import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.manufacture.Consumable;
import dev.mcmod.hdfv.manufacture.GasSupply;
import dev.mcmod.hdfv.neoforge.power.HdfvPower;
import dev.mcmod.hdfv.neoforge.power.PowerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MachiningTest {

    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
    }

    /** Right-clicks the block at {@code pos} (or the air there, to place a block item) holding {@code held}. */
    static ItemStack use(BlockPos pos, ItemStack held) {
        var p = host.player;
        // Stands the player one block above the block and 2.5 blocks south of its centre.
        p.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 2.5);
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The hit is on the block's top face at its centre.
        p.gameMode.useItemOn(p, host.level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // The same stack object is returned, so callers read what the use left of it: 0 when all
        // was taken.
        return held;
    }

    static AirSeparatorBlockEntity separator(BlockPos pos, boolean powered) {
        host.player.getInventory().clearContent();
        // Power goes one block west before the unit is placed beside it.
        if (powered) use(pos.offset(-1, 0, 0), new ItemStack(HdfvPower.POWER.get(PowerBlock.Kind.CREATIVE_POWER).get()));
        use(pos, new ItemStack(HdfvMachining.AIR_SEPARATOR.get()));
        return (AirSeparatorBlockEntity) host.level.getBlockEntity(pos);
    }

    static ItemStack empties(int n) {
        return new ItemStack(HdfvMachining.EMPTY_CYLINDER.get(), n);
    }

    @Test
    void theAirSeparationUnitFillsAnEmptyCylinderWithOxygenOnNetworkPower() {
        var pos = new BlockPos(0, -61, 0);
        var asu = separator(pos, true);
        assertEquals(0, use(pos, empties(2)).getCount());                      // both cylinders go in
        var o2 = GasSupply.Product.OXYGEN;
        // The number of ticks to fill one cylinder is kg per hour over 3600 (kg per second), times
        // 3.6 s a tick, rounded up; a 10 kg cylinder at 3600 kg/h gets 3.6 kg a tick and takes
        // ceil(2.78) = 3 ticks.
        int expected = (int) Math.ceil(o2.cylinderKg() / (o2.kgPerHour() / 3600 * 3.6));  // 3.6 s of work a tick
        int t = 0;
        // Capped at twice the expected count so that a unit which never fills still ends the loop.
        while (asu.items().getItem(AirSeparatorBlockEntity.FULLS).isEmpty() && t < 2 * expected) {
            host.tick();
            t++;
            assertEquals(AirSeparatorBlockEntity.State.RUNNING, asu.state());
        }
        assertEquals(expected, t);
        // One of the two cylinders still waits its turn.
        assertEquals(1, asu.items().getItem(AirSeparatorBlockEntity.EMPTIES).getCount());
        use(pos, ItemStack.EMPTY);                                             // the full one is picked up
        // The inventory was cleared in separator, so the picked-up cylinder lands in slot 0.
        var full = host.player.getInventory().getItem(0);
        assertEquals(Consumable.Supply.OXYGEN, HdfvMachining.supplyOf(full));
        assertTrue(asu.items().getItem(AirSeparatorBlockEntity.FULLS).isEmpty());
        assertFalse(host.player.messages().isEmpty());
        host.tick();
        assertEquals(0, asu.items().getItem(AirSeparatorBlockEntity.EMPTIES).getCount());  // the next one is filling
        assertEquals(AirSeparatorBlockEntity.State.RUNNING, asu.state());
        host.player.gameMode.destroyBlock(pos);                                // it drops with the unit
        assertEquals(1, host.level.getEntitiesOfClass(ItemEntity.class, new AABB(pos)).size());
    }

    @Test
    void itTakesOnlyEmptyCylindersWaitsForPowerStopsWhenFullAndSneakingSwitchesTheGas() {
        var pos = new BlockPos(0, -61, 6);
        var asu = separator(pos, false);
        host.tick();
        assertEquals(AirSeparatorBlockEntity.State.NO_CYLINDER, asu.state());
        // Iron ingots are refused: all 3 stay in the hand.
        assertEquals(3, use(pos, new ItemStack(Items.IRON_INGOT, 3)).getCount());
        assertEquals(0, use(pos, empties(3)).getCount());
        host.tick();
        assertEquals(AirSeparatorBlockEntity.State.NO_POWER, asu.state());
        assertEquals(3, asu.items().getItem(AirSeparatorBlockEntity.EMPTIES).getCount());

        use(pos.offset(-1, 0, 0), new ItemStack(HdfvPower.POWER.get(PowerBlock.Kind.CREATIVE_POWER).get()));
        for (int t = 0; t < 5; t++) host.tick();
        // A few powered ticks put some gas into the cylinder being filled.
        assertTrue(asu.filledKg() > 0);
        host.player.setShiftKeyDown(true);
        use(pos, ItemStack.EMPTY);
        host.player.setShiftKeyDown(false);
        assertEquals(GasSupply.Product.NITROGEN, asu.product());
        assertEquals(0, asu.filledKg());
        assertEquals(3, asu.items().getItem(AirSeparatorBlockEntity.EMPTIES).getCount(), "the cylinder being filled came back");

        // Filling the output slot directly leaves nowhere for a new cylinder to go.
        asu.items().setItem(AirSeparatorBlockEntity.FULLS, HdfvMachining.stack(Consumable.Supply.OXYGEN, 1));
        host.tick();
        assertEquals(AirSeparatorBlockEntity.State.FULL, asu.state());
        assertEquals(0, asu.filledKg());
    }
}

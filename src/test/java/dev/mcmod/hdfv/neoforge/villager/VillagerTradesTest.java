/*
 * Checks the two villager professions the mod registers: their job site predicates, their trade
 * listings at every level, an unemployed villager claiming a welding station, and a purchase
 * through the merchant menu that moves the emeralds and the item. A second test shows the tower
 * controller's level-5 map offer appears only after an airport plan is stored in the level's
 * airfield data and the level load event is replayed. offers() builds a level's offers straight
 * from the VillagerTrades table with a fixed seed, so calls repeat. villager() makes a level-5
 * villager that joins the level only if a test adds it.
 */
package dev.mcmod.hdfv.neoforge.villager;

import dev.mcmod.aerocore.neoforge.probe.WorldAir;
import dev.mcmod.hdfv.airport.AirportPlanner;
import dev.mcmod.hdfv.example.ExampleHost;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.neoforge.PlayerHands;
import dev.mcmod.hdfv.neoforge.airport.AirfieldData;
import dev.mcmod.hdfv.neoforge.airport.HdfvAirports;
import dev.mcmod.hdfv.neoforge.machine.HdfvMachines;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class VillagerTradesTest {
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.boot();
    }

    static Villager villager(VillagerProfession job, double x) {
        // Created but not added to the level; only the tests that need it in the world call
        // addFreshEntity.
        Villager v = EntityType.VILLAGER.create(host.level);
        v.setVillagerData(v.getVillagerData().setProfession(job).setLevel(5));
        v.moveTo(x, 0, 0, 0, 0);
        return v;
    }

    /** The offers a villager of this job would make at one level; the listings that have none give null. */
    static List<MerchantOffer> offers(Villager v, int level) {
        List<MerchantOffer> out = new ArrayList<>();
        for (var l : VillagerTrades.TRADES.get(v.getVillagerData().getProfession()).get(level))
            out.add(l.getOffer(v, RandomSource.create(7)));
        return out;
    }

    @Test
    void theProfessionsTakeTheirOwnJobSitesAndTradeAtEveryLevel() {
        var tower = HdfvVillagers.TOWER_CONTROLLER.get();
        var welder = HdfvVillagers.WELDER.get();
        // The tower profession must hold its own site and must not take the welder's, while the
        // welder takes the welding site.
        assertTrue(tower.heldJobSite().test(HdfvVillagers.TOWER_SITE));
        assertFalse(tower.acquirableJobSite().test(HdfvVillagers.WELDER_SITE));
        assertTrue(welder.acquirableJobSite().test(HdfvVillagers.WELDER_SITE));
        assertTrue(HdfvVillagers.TOWER_SITE.get().is(HdfvAirports.TOWER.get().defaultBlockState()));
        assertTrue(HdfvVillagers.WELDER_SITE.get().is(HdfvMachines.MACHINES.get(Station.WELDING_STATION).get().defaultBlockState()));

        Villager controller = villager(tower, 0), smith = villager(welder, 0);
        for (int level = 1; level <= 5; level++) {
            assertFalse(offers(smith, level).isEmpty(), "welder level " + level);
            // Every welder listing must produce an offer; the controller only needs some listings,
            // as its map listing gives null without a nearby airport.
            assertTrue(offers(smith, level).stream().allMatch(Objects::nonNull));
            assertFalse(offers(controller, level).isEmpty(), "controller level " + level);
        }
        assertTrue(offers(controller, 1).stream().anyMatch(o -> o.getResult().is(HdfvAirports.WHITE_PAINT.get())
                && o.getCostA().is(Items.EMERALD) && o.getCostA().getCount() == 3));
        assertTrue(offers(smith, 5).stream().anyMatch(o -> o.getResult().is(
                HdfvMachines.MACHINES.get(Station.WELDING_STATION).get().asItem())));
        // Each offer hands out its own stack.
        var a = offers(controller, 1).get(2).getResult();
        a.setCount(60);
        assertEquals(4, offers(controller, 1).get(2).getResult().getCount());

        // Far from the airports planned near the origin: an unemployed villager beside a welding station takes it
        // for its job site.
        BlockPos station = new BlockPos(20000, 0, 0);
        host.player.setPos(20000.5, 0, 2.5);
        PlayerHands.place(host, station, HdfvMachines.MACHINES.get(Station.WELDING_STATION).get());
        Villager hand = EntityType.VILLAGER.create(host.level);
        hand.moveTo(20001.5, 0, 0.5, 0, 0);
        host.level.addFreshEntity(hand);
        // Twenty ticks let the villager's brain find the station; it must then be a welder that
        // remembers the station's global position as its job site.
        PlayerHands.tick(host, 20);
        assertSame(welder, hand.getVillagerData().getProfession());
        assertEquals(GlobalPos.of(host.level.dimension(), station), hand.getBrain().getMemory(MemoryModuleType.JOB_SITE).orElseThrow());

        // Right-clicked, a welder shows its offers; one trade takes the emeralds and gives the item.
        smith.moveTo(20000.5, 0, 1.5, 0, 0);
        host.level.addFreshEntity(smith);
        host.player.gameMode.interact(smith, InteractionHand.MAIN_HAND);
        var menu = assertInstanceOf(MerchantMenu.class, host.player.containerMenu);
        // The offer with the fewest emeralds is bought; its first cost must be emeralds, and
        // exactly that stack goes into inventory slot 9, the first slot of the main rows.
        MerchantOffer cheapest = menu.getOffers().stream().min(Comparator.comparingInt(o -> o.getCostA().getCount())).orElseThrow();
        assertTrue(cheapest.getCostA().is(Items.EMERALD));
        host.player.getInventory().setItem(9, cheapest.getCostA());
        // In a merchant menu, slots 0 and 1 take payment, 2 is the result and the player's main
        // inventory follows from 3, so slot 3 is inventory slot 9.
        menu.clicked(3, 0, ClickType.PICKUP, host.player); // the emeralds, from the inventory's first row
        menu.clicked(0, 0, ClickType.PICKUP, host.player); // into the payment slot
        assertTrue(ItemStack.matches(cheapest.getResult(), menu.getSlot(2).getItem()));
        // Shift-clicking the result slot completes the trade and moves the item into the
        // inventory; closing the menu hands back anything left in the payment slots.
        menu.clicked(2, 0, ClickType.QUICK_MOVE, host.player);
        host.player.closeContainer();
        var inventory = host.player.getInventory().items;
        assertTrue(inventory.stream().noneMatch(s -> s.is(Items.EMERALD)), "the emeralds are paid");
        assertTrue(inventory.stream().anyMatch(s -> ItemStack.matches(s, cheapest.getResult())), inventory.toString());
    }

    /** Dry, level ground everywhere. */
    record Flat() implements AirportPlanner.TerrainProbe {
        public int surfaceY(int x, int z) { return 64; }
        public int groundY(int x, int z) { return 64; }
        public boolean suitableBiome(int x, int z) { return true; }
        public boolean blocked(int a, int b, int c, int d) { return false; }
    }

    @Test
    void theControllerSellsAMapToTheNearestAirportOnlyOnceOneIsPlanned() {
        Villager controller = villager(HdfvVillagers.TOWER_CONTROLLER.get(), 0);
        List<MerchantOffer> top = offers(controller, 5);
        // Before any plan exists, the level-5 listings include a null where the map offer would
        // be.
        assertTrue(top.contains(null), "no airport planned near: no map");

        var level = host.level;
        // Plans around the origin using the world seed and the prevailing wind direction for this
        // dimension, on the flat probe.
        var plan = AirportPlanner.plan(level.getSeed(), 0, 0,
                WorldAir.prevailingTowardRad(level.getSeed(), level.dimension()), new Flat());
        // As a planned region is kept with the world's airfield data, and picked up when the level loads.
        AirfieldData.of(level).addPlan(plan, List.of(), Map.of(), null, List.of());
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));

        // With the plan loaded, the first level-5 listing is the map: 12 emeralds and a compass
        // for a filled map named Airport Map.
        MerchantOffer map = offers(controller, 5).getFirst();
        assertNotNull(map);
        assertTrue(map.getCostA().is(Items.EMERALD) && map.getCostA().getCount() == 12);
        assertTrue(map.getCostB().is(Items.COMPASS));
        assertTrue(map.getResult().is(Items.FILLED_MAP));
        assertEquals("Airport Map", map.getResult().get(DataComponents.ITEM_NAME).getString());
    }
}

/*
 * Registers two villager professions, each tied to a point-of-interest type built from all states
 * of a block, and adds their trades. POIS and PROFESSIONS are deferred registers under the hdfv
 * namespace, and register attaches them to the mod bus. It also listens for VillagerTradesEvent on
 * the game bus, where trades routes each profession's event to its own trade table. The profession
 * predicates find their job site through ResourceKeys whose paths equal the names registered in
 * POIS.
 */
package dev.mcmod.hdfv.neoforge.villager;

import com.google.common.collect.ImmutableSet;

import dev.mcmod.aerocore.api.Vec3d;
import dev.mcmod.hdfv.airport.AirportPlanner;
import dev.mcmod.hdfv.airport.Fixture;
import dev.mcmod.hdfv.manufacture.Alloy;
import dev.mcmod.hdfv.manufacture.Station;
import dev.mcmod.hdfv.neoforge.airport.AirportWorldgen;
import dev.mcmod.hdfv.neoforge.airport.HdfvAirports;
import dev.mcmod.hdfv.neoforge.fluid.HdfvFluidRegistry;
import dev.mcmod.hdfv.neoforge.fluid.JerryCanItem;
import dev.mcmod.hdfv.neoforge.machine.HdfvMachines;
import dev.mcmod.hdfv.neoforge.material.HdfvMaterials;
import dev.mcmod.hdfv.neoforge.material.Stock;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Villager professions: the welder, working at a welding station, and the tower controller,
 * working at a tower controller block, together with their trades.
 */
public final class HdfvVillagers {

    private HdfvVillagers() {
    }

    /**
     * Entries in these registers exist only once register(modBus) has attached them.
     */
    public static final DeferredRegister<PoiType> POIS =
            DeferredRegister.create(Registries.POINT_OF_INTEREST_TYPE, "hdfv");
    public static final DeferredRegister<VillagerProfession> PROFESSIONS =
            DeferredRegister.create(Registries.VILLAGER_PROFESSION, "hdfv");

    /** The station as a point of interest: every state of the block may be where the welder works. */
    public static final ResourceKey<PoiType> WELDER_POI = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE,
            ResourceLocation.fromNamespaceAndPath("hdfv", "welder"));
    /**
     * The PoiType arguments are the matching states, then 1 ticket and a valid range of 1, so each
     * station serves one villager. The station block is looked up only when the supplier runs.
     */
    public static final DeferredHolder<PoiType, PoiType> WELDER_SITE = POIS.register("welder",
            () -> new PoiType(ImmutableSet.copyOf(HdfvMachines.MACHINES.get(Station.WELDING_STATION).get()
                    .getStateDefinition().getPossibleStates()), 1, 1));
    /**
     * The held and acquirable job-site predicates both test WELDER_POI, which matches WELDER_SITE
     * because both are named "welder". There are no requested items and no secondary POI blocks.
     */
    public static final DeferredHolder<VillagerProfession, VillagerProfession> WELDER = PROFESSIONS.register("welder",
            () -> new VillagerProfession("welder", p -> p.is(WELDER_POI), p -> p.is(WELDER_POI),
                    ImmutableSet.of(), ImmutableSet.of(), SoundEvents.VILLAGER_WORK_ARMORER));

    /** The tower controller block as a point of interest, in every one of its states. */
    public static final ResourceKey<PoiType> TOWER_POI = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE,
            ResourceLocation.fromNamespaceAndPath("hdfv", "tower_controller"));
    /**
     * As with the welder site, this uses every tower block state, 1 ticket and a range of 1. The
     * name tower_controller matches TOWER_POI's path.
     */
    public static final DeferredHolder<PoiType, PoiType> TOWER_SITE = POIS.register("tower_controller",
            () -> new PoiType(ImmutableSet.copyOf(HdfvAirports.TOWER.get().getStateDefinition()
                    .getPossibleStates()), 1, 1));
    /**
     * Both job-site predicates test TOWER_POI, and the profession uses the cartographer's work
     * sound.
     */
    public static final DeferredHolder<VillagerProfession, VillagerProfession> TOWER_CONTROLLER = PROFESSIONS.register(
            "tower_controller",
            () -> new VillagerProfession("tower_controller", p -> p.is(TOWER_POI), p -> p.is(TOWER_POI),
                    ImmutableSet.of(), ImmutableSet.of(), SoundEvents.VILLAGER_WORK_CARTOGRAPHER));

    /** One fixed trade: {@code n} of {@code cost} for a fresh {@code give}. */
    static VillagerTrades.ItemListing trade(ItemLike cost, int n, ItemStack give, int uses, int xp) {
        // Each offer gets its own copy of give, so one shared stack can be passed in safely. The
        // price multiplier is 0.05. For example, trade(COAL, 15, emerald, 16, 2) offers 15 coal
        // for one emerald, with 16 uses and 2 xp.
        return (trader, random) -> new MerchantOffer(new ItemCost(cost, n), give.copy(), uses, xp, 0.05f);
    }

    /** {@code n} of a runway fixture's item. */
    private static ItemStack fixtures(Fixture.Kind kind, int n) {
        // Builds n of the item registered for this fixture kind.
        return new ItemStack(HdfvAirports.FIXTURES.get(kind).get(), n);
    }

    /**
     * A map marking the runway centre of the nearest planned airport, for emeralds and a compass.
     * No offer when airports are not planned or none is found nearby.
     */
    static VillagerTrades.ItemListing airportMap(int emeralds) {
        // The map is built when the villager generates the offer, not when the trade table is set
        // up.
        return (trader, random) -> {
            Level current = trader.level();
            // Returns null, meaning no offer, on a client level or where airport planning is off.
            if (!(current instanceof ServerLevel level) || !AirportWorldgen.planning(level)) return null;
            AirportPlanner.Plan p = AirportWorldgen.nearest(level, trader.getX(), trader.getZ(), 2, false);
            if (p == null) return null;
            Vec3d c = p.runway().centre();
            // The marker sits at the runway centre's x and z, at the plan's surface height.
            BlockPos at = BlockPos.containing(c.x(), p.surfaceY(), c.z());
            // Scale 2 means each map pixel covers 4 blocks, so the map spans 512 by 512 blocks
            // centred on the runway.
            ItemStack map = MapItem.create(level, at.getX(), at.getZ(), (byte) 2, true, true);
            MapItem.renderBiomePreviewMap(level, map);
            // Adds a target-point marker at the runway centre, keyed by "+".
            MapItemSavedData.addTargetDecoration(map, at, "+", MapDecorationTypes.TARGET_POINT);
            map.set(DataComponents.ITEM_NAME, Component.translatable("filled_map.hdfv.airport"));
            // The price is the given number of emeralds plus one compass. The offer allows 4 uses,
            // gives 30 xp and has a 0.2 price multiplier.
            return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds), Optional.of(new ItemCost(Items.COMPASS)),
                    map, 4, 30, 0.2f);
        };
    }

    /**
     * The event fires for every profession, including vanilla ones. This method handles only the
     * tower controller and welder and leaves all others unchanged.
     */
    static void trades(VillagerTradesEvent event) {
        if (event.getType() == TOWER_CONTROLLER.get()) {
            towerTrades(event);
            return;
        }
        if (event.getType() != WELDER.get()) return;
        // The map is keyed by villager level, from 1 (novice) to 5 (master).
        Int2ObjectMap<List<VillagerTrades.ItemListing>> t = event.getTrades();
        // A single emerald stack serves every sell trade, because trade copies it per offer.
        ItemStack emerald = new ItemStack(Items.EMERALD);
        // At level 1 the welder buys coal and iron for emeralds and sells 4 steel bits for one
        // emerald.
        t.get(1).addAll(List.of(
                trade(Items.COAL, 15, emerald, 16, 2),
                trade(Items.IRON_INGOT, 4, emerald, 12, 2),
                trade(Items.EMERALD, 1, Stock.bits(Alloy.STEEL, 4), 12, 1)));
        t.get(2).addAll(List.of(
                trade(Items.COPPER_INGOT, 8, emerald, 12, 10),
                trade(Items.EMERALD, 3, Stock.of(Alloy.STEEL, 1), 12, 5)));
        // From level 3 the welder buys the mod's own materials from the material registry by name.
        t.get(3).addAll(List.of(
                trade(HdfvMaterials.MATERIAL_ITEMS.get("coke").get(), 6, emerald, 12, 20),
                trade(Items.EMERALD, 6, Stock.of(Alloy.STAINLESS_STEEL, 1), 8, 10)));
        t.get(4).addAll(List.of(
                trade(HdfvMaterials.MATERIAL_ITEMS.get("aluminium_ingot").get(), 3, emerald, 12, 30),
                trade(Items.EMERALD, 8, Stock.of(Alloy.ALUMINIUM_2024, 1), 6, 15)));
        // The master tier sells titanium stock and the welding station block itself, with only 2
        // uses for the station.
        t.get(5).addAll(List.of(
                trade(Items.EMERALD, 14, Stock.of(Alloy.TITANIUM, 1), 4, 30),
                trade(Items.EMERALD, 20, new ItemStack(HdfvMachines.MACHINES.get(Station.WELDING_STATION).get()), 2, 30)));
    }

    /**
     * The tower controller's trades: airfield fixtures and paint, kerosene, an airport map and the
     * tower itself.
     */
    static void towerTrades(VillagerTradesEvent event) {
        // The structure mirrors the welder's table, but the tower controller mostly sells airport
        // items for emeralds.
        Int2ObjectMap<List<VillagerTrades.ItemListing>> t = event.getTrades();
        ItemStack emerald = new ItemStack(Items.EMERALD);
        t.get(1).addAll(List.of(
                trade(Items.GLASS, 12, emerald, 16, 2),
                trade(Items.COPPER_INGOT, 8, emerald, 12, 2),
                trade(Items.EMERALD, 2, fixtures(Fixture.Kind.RUNWAY_EDGE, 4), 12, 1),
                trade(Items.EMERALD, 3, new ItemStack(HdfvAirports.WHITE_PAINT.get()), 8, 1)));
        t.get(2).addAll(List.of(
                trade(Items.EMERALD, 2, fixtures(Fixture.Kind.TAXI_EDGE, 4), 12, 5),
                trade(Items.EMERALD, 3, new ItemStack(HdfvAirports.YELLOW_PAINT.get()), 8, 5),
                trade(Items.EMERALD, 2, new ItemStack(HdfvAirports.HOLD_SIGN.get(), 2), 8, 5)));
        t.get(3).addAll(List.of(
                trade(Items.EMERALD, 4, new ItemStack(HdfvAirports.WINDSOCK.get()), 6, 10),
                trade(Items.EMERALD, 4, new ItemStack(HdfvAirports.THRESHOLD_PAINT.get()), 6, 10),
                trade(Items.EMERALD, 3, fixtures(Fixture.Kind.THRESHOLD, 4), 12, 10),
                trade(Items.EMERALD, 5, JerryCanItem.filled(HdfvFluidRegistry.fluid("kerosene"), 20), 6, 10)));
        t.get(4).addAll(List.of(
                trade(Items.EMERALD, 6, fixtures(Fixture.Kind.PAPI, 4), 6, 15),
                trade(Items.EMERALD, 5, fixtures(Fixture.Kind.APPROACH_FLASHER, 4), 6, 15),
                trade(Items.EMERALD, 4, new ItemStack(HdfvAirports.FLOODLIGHT.get()), 6, 15),
                trade(Items.EMERALD, 6, fixtures(Fixture.Kind.BEACON, 1), 4, 15)));
        // airportMap(12) may yield no offer at all, so the master tier can end up with only the
        // tower trade.
        t.get(5).addAll(List.of(
                airportMap(12),
                trade(Items.EMERALD, 24, new ItemStack(HdfvAirports.TOWER.get()), 2, 30)));
    }

    /**
     * Call this once with the mod bus during mod setup, so that both registers are attached before
     * registration runs. The trades listener goes on the game bus.
     */
    public static void register(IEventBus modBus) {
        POIS.register(modBus);
        PROFESSIONS.register(modBus);
        NeoForge.EVENT_BUS.addListener(HdfvVillagers::trades);
    }
}

// Stand-in for Minecraft's VillagerTrades: how a trade offer is made for a trader, and the trades loaded per profession.
package net.minecraft.world.entity.npc;

import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;

public final class VillagerTrades {
    private VillagerTrades() {}

    /** Each profession's trades by level, as loaded when the server started. */
    public static final Map<VillagerProfession, Int2ObjectMap<ItemListing[]>> TRADES = new HashMap<>();

    @FunctionalInterface
    public interface ItemListing {
        /** The offer, or null when the trader has none to make. */
        MerchantOffer getOffer(Entity trader, RandomSource random);
    }
}

// Stand-in for Minecraft's VillagerTrades: how a trade offer is made for a trader.
package net.minecraft.world.entity.npc;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;

public final class VillagerTrades {
    private VillagerTrades() {}

    @FunctionalInterface
    public interface ItemListing {
        /** The offer, or null when the trader has none to make. */
        MerchantOffer getOffer(Entity trader, RandomSource random);
    }
}

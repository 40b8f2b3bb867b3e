// Stand-in for Minecraft's MerchantOffers: the list of trades a merchant makes.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

public class MerchantOffers extends ArrayList<MerchantOffer> {}

// Stand-in for Minecraft's MerchantOffer: one trade, its costs and result, and how often it may be used; the payment
// it takes.
package net.minecraft.world.item.trading;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;

    public MerchantOffer(ItemCost costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = costA;
        this.costB = costB;
        this.result = result;
    }

    public ItemStack getCostA() { return baseCostA.itemStack(); }
    public ItemStack getCostB() { return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY); }
    public ItemStack getResult() { return result; }

    /** Whether the two payment stacks cover the costs: enough of the first cost's item, and of the second's if any. */
    public boolean satisfiedBy(ItemStack a, ItemStack b) {
        return a.is(baseCostA.item()) && a.getCount() >= baseCostA.count()
            && costB.map(c -> b.is(c.item()) && b.getCount() >= c.count()).orElse(b.isEmpty());
    }

    /** Takes the costs out of the payment stacks; false when they do not cover them. */
    public boolean take(ItemStack a, ItemStack b) {
        if (!satisfiedBy(a, b)) return false;
        a.shrink(baseCostA.count());
        costB.ifPresent(c -> b.shrink(c.count()));
        return true;
    }
}

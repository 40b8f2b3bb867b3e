// Stand-in for Minecraft's MerchantMenu: a trader's offers, two payment slots and the result slot, then the player's
// inventory. The result slot shows the first offer the payment covers; taking the result pays its cost.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends AbstractContainerMenu {
    private final MerchantOffers offers;
    private final Entity trader;
    private MerchantOffer active;
    private final SimpleContainer trade = new SimpleContainer(3) {
        @Override
        public void setChanged() {
            active = offers.stream().filter(o -> o.satisfiedBy(getItem(0), getItem(1))).findFirst().orElse(null);
            getItems().set(2, active == null ? ItemStack.EMPTY : active.getResult().copy());
        }
    };

    /** The client's menu, whose offers come from the server. */
    public MerchantMenu(int id, Inventory inventory) {
        this(id, inventory, new MerchantOffers(), null);
    }

    public MerchantMenu(int id, Inventory inventory, MerchantOffers offers, Entity trader) {
        super(MenuType.MERCHANT, id);
        this.offers = offers;
        this.trader = trader;
        addSlot(new Slot(trade, 0, 136, 37));
        addSlot(new Slot(trade, 1, 162, 37));
        addSlot(new Slot(trade, 2, 220, 37) {
            @Override
            public boolean mayPlace(ItemStack stack) { return false; }

            @Override
            public void onTake(Player player, ItemStack stack) {
                if (active != null) active.take(trade.getItem(0), trade.getItem(1));
                super.onTake(player, stack);
            }
        });
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9, 108 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 108 + col * 18, 142));
    }

    public MerchantOffers getOffers() { return offers; }

    /** The result goes to the inventory (and is paid for), the payment back to it, the inventory's stacks to payment. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem(), moved = stack.copy();
        if (stack.isEmpty() || !(index < 3 ? moveItemStackTo(stack, 3, 39, true) : moveItemStackTo(stack, 0, 2, false)))
            return ItemStack.EMPTY;
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        if (index == 2) slot.onTake(player, moved);
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        return trader == null || trader.isAlive() && player.distanceToSqr(trader) <= 64.0;
    }

    /** The payment goes back to the player. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        for (int i = 0; i < 2; i++) {
            if (!trade.getItem(i).isEmpty()) player.getInventory().placeItemBackInInventory(trade.getItem(i));
            trade.getItems().set(i, ItemStack.EMPTY);
        }
    }
}

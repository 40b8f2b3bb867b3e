// Stand-in for Minecraft's Item: an item type with its stack size, durability, block form and use hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /**
     * A block with no entry makes byBlock give null, whereas Minecraft gives the air item.
     */
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final int maxStackSize;
    private final int maxDamage;
    private final Set<TagKey<Item>> tags = new HashSet<>();
    private int burnTime;
    private final Item craftingRemainingItem;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    public Item getCraftingRemainingItem() { return craftingRemainingItem; }

    /** The item form of a block, or null (air) if it has none. */
    public static Item byBlock(Block block) { return BY_BLOCK.get(block); }

    static void bindBlock(Block block, Item item) { BY_BLOCK.put(block, item); }

    @Override public Item asItem() { return this; }

    public Item fuel(int ticks) {
        burnTime = ticks;
        return this;
    }

    public boolean isIn(TagKey<Item> tag) { return tags.contains(tag); }

    public int burnTime() { return burnTime; }

    public int getDefaultMaxStackSize() { return maxStackSize; }
    public int getMaxDamage() { return maxDamage; }
    public boolean canBeDepleted() { return maxDamage > 0; }


    /** "item.namespace.path", from the registry name. */
    public String getDescriptionId() {
        var key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    @Override
    public String toString() {
        var key = BuiltInRegistries.ITEM.getKey(this);
        // Gives the full namespaced key, whereas Minecraft's Item.toString gives only the key's
        // path.
        return key == null ? getClass().getSimpleName() : key.toString();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Item craftingRemainingItem;

        /** NeoForge: the item cannot be repaired (anvil or grid). */
        public Properties setNoRepair() {
            // Records nothing, unlike NeoForge, which marks the item as not repairable.
            return this;
        }

        public Properties stacksTo(int n) {
            if (maxDamage > 0) throw new IllegalStateException("Unable to have damage AND stack.");
            maxStackSize = n;
            return this;
        }

        public Properties durability(int d) {
            maxDamage = d;
            maxStackSize = 1;
            return this;
        }
    }

    /** What a tooltip may consult: the registries, when a level is at hand. */
    public interface TooltipContext {
    }
}

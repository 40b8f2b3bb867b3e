// Stand-in for Minecraft's ItemColors: tint handlers by item; an item without one is untinted (-1).
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class ItemColors {
    private final Map<Item, ItemColor> handlers = new HashMap<>();

    public void register(ItemColor color, ItemLike... items) {
        for (ItemLike item : items) handlers.put(item.asItem(), color);
    }
}

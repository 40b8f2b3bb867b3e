// Stand-in for Minecraft's Items: the vanilla items HDFV names, registered under minecraft ids, with vanilla fuel values.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    private Items() {}

    /**
     * Air is a plain Item in this stub with no tie to the air block, unlike Minecraft, where
     * Items.AIR is an AirItem made from Blocks.AIR.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()).fuel(1600));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()).fuel(1600));
    public static final Item COAL_BLOCK = register("coal_block", new Item(new Item.Properties()).fuel(16000));
    public static final Item STICK = register("stick", new Item(new Item.Properties()).fuel(100));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GLASS = register("glass", new Item(new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item FILLED_MAP = register("filled_map", new Item(new Item.Properties()));

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}

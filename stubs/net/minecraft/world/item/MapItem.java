// Stand-in for Minecraft's MapItem: makes filled maps centred on a position.
package net.minecraft.world.item;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class MapItem {
    private MapItem() {}

    /** A filled map whose data is centred on the block column, at the given scale. */
    public static ItemStack create(Level level, int x, int z, byte scale, boolean trackingPosition, boolean unlimitedTracking) {
        ItemStack stack = new ItemStack(Items.FILLED_MAP);
        MapItemSavedData.bind(stack, MapItemSavedData.createFresh(x, z, scale, trackingPosition, unlimitedTracking, level.dimension()));
        return stack;
    }

    /** Would colour the map's pixels from the biomes; the renderer is not rebuilt, so nothing is drawn. */
    public static void renderBiomePreviewMap(net.minecraft.server.level.ServerLevel level, ItemStack stack) {}
}

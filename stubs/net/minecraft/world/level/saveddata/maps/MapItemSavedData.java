// Stand-in for Minecraft's MapItemSavedData: a map's centre, scale and markers, found from the map stack.
package net.minecraft.world.level.saveddata.maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class MapItemSavedData {
    /** Which data each map stack shows (this stand-in has no map-id component). */
    private static final Map<ItemStack, MapItemSavedData> BY_STACK = Collections.synchronizedMap(new IdentityHashMap<>());

    private final List<Marker> markers = new ArrayList<>();

    /** A marker on the map: its kind, where it points and its label. */
    public record Marker(Holder<MapDecorationType> type, BlockPos pos, String id) {}

    private MapItemSavedData(int centerX, int centerZ, byte scale, boolean trackingPosition, boolean unlimitedTracking,
                             ResourceKey<Level> dimension) {
    }

    /** A map of 128 << scale blocks square, snapped to the grid vanilla maps use, around x and z. */
    public static MapItemSavedData createFresh(double x, double z, byte scale, boolean trackingPosition, boolean unlimitedTracking,
                                               ResourceKey<Level> dimension) {
        int size = 128 << scale;
        int cx = Math.floorDiv((int) Math.floor(x + 64), size) * size + size / 2 - 64;
        int cz = Math.floorDiv((int) Math.floor(z + 64), size) * size + size / 2 - 64;
        return new MapItemSavedData(cx, cz, scale, trackingPosition, unlimitedTracking, dimension);
    }

    public static void bind(ItemStack stack, MapItemSavedData data) { BY_STACK.put(stack, data); }

    public static void addTargetDecoration(ItemStack map, BlockPos target, String id, Holder<MapDecorationType> type) {
        MapItemSavedData data = BY_STACK.get(map);
        if (data == null) throw new IllegalArgumentException("Not a filled map: " + map);
        data.markers.add(new Marker(type, target.immutable(), id));
    }
}

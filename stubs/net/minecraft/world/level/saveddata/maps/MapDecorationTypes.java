// Stand-in for Minecraft's MapDecorationTypes: the vanilla map markers HDFV uses.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.Holder;

public final class MapDecorationTypes {
    private MapDecorationTypes() {}

    public static final Holder<MapDecorationType> TARGET_POINT = Holder.direct(new MapDecorationType("target_point", true, -1));
}

// Stand-in for Minecraft's PoiManager: a level's points of interest, kept as blocks of a registered POI type's states
// are placed and broken, each with the tickets villagers take on it.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

public class PoiManager {
    /** A point of interest: its type and the tickets left on it. */
    private static final class Poi {
        final Holder<PoiType> type;
        int free;

        Poi(Holder<PoiType> type) {
            this.type = type;
            this.free = type.value().maxTickets();
        }
    }

    private final Map<BlockPos, Poi> pois = new HashMap<>();

    /** A block changed: the point of interest of the old state's type goes, the new state's type's one comes. */
    public void changed(BlockPos pos, BlockState old, BlockState now) {
        Optional<Holder<PoiType>> was = forState(old), is = forState(now);
        if (was.equals(is)) return;
        pois.remove(pos);
        is.ifPresent(type -> pois.put(pos.immutable(), new Poi(type)));
    }

    public Optional<Holder<PoiType>> getType(BlockPos pos) {
        return Optional.ofNullable(pois.get(pos)).map(p -> p.type);
    }

    /** Takes a ticket on the nearest point of interest of a matching type with one free, within distance of center. */
    public Optional<BlockPos> take(Predicate<Holder<PoiType>> type, BlockPos center, int distance) {
        Optional<Map.Entry<BlockPos, Poi>> nearest = pois.entrySet().stream()
                .filter(e -> e.getValue().free > 0 && type.test(e.getValue().type)
                        && e.getKey().distSqr(center) <= (double) distance * distance)
                .min(Comparator.comparingDouble(e -> e.getKey().distSqr(center)));
        nearest.ifPresent(e -> e.getValue().free--);
        return nearest.map(Map.Entry::getKey);
    }

    /** The registered POI type whose states hold this one, as the game maps them. */
    private static Optional<Holder<PoiType>> forState(BlockState state) {
        Registry<PoiType> types = BuiltInRegistries.registry(Registries.POINT_OF_INTEREST_TYPE);
        for (var id : types.keySet()) {
            if (types.get(id).is(state))
                return types.getHolder(ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, id)).map(h -> h);
        }
        return Optional.empty();
    }
}

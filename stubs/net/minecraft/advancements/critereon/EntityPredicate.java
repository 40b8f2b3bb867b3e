// Stand-in for Minecraft's EntityPredicate: the codec of the player condition in advancement JSON.
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class EntityPredicate {
    private EntityPredicate() {}

    /** Any player condition decodes to the match-all predicate and encodes as an empty object. */
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = Codec.of(
        p -> DataResult.success(java.util.Map.of()),
        o -> DataResult.success(ContextAwarePredicate.ANY));
}

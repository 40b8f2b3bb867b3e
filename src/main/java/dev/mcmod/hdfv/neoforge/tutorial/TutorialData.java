/*
 * An immutable per-player tutorial record with a codec for saving. Updates never mutate it:
 * withHandbook and drove each return a new record, and the metres map is kept as an unmodifiable
 * copy.
 */
package dev.mcmod.hdfv.neoforge.tutorial;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-player tutorial state: whether the handbook was handed out, and the metres driven per
 * vehicle kind.
 */
public record TutorialData(boolean handbookGiven, Map<String, Double> metres) {

    /**
     * A fresh player's state: no handbook and no distances.
     */
    public static final TutorialData EMPTY = new TutorialData(false, Map.of());

    /**
     * Both keys are optional, defaulting to false and an empty map, so a save without them decodes
     * the same as EMPTY.
     */
    public static final Codec<TutorialData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("handbook_given", false).forGetter(TutorialData::handbookGiven),
            Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("metres", Map.of())
                    .forGetter(TutorialData::metres))
            .apply(i, TutorialData::new));

    public TutorialData withHandbook() {
        return new TutorialData(true, this.metres);
    }

    public TutorialData drove(String kind, double m) {
        // The current map is copied first because it may be unmodifiable, coming from Map.of,
        // Map.copyOf or the codec.
        Map<String, Double> next = new HashMap<>(this.metres);
        // Distances per kind are added together. For example, {car=10} after drove("car", 5)
        // becomes {car=15}, and an unseen kind is inserted with m.
        next.merge(kind, m, Double::sum);
        return new TutorialData(this.handbookGiven, Map.copyOf(next));
    }
}

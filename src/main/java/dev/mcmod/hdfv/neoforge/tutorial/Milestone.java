/*
 * An advancement criterion trigger that fires for a player on named events. Each Instance is
 * decoded from advancement JSON by CODEC and holds a required event, an optional kind and an
 * optional minimum value. trigger(player, event, kind, value) passes a test to the base class, and
 * that test runs matches on each listening instance for the player.
 */
package dev.mcmod.hdfv.neoforge.tutorial;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.EntityPredicate;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

/**
 * Advancement trigger that fires when we call trigger(player, event, kind, value).
 */
public final class Milestone extends SimpleCriterionTrigger<Milestone.Instance> {

    @Override
    public Codec<Instance> codec() {
        return Instance.CODEC;
    }

    /**
     * Package-private, so only code in this package can fire it. Milestones is the entry point
     * that does so.
     */
    void trigger(ServerPlayer player, String event, String kind, double value) {
        this.trigger(player, instance -> instance.matches(event, kind, value));
    }

    /**
     * A listener: "complete me when <player> has fired <event>, optionally narrowed by <kind> and
     * the numeric <at_least>". Absent fields match anything.
     */
    public record Instance(Optional<ContextAwarePredicate> player, String event, Optional<String> kind,
                           Optional<Double> atLeast) implements SimpleCriterionTrigger.SimpleInstance {

        /**
         * The JSON keys are player, event, kind and at_least. Only event is required, and a
         * missing optional key decodes to Optional.empty, which matches anything.
         */
        public static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i.group(
                EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(Instance::player),
                Codec.STRING.fieldOf("event").forGetter(Instance::event),
                Codec.STRING.optionalFieldOf("kind").forGetter(Instance::kind),
                Codec.DOUBLE.optionalFieldOf("at_least").forGetter(Instance::atLeast))
                .apply(i, Instance::new));

        /**
         * Event and kind are compared as exact strings, and at_least is inclusive. For an instance
         * with event drive, kind car and at_least 100, the call matches("drive", "car", 150) is
         * true, while ("drive", "car", 50) and ("drive", "boat", 150) are false.
         */
        boolean matches(String event, String kind, double value) {
            return this.event.equals(event)
                    && this.kind.map(k -> k.equals(kind)).orElse(true)
                    && this.atLeast.map(m -> value >= m).orElse(true);
        }
    }
}

// Stand-in for Minecraft's SimpleCriterionTrigger: awards the criteria using this trigger whose instance matches.
package net.minecraft.advancements.critereon;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.level.ServerPlayer;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {

    /** For each of the server's advancements, the player's unmet criteria on this trigger that pass the test are met. */
    @SuppressWarnings("unchecked")
    protected void trigger(ServerPlayer player, Predicate<T> test) {
        for (AdvancementHolder h : player.server.getAdvancements().getAllAdvancements()) {
            for (Map.Entry<String, Criterion<?>> c : h.value().criteria().entrySet()) {
                if (c.getValue().trigger() != this) continue;
                T instance = (T) c.getValue().triggerInstance();
                if (instance.player().map(p -> p.matches(player)).orElse(true) && test.test(instance)) {
                    player.getAdvancements().award(h, c.getKey());
                }
            }
        }
    }

    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<ContextAwarePredicate> player();
    }
}

// Stand-in for Minecraft's CriterionTrigger: a kind of event advancements listen for, with a codec for its conditions.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;

public interface CriterionTrigger<T extends CriterionTriggerInstance> {
    Codec<T> codec();
}

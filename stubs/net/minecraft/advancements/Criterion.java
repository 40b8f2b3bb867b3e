// Stand-in for Minecraft's Criterion: a trigger and the instance (conditions) it must match.
package net.minecraft.advancements;

public record Criterion<T extends CriterionTriggerInstance>(CriterionTrigger<T> trigger, T triggerInstance) {}

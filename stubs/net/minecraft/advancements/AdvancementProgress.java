// Stand-in for Minecraft's AdvancementProgress: which of an advancement's criteria are met; done when all are.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> done = new HashSet<>();

    public AdvancementProgress(Set<String> criteria) { this.criteria = Set.copyOf(criteria); }

    public boolean grantProgress(String criterion) { return criteria.contains(criterion) && done.add(criterion); }

    public boolean isDone() { return !criteria.isEmpty() && done.containsAll(criteria); }
}

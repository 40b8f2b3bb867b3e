// Stand-in for Minecraft's block-state Property: a named, finite set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

/**
 * Equality is identity here, unlike Minecraft, which compares name and class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }
    public Class<T> getValueClass() { return type; }

    public abstract Collection<T> getPossibleValues();

    @Override public String toString() { return name + getPossibleValues(); }
}

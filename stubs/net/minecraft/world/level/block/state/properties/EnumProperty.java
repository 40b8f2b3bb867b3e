// Stand-in for Minecraft's EnumProperty: a state property over (some of) an enum's constants.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * This stub accepts any enum. Minecraft's EnumProperty requires StringRepresentable constants and
 * uses their serialized names.
 */
public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> type, Collection<T> values) {
        super(name, type);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type, Arrays.asList(type.getEnumConstants()));
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, Predicate<T> keep) {
        return new EnumProperty<>(name, type, Arrays.stream(type.getEnumConstants()).filter(keep).toList());
    }

    @Override public Collection<T> getPossibleValues() { return values; }
}

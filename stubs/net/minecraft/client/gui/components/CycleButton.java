// Stand-in for Minecraft's CycleButton: a button that steps through a list of values and reports each change.
package net.minecraft.client.gui.components;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }

    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueText;
    private final boolean onlyValue;
    private final TooltipSupplier<T> tooltips;
    private final OnValueChange<T> onChange;
    private int index;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index,
                Function<T, Component> valueText, boolean onlyValue, TooltipSupplier<T> tooltips, OnValueChange<T> onChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.valueText = valueText;
        this.onlyValue = onlyValue;
        this.tooltips = tooltips;
        this.onChange = onChange;
        show(index);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText) { return new Builder<>(valueText); }

    public static Builder<Boolean> booleanBuilder(Component on, Component off) {
        return new Builder<Boolean>(b -> b ? on : off).withValues(List.of(true, false));
    }

    public T getValue() { return values.get(index); }

    /** A press moves to the next value (wrapping) and reports it. */
    @Override
    public void onPress() {
        // Always steps forward in this stub, unlike Minecraft's cycle button, which steps back one
        // value while Shift is held.
        show((index + 1) % values.size());
        onChange.onValueChange(this, getValue());
    }

    private void show(int i) {
        index = i;
        T v = values.get(i);
        setMessage(onlyValue ? valueText.apply(v) : Component.translatable("options.generic_value", name, valueText.apply(v)));
        if (tooltips != null) setTooltip(tooltips.apply(v));
    }

    public static final class Builder<T> {
        private final Function<T, Component> valueText;
        private List<T> values = List.of();
        private T initial;
        private boolean onlyValue;
        private TooltipSupplier<T> tooltips;

        Builder(Function<T, Component> valueText) { this.valueText = valueText; }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) { return withValues(List.of(values)); }

        public Builder<T> withInitialValue(T value) {
            this.initial = value;
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.onlyValue = true;
            return this;
        }

        public Builder<T> withTooltip(TooltipSupplier<T> tooltips) {
            this.tooltips = tooltips;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onChange) {
            if (values.isEmpty()) throw new IllegalArgumentException("No values for " + name.getString());
            int at = initial == null ? 0 : Math.max(0, values.indexOf(initial));
            return new CycleButton<>(x, y, width, height, name, values, at, valueText, onlyValue, tooltips, onChange);
        }
    }
}

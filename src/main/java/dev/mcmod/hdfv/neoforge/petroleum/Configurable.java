package dev.mcmod.hdfv.neoforge.petroleum;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Settings interface shared by the petroleum machines, so one generic screen
 * can drive any of them.
 */
public interface Configurable {
    /**
     * Set one named setting. Returns null on success, otherwise the reason it
     * was refused.
     */
    Component set(String key, double value);

    /** Machine-readable snapshot of the settings and state. */
    CompoundTag view();

    /** The settings as the screen displays them. */
    CompoundTag shown();

    /** Push the current view to the open screen. */
    void sendView();

    /** Which machine this is, so the menu and client pick the right screen. */
    PetroleumMenu.Kind kind();

    /**
     * Items the menu shows as extra slots, or null when the machine has none.
     */
    default IItemHandler menuItems() {
        return null;
    }

    /** Refusal message for a value outside [min, max]. */
    static Component outOfRange(String key, double min, double max) {
        // Everything from the first dot on is stripped for the label, e.g. "target.max" looks up
        // "hdfv.gui.setting.target".
        return Component.translatable("hdfv.gui.refused",
                Component.translatable("hdfv.gui.setting." + key.replaceAll("\\..*", "")),
                fmt(min), fmt(max));
    }

    static String fmt(double v) {
        // Whole numbers print without decimals and others with two: 100.0 gives "100", 2.5 gives
        // "2.50".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.2f", v);
    }
}

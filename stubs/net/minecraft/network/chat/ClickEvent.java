// Stand-in for Minecraft's ClickEvent: what clicking a piece of chat text does.
package net.minecraft.network.chat;

import java.util.Locale;

public record ClickEvent(Action action, String value) {
    public enum Action {
        RUN_COMMAND;

        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
}

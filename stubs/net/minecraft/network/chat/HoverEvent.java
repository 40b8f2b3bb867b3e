// Stand-in for Minecraft's HoverEvent: what hovering a piece of chat text shows.
package net.minecraft.network.chat;

public final class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    public <T> T getValue(Action<T> a) { return a == action ? a.type().cast(value) : null; }

    public record Action<T>(String name, Class<T> type) {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text", Component.class);
    }
}

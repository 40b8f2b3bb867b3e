// Stand-in for NeoForge's IEventBus: listeners by event type, @SubscribeEvent registration, posting.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The event type is the listener's own parameter type, found when it is first offered an event. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    /** An object: its instance @SubscribeEvent methods; a Class: its static ones. */
    void register(Object target);

    /** Calls every listener for the event's type, in the order they were added; returns the event. */
    <T extends Event> T post(T event);
}

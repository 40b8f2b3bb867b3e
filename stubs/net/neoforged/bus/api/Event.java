// Stand-in for NeoForge's Event: the base of everything posted on a bus.
package net.neoforged.bus.api;

public abstract class Event {
    /** Set through ICancellableEvent by events that can be cancelled. */
    boolean canceled;

    protected Event() {}
}

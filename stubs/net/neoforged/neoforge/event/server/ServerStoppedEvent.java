// Stand-in for NeoForge's ServerStoppedEvent: what the game bus hears once a server has stopped (the host's server runs until the process ends).
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppedEvent extends Event {
}

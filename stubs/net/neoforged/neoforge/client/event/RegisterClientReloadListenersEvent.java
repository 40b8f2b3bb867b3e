// Stand-in for NeoForge's RegisterClientReloadListenersEvent: adds listeners to the client's resource manager.
package net.neoforged.neoforge.client.event;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.neoforged.bus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final ReloadableResourceManager resources;

    public RegisterClientReloadListenersEvent(ReloadableResourceManager resources) { this.resources = resources; }

    public void registerReloadListener(PreparableReloadListener listener) { resources.registerReloadListener(listener); }
}

// Stand-in for Minecraft's PreparableReloadListener: something that re-reads resources when they reload.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    /** Prepares on the background executor and applies on the game one. */
    CompletableFuture<Void> reload(ResourceManager resources, Executor background, Executor game);
}

package dev.mcmod.hdfv.neoforge.multiblock;

import net.minecraft.server.level.ServerPlayer;

/**
 * Implemented by things that can open a screen for a player.
 */
public interface Screened {

    /**
     * Runs on the server for the given player.
     */
    void openScreen(ServerPlayer player);

}

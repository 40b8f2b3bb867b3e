package dev.mcmod.hdfv.neoforge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Client-only entry point.
 */
@Mod(value = Hdfv.MOD_ID, dist = Dist.CLIENT)
public final class HdfvClient {
    /**
     * This class loads only on the physical client, so the screen classes stay off dedicated
     * servers.
     */
    public HdfvClient(ModContainer container) {
        // The mods list's Config button opens NeoForge's generated
        // configuration screen.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}

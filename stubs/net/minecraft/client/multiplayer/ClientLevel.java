// Stand-in for Minecraft's ClientLevel: the client's copy of a level; its particles go to the client's engine.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registries, Holder<Biome> biome) {
        super(dimension, true, registries, biome);
    }

    @Override
    public List<? extends Player> players() {
        return entities().stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    /** The recipes the server sends a joining client: in one process, those of the connected player's server. */
    @Override
    public RecipeManager getRecipeManager() {
        ServerPlayer joined = NetworkRegistry.client();
        return joined == null ? super.getRecipeManager() : joined.server.getRecipeManager();
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {
        Minecraft.getInstance().particleEngine.createParticle(particle, this, x, y, z, vx, vy, vz);
    }

    /** Always drawn, however far away; the engine keeps every particle anyway. */
    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z,
                                         double vx, double vy, double vz) {
        Minecraft.getInstance().particleEngine.createParticle(particle, this, x, y, z, vx, vy, vz);
    }
}

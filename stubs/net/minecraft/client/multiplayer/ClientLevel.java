// Stand-in for Minecraft's ClientLevel: the client's copy of a level, kept by what the server sends; its particles go
// to the client's engine.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registries, Holder<Biome> biome) {
        super(dimension, true, registries, biome);
    }

    /**
     * Its own entities and those the server tracks to the connected player (one process: the same objects): in its
     * level, within the type's tracking range and the view distance (10 chunks) across; that player aside, as the
     * client's own player stands for it.
     */
    @Override
    public List<Entity> entities() {
        ServerPlayer joined = NetworkRegistry.client();
        if (joined == null || !joined.level().dimension().equals(dimension())) return super.entities();
        List<Entity> all = new ArrayList<>(super.entities());
        for (Entity e : joined.level().entities()) {
            double range = Math.min(e.getType().clientTrackingRange(), 10) * 16;
            double dx = e.getX() - joined.getX(), dz = e.getZ() - joined.getZ();
            if (e != joined && dx * dx + dz * dz <= range * range) all.add(e);
        }
        return all;
    }

    @Override
    public List<? extends Player> players() {
        return entities().stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    /**
     * A block update from the server: its state here, and a block entity made for it that gets the server one's
     * update packet, or on first sight (as with chunk data) its update tag.
     */
    public void blockUpdated(BlockPos pos, BlockState state, BlockEntity from) {
        BlockEntity before = getBlockEntity(pos);
        setBlock(pos, state, 19);
        BlockEntity be = getBlockEntity(pos);
        if (be == null || from == null) return;
        if (from.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket p)
            be.onDataPacket(new Connection(), p, registryAccess());
        else if (be != before) be.handleUpdateTag(from.getUpdateTag(registryAccess()), registryAccess());
    }

    /** As the game's client each tick: blocks at random spots near the player (667 within 16, 667 within 32) show effects. */
    public void animateTick(int x, int y, int z) {
        for (int i = 0; i < 667; i++) {
            doAnimateTick(x, y, z, 16);
            doAnimateTick(x, y, z, 32);
        }
    }

    private void doAnimateTick(int x, int y, int z, int range) {
        BlockPos pos = new BlockPos(x + random.nextInt(range) - random.nextInt(range),
                y + random.nextInt(range) - random.nextInt(range), z + random.nextInt(range) - random.nextInt(range));
        BlockState state = getBlockState(pos);
        state.getBlock().animateTick(state, this, pos, random);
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

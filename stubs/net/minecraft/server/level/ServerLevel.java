// Stand-in for Minecraft's ServerLevel: a level run by the server, with its players, data storage, chunk source,
// points of interest and tick.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final ServerChunkCache chunkSource;
    private final PoiManager poiManager = new PoiManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, long seed, Holder<Biome> biome) {
        super(dimension, false, server.registryAccess(), biome);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator, seed);
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }
    @Override public long getSeed() { return seed; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public PoiManager getPoiManager() { return poiManager; }

    /** Sets the block as a level does; the points of interest follow the change. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (!super.setBlock(pos, state, flags)) return false;
        poiManager.changed(pos, old, getBlockState(pos));
        return true;
    }

    @Override
    public List<ServerPlayer> players() {
        return entities().stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList();
    }

    /** Every entity is held in memory for the level's life, so each chunk's entities are always loaded. */
    public boolean areEntitiesLoaded(long chunk) { return true; }

    public Entity getEntity(UUID id) {
        for (Entity e : entities()) if (e.getUUID().equals(id)) return e;
        return null;
    }

    /** The client of the connected player in this level gets the block and its block entity's data. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        ServerPlayer joined = NetworkRegistry.client();
        if (joined != null && joined.level() == this && Minecraft.getInstance().level != null)
            Minecraft.getInstance().level.blockUpdated(pos, getBlockState(pos), getBlockEntity(pos));
    }

    /**
     * One game tick: time moves on, chunks new to the players generate, due block ticks run, then entities and block
     * entities tick.
     */
    public void tick(BooleanSupplier haveTime) {
        gameTime++;
        dayTime++;
        chunkSource.tick();
        runScheduledTicks();
        tickEntities();
        tickBlockEntities();
    }

    /**
     * Sends particles to the players in this level within 32 blocks (512 when forced); returns how many got them.
     * The particle engine is not rebuilt, so nothing is drawn.
     */
    public <T extends ParticleOptions> int sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z,
                                                         int count, double dx, double dy, double dz, double speed) {
        double range = force ? 512 : 32;
        return player.level() == this && player.distanceToSqr(x, y, z) < range * range ? 1 : 0;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        int n = 0;
        for (ServerPlayer p : players()) n += sendParticles(p, particle, false, x, y, z, count, dx, dy, dz, speed);
        return n;
    }
}

// Stand-in for Minecraft's ServerChunkCache: the level's chunk generator, its chunk-loading tickets, and the chunks
// generated around the players (the generator's columns, then the features the biome modifiers add), and the chunks
// each player's client is sent.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState structureState;
    /** Region tickets: chunk -> game time it expires (the world here keeps every chunk loaded anyway). */
    private final Map<ChunkPos, Long> tickets = new HashMap<>();
    /** How many chunks around a player's own are generated as they come near. */
    private static final int VIEW_DISTANCE = 2;
    private final Set<ChunkPos> generated = new HashSet<>();
    /** How many chunks around a player's own its client is sent (the server's default view distance). */
    private static final int SEND_DISTANCE = 10;
    /** The chunk each player's client view is centred on. */
    private final Map<ServerPlayer, ChunkPos> viewed = new HashMap<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, long seed) {
        this.level = level;
        this.generator = generator;
        this.randomState = new RandomState(seed);
        this.structureState = new ChunkGeneratorStructureState(seed);
    }

    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }
    public ChunkGeneratorStructureState getGeneratorState() { return structureState; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.put(pos, level.getGameTime() + type.timeout());
    }

    /**
     * Generates each chunk within view distance of a player the first time one comes near it, then tells NeoForge of
     * each chunk that has come into the player's client's view.
     */
    void tick() {
        viewed.keySet().retainAll(level.players());
        for (ServerPlayer player : level.players()) {
            ChunkPos at = new ChunkPos(player.blockPosition());
            for (int x = at.x - VIEW_DISTANCE; x <= at.x + VIEW_DISTANCE; x++)
                for (int z = at.z - VIEW_DISTANCE; z <= at.z + VIEW_DISTANCE; z++)
                    if (generated.add(new ChunkPos(x, z))) generate(new ChunkPos(x, z));
            ChunkPos was = viewed.put(player, at);
            if (at.equals(was)) continue;
            for (int x = at.x - SEND_DISTANCE; x <= at.x + SEND_DISTANCE; x++)
                for (int z = at.z - SEND_DISTANCE; z <= at.z + SEND_DISTANCE; z++)
                    if (was == null || Math.abs(x - was.x) > SEND_DISTANCE || Math.abs(z - was.z) > SEND_DISTANCE)
                        NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Sent(player, new ChunkPos(x, z), level));
        }
    }

    /** The generator's column in every block of the chunk, then the features its biome places, step by step. */
    private void generate(ChunkPos chunk) {
        for (int x = chunk.getMinBlockX(); x < chunk.getMinBlockX() + 16; x++) {
            for (int z = chunk.getMinBlockZ(); z < chunk.getMinBlockZ() + 16; z++) {
                NoiseColumn column = generator.getBaseColumn(x, z, level, randomState);
                for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
                    if (!column.getBlock(y).isAir())
                        level.setBlock(new BlockPos(x, y, z), column.getBlock(y), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
        Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(QuartPos.fromBlock(chunk.getMiddleBlockX()),
                QuartPos.fromBlock(level.getSeaLevel()), QuartPos.fromBlock(chunk.getMiddleBlockZ()), randomState.sampler());
        BlockPos origin = new BlockPos(chunk.getMinBlockX(), level.getMinBuildHeight(), chunk.getMinBlockZ());
        int i = 0;
        for (ConfiguredFeature<?, ?> feature : level.getServer().biomeFeatures(biome))
            feature.place(level, generator, RandomSource.create(level.getSeed() ^ chunk.toLong() * 31 + i++), origin);
    }
}

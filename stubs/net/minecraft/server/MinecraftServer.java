// Stand-in for Minecraft's MinecraftServer: owns the levels, the player list, recipes and advancements (read from the
// data packs at start, with the biome tags and the features biome modifiers add), and ticks it all.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class MinecraftServer {
    private final Path worldFolder;
    private final RegistryAccess registries;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final RecipeManager recipeManager = new RecipeManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final List<ServerDataPacks.BiomeFeature> biomeFeatures;
    private int tickCount;

    public MinecraftServer(Path worldFolder, RegistryAccess registries) {
        this.worldFolder = worldFolder;
        this.registries = registries;
        ClassLoader packs = MinecraftServer.class.getClassLoader();
        recipeManager.replaceRecipes(ServerDataPacks.recipes(packs));
        ServerDataPacks.advancements(packs).forEach(advancements::add);
        ServerDataPacks.bindTags(packs, registries.registryOrThrow(Registries.BIOME));
        biomeFeatures = ServerDataPacks.biomeFeatures(packs);
        net.neoforged.neoforge.common.VillagerTradingManager.loadTrades();
    }

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public PlayerList getPlayerList() { return playerList; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public RegistryAccess registryAccess() { return registries; }
    public int getTickCount() { return tickCount; }

    /** The features a chunk of this biome places as it generates, in step order, as the biome modifiers add them. */
    public List<ConfiguredFeature<?, ?>> biomeFeatures(Holder<Biome> biome) {
        return biomeFeatures.stream().filter(f -> f.biomes().test(biome))
                .<ConfiguredFeature<?, ?>>map(ServerDataPacks.BiomeFeature::feature).toList();
    }

    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.getId()).normalize(); }

    /**
     * One server tick: what the client sent since the last one is handled, every level ticks (block ticks, entities
     * with the players among them, block entities), then the players' connections send what changed in their open
     * menus; NeoForge's tick events are posted around the server's and each level's tick.
     */
    public void tickServer(BooleanSupplier haveTime) {
        tickCount++;
        NetworkRegistry.receive(true);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick(haveTime);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        for (ServerPlayer p : playerList.getPlayers()) p.containerMenu.broadcastChanges();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}

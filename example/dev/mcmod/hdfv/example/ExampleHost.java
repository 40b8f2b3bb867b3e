/*
 * Stands in for the game, mod loader and JEI to drive the mod headlessly. load() builds the mod,
 * registers its annotated subscribers, posts registration, setup and client events in a fixed
 * order, and caches the result in a static field, so the mod loads once per process. The cached
 * result is shared by every host. Each boot() then builds a fresh server with one flat overworld,
 * an operator player and a client-side level and player, and loads the JEI plugin. run() either
 * ticks server and client or dispatches a command line as that player, and main() feeds it
 * standard input line by line.
 */
package dev.mcmod.hdfv.example;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.mcmod.hdfv.neoforge.Hdfv;
import dev.mcmod.hdfv.neoforge.HdfvClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.library.JeiRecorder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The host's part, as NeoForge, Minecraft and JEI would play it: loads HDFV (once per process, as a game does),
 * then starts a server with one level and one operator player whose client runs beside it, and runs command
 * lines. {@code main} reads them from standard input; {@code tick N} ticks server and client N times.
 */
public final class ExampleHost {
    /** What loading the mod left behind: its bus and container, the client, what the client was given. */
    public record Loaded(IEventBus modBus, ModContainer container, Minecraft client, List<Class<?>> subscribers,
                         Class<?> jeiPlugin, Map<MenuType<?>, Object> screens,
                         EntityRenderersEvent.RegisterRenderers renderers, RegisterKeyMappingsEvent keys,
                         RegisterGuiLayersEvent layers) {}

    /** Registries in the order their registration events are posted: what others' suppliers read comes first. */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRIES = List.of(
            NeoForgeRegistries.ATTACHMENT_TYPES, Registries.DATA_COMPONENT_TYPE, NeoForgeRegistries.Keys.FLUID_TYPES,
            Registries.FLUID, Registries.BLOCK, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.ENTITY_TYPE,
            Registries.MENU, Registries.CREATIVE_MODE_TAB, Registries.PARTICLE_TYPE, Registries.RECIPE_TYPE,
            Registries.RECIPE_SERIALIZER, Registries.FEATURE, Registries.POINT_OF_INTEREST_TYPE,
            Registries.VILLAGER_PROFESSION, Registries.TRIGGER_TYPE);

    /**
     * Set only by load(), which is synchronized, and never cleared, so every later host reuses the
     * same mod bus, container and client.
     */
    private static Loaded loaded;

    public final Loaded mod;
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final Minecraft client;
    /**
     * Each host has its own dispatcher, filled when the constructor posts RegisterCommandsEvent.
     */
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public final JeiRecorder jei;

    /** Loads the mod if this process has not yet, then starts a fresh server and joins the player to it. */
    public static ExampleHost boot() throws Exception {
        return new ExampleHost(load());
    }

    private ExampleHost(Loaded mod) throws Exception {
        this.mod = mod;
        this.client = mod.client();
        // A new temporary directory per boot, so hosts never share world files.
        server = new MinecraftServer(Files.createTempDirectory("hdfv-world"), RegistryAccess.BUILT_IN);
        // Plains serves as the fixed biome for generation, the server level and the client level;
        // orElseThrow stops the boot if the registry lacks it.
        Holder<Biome> plains = server.registryAccess().registryOrThrow(Registries.BIOME).getHolder(Biomes.PLAINS).orElseThrow();
        // Flat terrain in the listed stone, dirt and grass layers, with seed 42.
        level = new ServerLevel(server, Level.OVERWORLD, new FlatLevelSource(new FixedBiomeSource(plains),
                List.of(Blocks.STONE.defaultBlockState(), Blocks.DIRT.defaultBlockState(),
                        Blocks.GRASS_BLOCK.defaultBlockState())), 42L, plains);
        server.addLevel(level);
        // The level is added to the server before its Load event is posted, and commands are
        // registered after that.
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));

        // A name-based UUID, so the player's id is the same on every run.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        player = new ServerPlayer(server, level, profile);
        // Level 4 matches the level given to each command source in run().
        player.setPermissionLevel(4);
        // The client is shared across hosts, so this clears any screen an earlier host left open
        // before its level and player are replaced.
        client.setScreen(null);
        client.level = new ClientLevel(Level.OVERWORLD, RegistryAccess.BUILT_IN, plains);
        client.player = new LocalPlayer(client.level, BlockPos.ZERO, 0, profile);
        // The player is listed and connected before the login event is posted, so login handlers
        // see a joined, connected player.
        server.getPlayerList().placeNewPlayer(player);
        NetworkRegistry.connect(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));

        // Needs a class marked @JeiPlugin that implements IModPlugin and has a public no-argument
        // constructor.
        jei = new JeiRecorder().load((IModPlugin) mod.jeiPlugin().getConstructor().newInstance());
    }

    /** Loads HDFV into this process: construction, subscribers, configs, registration, setup, the client's part. */
    public static synchronized Loaded load() throws Exception {
        // A second or later call returns the first result, with no new events posted.
        if (loaded != null) return loaded;
        IEventBus modBus = new EventBus();
        ModContainer container = new ModContainer(Hdfv.MOD_ID, modBus);
        new Hdfv(modBus, container);
        new HdfvClient(container);

        List<Class<?>> subscribers = new ArrayList<>();
        Class<?> jeiPlugin = null;
        // modClasses() is sorted by path, so subscribers register in a stable order; if several
        // classes carry @JeiPlugin, the last one found is kept.
        for (Class<?> c : modClasses()) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            if (s != null) {
                (s.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
                subscribers.add(c);
            }
            if (c.isAnnotationPresent(JeiPlugin.class)) jeiPlugin = c;
        }
        // Configs load after the subscribers are registered and before any registration event, so
        // handlers of those events can read them.
        container.getConfigs().forEach(ModConfig::load);

        // One RegisterEvent per registry, in the order of REGISTRIES.
        for (ResourceKey<? extends Registry<?>> key : REGISTRIES) modBus.post(new RegisterEvent(key));
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new FMLCommonSetupEvent());

        Minecraft mc = new Minecraft(854, 480, ExampleHost.class.getClassLoader());
        Map<MenuType<?>, Object> screens = new LinkedHashMap<>();
        // The anonymous subclass still registers each screen through super and also records the
        // menu type with its constructor in insertion order for Loaded.
        modBus.post(new RegisterMenuScreensEvent() {
            @Override
            public <M extends AbstractContainerMenu, U extends Screen> void register(
                    MenuType<? extends M> type, MenuScreens.ScreenConstructor<M, U> constructor) {
                super.register(type, constructor);
                screens.put(type, constructor);
            }
        });
        // post returns the event it was given, which keeps what handlers registered so Loaded can
        // expose it.
        var renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        var keys = modBus.post(new RegisterKeyMappingsEvent());
        // The hotbar, with a renderer that draws nothing, is the only vanilla layer offered, so
        // the mod's layers can be placed relative to it.
        var layers = modBus.post(new RegisterGuiLayersEvent(List.of(Map.entry(VanillaGuiLayers.HOTBAR, (g, d) -> {}))));
        modBus.post(new RegisterClientReloadListenersEvent(mc.getResourceManager()));
        modBus.post(new RegisterParticleProvidersEvent(mc.particleEngine));
        modBus.post(new RegisterColorHandlersEvent.Item(mc.itemColors));
        modBus.post(new RegisterClientExtensionsEvent());
        modBus.post(new FMLClientSetupEvent());
        // Both executors run tasks on the calling thread, and join waits, so resources are loaded
        // before load() returns.
        mc.getResourceManager().reload(Runnable::run, Runnable::run).join();
        return loaded = new Loaded(modBus, container, mc, List.copyOf(subscribers), jeiPlugin, screens, renderers,
                keys, layers);
    }

    /** Every class of the mod's package, found where Hdfv was loaded from (a folder or a jar), not initialised. */
    public static List<Class<?>> modClasses() throws Exception {
        // The folder or jar that Hdfv's class came from; a jar is opened as a zip file system and
        // walked from its root.
        Path root = Path.of(Hdfv.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (Files.isRegularFile(root)) root = FileSystems.newFileSystem(root).getPath("/");
        List<Class<?>> out = new ArrayList<>();
        // Only classes under the mod's package directory are collected.
        try (Stream<Path> files = Files.walk(root.resolve("dev/mcmod/hdfv"))) {
            for (Path p : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                // For example, dev/mcmod/hdfv/Hdfv.class relative to the root becomes
                // dev.mcmod.hdfv.Hdfv; the separator is taken from the walked file system, so
                // folder and jar paths both work.
                String name = root.relativize(p).toString().replace(root.getFileSystem().getSeparator(), ".")
                        .replaceAll("\\.class$", "");
                // Passing false skips static initialisers, so scanning runs none of the mod's
                // class setup.
                out.add(Class.forName(name, false, ExampleHost.class.getClassLoader()));
            }
        }
        return out;
    }

    /** One server tick and one client tick. */
    public void tick() {
        // The supplier handed to the server tick always answers true.
        server.tickServer(() -> true);
        client.tick();
    }

    /** Runs one line as the operator player ({@code tick N} ticks instead); returns the feedback, one per line. */
    public String run(String line) {
        // Accepts "tick" or "tick" with one space and 1 to 6 digits after trimming: "tick" gives n
        // = 1 and "tick 20" gives 20, so at most 999999 ticks. "tick 0" ticks nothing and returns
        // "ticked 0".
        if (line.trim().matches("tick( \\d{1,6})?")) {
            int n = line.trim().length() > 4 ? Integer.parseInt(line.trim().substring(5)) : 1;
            for (int i = 0; i < n; i++) tick();
            return "ticked " + n;
        }
        // A fresh source per line, so the collected feedback belongs to this command alone.
        CommandSourceStack source = new CommandSourceStack(server, player, 4);
        try {
            // A leading slash is optional, since it is stripped before dispatch.
            dispatcher.execute(line.trim().replaceFirst("^/", ""), source);
        } catch (CommandSyntaxException e) {
            // Only syntax errors come back as text; any other exception from a command reaches the
            // caller.
            return e.getMessage();
        }
        // Each feedback message becomes one output line; with no feedback the result is an empty
        // string.
        return source.feedback().stream().map(f -> f.message().getString()).collect(Collectors.joining("\n"));
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line.isBlank() || line.startsWith("#")) continue;
            // Each command is echoed with a "> " prefix before its result, so the output reads as
            // a transcript.
            System.out.println("> " + line);
            System.out.println(host.run(line));
        }
    }
}

// Stand-in for Minecraft's client: the one client a host sets up, with its player, level, screen and services.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class Minecraft implements Executor {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode(this);
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final ItemColors itemColors = new ItemColors();

    private final Window window;
    private final ReloadableResourceManager resourceManager;
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    /** Whether the client's thread is at work: in one process, while it ticks or draws. */
    private boolean onThread;

    /** Sets up the client; from then on {@link #getInstance()} returns it. */
    public Minecraft(int guiWidth, int guiHeight, ClassLoader resources) {
        this.window = new Window(guiWidth, guiHeight);
        this.resourceManager = new ReloadableResourceManager(resources);
        resourceManager.registerReloadListener((ResourceManagerReloadListener) particleEngine::reload);
        instance = this;
    }

    public static Minecraft getInstance() {
        if (instance == null) throw new IllegalStateException("No client has been set up");
        return instance;
    }

    /** Closes the open screen and opens the next one, laid out at the window's size. */
    public void setScreen(Screen next) {
        if (screen != null && screen != next) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() { return window; }

    public ReloadableResourceManager getResourceManager() { return resourceManager; }

    public LanguageManager getLanguageManager() { return languageManager; }

    public SoundManager getSoundManager() { return soundManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public DeltaTracker getTimer() { return timer; }

    /** Single player pauses while a pausing screen is open. */
    public boolean isPaused() { return screen != null && screen.isPauseScreen(); }

    public boolean isSameThread() { return onThread; }

    /** Runs the task as the client's thread and waits for it (one process: here and now). */
    public void executeBlocking(Runnable task) {
        boolean was = onThread;
        onThread = true;
        try {
            task.run();
        } finally {
            onThread = was;
        }
    }

    /** Queues a task for the client thread; it runs on the next {@link #tick()}. */
    @Override
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /**
     * One client tick, on the client's thread between NeoForge's tick events: what the server sent, queued tasks,
     * the camera, the open screen, the effects of the blocks around the player, particles and sounds.
     */
    public void tick() {
        executeBlocking(() -> {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            runTick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        });
    }

    private void runTick() {
        timer.advance(System.nanoTime());
        NetworkRegistry.receive(false);
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) break;
            task.run();
        }
        if (player != null) {
            // The movement keys, with no screen open, give the player its forward impulse. The client sends it each
            // tick (its input packet); the server sets it on its copy of the player while that player rides.
            player.zza = screen != null ? 0 : (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
            ServerPlayer joined = NetworkRegistry.client();
            if (joined != null && joined.getVehicle() != null) joined.zza = player.zza;
        }
        // Its own player, riding, is put at its place on what it rides, as the client level ticks it.
        if (player != null && player.getVehicle() != null) player.getVehicle().positionRider(player);
        // The camera sits at a standing player's eyes, 1.62 blocks above the feet.
        if (player != null) gameRenderer.getMainCamera().setPosition(player.position().add(0, 1.62, 0));
        if (screen != null) screen.tick();
        if (!isPaused()) {
            if (level != null && player != null) {
                BlockPos at = player.blockPosition();
                level.animateTick(at.getX(), at.getY(), at.getZ());
            }
            particleEngine.tick();
            soundManager.tick();
        }
    }
}

package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.aerocore.neoforge.vehicle.VehicleNetwork;
import dev.mcmod.hdfv.drive.CarKit;
import dev.mcmod.hdfv.drive.DriverInputs;
import dev.mcmod.hdfv.neoforge.HdfvClientConfig;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/**
 * Reads the driving keys for the car being driven and sends the resulting controls to the server whenever
 * they change, and at least once a second otherwise.
 *
 * <p>What the keys mean is worked out by {@link DriverInputs}: this class only catches the clicks, because a
 * shift is an event and must not be lost between two polls, and reads the held keys.
 */
@EventBusSubscriber(modid = "hdfv", value = Dist.CLIENT)
public final class DriveControls {
  private DriveControls() {}

  /**
   * Active only while no screen is open and the player drives a car. It conflicts only with itself
   * and UNIVERSAL, so a car key may share its physical key with a binding in another context such
   * as FLIGHT.
   */
  public static final IKeyConflictContext CAR =
      new IKeyConflictContext() {
        @Override
        public boolean isActive() {
          return Minecraft.getInstance().screen == null && car(Minecraft.getInstance()) != null;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
          return other == this || other == KeyConflictContext.UNIVERSAL;
        }
      };

  /** Active when no screen is open and the player is not driving a car. */
  public static final IKeyConflictContext FLIGHT =
      new IKeyConflictContext() {
        @Override
        public boolean isActive() {
          return Minecraft.getInstance().screen == null && car(Minecraft.getInstance()) == null;
        }

        @Override
        public boolean conflicts(IKeyConflictContext other) {
          return other == this || other == KeyConflictContext.UNIVERSAL;
        }
      };

  private static final String CATEGORY = "key.categories.hdfv";

  static final KeyMapping SHIFT_UP = key("shift_up", GLFW.GLFW_KEY_R);
  static final KeyMapping SHIFT_DOWN = key("shift_down", GLFW.GLFW_KEY_F);
  static final KeyMapping CLUTCH = key("clutch", GLFW.GLFW_KEY_C);
  static final KeyMapping HANDBRAKE = key("handbrake", GLFW.GLFW_KEY_SPACE);
  static final KeyMapping DRIVE_MODE = key("drive_mode", GLFW.GLFW_KEY_G);
  static final KeyMapping DIFF_LOCK = key("diff_lock", GLFW.GLFW_KEY_B);
  static final KeyMapping RIDE_HEIGHT = key("ride_height", GLFW.GLFW_KEY_H);
  static final KeyMapping COUPLE = key("couple", GLFW.GLFW_KEY_J);

  static final KeyMapping INDICATE_LEFT = key("indicate_left", GLFW.GLFW_KEY_LEFT);

  static final KeyMapping INDICATE_RIGHT = key("indicate_right", GLFW.GLFW_KEY_RIGHT);
  static final KeyMapping HAZARD = key("hazard", GLFW.GLFW_KEY_DOWN);

  private static final DriverInputs INPUTS = new DriverInputs();
  /** One kit per blueprint; {@link WeakHashMap} lets a blueprint that is no longer used go. */
  private static final Map<VehicleBlueprint, CarKit> KITS = new WeakHashMap<>();

  /**
   * -1 while not driving a car; a different id means the player moved to another car.
   */
  private static int vehicleId = -1;
  /** Ticks since the last send. */
  private static int quiet;
  /** What was last sent, so that unchanged controls are not sent every tick. */
  private static Map<String, Double> last = Map.of();

  private static KeyMapping key(String name, int glfw) {
    return new KeyMapping("key.hdfv." + name, CAR, InputConstants.Type.KEYSYM, glfw, CATEGORY);
  }

  @EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
  public static final class Keys {
    private Keys() {}

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
      for (KeyMapping k :
          new KeyMapping[] {
            SHIFT_UP,
            SHIFT_DOWN,
            CLUTCH,
            HANDBRAKE,
            DRIVE_MODE,
            DIFF_LOCK,
            RIDE_HEIGHT,
            COUPLE,
            INDICATE_LEFT,
            INDICATE_RIGHT,
            HAZARD
          }) {
        event.register(k);
      }
    }
  }

  /** The car kit of the vehicle's blueprint, cached per blueprint. */
  public static CarKit kit(PartVehicle v) {
    VehicleBlueprint bp = v.blueprint();
    if (bp == null) {
      return CarKit.NONE;
    }
    // WeakHashMap is not thread safe, so every lookup and insert goes through this lock.
    synchronized (KITS) {
      return KITS.computeIfAbsent(bp, CarKit::of);
    }
  }

  /**
   * The car the player is driving, or null: the player must be the vehicle's first passenger and its kit
   * must be a car.
   */
  public static PartVehicle car(Minecraft minecraft) {
    if (minecraft.player != null
        && minecraft.player.getVehicle() instanceof PartVehicle v
        && v.getFirstPassenger() == minecraft.player) {
      // A vehicle whose kit is not a car gives null, so FLIGHT keys stay active in it.
      return kit(v).car() ? v : null;
    }
    return null;
  }

  /** What was last sent for this vehicle, or nothing if it is not the one being driven. */
  public static Map<String, Double> sent(PartVehicle v) {
    // Only the car being driven has a last-sent map; any other vehicle gets an empty one.
    return v.getId() == vehicleId ? last : Map.of();
  }

  /** The vehicle's speed in blocks per second. */
  static double speed(PartVehicle v) {
    // Delta movement is per tick, so 0.5 blocks a tick is 10 blocks per second.
    return v.getDeltaMovement().length() * 20.0;
  }

  @SubscribeEvent
  public static void tick(ClientTickEvent.Post event) {
    Minecraft minecraft = Minecraft.getInstance();
    PartVehicle v = car(minecraft);
    if (v == null) {
      vehicleId = -1;
      last = Map.of();
      // A key pressed outside the car must not shift the moment the rider climbs in.
      for (KeyMapping k :
          new KeyMapping[] {
            SHIFT_UP, SHIFT_DOWN, DRIVE_MODE, DIFF_LOCK, RIDE_HEIGHT, COUPLE, INDICATE_LEFT, INDICATE_RIGHT,
            HAZARD
          }) {
        while (k.consumeClick()) {
          // Drained, and read by nothing.
        }
      }
      return;
    }
    CarKit kit = kit(v);
    // On entering a different car, the inputs take their state from that car's current controls.
    // Clearing last makes the first tick in it always send.
    if (v.getId() != vehicleId) {
      vehicleId = v.getId();
      INPUTS.adopt(kit, v.controls());
      last = Map.of();
    }
    // Held keys count only while no screen is open.
    boolean free = minecraft.screen == null;
    // Held keys are gated by free, but clicks are drained every tick, screen or not, so they never
    // pile up behind a screen.
    DriverInputs.Keys keys =
        new DriverInputs.Keys(
            free && minecraft.options.keyLeft.isDown(),
            free && minecraft.options.keyRight.isDown(),
            free && minecraft.options.keyDown.isDown(),
            free && FlightControls.BRAKE.isDown(),
            free && HANDBRAKE.isDown(),
            free && CLUTCH.isDown(),
            clicks(SHIFT_UP),
            clicks(SHIFT_DOWN),
            clicks(FlightControls.SELECTOR),
            clicks(DRIVE_MODE),
            clicks(DIFF_LOCK),
            clicks(RIDE_HEIGHT),
            clicks(COUPLE),
            clicks(INDICATE_LEFT),
            clicks(INDICATE_RIGHT),
            clicks(HAZARD),
            free && FlightControls.HORN.isDown());
    Map<String, Double> now = INPUTS.tick(kit, keys, speed(v), HdfvClientConfig.autoClutch());
    // Sends when the controls change, or after 20 unchanged ticks (one second at 20 ticks a
    // second). The ++quiet is only reached when nothing changed, and every send resets it to 0.
    if (!now.equals(last) || ++quiet >= 20) {
      VehicleNetwork.send(v, now);
      last = now;
      quiet = 0;
    }
    DriverInputs.Message said = INPUTS.message();
    if (said != null && minecraft.player != null) {
      minecraft.player.displayClientMessage(Component.translatable(said.key(), said.args()), true);
    }
  }

  /** How many times a key went down since this was last drained. */
  private static int clicks(KeyMapping k) {
    // Counting every click keeps two quick presses within one tick as two shifts rather than one.
    int n = 0;
    while (k.consumeClick()) {
      n++;
    }
    return n;
  }
}

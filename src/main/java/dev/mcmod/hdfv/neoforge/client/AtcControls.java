package dev.mcmod.hdfv.neoforge.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.mcmod.aerocore.api.vehicle.VehicleBlueprint;
import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.airport.AircraftKind;
import dev.mcmod.hdfv.airport.Atc;
import dev.mcmod.hdfv.neoforge.HdfvClientConfig;
import dev.mcmod.hdfv.neoforge.airport.AirportClientState;
import dev.mcmod.hdfv.neoforge.airport.AirportNetwork;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The controller-facing ATC keys. They are our own bindings, in our own category under Controls.
 * Only the pilot's presses reach the server.
 */
@EventBusSubscriber(modid = "hdfv", value = Dist.CLIENT)
public final class AtcControls {

	private static final String CATEGORY = "key.categories.hdfv";

	private AtcControls() {}

	/** Call the tower. */
	static final KeyMapping CALL = key("atc_call", InputConstants.KEY_M);

	/** Cancel an outstanding request. */
	static final KeyMapping CANCEL = key("atc_cancel", InputConstants.KEY_COMMA);

	/** Request the terminal weather. */
	static final KeyMapping ATIS = key("atc_atis", InputConstants.KEY_PERIOD);

	private static KeyMapping key(String name, int glfw) {
		// Active in the flight context only, so they may share keys with other controls.
		return new KeyMapping("key.hdfv." + name, DriveControls.FLIGHT, InputConstants.Type.KEYSYM, glfw, CATEGORY);
	}

	@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class Keys {

		private Keys() {}

		@SubscribeEvent
		public static void register(RegisterKeyMappingsEvent event) {
			event.register(CALL);
			event.register(CANCEL);
			event.register(ATIS);
		}
	}

	/**
	 * The aircraft the local player rides, or null if none: a vehicle whose blueprint is of a kind
	 * that flies.
	 */
	static PartVehicle aircraft(Minecraft minecraft) {
		var player = minecraft.player;
		PartVehicle vehicle = player != null && player.getVehicle() instanceof PartVehicle part
				&& part.blueprint() != null ? part : null;
		// Without a blueprint a vehicle is never an aircraft. The kind is worked out once per
		// blueprint, and the weak keys let an unloaded blueprint's entry go.
		if (vehicle == null || !KINDS.computeIfAbsent(vehicle.blueprint(), AircraftKind::of).flies()) {
			return null;
		}
		return vehicle;
	}

	private static final Map<VehicleBlueprint, AircraftKind> KINDS =
			new WeakHashMap<>();

	/** The time of the report last put in chat, so the caption does not repeat itself. */
	private static long lastHeard = Long.MIN_VALUE;

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level != null) {
			AirportClientState.tick(minecraft.level.getGameTime());
		}
		PartVehicle vehicle = aircraft(minecraft);
		// Only the first passenger counts as the pilot. Nobody else's presses are sent.
		boolean pilot = vehicle != null && vehicle.getFirstPassenger() == minecraft.player;
		// Clicks are drained even when not piloting. Otherwise presses made as a passenger would
		// fire later, once the player takes the seat.
		while (CALL.consumeClick()) {
			if (pilot) {
				send(vehicle, Atc.Request.CALL, false);
			}
		}
		while (CANCEL.consumeClick()) {
			if (pilot) {
				send(vehicle, Atc.Request.CANCEL, false);
			}
		}
		while (ATIS.consumeClick()) {
			if (pilot) {
				// The weather key is a call with the ATIS flag set, not a request of its own.
				send(vehicle, Atc.Request.CALL, true);
			}
		}
		if (vehicle != null && HdfvClientConfig.radioChat() && minecraft.player != null) {
			AirportClientState.Heard heard = AirportClientState.status(vehicle.getId());
			// Reports are told apart by their time alone, so a second report with the same time
			// never reaches chat.
			if (heard != null && heard.at() != lastHeard) {
				lastHeard = heard.at();
				Component line = words(heard.status());
				if (line != null) {
					minecraft.player.displayClientMessage(Component.translatable("hdfv.atc.radio", line), false);
				}
			}
		}
	}

	private static void send(PartVehicle vehicle, Atc.Request request, boolean atis) {
		PacketDistributor.sendToServer(new AirportNetwork.CallPayload(vehicle.getId(), request, atis));
	}

	/**
	 * The words behind one {@code ATC} report, which is what the radio would have said. Null for
	 * reminders and for reports with nothing to say.
	 */
	static Component words(CompoundTag s) {
		// Reminders never reach chat.
		if (s.getString("Said").equals("REMINDER")) {
			return null;
		}
		if (s.getString("Said").equals("ATIS") && s.contains("Atis")) {
			return AtcWords.atis(s.getCompound("Atis"));
		}
		// An instruction of NONE says nothing. A warning then stands alone, or follows the
		// instruction after a comma.
		var line = s.contains("Instruction") && !s.getString("Instruction").equals("NONE")
				? Component.empty()
						.append(AtcWords.instruction(s.getString("Instruction"), s.getString("Runway"), s.getInt("Sequence")))
				: null;
		if (s.contains("Warning")) {
			var w = AtcWords.warning(s.getString("Warning"));
			line = line == null ? Component.empty().append(w) : line.append(", ").append(w);
		}
		return line;
	}

	@SubscribeEvent
	public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
		AirportClientState.clear();
		// Reset so the first report after rejoining shows even if its time matches the last one
		// heard.
		lastHeard = Long.MIN_VALUE;
	}

	@SubscribeEvent
	public static void respawned(ClientPlayerNetworkEvent.Clone event) {
		// Unlike logging out, lastHeard is kept.
		AirportClientState.clear();
	}
}

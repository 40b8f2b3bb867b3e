package dev.mcmod.hdfv.neoforge.client.sound;

import dev.mcmod.aerocore.api.acoustics.Loudness;
import dev.mcmod.aerocore.api.acoustics.Propagation;
import dev.mcmod.aerocore.neoforge.client.sound.LiveSound;
import dev.mcmod.aerocore.neoforge.client.sound.RuntimeSounds;
import dev.mcmod.aerocore.neoforge.client.sound.SynthInstance;
import dev.mcmod.hdfv.neoforge.HdfvClientConfig;
import dev.mcmod.hdfv.neoforge.sound.SoundSync;
import dev.mcmod.hdfv.sound.MachineSound;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Plays baked hum loops for running machines near the listener, and one-shot machine events, each at
 * its own position with occlusion, air absorption and reverb send applied.
 */
@EventBusSubscriber(modid = "hdfv", value = Dist.CLIENT)
public final class MachineSounds {
	private MachineSounds() {
	}

	/**
	 * Loops are heard up to 48 m and one-shot events up to twice that, 96 m.
	 */
	static final double RANGE = 48.0;
	static final double EVENT_RANGE = RANGE * 2.0;
	/**
	 * Loops heard below 15 dB at the listener are stopped rather than played.
	 */
	static final double QUIET_DB = 15.0;
	static final int MAX_LOOPS = 24;
	static final int MAX_EVENTS = 16;
	/** Length of a baked loop, seconds. */
	static final int LOOP_SECONDS = 2;

	/** One running machine. */
	static final class Loop {
		final BlockPos pos;
		MachineSound.Hum hum;
		ResourceLocation id;
		LiveSound live;
		/** Level heard at the listener, dB. */
		double heardDb = -100.0;
		double gain;
		/** Distance to the listener, metres. */
		double distance;
		float pitch = 1.0f;
		/** Occlusion and air filtering for this loop. */
		final SoundPaths.Cached path = new SoundPaths.Cached();

		Loop(BlockPos pos) {
			this.pos = pos;
		}
	}

	private static final Map<Long, Loop> LOOPS = new HashMap<>();
	private static final Set<ResourceLocation> BAKING = new HashSet<>();
	private static final Map<ResourceLocation, Long> LAST_USED = new HashMap<>();
	private static final Map<SynthInstance, Long> EVENTS = new HashMap<>();
	private static ClientLevel level;
	private static long ticks;
	/** Ambient temperature, K, and humidity, % — the air sounds travel through, worn as absorption. */
	private static double temperatureK = 293.0;
	private static double humidity = 70.0;

	/** Every loop, loudest first. */
	static List<Loop> loops() {
		// A copy, so callers can hold or sort it without touching LOOPS.
		List<Loop> l = new ArrayList<>(LOOPS.values());
		l.sort(Comparator.comparingDouble(loop -> -loop.heardDb));
		return l;
	}

	@SubscribeEvent
	static void tick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// A new or absent level drops every loop, event and synced hum first, so nothing from the
		// previous world keeps sounding.
		if (mc.level != level) {
			stopAll();
			SoundSync.forget();
			level = mc.level;
		}
		// This returns before ticks++, so ticks, event stamps and LAST_USED age only while the
		// game runs unpaused.
		if (level == null || mc.player == null || mc.isPaused()) {
			return;
		}
		ticks++;
		Vec3 ear = mc.gameRenderer.getMainCamera().getPosition();
		double volume = HdfvClientConfig.machinesVolume();
		// Temperature and humidity at the listener set the air absorption.
		BlockPos here = BlockPos.containing(ear);
		// Example: base temperature 0.8 gives -10 + 24 = 14 °C, 287.15 K; the result is clamped to
		// -30..45 °C.
		temperatureK = 273.15 + Math.clamp(-10.0f + 30.0f * level.getBiome(here).value().getBaseTemperature(), -30.0f, 45.0f);
		humidity = level.isRainingAt(here) ? 100.0 : 70.0;

		Set<Long> heard = new HashSet<>();
		ObjectIterator<Long2ObjectMap.Entry<MachineSound.Hum>> entries = SoundSync.heard().long2ObjectEntrySet()
				.iterator();
		while (entries.hasNext()) {
			Long2ObjectMap.Entry<MachineSound.Hum> entry = entries.next();
			BlockPos pos = BlockPos.of(entry.getLongKey());
			MachineSound.Hum hum = entry.getValue();
			// A loaded position without a block entity means the machine is gone.
			if (level.isLoaded(pos) && level.getBlockEntity(pos) == null) {
				entries.remove();
				continue;
			}
			if (hum.process() == null) {
				continue; // idle
			}
			double d = ear.distanceTo(Vec3.atCenterOf(pos));
			if (d > RANGE) {
				continue;
			}
			// A Loop is made once per position and reused, so its live sound and path cache carry
			// across ticks.
			Loop loop = LOOPS.computeIfAbsent(entry.getLongKey(), key -> new Loop(pos));
			loop.hum = hum;
			loop.distance = d;
			// Distance is floored at 1 m, so a listener at the block centre hears it as at 1 m.
			loop.heardDb = Propagation.levelAt(hum.levelDb(), 0.0, Math.max(1.0, d));
			heard.add(entry.getLongKey());
		}
		// Loops not heard this tick are stopped and dropped.
		List<Loop> order = new ArrayList<>();
		for (var it = LOOPS.entrySet().iterator(); it.hasNext(); ) {
			Loop l = it.next().getValue();
			if (!heard.contains(l.pos.asLong())) {
				stop(l);
				it.remove();
				continue;
			}
			order.add(l);
		}
		order.sort(Comparator.comparingDouble(loop -> -loop.heardDb));
		for (int i = 0; i < order.size(); i++) {
			Loop l = order.get(i);
			// Loops past the 24 loudest, or too quiet, are stopped but stay in LOOPS, so they
			// start again once they rise.
			boolean refuse = i >= MAX_LOOPS || l.heardDb < QUIET_DB || volume <= 0.0;
			if (refuse) {
				stop(l);
			} else {
				play(l, volume);
			}
		}

		SoundSync.EventPayload payload;
		while ((payload = SoundSync.nextEvent()) != null) {
			event(payload, ear, volume);
		}
		// Expired event stamps are dropped.
		EVENTS.values().removeIf(end -> end < ticks);
		// Every 200 unpaused ticks, 10 s at 20 ticks per second.
		if (ticks % 200 == 0) {
			forgetUnused();
		}
	}

	private static void play(Loop l, double volume) {
		MachineSound.Hum h = l.hum;
		double rev = h.revPerS() > 0.0 ? h.revPerS() : h.strokeHz();
		// The loop is baked at the nearest third-octave step of the speed, and pitch closes the rest.
		double bin = rev > 0.0 ? Math.pow(2.0, Math.round(Math.log(rev) / Math.log(2.0) * 3.0) / 3.0) : 0.0;
		// Power in 3 dB steps from 50 W up: 1000 W gives 30 / 3 = 10; anything at or below 50 W
		// gives 6.
		int powerBin = (int) Math.round(10.0 * Math.log10(Math.max(50.0, h.powerW())) / 3.0);
		// These thresholds must match the load values bake() uses: 0, 0.5 and 1.0.
		String loadBin = h.load() < 0.15 ? "idle" : h.load() < 0.6 ? "half" : "work";
		// The position picks one of four baked variants, so neighbouring machines differ.
		int variant = Math.floorMod(l.pos.asLong() * 0x9E3779B97F4A7C15L >>> 40, 4);
		// Every bin is part of the name, so each distinct baked sound has its own id; the speed
		// bin is written in thousandths.
		ResourceLocation id = RuntimeSounds.id("hdfv", String.format(Locale.ROOT,
				"machine/%s_p%d_t%d_r%s_%s_%d", h.process().name().toLowerCase(Locale.ROOT),
				powerBin, h.teeth(), bin > 0.0 ? String.format(Locale.ROOT, "%.0f", bin * 1000.0) : "0", loadBin, variant));
		LAST_USED.put(id, ticks);
		// Until the bake is defined the loop stays silent; a later tick finds it defined and
		// starts it.
		if (!RuntimeSounds.defined(id)) {
			bake(id, h, bin, rev, variant);
			return;
		}
		// A new LiveSound is made only when there is none or the id changed; otherwise the running
		// one is updated in place.
		if (l.live == null || !id.equals(l.id)) {
			if (l.live != null) {
				l.live.stop(); // the sound changed
			}
			l.live = LiveSound.looped(id, SoundSource.BLOCKS);
			l.id = id;
			SoundDebug.log("machine {} at {}: {} dB", id.getPath(), l.pos.toShortString(), Math.round(l.heardDb));
			Cues.subtitle(Cues.machine(h.process()), Vec3.atCenterOf(l.pos), 24.0);
		}
		// The bin is within a sixth of an octave of the speed, so the ratio stays near 0.89..1.12;
		// the clamp only bounds it.
		l.pitch = bin > 0.0 ? (float) Math.clamp(rev / bin, 0.5, 2.0) : 1.0f;
		l.gain = Math.min(1.0, Loudness.gain(l.heardDb) * volume);
		Vec3 at = Vec3.atCenterOf(l.pos);
		l.live.update(at.x, at.y, at.z, (float) l.gain, l.pitch, false);
		// Occlusion, air absorption and reverb send along the path to the listener.
		Vec3 ear = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		l.path.update(level, ear, at, l.distance, true,
				temperatureK, humidity, VehicleSounds.listenerCabin());
		l.path.apply(l.live.instance());
	}

	/** Bakes the loop at its bin's speed in the background and defines it when done. */
	private static void bake(ResourceLocation id, MachineSound.Hum h, double bin, double rev, int variant) {
		// One bake per id at a time; repeats while it runs are ignored.
		if (!BAKING.add(id)) {
			return;
		}
		// Speeds are scaled to the bin so the baked sound sits at the bin; play() restores the
		// real speed through pitch.
		double scale = bin > 0.0 && rev > 0.0 ? bin / rev : 1.0;
		MachineSound.Hum at = new MachineSound.Hum(h.process(), h.powerW(), h.teeth(),
				h.revPerS() * scale, h.strokeHz() * scale,
				h.load() < 0.15 ? 0.0 : h.load() < 0.6 ? 0.5 : 1.0, true);
		CompletableFuture.supplyAsync(() -> MachineSound.bake(at, LOOP_SECONDS, 7919L
						* (variant + 1) + h.process().ordinal()), Util.backgroundExecutor())
				.whenCompleteAsync((samples, error) -> {
					BAKING.remove(id);
					if (samples != null) {
						RuntimeSounds.define(id, samples);
					} else if (error != null) {
						VehicleSounds.logger().warn("hdfv: could not make the sound {}", id, error);
					}
				}, Minecraft.getInstance());
	}

	private static void event(SoundSync.EventPayload payload, Vec3 ear, double volume) {
		double d = ear.distanceTo(payload.at());
		// Events over the cap are dropped, not queued.
		if (d > EVENT_RANGE || volume <= 0.0 || EVENTS.size() >= MAX_EVENTS) {
			return;
		}
		// Door sounds vary with how far the door opens; other events rotate through variants.
		int variant = payload.event() == MachineSound.Event.DOOR ? Math.round(payload.argument() * 2.0f) : (int) (ticks % 4);
		ResourceLocation id = RuntimeSounds.id("hdfv", "event/" + payload.event().name()
				.toLowerCase(Locale.ROOT) + "_" + variant);
		// The request tick; start() gives up if more than 20 ticks, 1 s, pass before the sound is
		// ready.
		long told = ticks;
		Runnable start = () -> {
			if (ticks - told > 20 || EVENTS.size() >= MAX_EVENTS) {
				return; // too late, or too many playing
			}
			Made made = EVENT_LEVELS.get(id);
			if (made == null) {
				return;
			}
			// Level and path use the listener position at start time, since a bake can finish
			// later.
			Vec3 now = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
			double heardDb = Propagation.levelAt(made.levelDb(), 0.0, Math.max(1.0, now.distanceTo(payload.at())));
			SynthInstance s = SynthInstance.buffered(id, SoundSource.BLOCKS, false);
			s.at(payload.at().x, payload.at().y, payload.at().z);
			s.volume((float) Math.min(1.0, Loudness.gain(heardDb) * HdfvClientConfig.machinesVolume()));
			Minecraft.getInstance().getSoundManager().play(s);
			if (level != null) {
				SoundPaths.Cached path = new SoundPaths.Cached();
				path.update(level, now, payload.at(), now.distanceTo(payload.at()), true, temperatureK, humidity, VehicleSounds.listenerCabin());
				path.apply(s);
			}
			// Kept until the sound's own length has passed, plus half a second.
			EVENTS.put(s, ticks + (long) Math.ceil(made.seconds() * 20) + 10);
			SoundDebug.log("event {} at {} m: {} dB", id.getPath(), Math.round(d), Math.round(heardDb));
			Cues.subtitle(Cues.event(payload.event()), payload.at(), 32.0);
		};
		LAST_USED.put(id, ticks);
		// Both the sound and its level are needed; forgetUnused removes them together.
		if (RuntimeSounds.defined(id) && EVENT_LEVELS.containsKey(id)) {
			start.run();
			return;
		}
		// While this id is baking, further requests are dropped.
		if (!BAKING.add(id)) {
			return;
		}
		double argument = payload.event() == MachineSound.Event.DOOR ? variant / 2.0 : 0.0;
		CompletableFuture.supplyAsync(() -> MachineSound.event(payload.event(), argument, 104729L
				* (variant + 1)), Util.backgroundExecutor()).whenCompleteAsync((sound, error) -> {
			BAKING.remove(id);
			if (sound == null) {
				return;
			}
			RuntimeSounds.define(id, sound.samples());
			// Length assumes 44100 samples per second.
			EVENT_LEVELS.put(id, new Made(sound.levelDb(), sound.samples().length / 44100.0));
			start.run();
		}, Minecraft.getInstance());
	}

	/** One baked event: how loud its source was, and how long it rings. */
	private record Made(double levelDb, double seconds) {
	}

	private static final Map<ResourceLocation, Made> EVENT_LEVELS = new HashMap<>();

	/** Baked sounds unused for a minute and not playing as a loop are freed. */
	private static void forgetUnused() {
		Set<ResourceLocation> playing = new HashSet<>();
		for (Loop l : LOOPS.values()) {
			if (l.id != null) {
				playing.add(l.id);
			}
		}
		for (var it = LAST_USED.entrySet().iterator(); it.hasNext(); ) {
			var e = it.next();
			// 1200 unpaused ticks is 60 s; ids of current loops are kept however old their stamp.
			if (ticks - e.getValue() > 1200 && !playing.contains(e.getKey())) {
				RuntimeSounds.undefine(e.getKey());
				EVENT_LEVELS.remove(e.getKey());
				it.remove();
			}
		}
	}

	/**
	 * Gain goes to 0 so the overlay shows a stopped loop as silent; the Loop itself stays.
	 */
	private static void stop(Loop l) {
		if (l.live != null) {
			l.live.stop();
			l.live = null;
			l.id = null;
		}
		l.gain = 0.0;
	}

	private static void stopAll() {
		for (Loop l : LOOPS.values()) {
			stop(l);
		}
		LOOPS.clear();
		for (SynthInstance s : EVENTS.keySet()) {
			s.finish();
		}
		EVENTS.clear();
	}

	/** The audible count, for the debug overlay. */
	static int playing() {
		int n = 0;
		for (Loop l : LOOPS.values()) {
			if (l.live != null && l.live.playing()) {
				n++;
			}
		}
		return n;
	}
}

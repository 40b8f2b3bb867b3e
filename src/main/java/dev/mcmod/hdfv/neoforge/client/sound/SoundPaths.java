package dev.mcmod.hdfv.neoforge.client.sound;

import dev.mcmod.aerocore.api.acoustics.RoomAcoustics;
import dev.mcmod.aerocore.api.acoustics.Transmission;
import dev.mcmod.aerocore.neoforge.client.sound.Efx;
import dev.mcmod.aerocore.neoforge.client.sound.Listening;
import dev.mcmod.aerocore.neoforge.client.sound.SynthInstance;
import dev.mcmod.hdfv.neoforge.HdfvClientConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Per-sound path filtering: occlusion between the listener and the source, air absorption, cabin
 * insulation and reverb send, applied through EFX.
 */
final class SoundPaths {
	private SoundPaths() {
	}

	/** Ticks between occlusion walks. */
	static final int OCCLUSION_TICKS = 5;

	/** One sound's path state: the last occlusion walk and the last correction. */
	static final class Cached {
		private int blocks;
		/** Starts large so the first update walks at once. */
		private int age = Integer.MAX_VALUE / 2;
		/** Last correction. */
		Efx.Path last = Efx.Path.CLEAR;

		/** Refreshes the occlusion walk when due and computes the correction from it. */
		Efx.Path update(ClientLevel level, Vec3 ear, Vec3 at, double distanceM, boolean open,
						double temperatureK, double humidity, Transmission.Insulation cabin) {
			// Loops call this each tick, so they walk every 5 ticks; events use a fresh Cached and
			// walk once.
			if (++age >= OCCLUSION_TICKS) {
				age = 0;
				// Inside a cabin its own insulation replaces the walk.
				blocks = cabin != Transmission.Insulation.NONE ? 0
						: Listening.between(level, ear, at);
			}
			float[] occ = Listening.occlusion(blocks);
			// Air absorption applies only to an open path.
			float hf = occ[1] * (open ? Listening.airHf(distanceM, temperatureK, humidity) : 1.0f);
			float g = occ[0] * (float) cabin.gain();
			hf *= (float) cabin.gainHf();
			// Reverb send only outside a cabin.
			RoomAcoustics.Room room = Listening.room();
			float send = cabin != Transmission.Insulation.NONE ? 0.0f
					: (float) Math.min(1.0, 0.25 * RoomAcoustics.wetOverDry(room, distanceM, 2.0)) * occ[0];
			last = new Efx.Path(g, hf, send);
			return last;
		}

		void apply(SynthInstance sound) {
			if (sound != null && Efx.available()) {
				Efx.path(sound, last);
			}
		}

		int blocks() {
			return blocks;
		}
	}

	/**
	 * null means never applied, so the first call always sets EFX and scanning.
	 */
	private static Boolean wanted;

	/** Turns EFX and room scanning on or off when the reverb setting changes. */
	static void settings() {
		boolean on = HdfvClientConfig.reverb();
		// wanted is non-null past the first test, so unboxing it is safe here.
		if (wanted == null || wanted != on) {
			wanted = on;
			Efx.want(on);
			Listening.scan(on);
		}
	}
}

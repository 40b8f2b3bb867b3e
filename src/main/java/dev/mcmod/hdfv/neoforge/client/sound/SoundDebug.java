/*
 * Writes optional log lines and draws a text overlay of sound state, and each part is off unless
 * its flag is set. The log flag gates every log line through log(), and controls() also returns
 * early without it. draw() stacks lines down the screen, 10 pixels apart from y = 4, in order:
 * stream count, room and cabin, far vehicles with loops, vehicle entries with their loudest
 * sources, then machine loops. The vehicle and machine lists stop before the bottom edge.
 */
package dev.mcmod.hdfv.neoforge.client.sound;

import com.mojang.logging.LogUtils;

import dev.mcmod.aerocore.api.acoustics.RoomAcoustics;
import dev.mcmod.aerocore.api.acoustics.Transmission;
import dev.mcmod.aerocore.neoforge.client.sound.Efx;
import dev.mcmod.aerocore.neoforge.client.sound.Listening;
import dev.mcmod.hdfv.sound.VehicleSound;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.slf4j.Logger;

/**
 * Sound debugging: optional log lines, and a HUD overlay with the room, far vehicles, vehicle sounds
 * and machine loops and their levels.
 */
@EventBusSubscriber(modid = "hdfv", value = Dist.CLIENT)
public final class SoundDebug {
	private SoundDebug() {
	}

	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Both flags start false, so nothing is drawn or logged until something sets them; volatile
	 * makes a write from one thread visible to the tick and render threads.
	 */
	static volatile boolean hud;
	static volatile boolean log;

	static void log(String format, Object... args) {
		if (log) {
			// The prefix is joined to the format, so the caller's {} placeholders still line up
			// with args.
			LOGGER.info("hdfv sound: " + format, args);
		}
	}

	/** Whether each control source was sounding last time, so switching on is logged once. */
	private static final Map<VehicleSound.Source, Boolean> SOUNDING = new WeakHashMap<>();

	/** Logs each control sound once when it switches on; silent unless logging is on. */
	static void controls(VehicleSounds.Entry e) {
		if (!log || e.sound == null) {
			return;
		}
		for (VehicleSound.Source s : e.sound.sources()) {
			if (s.group() != VehicleSound.Group.CONTROLS) {
				continue;
			}
			boolean on = s.levelDb() > -90.0; // at or below this it counts as silent
			// A missing entry reads as not sounding, so a source's first tick above -90 dB is
			// logged.
			if (on && !Boolean.TRUE.equals(SOUNDING.get(s))) {
				log("{} on {} ({}): {} dB, gain {} {}{}", s.partId(), e.name(), e.id(),
						Math.round(s.levelDb()), String.format(Locale.ROOT, "%.3f", s.gain()),
						e.inside ? "inside" : "outside", s.inside() ? " (heard inside only)" : "");
			}
			// Off states are stored too, so a source that goes quiet and then sounds again is
			// logged again.
			SOUNDING.put(s, on);
		}
	}

	@SubscribeEvent
	static void draw(RenderGuiEvent.Post event) {
		if (!hud) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.options.hideGui) {
			return;
		}
		GuiGraphics g = event.getGuiGraphics();
		int y = 4;
		g.drawString(mc.font, String.format(Locale.ROOT, "hdfv sound: %d free streams",
				VehicleSounds.freeStreams()), 4, y, 0xFFFFFF, true);
		y += 10;
		RoomAcoustics.Room room = Listening.room();
		Transmission.Insulation cabin = VehicleSounds.listenerCabin();
		// Cabin gain is shown in decibels: a gain of 0.1 prints as -20 dB.
		g.drawString(mc.font, String.format(Locale.ROOT, "room: RT60 %.2f s, closed %.0f %%, %.0f m3; "
						+ "EFX %s (%d filtered); cabin %s", room.rt60(), 100.0 * room.enclosure(), room.volumeM3(),
				Efx.available() ? "on" : "off", Efx.filtered(),
				cabin == Transmission.Insulation.NONE ? "none"
						: String.format(Locale.ROOT, "%.0f dB, hf %.2f",
						20.0 * Math.log10(cabin.gain()), cabin.gainHf())), 4, y, 0xC0E0FF, true);
		y += 10;
		// Far vehicles that currently have a loop.
		for (FarVehicles.Far f : FarVehicles.heard()) {
			if (f.loop == null) {
				continue;
			}
			g.drawString(mc.font, String.format(Locale.ROOT,
					"far %d: %.0f dB gain %.3f doppler %.2f at %.0f m",
					f.key, f.heardDb, f.gain, f.hearing.doppler(), f.hearing.distanceM()), 4, y, 0xFFC0FF, true);
			y += 10;
		}
		List<VehicleSounds.Entry> entries = VehicleSounds.entries();
		for (VehicleSounds.Entry e : entries) {
			// Leaves a 20-pixel margin: with a scaled height of 240, drawing stops once y passes
			// 220.
			if (y > mc.getWindow().getGuiScaledHeight() - 20) {
				break; // stop before the bottom of the screen
			}
			// ▶ means playing, ~ means a loop exists but is not playing, and · means neither; an
			// entry without hearing shows doppler 1.00 and delay 0.00 s.
			String line = String.format(Locale.ROOT, "%s %s  %.0f dB  gain %.3f  doppler %.2f  delay %.2f s  %s",
					e.playing ? "▶" : (e.loop != null ? "~" : "·"), e.name(), e.heardDb, e.gain,
					e.hearing == null ? 1.0 : e.hearing.doppler(), e.hearing == null ? 0.0 : e.hearing.delayS(),
					e.inside ? "inside" : String.format(Locale.ROOT, "%.0f m", e.distance));
			g.drawString(mc.font, line, 4, y, e.playing ? 0x9FFF9F : 0xA0A0A0, true);
			y += 10;
			if (e.sound != null && e.playing) {
				// Sources are sorted loudest first and cut to three.
				for (VehicleSound.Source s : e.sound.sources().stream()
						.sorted((a, b) -> Double.compare(b.levelDb(), a.levelDb())).limit(3).toList()) {
					g.drawString(mc.font, String.format(Locale.ROOT,
							"   %s %s %.0f dB (%.2f) %s", group(s.group()), s.partId(),
							s.levelDb(), s.gain(), s.detail()), 4, y, 0xD0D0FF, true);
					y += 10;
				}
			}
		}
		List<MachineSounds.Loop> loops = MachineSounds.loops();
		if (!loops.isEmpty()) {
			// The playing count covers every loop, not just the rows drawn below.
			g.drawString(mc.font, String.format(Locale.ROOT, "machines: %d playing of %d",
					MachineSounds.playing(), loops.size()), 4, y, 0xFFFFFF, true);
			y += 10;
		}
		// loops() is sorted loudest first, so these are the six loudest machines.
		for (MachineSounds.Loop l : loops.stream().limit(6).toList()) {
			if (y > mc.getWindow().getGuiScaledHeight() - 20) {
				break;
			}
			boolean on = l.live != null && l.live.playing();
			g.drawString(mc.font, String.format(Locale.ROOT,
							"%s %s %s  %.0f dB  gain %.3f  pitch %.2f  %.0f m  load %.2f",
							on ? "▶" : "·", l.hum.process().name().toLowerCase(Locale.ROOT),
							l.pos.toShortString(), l.heardDb, l.gain, l.pitch, l.distance, l.hum.load()),
					4, y, on ? 0xFFD080 : 0xA0A0A0, true);
			y += 10;
		}
	}

	private static String group(VehicleSound.Group g) {
		return switch (g) {
			case ENGINES -> "E";
			case DRIVING -> "D";
			case CONTROLS -> "C";
			case INTERIOR -> "I";
		};
	}
}

/*
 * Draws a panel in the top left corner, above the hotbar layer, with the latest ATC report for the
 * aircraft the local player rides. render bails out when the GUI is hidden, no flying vehicle is
 * ridden or the report is older than STALE_TICKS by the AirportClientState clock. lines turns the
 * report tag into coloured text through AtcWords, and render sizes a translucent backdrop to the
 * widest line before drawing them. Warnings come from the separate list of reports heard for the
 * ridden vehicle, each kept for WARNING_TICKS.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.aerocore.neoforge.vehicle.PartVehicle;
import dev.mcmod.hdfv.neoforge.airport.AirportClientState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The flight HUD's traffic panel: what the tower last said to this aircraft.
 */
@EventBusSubscriber(modid = "hdfv", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AtcHud {

	/** How long a report stays on the panel. */
	static final long STALE_TICKS = 300L;

	/** How long a warning stays listed. */
	static final long WARNING_TICKS = 200L;

	/**
	 * ARGB colours: the three text colours have alpha FF and are opaque, while BACK has alpha
	 * 0x90, so the backdrop is partly see-through.
	 */
	private static final int TEXT = 0xFFE8F0FF;
	private static final int DIM = 0xFFA0B0C0;
	private static final int WARN = 0xFFFF5050;
	private static final int BACK = 0x90101820;

	private AtcHud() {}

	@SubscribeEvent
	public static void layers(RegisterGuiLayersEvent event) {
		// The layer id is hdfv:atc; registering it above HOTBAR draws the panel over the hotbar
		// layer.
		event.registerAbove(VanillaGuiLayers.HOTBAR, ResourceLocation.fromNamespaceAndPath("hdfv", "atc"), AtcHud::render);
	}

	static void render(GuiGraphics g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.options.hideGui || mc.player == null) {
			return;
		}
		PartVehicle aircraft = AtcControls.aircraft(mc);
		if (aircraft == null) {
			return;
		}
		AirportClientState.Heard heard = AirportClientState.status(aircraft.getId());
		long tick = AirportClientState.now();
		// Age uses the AirportClientState clock against the report's stamp, e.g. heard at 1000 and
		// now 1301 gives 301 > 300, so nothing is drawn; at exactly 300 it still shows.
		if (heard == null || tick - heard.at() > STALE_TICKS) {
			return;
		}
		List<Line> lines = lines(heard.status(), tick);
		Font font = mc.font;
		// Widest line in pixels; the backdrop adds 3 pixels of padding on each side.
		int width = 0;
		for (Line line : lines) {
			width = Math.max(width, font.width(line.text()));
		}
		// Top left corner.
		int x = 6;
		int y = 6;
		// Two pixels of spacing per line; with a 9-pixel font and three lines the backdrop runs
		// from y 3 to 6 + 33 + 1 = 40.
		int lh = font.lineHeight + 2;
		g.fill(x - 3, y - 3, x + width + 3, y + lines.size() * lh + 1, BACK);
		for (Line line : lines) {
			g.drawString(font, line.text(), x, y, line.colour(), false);
			y += lh;
		}
	}

	private record Line(Component text, int colour) {}

	private static List<Line> lines(CompoundTag s, long tick) {
		List<Line> lines = new ArrayList<>();
		// The tower line is always added first, so the list is never empty.
		boolean tower = s.getBoolean("Manned");
		lines.add(new Line(Component.translatable(tower ? "hdfv.atc.hud.tower" : "hdfv.atc.hud.unmanned"), DIM));

		// The standing instruction, falling back to the one just said.
		var current = s.contains("Current") ? s.getString("Current") : s.getString("Instruction");
		// CompoundTag.getString gives an empty string for a missing key, so with neither Current
		// nor Instruction no instruction line is added.
		if (!current.isEmpty() && !current.equals("NONE")) {
			lines.add(new Line(AtcWords.instruction(current, s.getString("Runway"), s.getInt("Sequence")), TEXT));
		}
		if (s.contains("Phase")) {
			lines.add(new Line(Component.translatable("hdfv.atc.hud.phase", AtcWords.phase(s.getString("Phase"))), DIM));
		}
		if (s.contains("Atis")) {
			CompoundTag a = s.getCompound("Atis");
			lines.add(new Line(Component.translatable("hdfv.atc.hud.atis",
					a.getString("Letter"),
					a.getString("Runway").isEmpty() ? "--" : a.getString("Runway"),
					AtcWords.wind(a.getInt("From"), a.getDouble("Wind"), a.getDouble("Gust")),
					a.getInt("Qnh")), TEXT));
		}
		// Recent warnings heard for the ridden vehicle.
		for (AirportClientState.Heard said : AirportClientState.said(currentVehicle())) {
			// Inclusive bound: a warning exactly 200 ticks old is still listed.
			if (said.status().contains("Warning") && tick - said.at() <= WARNING_TICKS) {
				lines.add(new Line(AtcWords.warning(said.status().getString("Warning")), WARN));
			}
		}
		return lines;
	}

	/**
	 * Id of whatever the player rides, or -1 when riding nothing.
	 */
	private static int currentVehicle() {
		var minecraft = Minecraft.getInstance();
		return minecraft.player != null && minecraft.player.getVehicle() != null
				? minecraft.player.getVehicle().getId() : -1;
	}
}

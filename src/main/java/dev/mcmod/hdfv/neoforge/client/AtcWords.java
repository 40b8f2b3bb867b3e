/*
 * Turns ATC report fields into translatable components for the radio chat and the HUD panel.
 * Fields holding enum names are checked against the Atc enums, and an unknown name is shown as
 * literal text rather than built into a translation key. Measurements arrive as metres and metres
 * per second and are converted through AviationUnits. The unit system is read from the client
 * config on every call, so a changed setting shows on the next line drawn. atis joins wind,
 * visibility, weather, temperature and QNH into one comma-separated line.
 */
package dev.mcmod.hdfv.neoforge.client;

import dev.mcmod.hdfv.airport.Atc;
import dev.mcmod.hdfv.airport.AviationUnits;
import dev.mcmod.hdfv.neoforge.HdfvClientConfig;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * The controller's words, as text, shared by the radio chat and the HUD panel.
 */
public final class AtcWords {

	private AtcWords() {}

	/** The player's configured units, read on every call. */
	static AviationUnits.System units() {
		return HdfvClientConfig.aviationUnits();
	}

	public static Component instruction(String instruction, String runway, int sequence) {
		Atc.Instruction i;
		try {
			// valueOf throws IllegalArgumentException for a name it does not know, which falls
			// back to the raw text.
			i = Atc.Instruction.valueOf(instruction);
		} catch (IllegalArgumentException e) {
			return Component.literal(instruction);
		}
		var rwy = runway == null || runway.isEmpty() ? "--" : runway;
		return switch (i) {
			// Only CONTINUE_APPROACH carries the sequence number and NONE takes no runway; every
			// other instruction keys on its lowercase name, so a name A_B becomes
			// hdfv.atc.instruction.a_b with the runway.
			case CONTINUE_APPROACH -> Component.translatable("hdfv.atc.instruction.continue_approach", rwy, sequence);
			case NONE -> Component.translatable("hdfv.atc.instruction.none");
			default -> Component.translatable("hdfv.atc.instruction." + i.name().toLowerCase(Locale.ROOT), rwy);
		};
	}

	public static Component warning(String warning) {
		try {
			// The parsed value is discarded; valueOf only checks the name before it becomes part
			// of the key.
			Atc.Warning.valueOf(warning);
		} catch (IllegalArgumentException e) {
			return Component.literal(warning);
		}
		return Component.translatable("hdfv.atc.warning." + warning.toLowerCase(Locale.ROOT));
	}

	public static Component phase(String phase) {
		try {
			Atc.Phase.valueOf(phase);
		} catch (IllegalArgumentException e) {
			return Component.literal(phase);
		}
		return Component.translatable("hdfv.atc.phase." + phase.toLowerCase(Locale.ROOT));
	}

	// --- Units -------------------------------------------

	/** The wind group: three digits, the speed, and the gust when it carries one. */
	public static Component wind(int fromDeg, double mps, double gustMps) {
		AviationUnits.System u = units();
		// A windFrom result of 0 is reported as calm, with no speed or gust.
		int from = AviationUnits.windFrom(fromDeg, mps);
		if (from == 0) {
			return Component.translatable("hdfv.atc.wind.calm");
		}
		// Knots for the aviation system, metres per second for any other.
		String unit = u == AviationUnits.System.AVIATION ? "hdfv.atc.unit.kt" : "hdfv.atc.unit.mps";
		var w = Component.translatable("hdfv.atc.wind",
				String.format("%03d", from),
				AviationUnits.windSpeed(mps, u),
				Component.translatable(unit));
		// The gust is appended only when reportedGust comes back positive.
		double gust = AviationUnits.reportedGust(mps, gustMps);
		if (gust > 0) {
			w.append(Component.translatable("hdfv.atc.wind.gusting",
					AviationUnits.windSpeed(gust, u)));
		}
		return w;
	}

	public static Component visibility(double m) {
		long v = AviationUnits.visibility(m);
		// Three tiers: 10 000 m or more gives the fixed "ten" key, 5 000 to 9 999 gives whole
		// kilometres by integer division (7 800 becomes 7), and below 5 000 the metres as they
		// are.
		if (v >= 10_000) {
			return Component.translatable("hdfv.atc.visibility.ten");
		}
		return v >= 5_000
				? Component.translatable("hdfv.atc.visibility.km", v / 1000)
				: Component.translatable("hdfv.atc.visibility.m", v);
	}

	public static Component height(double m) {
		AviationUnits.System u = units();
		return Component.translatable(u == AviationUnits.System.AVIATION
				? "hdfv.atc.height.ft" : "hdfv.atc.height.m",
				AviationUnits.height(m, u));
	}

	public static Component speed(double mps) {
		AviationUnits.System u = units();
		return Component.translatable(u == AviationUnits.System.AVIATION
				? "hdfv.atc.speed.kt" : "hdfv.atc.speed.kmh",
				AviationUnits.speed(mps, u));
	}

	public static Component distance(double m) {
		// 1852 m to the nautical mile, one decimal place: 3 704 m reads 2.0 nm, or 3.7 km in other
		// units.
		return units() == AviationUnits.System.AVIATION
				? Component.translatable("hdfv.atc.distance.nm", String.format("%.1f", m / 1852.0))
				: Component.translatable("hdfv.atc.distance.km", String.format("%.1f", m / 1000.0));
	}

	/** The whole ATIS as one line. */
	public static Component atis(CompoundTag a) {
		var c = Component.translatable("hdfv.atc.atis",
				a.getString("Letter"),
				a.getString("Runway").isEmpty() ? "--" : a.getString("Runway"));
		c.append(", ").append(wind(a.getInt("From"), a.getDouble("Wind"), a.getDouble("Gust")));
		c.append(", ").append(visibility(a.getDouble("Visibility")));
		// Thunder wins over rain, so at most one weather item is added.
		if (a.getBoolean("Thunder")) {
			c.append(", ").append(Component.translatable("hdfv.atc.weather.thunder"));
		} else if (a.getBoolean("Rain")) {
			c.append(", ").append(Component.translatable("hdfv.atc.weather.rain"));
		}
		c.append(", ").append(Component.translatable("hdfv.atc.temperature", a.getInt("Temperature")));
		c.append(", ").append(Component.translatable("hdfv.atc.qnh", a.getInt("Qnh")));
		return c;
	}
}

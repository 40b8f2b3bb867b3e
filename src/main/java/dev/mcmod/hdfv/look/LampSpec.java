package dev.mcmod.hdfv.look;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;
import dev.mcmod.hdfv.design.RecordEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * A light as the records store it: where it stands, what it means and how its
 * housing looks.
 * <p>
 * {@link Face#SIDE} carries its spot as {@code x} along the body and {@code t}
 * round it. {@link Face#FRONT}/{@link Face#REAR} carry it as {@code across}, a
 * fraction from -1 to 1, and {@code up}, a fraction from 0 to 1; the other pair is
 * zeroed. {@link #standM} lets the housing stand off the surface by that many
 * metres; {@code 0} sits it in the skin. {@link #pair} makes it two lamps.
 */
public record LampSpec(LampRules.Role role, Style style, Face face,
		double x, double t, double across, double up,
		double standM, boolean pair, double sizeM,
		String lightColor, String housingColor,
		double yawDeg, double pitchDeg) {

	/** At most this many lamps, counting a pair as two. */
	public static final int MAX = 32;

	public static final double MIN_SIZE_M = 0.02;
	public static final double MAX_SIZE_M = 3.0;

	/** How the housing is drawn. */
	public enum Style { ROUND, PROJECTOR, TAIL, SQUARE, STRIP, BAR, NAV, BEACON, CLUSTER }

	/** Which of the record's faces the lamp is set into. */
	public enum Face { SIDE, FRONT, REAR }

	/**
	 * Null colours become blank so toJson's isEmpty tests and isColor(..., true) accept them. The
	 * coordinate pair the face does not use is zeroed, so moved() onto another face drops the old
	 * spot.
	 */
	public LampSpec {
		Objects.requireNonNull(role, "role");
		Objects.requireNonNull(style, "style");
		Objects.requireNonNull(face, "face");
		if (lightColor == null) lightColor = "";
		if (housingColor == null) housingColor = "";
		if (face == Face.SIDE) {
			across = 0.0;
			up = 0.0;
		} else {
			x = 0.0;
			t = 0.0;
		}
	}

	/** How many lamps this authors; a pair is two. */
	public int count() {
		return pair ? 2 : 1;
	}

	/** A copy stood at a new place, possibly on another face. */
	public LampSpec moved(Face f, double nx, double nt, double nAcross, double nUp) {
		return new LampSpec(role, style, f, nx, nt, nAcross, nUp, standM, pair, sizeM,
				lightColor, housingColor, yawDeg, pitchDeg);
	}

	/**
	 * Adds issues instead of throwing, keyed parameter.index.field. The MAX test counts a pair as
	 * two lamps.
	 */
	public static void check(List<DesignIssue> issues, String parameter, List<LampSpec> lamps) {
		int n = 0;
		for (int i = 0; i < lamps.size(); i++) {
			LampSpec l = lamps.get(i);
			String p = parameter + "." + i;
			n += l.count();
			// Written as negated ranges so a NaN size fails too. The same holds for the checks
			// below.
			if (!(l.sizeM >= MIN_SIZE_M) || !(l.sizeM <= MAX_SIZE_M)) {
				issues.add(DesignIssue.invalid(p + ".sizeM", "A lamp is 2 cm to 3 m"));
			}
			if (!(Math.abs(l.yawDeg) <= 60) || !(Math.abs(l.pitchDeg) <= 60)) {
				issues.add(DesignIssue.invalid(p + ".yawDeg", "A lamp aims within 60 degrees of its surface"));
			}
			if (!(l.standM >= 0) || !(l.standM <= 3)) {
				issues.add(DesignIssue.invalid(p + ".standM", "A lamp stands 0 to 3 m out"));
			}
			// x and t have no range here beyond being finite. across must be within -1..1 and up
			// within 0..1.
			if (!Double.isFinite(l.x) || !Double.isFinite(l.t)
					|| !(Math.abs(l.across) <= 1) || !(l.up >= 0) || !(l.up <= 1)) {
				issues.add(DesignIssue.invalid(p + ".x", "Not a place on the body"));
			}
			if (!RecordEditor.isColor(l.lightColor, true) || !RecordEditor.isColor(l.housingColor, true)) {
				issues.add(DesignIssue.invalid(p + ".lightColor", "A colour is #RRGGBB, or blank"));
			}
			if (l.role == LampRules.Role.PANEL) {
				issues.add(DesignIssue.invalid(p + ".role", "Instrument lighting is the dashboard's"));
			}
		}
		// One issue for the whole list, raised after every lamp has been checked.
		if (n > MAX) {
			issues.add(DesignIssue.invalid(parameter, "At most " + MAX + " lamps (a pair is two): " + n));
		}
	}

	public Object toJson() {
		Map<String, Object> m = Fields.object("role", role.name().toLowerCase(java.util.Locale.ROOT),
				"style", style.name().toLowerCase(java.util.Locale.ROOT),
				"face", face.name().toLowerCase(java.util.Locale.ROOT), "sizeM", sizeM);
		if (face == Face.SIDE) {
			m.put("x", x);
			m.put("t", t);
		} else {
			m.put("across", across);
			m.put("up", up);
		}
		// Fields equal to the fallback that list() reads are left out, so reading the output gives
		// the same lamp.
		if (standM != 0) m.put("standM", standM);
		if (pair) m.put("pair", true);
		if (!lightColor.isEmpty()) m.put("lightColor", lightColor);
		if (!housingColor.isEmpty()) m.put("housingColor", housingColor);
		if (yawDeg != 0) m.put("yawDeg", yawDeg);
		if (pitchDeg != 0) m.put("pitchDeg", pitchDeg);
		return m;
	}

	public static List<Object> toJson(List<LampSpec> lamps) {
		List<Object> out = new ArrayList<>();
		for (LampSpec l : lamps) out.add(l.toJson());
		return out;
	}

	static <E extends Enum<E>> E choice(Fields f, String key, Class<E> type, E fallback) {
		if (!f.has(key)) return fallback;
		String s = f.string(key);
		// Matches ignore case. A missing key gives the fallback, and an unknown value throws.
		for (E e : type.getEnumConstants()) if (e.name().equalsIgnoreCase(s)) return e;
		throw new IllegalArgumentException(f.path() + "." + key + ": unknown value " + s);
	}

	/** The lamps under {@code key}, or null where the record has none. */
	public static List<LampSpec> list(Fields f, String key) {
		// Returns null, not an empty list, so an absent key stays distinct from an empty one.
		if (!f.has(key)) return null;
		List<LampSpec> out = new ArrayList<>();
		for (Fields l : f.objects(key)) {
			out.add(new LampSpec(
					choice(l, "role", LampRules.Role.class, LampRules.Role.HEAD_LOW),
					choice(l, "style", Style.class, Style.ROUND),
					choice(l, "face", Face.class, Face.SIDE),
					l.number("x", 0), l.number("t", 0), l.number("across", 0), l.number("up", 0.5),
					l.number("standM", 0.0), l.bool("pair", false), l.number("sizeM", 0.15),
					l.string("lightColor", ""), l.string("housingColor", ""),
					l.number("yawDeg", 0), l.number("pitchDeg", 0)));
		}
		// Counts entries, not lamps: 20 pairs pass here and are caught by check() as 40 > MAX.
		if (out.size() > MAX) {
			throw new IllegalArgumentException(f.path() + "." + key + ": more than " + MAX + " lamps");
		}
		return List.copyOf(out);
	}
}

package dev.mcmod.hdfv.look;

import dev.mcmod.aerocore.api.vehicle.DesignIssue;
import dev.mcmod.aerocore.api.vehicle.Fields;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * One image stuck on the hull.
 * <p>
 * A sticker names its image by a SHA-256 hash and says where the image stands,
 * how big and how far round it is turned.
 */
public record Sticker(
		String image,
		double aspect,
		Place place,
		double widthM,
		double rotationDeg,
		boolean flip,
		boolean pair,
		int layer) {

	public static final int MAX = 64;

	public static final int LAYERS = 64;

	/** {@code height = width * aspect}. */
	public static final double MIN_ASPECT = 0.05;
	public static final double MAX_ASPECT = 20.0;

	public static final double MIN_WIDTH_M = 0.02;
	public static final double MAX_WIDTH_M = 20.0;

	public sealed interface Place permits OnBody, OnWing {}

	/**
	 * On the body: {@code x} is metres forward from the body's rear end, {@code t} is
	 * the angle round the body in radians, 0 to 2 pi.
	 */
	public record OnBody(double x, double t) implements Place {}

	/**
	 * On a wing: {@code eta} is the fraction of span from the root, {@code chord} is
	 * the fraction back from the leading edge (0 at the leading edge, 1 at the
	 * trailing edge).
	 */
	public record OnWing(double eta, double chord, Surface surface, Side side) implements Place {
		public OnWing {
			Objects.requireNonNull(surface, "surface");
			Objects.requireNonNull(side, "side");
		}
	}

	public enum Surface { UPPER, LOWER }

	/** Which half of a mirrored wing this is. */
	public enum Side {
		PORT, STARBOARD;

		public int sign() {
			// Port is -1 and starboard +1, the sign WingSurface gives to z.
			return this == PORT ? -1 : 1;
		}
	}

	/**
	 * Only nulls are refused here. Ranges are left to check(), so a design with bad values still
	 * loads and gets reported.
	 */
	public Sticker {
		Objects.requireNonNull(image, "image");
		Objects.requireNonNull(place, "place");
	}

	/** Whether {@code image} is a lower-case SHA-256 in hex. */
	public static boolean isImage(String image) {
		// Whole-string match, lower-case hex only. Upper-case digits fail.
		return image != null && image.matches("[0-9a-f]{64}");
	}

	public Map<String, Object> toJson() {
		Map<String, Object> m = Fields.object("image", image, "aspect", aspect);
		switch (place) {
			case OnBody b -> { m.put("on", "body"); m.put("x", b.x()); m.put("t", b.t()); }
			case OnWing w -> {
				m.put("on", "wing");
				m.put("eta", w.eta());
				m.put("chord", w.chord());
				m.put("surface", w.surface().name().toLowerCase(Locale.ROOT));
				m.put("side", w.side().name().toLowerCase(Locale.ROOT));
			}
		}
		// Every field is written, even at its default, after the place's keys.
		m.putAll(Fields.object("widthM", widthM, "rotationDeg", rotationDeg,
				"flip", flip, "pair", pair, "layer", layer));
		return m;
	}

	public static Sticker read(Fields f) {
		String image = f.string("image");
		// Refused at read time as well as in check(), so a parsed sticker never carries a
		// malformed hash.
		if (!isImage(image)) {
			throw new IllegalArgumentException(f.path() + ".image: expected a SHA-256 (64 lower-case hex digits)");
		}
		String on = f.string("on");
		Place place = switch (on) {
			case "body" -> new OnBody(f.number("x"), f.number("t"));
			case "wing" -> new OnWing(f.number("eta"), f.number("chord"),
					choice(f, "surface", Surface.class), choice(f, "side", Side.class));
			default -> throw new IllegalArgumentException(
					f.path() + ".on: expected body or wing, not " + on);
		};
		return new Sticker(image, f.number("aspect"), place, f.number("widthM"),
				f.number("rotationDeg", 0.0), f.bool("flip", false), f.bool("pair", false),
				f.integer("layer", 0));
	}

	/**
	 * Exact lower-case match, unlike LampSpec.choice: "UPPER" throws here.
	 */
	private static <E extends Enum<E>> E choice(Fields f, String key, Class<E> type) {
		String s = f.string(key);
		for (E e : type.getEnumConstants()) {
			if (e.name().toLowerCase(Locale.ROOT).equals(s)) return e;
		}
		throw new IllegalArgumentException(f.path() + "." + key + ": unknown value " + s);
	}

	public static List<Sticker> list(Fields f, String key) {
		// An absent key gives an empty list, never null.
		if (!f.has(key)) return List.of();
		List<Sticker> out = new ArrayList<>();
		for (Fields s : f.objects(key)) out.add(read(s));
		return List.copyOf(out);
	}

	public static List<Object> toJson(List<Sticker> stickers) {
		List<Object> out = new ArrayList<>(stickers.size());
		for (Sticker s : stickers) out.add(s.toJson());
		return out;
	}

	/**
	 * The range checks {@link #read} does not make.
	 *
	 * @param wing whether the host is a wing, whose stickers are placed by eta and
	 *             chord rather than by x and t.
	 */
	public static void check(List<DesignIssue> issues, String key, List<Sticker> stickers, boolean wing) {
		// Going over MAX does not stop the per-sticker checks below.
		if (stickers.size() > MAX) {
			issues.add(DesignIssue.invalid(key, "At most " + MAX + " stickers, not " + stickers.size()));
		}
		for (int i = 0; i < stickers.size(); i++) {
			// The path uses the 0-based index. The message label is 1-based.
			stickers.get(i).check(issues, key + "[" + i + "]", "Sticker " + (i + 1) + ": ", wing);
		}
	}

	private void check(List<DesignIssue> issues, String path, String which, boolean wing) {
		if (!isImage(image)) {
			issues.add(DesignIssue.invalid(path + ".image", which + "the image is a SHA-256 (64 lower-case hex digits)"));
		}
		// Negated so NaN fails. The same holds for the ranges below.
		if (!(aspect >= MIN_ASPECT && aspect <= MAX_ASPECT)) {
			issues.add(DesignIssue.invalid(path + ".aspect", which + "the image's height over its width is " + MIN_ASPECT + " to " + MAX_ASPECT));
		}
		if (!(widthM >= MIN_WIDTH_M && widthM <= MAX_WIDTH_M)) {
			issues.add(DesignIssue.invalid(path + ".widthM", which + "the width is " + MIN_WIDTH_M + " to " + MAX_WIDTH_M + " m"));
		}
		if (!(rotationDeg >= -180 && rotationDeg <= 180)) {
			issues.add(DesignIssue.invalid(path + ".rotationDeg", which + "the rotation is -180 to 180 deg"));
		}
		// Valid layers are 0 to LAYERS - 1, i.e. 0..63.
		if (layer < 0 || layer >= LAYERS) {
			issues.add(DesignIssue.invalid(path + ".layer", which + "the layer is 0 to " + (LAYERS - 1)));
		}
		switch (place) {
			case OnBody b -> {
				// A place of the wrong kind is reported, and its ranges are still checked.
				if (wing) {
					issues.add(DesignIssue.invalid(path + ".on", which + "a wing's sticker is placed by eta and chord"));
				}
				// x needs only to be finite and not negative. No upper bound is checked against
				// the body's length.
				if (!(b.x() >= 0) || !Double.isFinite(b.x())) {
					issues.add(DesignIssue.invalid(path + ".x", which + "x is measured forward from the body's rear end"));
				}
				if (!(b.t() >= 0 && b.t() <= 2 * Math.PI)) {
					issues.add(DesignIssue.invalid(path + ".t", which + "the angle round the body is 0 to 2 pi"));
				}
			}
			case OnWing w -> {
				if (!wing) {
					issues.add(DesignIssue.invalid(path + ".on", which + "a body's sticker is placed by x and t"));
				}
				if (!(w.eta() >= 0 && w.eta() <= 1)) {
					issues.add(DesignIssue.invalid(path + ".eta", which + "the span fraction is 0 (root) to 1 (tip)"));
				}
				if (!(w.chord() >= 0 && w.chord() <= 1)) {
					issues.add(DesignIssue.invalid(path + ".chord", which + "the chord fraction is 0 (leading edge) to 1 (trailing edge)"));
				}
			}
		}
	}
}

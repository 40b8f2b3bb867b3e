package dev.mcmod.hdfv.look;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What an aircraft may say in lettering: digits, capitals and the hyphen. Every
 * glyph is drawn from one atlas sheet.
 */
public final class Lettering {

	/** What the font can draw, in atlas order. */
	public static final String ORDER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-";

	/** At most this many characters. */
	public static final int MAX = 10;

	/** Atlas size and how the glyphs sit on it. */
	static final int SIZE = 1024;
	static final int COLUMNS = 8;
	static final int CELL_W = 128;
	static final int CELL_H = 170;

	/** The fraction of a cell's height the capitals fill. */
	public static final double CAP = 0.7941176470588235;

	/** A cell's width over its height. */
	public static final double ASPECT = (double) CELL_W / CELL_H;

	private Lettering() {}

	/**
	 * Upper case; anything the font cannot draw is dropped, runs of whitespace become
	 * one space, and the result is trimmed and cut to {@link #MAX} characters.
	 */
	public static String clean(String text) {
		if (text == null) return "";
		StringBuilder b = new StringBuilder();
		for (char ch : text.toUpperCase(java.util.Locale.ROOT).toCharArray()) {
			if (ORDER.indexOf(ch) >= 0) b.append(ch);
			else if (Character.isWhitespace(ch) && b.length() > 0 && b.charAt(b.length() - 1) != ' ') {
				b.append(' ');
			}
		}
		String t = b.toString().trim();
		// Cutting can end on a space, hence the second trim: "ABCDEFGHI J" cuts to "ABCDEFGHI "
		// and then "ABCDEFGHI".
		return t.length() > MAX ? t.substring(0, MAX).trim() : t;
	}

	/**
	 * One letter on a word line: where it stands along the word, in cap heights, and
	 * the atlas rectangle to sample.
	 */
	public record Glyph(char ch, double x0, double x1, float u0, float v0, float u1, float v1) {}

	/** The height of one letter cell over the cap height. */
	public static double cellHeight() {
		// Equals 1 / CAP, that is 170 / 135.
		return 1.2592592592592593;
	}

	/**
	 * The atlas cells of {@code text}, one per character. A space gets no glyph but
	 * still takes its place along the line.
	 */
	public static List<Glyph> layout(String text) {
		String t = clean(text);
		// One cell's width in cap heights: (128/170) / (135/170) = 128/135, about 0.948.
		double w = ASPECT / CAP;
		List<Glyph> out = new ArrayList<>();
		for (int i = 0; i < t.length(); i++) {
			int k = ORDER.indexOf(t.charAt(i));
			// A space is not in ORDER, so it is skipped, but i still advances and it keeps its
			// slot.
			if (k < 0) continue;
			// '-' is index 36, giving column 4, row 4 and v from 680/1024 to 850/1024. Five rows
			// of 170 fit in 1024.
			int col = k % COLUMNS, row = k / COLUMNS;
			out.add(new Glyph(t.charAt(i), i * w, (i + 1) * w,
					col * (float) CELL_W / SIZE, row * (float) CELL_H / SIZE,
					(col + 1) * (float) CELL_W / SIZE, (row + 1) * (float) CELL_H / SIZE));
		}
		return out;
	}

	/** The width of a word in cap heights, for fitting it to a panel. */
	public static double width(String text) {
		// Spaces count, matching the slots layout() leaves.
		return clean(text).length() * ASPECT / CAP;
	}
}

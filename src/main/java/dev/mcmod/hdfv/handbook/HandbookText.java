/*
 * Turns the text of one handbook file into a validated Entry, and reduces an entry to a list of
 * strings that can be compared. parse splits the text into lines and checks the header up to the
 * second --- line. It then walks the body, turning headings, bullets and directives into blocks
 * and gathering runs of plain lines into paragraphs, whose inline markup spans splits out. Any
 * malformed input stops the parse with an IllegalArgumentException, and many messages carry a
 * 1-based line number. structure lists an entry's header fields, block kinds and sorted
 * references, leaving out titles and prose.
 */
package dev.mcmod.hdfv.handbook;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Parses and validates handbook text files: a header between
/// {@code ---} lines, then a body of `## ` headings, `- ` bullets,
/// paragraphs with `**bold**`, `{key ...}` and `{item ...}` inline,
/// and whole-line directives such as `{image foo}` or `{items a b}`.
public final class HandbookText {

	private HandbookText() {}

	public enum Section { MAIN, BRANCH }

	/// One parsed and validated handbook entry.
	public record Entry(
		String id, Section section, int order,
		String title, String icon, String advancement, List<Block> blocks) {}

	/// One block of the handbook body.
	public sealed interface Block {}

	public record Heading(List<Span> spans) implements Block {}

	/**
	 * bullet is true for a "- " line, which always forms its own block, and false for text joined
	 * from consecutive plain lines.
	 */
	public record Paragraph(List<Span> spans, boolean bullet) implements Block {}

	/// `{items <namespace:path> ...}`
	public record Items(List<String> ids) implements Block {}

	/// `{image <name>}`
	public record Image(String name) implements Block {}

	/// `{recipe <namespace:path>}`
	public record Recipe(String id) implements Block {}

	/// `{design <sample>}`
	public record Design(String sample) implements Block {}

	/// `{see <entry>}`: a reference to another entry.
	public record See(String entry) implements Block {}

	/// One inline piece of a heading or paragraph.
	public sealed interface Span {}

	/**
	 * bold is true for text that sat between a pair of ** markers.
	 */
	public record Text(String text, boolean bold) implements Span {}

	/// `{key <mapping>}`: a key binding.
	public record Key(String mapping) implements Span {}

	/// `{item <namespace:path>}`: an item's name.
	public record ItemName(String id) implements Span {}

	/// A whole-line directive with its arguments.
	private static final Pattern DIRECTIVE =
		Pattern.compile("\\{(items|image|recipe|design|see)\\s+([^{}]+)}");

	/// Inline tokens: bold text, `{key ...}` and `{item ...}`.
	private static final Pattern INLINE =
		Pattern.compile("\\*\\*(.+?)\\*\\*|\\{(key|item)\\s+([^{}\\s]+)}");

	/**
	 * A namespace:path id such as "mod:parts/wing"; only the path part may contain '/'.
	 */
	private static final Pattern ID =
		Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

	/**
	 * Used for entry ids and for the single argument of image, design and see.
	 */
	private static final Pattern NAME =
		Pattern.compile("[a-z0-9_]+");

	/// Parses one handbook file.
	///
	/// @throws IllegalArgumentException if the file is malformed
	public static Entry parse(String text) {
		// Every byte order mark is removed, and CRLF and lone CR both become LF before splitting.
		var lines = text.replace("\uFEFF", "").replace("\r\n", "\n")
			.replace('\r', '\n').lines().toList();
		if (lines.isEmpty() || !lines.getFirst().strip().equals("---")) {
			throw new IllegalArgumentException("line 1: the header must start with ---");
		}
		var header = new LinkedHashMap<String, String>();
		int n = 1;
		// n stops on the closing --- line, so the body starts at n + 1.
		while (n < lines.size() && !lines.get(n).strip().equals("---")) {
			var line = lines.get(n);
			int colon = line.indexOf(':');
			// A colon below index 1 rejects blank lines, lines with no colon and lines that start
			// with one; a repeated name keeps its last value.
			if (colon < 1) {
				throw new IllegalArgumentException(
					"line " + (n + 1) + ": a header line is name: value");
			}
			header.put(line.substring(0, colon).strip(),
				line.substring(colon + 1).strip());
			n++;
		}
		if (n >= lines.size()) {
			throw new IllegalArgumentException("the header has no closing ---");
		}

		var id = required(header, "id");
		if (!NAME.matcher(id).matches()) {
			throw new IllegalArgumentException("id: lower case, digits and _ only: " + id);
		}
		var section = switch (required(header, "section")) {
			case "main" -> Section.MAIN;
			case "branch" -> Section.BRANCH;
			default -> throw new IllegalArgumentException("section: main or branch");
		};
		int order;
		try {
			// parseInt takes a sign, as in "-3", but rejects "2.5" and values outside the int
			// range.
			order = Integer.parseInt(required(header, "order"));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("order: a whole number");
		}
		var icon = required(header, "icon");
		if (!ID.matcher(icon).matches()) {
			throw new IllegalArgumentException("icon: an item id: " + icon);
		}
		var advancement = header.getOrDefault("advancement", "");
		if (!advancement.isEmpty() && !ID.matcher(advancement).matches()) {
			throw new IllegalArgumentException("advancement: an id: " + advancement);
		}
		// Runs after the field checks, so a bad known field is reported before an unknown one.
		for (var k : header.keySet()) {
			if (!List.of("id", "section", "order", "title", "icon", "advancement").contains(k)) {
				throw new IllegalArgumentException("unknown header: " + k);
			}
		}

		var blocks = new ArrayList<Block>();
		var paragraph = new StringBuilder();
		int paragraphLine = 0;
		// The loop runs one index past the last line; that extra pass sees an empty line, which
		// flushes a paragraph still pending at the end of the file.
		for (int i = n + 1; i <= lines.size(); i++) {
			var line = i < lines.size() ? lines.get(i).strip() : "";
			boolean special = line.startsWith("## ") || line.startsWith("- ")
				|| DIRECTIVE.matcher(line).matches();
			// A blank line, heading, bullet or directive ends the pending paragraph, so a bullet
			// right after text lines starts a new block instead of joining.
			if ((line.isEmpty() || special) && !paragraph.isEmpty()) {
				blocks.add(new Paragraph(spans(paragraph.toString(), paragraphLine), false));
				paragraph.setLength(0);
			}
			if (line.isEmpty()) {
				continue;
			}
			if (line.startsWith("## ")) {
				// substring(3) drops the "## " prefix; i + 1 is the 1-based line number used in
				// span errors.
				blocks.add(new Heading(spans(line.substring(3).strip(), i + 1)));
			} else if (line.startsWith("- ")) {
				blocks.add(new Paragraph(spans(line.substring(2).strip(), i + 1), true));
			} else if (DIRECTIVE.matcher(line).matches()) {
				blocks.add(directive(line, i + 1));
			} else {
				// A line wrapped in one brace pair that is neither a directive nor a single inline
				// token is rejected, e.g. "{video intro}"; "{key jump}" alone passes and becomes
				// paragraph text.
				if (line.startsWith("{") && line.endsWith("}")
					&& line.indexOf('}') == line.length() - 1
					&& !INLINE.matcher(line).matches()) {
					throw new IllegalArgumentException(
						"line " + (i + 1) + ": unknown directive " + line);
				}
				// Consecutive text lines join into one paragraph.
				if (paragraph.isEmpty()) {
					// A joined paragraph reports its errors against the line where it began.
					paragraphLine = i + 1;
				} else if (!cjk(paragraph.charAt(paragraph.length() - 1))
					&& !cjk(line.charAt(0))) {
					// Joined lines get a space, except next to CJK text
					paragraph.append(' ');
				}
				paragraph.append(line);
			}
		}

		// The title is checked only here, after the body, so a body error is reported before a
		// missing title.
		return new Entry(id, section, order, required(header, "title"), icon,
			advancement, List.copyOf(blocks));
	}

	/**
	 * A missing value and an empty value are both treated as absent.
	 */
	private static String required(Map<String, String> header, String key) {
		var v = header.get(key);
		if (v == null || v.isEmpty()) {
			throw new IllegalArgumentException("the header needs " + key);
		}
		return v;
	}

	private static Block directive(String line, int number) {
		var m = DIRECTIVE.matcher(line);
		// Guard only: callers pass lines that have already matched DIRECTIVE.
		if (!m.matches()) {
			throw new IllegalStateException();
		}
		// Arguments split on runs of whitespace, so "{items a:b  c:d}" gives [a:b, c:d].
		var args = List.of(m.group(2).strip().split("\\s+"));
		return switch (m.group(1)) {
			case "items" -> {
				for (var a : args) {
					if (!ID.matcher(a).matches()) {
						throw new IllegalArgumentException(
							"line " + number + ": not an item id: " + a);
					}
				}
				yield new Items(args);
			}
			case "recipe" -> {
				if (args.size() != 1 || !ID.matcher(args.getFirst()).matches()) {
					throw new IllegalArgumentException(
						"line " + number + ": {recipe <id>}");
				}
				yield new Recipe(args.getFirst());
			}
			default -> {
				// Image, design and see share one rule: exactly one NAME argument.
				if (args.size() != 1 || !NAME.matcher(args.getFirst()).matches()) {
					throw new IllegalArgumentException("line " + number + ": {"
						+ m.group(1) + " <name>} (lower case, digits and _)");
				}
				yield switch (m.group(1)) {
					case "image" -> new Image(args.getFirst());
					case "design" -> new Design(args.getFirst());
					default -> new See(args.getFirst());
				};
			}
		};
	}

	/// Splits text into plain and `**bold**` text, `{key}` and `{item}` spans.
	public static List<Span> spans(String text, int line) {
		var out = new ArrayList<Span>();
		var m = INLINE.matcher(text);
		int at = 0;
		while (m.find()) {
			if (m.start() > at) {
				out.add(new Text(text.substring(at, m.start()), false));
			}
			if (m.group(1) != null) {
				out.add(new Text(m.group(1), true));
			} else if (m.group(2).equals("key")) {
				// A key mapping is not checked beyond the pattern's ban on whitespace and braces.
				out.add(new Key(m.group(3)));
			} else {
				if (!ID.matcher(m.group(3)).matches()) {
					throw new IllegalArgumentException(
						"line " + line + ": not an item id: " + m.group(3));
				}
				out.add(new ItemName(m.group(3)));
			}
			at = m.end();
		}
		if (at < text.length()) {
			out.add(new Text(text.substring(at), false));
		}
		// "Press {key jump} to **fly**" gives Text("Press "), Key(jump), Text(" to ") and bold
		// Text("fly"). Every Text, bold ones included, is then checked for stray markers, so "a
		// **b" or "x}" throws.
		for (var s : out) {
			if (s instanceof Text t && (t.text().contains("{")
				|| t.text().contains("}") || t.text().contains("**"))) {
				throw new IllegalArgumentException(
					"line " + line + ": unmatched {, } or ** in: " + t.text());
			}
		}
		return List.copyOf(out);
	}

	/// Whether a character joins its neighbours without a space.
	static boolean cjk(char c) {
		// Of the general punctuation block, only the ellipsis and the em dash count.
		var b = Character.UnicodeBlock.of(c);
		return b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
			|| b == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
			|| b == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
			|| b == Character.UnicodeBlock.HIRAGANA
			|| b == Character.UnicodeBlock.KATAKANA
			|| b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
			|| (b == Character.UnicodeBlock.GENERAL_PUNCTUATION
				&& (c == '\u2026' || c == '\u2014')); // … —
	}

	/// An entry's header fields, block kinds and sorted key and item
	/// references, without any display text.
	public static List<String> structure(Entry e) {
		// The title and all display text are left out; order becomes a decimal string.
		var out = new ArrayList<String>(List.of(e.id, e.section.name(),
			Integer.toString(e.order), e.icon, e.advancement));
		for (var b : e.blocks) {
			// The switch over the sealed Block has no default, so a new Block kind will not
			// compile until a case is added here.
			out.add(switch (b) {
				case Heading h -> "heading";
				case Paragraph p -> p.bullet ? "bullet" : "paragraph";
				case Items i -> "items " + String.join(" ", i.ids);
				case Image i -> "image " + i.name;
				case Recipe r -> "recipe " + r.id;
				case Design d -> "design " + d.sample;
				case See s -> "see " + s.entry;
			});
		}
		// A TreeSet sorts and removes duplicates: two {key jump} spans give one "key jump", and
		// all references come after the block kinds.
		SortedSet<String> refs = new TreeSet<>();
		for (var b : e.blocks) {
			// Only headings and paragraphs carry spans; other blocks add no references.
			var spans = b instanceof Heading h ? h.spans()
				: b instanceof Paragraph p ? p.spans() : List.<Span>of();
			for (var s : spans) {
				if (s instanceof Key k) {
					refs.add("key " + k.mapping());
				}
				if (s instanceof ItemName i) {
					refs.add("item " + i.id());
				}
			}
		}
		out.addAll(refs);
		return out;
	}
}
